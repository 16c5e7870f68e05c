package es.zenravia.mokmok.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An id and a display name, as listed by vehicle/brands, vehicle/models and vehicle/types.
 */
public class MMKeyValue {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Both keys are required: a missing "id" stops parsing before name is read. The object is
     * returned either way.
     */
    public static MMKeyValue mapJSON(JSONObject json) {
        MMKeyValue obj = new MMKeyValue();
        try {
            obj.id = json.getInt("id");
            obj.name = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
