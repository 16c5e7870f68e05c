package es.zenravia.mokmok.model;

/**
 * One notification option and whether it is enabled. RESTManager.wsUpdateOptions writes it as
 * {"option": n, "enabled": b}.
 */
public class MMOption {

    private int option;
    private boolean enabled;

    public MMOption(int option, boolean enabled) {
        this.option = option;
        this.enabled = enabled;
    }

    public int getOption() {
        return option;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
