package es.zenravia.mokmok.model;

import org.json.JSONObject;

/**
 * A location as the server lists it. Only MapperManager maps it (getJSONLocations, which has no
 * caller), so it is read with the MMPoint keys and adds nothing to them.
 */
public class MMLocation extends MMPoint {

    public static MMLocation mapJSON(JSONObject json) {
        MMLocation obj = new MMLocation();
        obj.readJSON(json);
        return obj;
    }
}
