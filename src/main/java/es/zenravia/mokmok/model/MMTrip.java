/*
 * Holds a trip as described in JSON: its driver and vehicle, counts of seats, luggage and
 * requests, prices, two status codes, departure times and the ordered stop list. mapJSON fills an
 * instance from a JSON object and skips any key that is absent or JSON null. toJSONData writes the
 * same 27 keys back, nesting driver, vehicle and each stop through their own converters. compareTo
 * orders trips by departure time, earliest first. The fields are protected and the class is not
 * final, so subclasses can read them directly.
 */
package es.zenravia.mokmok.model;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMTrip implements Comparable<MMTrip> {
    protected int id;
    protected int reqId;
    protected int userId;
    protected String name;
    protected int timeInSeconds;
    protected int distance;
    protected double price;
    protected double profit;
    protected double comission = 0;
    protected boolean multipleDate = false;
    /**
     * These are two separate status codes, read from "tripStatus" and "passengerStatus"; this
     * class gives no meaning to their values.
     */
    protected int tripStatus;
    protected int passengerStatus;
    protected int luggage;
    protected int passengers;
    protected int confirmedPassengers;
    protected int confirmedLuggage;
    protected int startIndex;
    protected int endIndex;
    protected int userConfirmId;
    /**
     * compareTo sorts on this field alone, and both JSON converters carry it as a long.
     */
    protected long departureTime;
    protected int requests;
    protected MMDriver driver;
    protected MMVehicle vehicle;
    protected long departureMarginTime;
    /**
     * Starts empty. setStops and mapJSON replace the list rather than filling it, and getStops
     * returns the live list, so edits made through it change this trip.
     */
    protected ArrayList<MMPoint> stops = new ArrayList<>();
    /**
     * MMTrip gives these two fields no default of its own, unlike MMTripData, which starts both at
     * 50.
     */
    protected int road, urban;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getReqId() {
        return reqId;
    }

    public void setReqId(int reqId) {
        this.reqId = reqId;
    }

    public ArrayList<MMPoint> getStops() {
        return stops;
    }

    public void setStops(ArrayList<MMPoint> stops) {
        this.stops = stops;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getUserConfirmId() {
        return userConfirmId;
    }

    public void setUserConfirmId(int userConfirmId) {
        this.userConfirmId = userConfirmId;
    }

    public long getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(long departureTime) {
        this.departureTime = departureTime;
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

    public int getConfirmedPassengers() {
        return confirmedPassengers;
    }

    public void setConfirmedPassengers(int confirmedPassengers) {
        this.confirmedPassengers = confirmedPassengers;
    }

    public MMDriver getDriver() {
        return driver;
    }

    public void setDriver(MMDriver driver) {
        this.driver = driver;
    }

    public MMVehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(MMVehicle vehicle) {
        this.vehicle = vehicle;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUrban() {
        return urban;
    }

    public void setUrban(int urban) {
        this.urban = urban;
    }

    public int getRoad() {
        return road;
    }

    public void setRoad(int road) {
        this.road = road;
    }

    public int getRequests() {
        return requests;
    }

    public void setRequests(int requests) {
        this.requests = requests;
    }


    public void setConfirmedLuggage(int confirmedLuggage) {
        this.confirmedLuggage = confirmedLuggage;
    }

    public int getConfirmedLuggage() {
        return confirmedLuggage;
    }

    public void setTripStatus(int status) {
        this.tripStatus = status;
    }

    public int getTripStatus() {
        return tripStatus;
    }

    public void setPassengerStatus(int status) {
        this.passengerStatus = status;
    }

    public int getPassengerStatus() {
        return passengerStatus;
    }

    public void setTimeInSeconds(int time) {
        this.timeInSeconds = time;
    }

    public int getTimeInSeconds() {
        return timeInSeconds;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getDistance() {
        return distance;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Boxes the primitive field on each call, so callers get a Double that is never null.
     */
    public Double getComission() {
        return comission;
    }

    /**
     * Unboxes its argument into the primitive field, so passing a null Double throws
     * NullPointerException here.
     */
    public void setComission(Double comission) {
        this.comission = comission;
    }

    public boolean isMultipleDate() {
        return multipleDate;
    }

    public void setMultipleDate(boolean multipleDate) {
        this.multipleDate = multipleDate;
    }

    @Override
    public int compareTo(MMTrip another) {
        // Compares the raw long values instead of subtracting them, so large or negative times
        // cannot overflow the result. For times 1000 and 2000 it returns -1, which puts the 1000
        // trip first.
        return departureTime < another.getDepartureTime() ? -1 : (departureTime == another.getDepartureTime() ? 0 : 1);
    }

    public double getProfit() {
        return profit;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    /**
     * Every key is optional. Each one is read only when it is present and not JSON null, so a JSON
     * null leaves the field at its default instead of failing. Keys are read in this fixed order.
     * Any Exception stops parsing at that point, whether from a mistyped value or from a nested
     * mapper, and every later field keeps its default while earlier ones keep what was read.
     */
    public static MMTrip mapJSON(JSONObject json) {
        MMTrip obj = new MMTrip();
        try {
            // Driver and vehicle go to their own mappers and stay null when their key is absent or
            // null.
            if (json.has("driver") && !JSONObject.NULL.equals(json.get("driver"))) {
                obj.driver = MMDriver.mapJSON(json.getJSONObject("driver"));
            }
            if (json.has("vehicle") && !JSONObject.NULL.equals(json.get("vehicle"))) {
                obj.vehicle = MMVehicle.mapJSON(json.getJSONObject("vehicle"));
            }
            if (json.has("userId") && !JSONObject.NULL.equals(json.get("userId"))) {
                obj.userId = json.getInt("userId");
            }
            if (json.has("reqId") && !JSONObject.NULL.equals(json.get("reqId"))) {
                obj.reqId = json.getInt("reqId");
            }
            if (json.has("id") && !JSONObject.NULL.equals(json.get("id"))) {
                obj.id = json.getInt("id");
            }
            if (json.has("name") && !JSONObject.NULL.equals(json.get("name"))) {
                obj.name = json.getString("name");
            }
            if (json.has("price") && !JSONObject.NULL.equals(json.get("price"))) {
                obj.price = json.getDouble("price");
            }
            if (json.has("profit") && !JSONObject.NULL.equals(json.get("profit"))) {
                obj.profit = json.getDouble("profit");
            }
            // When the key is absent, comission keeps its initializer of 0 and multipleDate its
            // initializer of false.
            if (json.has("comission") && !JSONObject.NULL.equals(json.get("comission"))) {
                obj.comission = json.getDouble("comission");
            }
            if (json.has("multipleDate") && !JSONObject.NULL.equals(json.get("multipleDate"))) {
                obj.multipleDate = json.getBoolean("multipleDate");
            }
            if (json.has("luggage") && !JSONObject.NULL.equals(json.get("luggage"))) {
                obj.luggage = json.getInt("luggage");
            }
            if (json.has("passengers") && !JSONObject.NULL.equals(json.get("passengers"))) {
                obj.passengers = json.getInt("passengers");
            }
            if (json.has("requests") && !JSONObject.NULL.equals(json.get("requests"))) {
                obj.requests = json.getInt("requests");
            }
            if (json.has("confirmedPassengers") && !JSONObject.NULL.equals(json.get("confirmedPassengers"))) {
                obj.confirmedPassengers = json.getInt("confirmedPassengers");
            }
            if (json.has("confirmedLuggage") && !JSONObject.NULL.equals(json.get("confirmedLuggage"))) {
                obj.confirmedLuggage = json.getInt("confirmedLuggage");
            }
            if (json.has("urban") && !JSONObject.NULL.equals(json.get("urban"))) {
                obj.urban = json.getInt("urban");
            }
            if (json.has("road") && !JSONObject.NULL.equals(json.get("road"))) {
                obj.road = json.getInt("road");
            }
            if (json.has("tripStatus") && !JSONObject.NULL.equals(json.get("tripStatus"))) {
                obj.tripStatus = json.getInt("tripStatus");
            }
            if (json.has("passengerStatus") && !JSONObject.NULL.equals(json.get("passengerStatus"))) {
                obj.passengerStatus = json.getInt("passengerStatus");
            }
            if (json.has("timeInSeconds") && !JSONObject.NULL.equals(json.get("timeInSeconds"))) {
                obj.timeInSeconds = json.getInt("timeInSeconds");
            }
            if (json.has("distance") && !JSONObject.NULL.equals(json.get("distance"))) {
                obj.distance = json.getInt("distance");
            }
            if (json.has("startIndex") && !JSONObject.NULL.equals(json.get("startIndex"))) {
                obj.startIndex = json.getInt("startIndex");
            }
            if (json.has("endIndex") && !JSONObject.NULL.equals(json.get("endIndex"))) {
                obj.endIndex = json.getInt("endIndex");
            }
            if (json.has("userConfirmId") && !JSONObject.NULL.equals(json.get("userConfirmId"))) {
                obj.userConfirmId = json.getInt("userConfirmId");
            }
            // Read with getLong because both times are held as longs rather than ints.
            if (json.has("departureTime") && !JSONObject.NULL.equals(json.get("departureTime"))) {
                obj.departureTime = json.getLong("departureTime");
            }
            if (json.has("departureMarginTime") && !JSONObject.NULL.equals(json.get("departureMarginTime"))) {
                obj.departureMarginTime = json.getLong("departureMarginTime");
            }
            // The stop list is replaced with a fresh one only when the key is present; otherwise
            // the empty list from the field initializer stays.
            if (json.has("stops") && !JSONObject.NULL.equals(json.get("stops"))) {
                JSONArray jsonArray = json.getJSONArray("stops");
                obj.stops = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element must be a JSON object. An element that is not one throws and
                    // ends parsing, keeping the stops read so far.
                    obj.stops.add(MMPoint.mapJSON(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            // This catch takes Exception, wider than the JSONException caught by the other mappers
            // here, so a runtime failure inside a nested mapper is also printed and swallowed.
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Writes the same keys that mapJSON reads. Driver, vehicle and name must be non-null, because
     * each is dereferenced, and the resulting NullPointerException is not a JSONException, so it
     * leaves the method. Name is written after the numeric keys, and a failure there only logs and
     * leaves "name" out.
     */
    public JSONObject toJSONData() {
        JSONObject dato = new JSONObject();
        try {
            dato.put("driver", getDriver().toJSONData());
            dato.put("vehicle", getVehicle().toJSONData());
            dato.put("id", getId());
            dato.put("userId", getUserId());
            dato.put("reqId", getReqId());
            dato.put("price", getPrice());
            // From here on the fields are written directly rather than through getters. The values
            // are the same, because the getters only return the fields.
            dato.put("profit", profit);
            dato.put("comission", comission);
            dato.put("multipleDate", multipleDate);
            dato.put("luggage", luggage);
            dato.put("passengers", passengers);
            dato.put("requests", requests);
            dato.put("confirmedPassengers", confirmedPassengers);
            dato.put("confirmedLuggage", confirmedLuggage);
            dato.put("urban", urban);
            dato.put("road", road);
            dato.put("tripStatus", tripStatus);
            dato.put("passengerStatus", passengerStatus);
            dato.put("timeInSeconds", timeInSeconds);
            dato.put("distance", distance);
            dato.put("startIndex", startIndex);
            dato.put("endIndex", endIndex);
            dato.put("userConfirmId", userConfirmId);
            dato.put("departureTime", departureTime);
            dato.put("departureMarginTime", departureMarginTime);

            try {
                // Encodes the name with the platform default charset and decodes those bytes as
                // UTF-8. The UnsupportedEncodingException handler only logs, so the object is
                // still returned, without "name".
                dato.put("name", new String(getName().getBytes(), "UTF8"));
            } catch (UnsupportedEncodingException e) {
                Log.e("MokMok", "getJsonData: MMPoint --> " + getName() + " " + e.getMessage());
            }

            JSONArray jsonArray = new JSONArray();
            // Each stop converts itself through MMPoint.toJsonData in list order, so mapJSON reads
            // the stops back in the same positions.
            for (MMPoint stop : stops) {
                jsonArray.put(stop.toJsonData());
            }
            dato.put("stops", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dato;
    }
}
