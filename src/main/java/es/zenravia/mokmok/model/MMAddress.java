package es.zenravia.mokmok.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A favourite address of the user: an MMPoint with the server id and the alias the user gave
 * it. JSON keys are those of MMPoint plus "id" and "alias". A MappableObject through MMLatLng,
 * with its own object name.
 */
public class MMAddress extends MMPoint {

    private int id;
    private String alias;

    public MMAddress() {
        super();
    }

    /**
     * Copies every field, id included, so the copy can be matched back to the original by id.
     */
    public MMAddress(MMAddress address) {
        super();
        this.id = address.id;
        this.alias = address.alias;
        setLatitude(address.getLatitude());
        setLongitude(address.getLongitude());
        this.city = address.city;
        this.country = address.country;
        this.street = address.street;
        this.number = address.number;
        this.postalCode = address.postalCode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Shown under the alias: the non-empty parts of street, number and city, e.g. "Mayor 3,
     * Madrid".
     */
    @Override
    public String toString() {
        String str = join(street, number, " ");
        return join(str, city, ", ");
    }

    private static String join(String a, String b, String separator) {
        if (a == null || a.isEmpty())
            return b == null ? "" : b;
        if (b == null || b.isEmpty())
            return a;
        return a + separator + b;
    }

    /**
     * MMPoint's keys plus id and alias (a null alias drops its key).
     */
    @Override
    public JSONObject toJsonData() {
        JSONObject dato = super.toJsonData();
        try {
            if (dato != null) {
                dato.put("id", id);
                dato.put("alias", alias);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MokMok", "getJsonData: MMAddress --> " + e.getMessage());
        }
        return dato;
    }

    /**
     * Sent by RESTManager.postRequest under this name, next to "userId".
     */
    @Override
    public String getObjectName() {
        return "address";
    }

    /**
     * Every key is optional, as for MMPoint: an absent or JSON null key leaves the default.
     */
    public static MMAddress mapJSON(JSONObject json) {
        MMAddress obj = new MMAddress();
        obj.readJSON(json);
        try {
            if (!json.isNull("id"))
                obj.id = json.getInt("id");
            if (!json.isNull("alias"))
                obj.alias = json.getString("alias");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
