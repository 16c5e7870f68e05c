/*
 * Holds the data for one trip: ids, name, seats and luggage, vehicle id, stop list, the dates it
 * runs on and an optional route. toJson writes the JSON object that mapJSON reads. Stops go
 * through MMPoint, dates are a plain array of longs, and the route is nested through
 * MMRequestRoute only when one is set. For MappableObject it supplies toJson and a null object
 * name.
 */
package es.zenravia.mokmok.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMTripData implements MappableObject {

    private int id;
    private int userId;
    private String name;
    private MMRequestRoute route;
    private long departureMarginTime;
    private int luggage;
    private int passengers;
    private int vehId;
    private int road;
    private int urban;
    /**
     * Both lists start empty. Their setters and mapJSON replace them rather than filling them, and
     * their getters return the live lists.
     */
    private ArrayList<MMPoint> stops = new ArrayList<>();
    /**
     * Each entry is a long, written and read unchanged; this class neither sorts nor deduplicates
     * the entries.
     */
    private ArrayList<Long> dates = new ArrayList<>();

    /**
     * An instance serialized before either setter is called sends 50 for both road and urban.
     */
    public MMTripData() {
        this.road = 50;
        this.urban = 50;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public ArrayList<MMPoint> getStops() {
        return stops;
    }

    public void setStops(ArrayList<MMPoint> stops) {
        this.stops = stops;
    }

    public ArrayList<Long> getDates() {
        return dates;
    }

    public void setDates(ArrayList<Long> dates) {
        this.dates = dates;
    }

    public long getDepartureMarginTime() {
        return departureMarginTime;
    }

    public void setDepartureMarginTime(long departureMarginTime) {
        this.departureMarginTime = departureMarginTime;
    }

    public int getLuggage() {
        return luggage;
    }

    public void setLuggage(int luggage) {
        this.luggage = luggage;
    }

    public int getPassengers() {
        return passengers;
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public void setVehId(int vehId) {
        this.vehId = vehId;
    }

    public int getVehId() {
        return vehId;
    }

    public void setRoad(int road) {
        this.road = road;
    }

    public int getRoad() {
        return road;
    }

    public void setUrban(int urban) {
        this.urban = urban;
    }

    public int getUrban() {
        return urban;
    }

    public MMRequestRoute getRoute() {
        return route;
    }

    public void setRoute(MMRequestRoute route) {
        this.route = route;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getObjectName() {
        // Returns null for this type.
        return null;
    }

    @Override
    public JSONObject toJson() {
        JSONObject dato = new JSONObject();
        try {
            dato.put("id", getId());
            dato.put("userId", getUserId());
            // A null name makes put drop the key, and mapJSON, which requires "name", then stops
            // parsing there.
            dato.put("name", getName());
            dato.put("departureMarginTime", getDepartureMarginTime());
            dato.put("luggage", getLuggage());
            dato.put("passengers", getPassengers());
            dato.put("road", getRoad());
            dato.put("urban", getUrban());
            // vehId is written even when it is 0; mapJSON reads it with optInt.
            dato.put("vehId", getVehId());
            JSONArray jArrayStops = new JSONArray();
            for (MMPoint point : stops) {
                jArrayStops.put(point.toJsonData());
            }
            // The stops and dates arrays are always written, empty when the lists are, because
            // mapJSON requires both keys.
            dato.put("stops", jArrayStops);

            JSONArray jArrayDates = new JSONArray();
            for (Long date : dates) {
                jArrayDates.put(date);
            }
            dato.put("dates", jArrayDates);

            // Route is the only key left out when it is unset, and mapJSON also treats it as
            // optional and accepts a JSON null.
            if (route != null) {
                dato.put("route", route.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dato;
    }

    /**
     * Every key except "vehId" and "route" is required, and they are read in this order. A missing
     * or mistyped key stops parsing there, leaving later fields at their defaults: road and urban
     * 50, stops and dates empty. A trip's own JSON (MMTrip) carries no vehId, so a missing one reads
     * as 0.
     */
    public static MMTripData mapJSON(JSONObject json) {
        MMTripData obj = new MMTripData();
        try {
            obj.userId = json.getInt("userId");
            obj.id = json.getInt("id");
            obj.vehId = json.optInt("vehId");
            obj.name = json.getString("name");
            obj.luggage = json.getInt("luggage");
            obj.passengers = json.getInt("passengers");
            obj.urban = json.getInt("urban");
            obj.road = json.getInt("road");
            obj.departureMarginTime = json.getLong("departureMarginTime");
            JSONArray jsonArray = json.getJSONArray("stops");
            obj.stops = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                obj.stops.add(MMPoint.mapJSON(jsonArray.getJSONObject(i)));
            }
            jsonArray = json.getJSONArray("dates");
            obj.dates = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // getLong accepts any element that converts to a long. An element that does not
                // stops parsing, keeping the dates read so far.
                obj.dates.add(jsonArray.getLong(i));
            }
            if (json.has("route") && !JSONObject.NULL.equals(json.get("route"))) {
                // MMRequestRoute.mapJSON swallows its own parse errors, so a malformed route still
                // yields a route object, possibly partly filled.
                obj.route = MMRequestRoute.mapJSON(json.getJSONObject("route"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

}
