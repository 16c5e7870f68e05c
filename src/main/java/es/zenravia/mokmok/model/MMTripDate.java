/*
 * Pairs a numeric id with a date held as a long, and converts the pair to and from a JSON object
 * with "id" and "date" keys.
 */
package es.zenravia.mokmok.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MMTripDate {
    private int id;
    private long date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Both keys are required. If "id" is missing, parsing stops before "date" and both fields stay
     * 0.
     */
    public static MMTripDate mapJSON(JSONObject json) {
        MMTripDate obj = new MMTripDate();
        try {
            obj.id = json.getInt("id");
            obj.date = json.getLong("date");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public JSONObject toJsonData() {
        JSONObject dato = new JSONObject();
        try {
            dato.put("id", id);
            dato.put("date", date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dato;
    }
}
