/*
 * Wraps a latitude/longitude pair so it can become a Maps LatLng, be written to and read from
 * JSON, and be passed between Android components as a Parcelable. The JSON form stores both
 * numbers as strings, and mapJSON reads them back with getDouble, which also parses numeric
 * strings.
 */
package es.zenravia.mokmok.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class MMLatLng implements MappableObject, Parcelable {

    private double latitude;
    private double longitude;

    public MMLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads latitude then longitude, the same order writeToParcel writes them; swapping the order
     * on either side would swap the coordinates.
     */
    public MMLatLng(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    public JSONObject toJsonData() {
        JSONObject dato = new JSONObject();
        try {
            // Concatenation gives the double's text; for example, 40.5 becomes "40.5".
            dato.put("latitude", "" + getLatitude());
            dato.put("longitude", "" + getLongitude());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MokMok", "getJsonData: MMLatLng --> " + e.getMessage());
            dato = null;
        }
        return dato;
    }

    @Override
    public String getObjectName() {
        return null;
    }

    @Override
    public JSONObject toJson() {
        return toJsonData();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    /**
     * Parcelable classes need a public static CREATOR field; this one rebuilds instances through
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<MMLatLng> CREATOR
            = new Parcelable.Creator<MMLatLng>() {
        public MMLatLng createFromParcel(Parcel in) {
            return new MMLatLng(in);
        }

        public MMLatLng[] newArray(int size) {
            return new MMLatLng[size];
        }
    };

    /**
     * Unlike the other mappers here, this returns null on any failure, such as a missing key or
     * text that is not a number.
     */
    public static MMLatLng mapJSON(JSONObject json) {
        MMLatLng lng;
        try{
            double latitude = json.getDouble("latitude");
            double longitude = json.getDouble("longitude");
            lng =  new MMLatLng(latitude,longitude);
        } catch(Exception e){
            e.printStackTrace();
            lng = null;
        }
        return lng;
    }

}
