package es.zenravia.mokmok.model;

/**
 * A server reply kept whole: the "error" code and the "object" it carried (a number or a
 * JSONObject, depending on the call).
 */
public class MMObjectResponse {

    private int error;
    private Object object;

    public MMObjectResponse(int error, Object object) {
        this.error = error;
        this.object = object;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
