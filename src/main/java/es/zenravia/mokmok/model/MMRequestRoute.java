/*
 * Holds one route's distance, duration in seconds, toll flag, toll price and the LatLng points
 * along it, and converts it to and from JSON. toJson writes each point as an object with
 * "latitude" and "longitude" keys, and mapJSON reads that same shape back, so a route with every
 * field set survives a round trip. Both converters print and swallow JSONException and return
 * whatever was built up to that point.
 */
package es.zenravia.mokmok.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMRequestRoute {
    private Double distance;
    private Integer timeInSeconds;
    private Boolean hasToll;
    private Double tollPrice;
    /**
     * Starts empty. The full constructor stores the caller's own list in its place, and getPoints
     * returns this live list, which is the only way to change it after construction.
     */
    private ArrayList<LatLng> points = new ArrayList<>();

    public MMRequestRoute() {
    }

    public MMRequestRoute(Double distance, Integer timeInSeconds, Boolean hasToll, Double tollPrice, ArrayList<LatLng> points) {
        this.distance = distance;
        this.timeInSeconds = timeInSeconds;
        this.hasToll = hasToll;
        this.tollPrice = tollPrice;
        this.points = points;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Integer getTimeInSeconds() {
        return timeInSeconds;
    }

    public void setTimeInSeconds(Integer timeInSeconds) {
        this.timeInSeconds = timeInSeconds;
    }

    public Boolean getHasToll() {
        return hasToll;
    }

    public void setHasToll(Boolean hasToll) {
        this.hasToll = hasToll;
    }

    public Double getTollPrice() {
        return tollPrice;
    }

    public void setTollPrice(Double tollPrice) {
        this.tollPrice = tollPrice;
    }

    public ArrayList<LatLng> getPoints() {
        return points;
    }

    public JSONObject toJson() {
        JSONObject dato = new JSONObject();
        try {
            // put drops the key when a boxed field is null, and mapJSON then stops parsing at that
            // key.
            dato.put("distance", getDistance());
            dato.put("timeInSeconds", getTimeInSeconds());
            dato.put("hasToll", getHasToll());
            dato.put("tollPrice", getTollPrice());
            JSONArray jArrayStops = new JSONArray();
            // For one point at 40.4, -3.7, the array becomes [{"latitude":40.4,"longitude":-3.7}].
            for (LatLng point : points) {
                JSONObject obj = new JSONObject();
                obj.put("latitude", point.latitude);
                obj.put("longitude", point.longitude);
                jArrayStops.put(obj);
            }
            dato.put("points", jArrayStops);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dato;
    }

    public static MMRequestRoute mapJSON(JSONObject json) {
        MMRequestRoute obj = new MMRequestRoute();
        try {
            // All five keys are required and read in this order. The first missing or mistyped one
            // ends parsing, so later fields stay null and points stays empty or partly filled.
            obj.distance = json.getDouble("distance");
            obj.timeInSeconds = json.getInt("timeInSeconds");
            obj.hasToll = json.getBoolean("hasToll");
            obj.tollPrice = json.getDouble("tollPrice");
            JSONArray jsonArray = json.getJSONArray("points");
            obj.points = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject j = jsonArray.getJSONObject(i);
                obj.points.add(new LatLng(j.getDouble("latitude"), j.getDouble("longitude")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
