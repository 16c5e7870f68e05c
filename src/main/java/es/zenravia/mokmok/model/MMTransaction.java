/*
 * Holds one account movement (date, amount, credit, description, fine and creditIn flags), sorts
 * movements by date with the earliest first, and builds one from JSON.
 */
package es.zenravia.mokmok.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MMTransaction implements Comparable<MMTransaction>  {
    private long date;
    private double credit;
    private double amount;
    private String description;
    private boolean fine;
    private boolean creditIn = false;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public boolean isFine() {
        return fine;
    }

    public void setFine(boolean fine) {
        this.fine = fine;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setCreditIn(boolean creditIn) {
        this.creditIn = creditIn;
    }

    public boolean isCreditIn() {
        return creditIn;
    }

    @Override
    public int compareTo(MMTransaction another) {
        // Boxes both dates to Long to compare them, so an earlier date sorts first and equal dates
        // compare as 0.
        return Long.valueOf(this.date).compareTo(Long.valueOf(another.getDate()));
    }

    /**
     * Returns the instance typed as Object, so callers must cast it. All six keys are required and
     * read in this order. A missing or mistyped key stops parsing there, and later fields keep
     * their defaults: creditIn is false and description is null.
     */
    public static Object mapJSON(JSONObject json) {
        MMTransaction obj = new MMTransaction();
        try {
            obj.date = json.getLong("date");
            obj.amount = json.getDouble("amount");
            obj.credit = json.getDouble("credit");
            obj.description = json.getString("description");
            obj.fine = json.getBoolean("fine");
            obj.creditIn = json.getBoolean("creditIn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
