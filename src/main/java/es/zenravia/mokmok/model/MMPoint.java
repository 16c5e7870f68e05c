package es.zenravia.mokmok.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A located place: the coordinates of MMLatLng plus its address (city, country, street, number,
 * postal code). Used for trip stops, search origin/destination and coincidence points.
 * Unlike MMLatLng, the coordinates are written as JSON numbers. The keys are the ones
 * MapperManager.getJSONPoint reads.
 */
public class MMPoint extends MMLatLng {

    protected String city;
    protected String country;
    protected String street;
    protected String number;
    protected String postalCode;

    public MMPoint() {
        super(0, 0);
    }

    /**
     * Reads the coordinates, then city, country, street, number and postalCode, in the order
     * writeToParcel writes them.
     */
    public MMPoint(Parcel in) {
        super(in);
        this.city = in.readString();
        this.country = in.readString();
        this.street = in.readString();
        this.number = in.readString();
        this.postalCode = in.readString();
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * Coordinates are numbers; a null string drops its key. Returns null only on a JSONException
     * (a NaN or infinite coordinate).
     */
    @Override
    public JSONObject toJsonData() {
        JSONObject dato = new JSONObject();
        try {
            dato.put("latitude", getLatitude());
            dato.put("longitude", getLongitude());
            dato.put("city", city);
            dato.put("country", country);
            dato.put("street", street);
            dato.put("number", number);
            dato.put("postalCode", postalCode);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MokMok", "getJsonData: MMPoint --> " + e.getMessage());
            dato = null;
        }
        return dato;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the Parcel constructor.
        super.writeToParcel(out, flags);
        out.writeString(city);
        out.writeString(country);
        out.writeString(street);
        out.writeString(number);
        out.writeString(postalCode);
    }

    public static final Parcelable.Creator<MMPoint> CREATOR
            = new Parcelable.Creator<MMPoint>() {
        public MMPoint createFromParcel(Parcel in) {
            return new MMPoint(in);
        }

        public MMPoint[] newArray(int size) {
            return new MMPoint[size];
        }
    };

    /**
     * Every key is optional, as in MapperManager.getJSONPoint: an absent or JSON null key leaves
     * the default (0 or null). A mistyped key stops the keys after it. The object is returned
     * either way.
     */
    public static MMPoint mapJSON(JSONObject json) {
        MMPoint obj = new MMPoint();
        obj.readJSON(json);
        return obj;
    }

    /**
     * Fills the point fields from json; shared with the subclasses' mapJSON.
     */
    protected void readJSON(JSONObject json) {
        try {
            if (!json.isNull("latitude"))
                setLatitude(json.getDouble("latitude"));
            if (!json.isNull("longitude"))
                setLongitude(json.getDouble("longitude"));
            if (!json.isNull("city"))
                city = json.getString("city");
            if (!json.isNull("country"))
                country = json.getString("country");
            if (!json.isNull("street"))
                street = json.getString("street");
            if (!json.isNull("number"))
                number = json.getString("number");
            if (!json.isNull("postalCode"))
                postalCode = json.getString("postalCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
