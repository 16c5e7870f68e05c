/*
 * Turns server JSON, held as org.json objects and arrays, into the app's model objects. Most
 * public methods walk a JSONArray, turn each element back into text and pass it to readValue.
 * readValue casts the result of readObject, which parses the text again and hands it to the
 * matching model class's static mapJSON. The trip-data, point, route and locality methods read
 * their fields by hand instead. Parse failures are logged and swallowed, so callers get partial
 * lists, partly filled objects or null depending on the method. Every method is static and no
 * state is shared between calls.
 */
package es.zenravia.mokmok.service;

import android.util.Log;

import es.zenravia.mokmok.model.MMAddress;
import es.zenravia.mokmok.model.MMDriver;
import es.zenravia.mokmok.model.MMFacebookFriend;
import es.zenravia.mokmok.model.MMKeyValue;
import es.zenravia.mokmok.model.MMLatLng;
import es.zenravia.mokmok.model.MMLocality;
import es.zenravia.mokmok.model.MMLocation;
import es.zenravia.mokmok.model.MMPassenger;
import es.zenravia.mokmok.model.MMPassengerExtended;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMQualification;
import es.zenravia.mokmok.model.MMRequestRoute;
import es.zenravia.mokmok.model.MMTransaction;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.model.MMTripData;
import es.zenravia.mokmok.model.MMTripDate;
import es.zenravia.mokmok.model.MMTripExtended;
import es.zenravia.mokmok.model.MMTripRequestData;
import es.zenravia.mokmok.model.MMUser;
import es.zenravia.mokmok.model.MMVehicle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so its methods can be called in any order and from any thread without affecting
 * each other.
 */
public class MapperManager {

    /**
     * Reads the numeric status in the "error" key, returning -1 when the key is absent or
     * unreadable. For example, {"error":"3"} fails the text check and getInt reads it as 3.
     */
    public static int getJSONResult(JSONObject json)
    {
        int result = -1;
        try {
            if (json.has("error")) {
                // A value whose text is exactly 0 gives 0. Any other value goes through getInt,
                // which throws for non-numeric text and so ends in the catch below.
                if (json.getString("error").toUpperCase().equalsIgnoreCase("0"))
                    result = 0;
                else
                    result = json.getInt("error");
            }
        } catch (JSONException e) {
            Log.e("MokMok", "Error getting json Result value:" + e.getMessage());
            // Any parse failure collapses to -1, the same value as a missing key, so callers
            // cannot tell those two cases apart.
            result = -1;
        }
        return result;
    }

    /**
     * Parses a single user object through readValue.
     */
    public static MMUser getJSONUser(JSONObject jObject) {
        // This default object is returned only when an exception reaches the catch below.
        // readObject handles JSONException itself and returns null, so a malformed payload can
        // still make this method return null.
        MMUser user = new MMUser();
        try {
            user = MapperManager.readValue(jObject.toString(), MMUser.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Builds one MMVehicle per array element. The per-element try lets a bad element be logged and
     * skipped while later elements are still read.
     */
    public static ArrayList<MMVehicle> getJSONVehicleList(JSONArray jArray) {
        ArrayList<MMVehicle> vehicles = new ArrayList<MMVehicle>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject m = jArray.getJSONObject(i);

                // If mapJSON fails with a JSONException, readObject returns null without throwing,
                // and that null is added to the list. The same holds for every list method below
                // that goes through readValue.
                MMVehicle vehicle = readValue(m.toString(), MMVehicle.class);
                vehicles.add(vehicle);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MokMok", "Error parsing get user vehicles: " + e.getMessage());

            }
        }
        return vehicles;
    }

    /**
     * Merges two arrays from one response into a single list, passenger trips first, then driver
     * trips. For example, 2 passenger trips and 3 driver trips give 5 entries in that order.
     */
    public static ArrayList<MMTrip> getJSONTripList(JSONObject jResponse) {
        ArrayList<MMTrip> trips = new ArrayList<MMTrip>();
        try {
            // A missing "passengerTrips" key is caught by the outer try, so the driver trips below
            // are still read.
            JSONArray jArray = jResponse.getJSONArray("passengerTrips");
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject m = jArray.getJSONObject(i);

                    MMTrip trip = readValue(m.toString(), MMTrip.class);
                    trips.add(trip);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("MokMok", "Error parsing get user trips A: " + e.getMessage());

                }
            }
        } catch (Exception e) {
            Log.e("MokMok", "Error parsing get user trips B: " + e.getMessage());
        }
        try {
            // Kept in its own try so a missing "driverTrips" key does not discard the passenger
            // trips already collected.
            JSONArray jArray = jResponse.getJSONArray("driverTrips");
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject m = jArray.getJSONObject(i);

                    MMTrip trip = readValue(m.toString(), MMTrip.class);
                    trips.add(trip);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("MokMok", "Error parsing get user trips C: " + e.getMessage());

                }
            }
        } catch (Exception e) {
            Log.e("MokMok", "Error parsing get user trips D: " + e.getMessage());
        }

        return trips;
    }

    /**
     * Returns null rather than an empty trip when an exception reaches the catch, so callers must
     * check the result.
     */
    public static MMTrip getJSONTrip(JSONObject jResponse) {
        MMTrip trip = null;

        try {

            trip = readValue(jResponse.toString(), MMTrip.class);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MokMok", "Error parsing get trip: " + e.getMessage());

        }

        return trip;
    }

    /**
     * Fills an MMTripData field by field from fixed keys, without readValue. On failure it returns
     * whatever was set before the error, not null.
     */
    public static MMTripData getJSONTripData(JSONObject jResponse) {
        MMTripData trip = new MMTripData();

        try {

            // These getters throw on the first missing or mistyped key. Everything after it,
            // including stops, dates and route, is then left at the object's defaults.
            trip.setId(jResponse.getInt("id"));
            trip.setUserId(jResponse.getInt("userId"));
            trip.setName(jResponse.getString("name"));
            trip.setDepartureMarginTime(jResponse.getLong("departureMarginTime"));
            trip.setLuggage(jResponse.getInt("luggage"));
            trip.setPassengers(jResponse.getInt("passengers"));
            trip.setRoad(jResponse.getInt("road"));
            trip.setUrban(jResponse.getInt("urban"));
            trip.setVehId(jResponse.getInt("vehId"));

            // Each stop is parsed by getJSONPoint, which never throws, so a stop with missing keys
            // still adds a point to the list.
            JSONArray stops = jResponse.getJSONArray("stops");
            for (int i = 0; i < stops.length(); i++) {
                JSONObject point = stops.getJSONObject(i);
                MMPoint p = MapperManager.getJSONPoint(point);
                trip.getStops().add(p);
            }

            // Dates are read as plain long values and appended in array order.
            JSONArray dates = jResponse.getJSONArray("dates");
            for (int i = 0; i < dates.length(); i++) {
                trip.getDates().add(dates.getLong(i));
            }

            // getJSONRequestRoute returns a partly filled route rather than null, so setRoute
            // always receives an object once this line is reached.
            JSONObject route = jResponse.getJSONObject("route");
            MMRequestRoute r = MapperManager.getJSONRequestRoute(route);
            trip.setRoute(r);

        } catch (Exception e) {
            Log.e("MokMok", "getJSONTripData error: " + e.getMessage());

        }

        return trip;

    }

    /**
     * Copies only the keys that are present, so a stop may have just some fields set.
     */
    private static MMPoint getJSONPoint(JSONObject point) {
        MMPoint p = new MMPoint();

        try {

            // has() guards against missing keys only. A present latitude that is not a number
            // throws, and the fields checked after it stay unset.
            if (point.has("latitude"))
                p.setLatitude(point.getDouble("latitude"));
            if (point.has("longitude"))
                p.setLongitude(point.getDouble("longitude"));
            if (point.has("city"))
                p.setCity(point.getString("city"));
            if (point.has("country"))
                p.setCountry(point.getString("country"));
            if (point.has("street"))
                p.setStreet(point.getString("street"));
            if (point.has("number"))
                p.setNumber(point.getString("number"));
            if (point.has("postalCode"))
                p.setPostalCode(point.getString("postalCode"));

        } catch (Exception e) {
            Log.e("MokMok", "getJSONPoint error: " + e.getMessage());

        }

        return p;

    }

    /**
     * Parses a route the same way as getJSONRoute, but always returns the object. Fields read
     * before a failure are kept.
     */
    private static MMRequestRoute getJSONRequestRoute(JSONObject route) {
        MMRequestRoute r = new MMRequestRoute();

        try {

            r.setDistance(route.getDouble("distance"));
            r.setTimeInSeconds(route.getInt("timeInSeconds"));
            r.setHasToll(route.getBoolean("hasToll"));
            r.setTollPrice(route.getDouble("tollPrice"));

            // Each point needs both latitude and longitude. The first point missing either one
            // ends the loop, and the points already added are kept.
            JSONArray points = route.getJSONArray("points");
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.getJSONObject(i);
                com.google.android.gms.maps.model.LatLng p;
                p = new com.google.android.gms.maps.model.LatLng(point.getDouble("latitude"), point.getDouble("longitude"));
                r.getPoints().add(p);
            }

        } catch (Exception e) {
            Log.e("MokMok", "getJSONTripData error: " + e.getMessage());

        }

        return r;

    }

    /**
     * Builds MMTripExtended entries one by one, skipping any element that throws. The outer try
     * only matters if the array itself fails while being walked.
     */
    public static ArrayList<MMTripExtended> getJSONDriverTripList(JSONArray jArray) {
        ArrayList<MMTripExtended> trips = new ArrayList<MMTripExtended>();

        try {
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject m = jArray.getJSONObject(i);

                    MMTripExtended trip = readValue(m.toString(), MMTripExtended.class);
                    trips.add(trip);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("MokMok", "Error parsing get driver trips A: " + e.getMessage());

                }
            }
        } catch (Exception e) {
            Log.e("MokMok", "Error parsing get driver trips B: " + e.getMessage());
        }

        return trips;

    }

    /**
     * Same per-element pattern as getJSONDriverTripList, producing MMTripExtended entries for a
     * search result array.
     */
    public static ArrayList<MMTripExtended> getJSONTripRequestList(JSONArray jArray) {

        ArrayList<MMTripExtended> trips = new ArrayList<MMTripExtended>();

        try {
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject m = jArray.getJSONObject(i);

                    MMTripExtended trip = readValue(m.toString(), MMTripExtended.class);
                    trips.add(trip);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("MokMok", "Error parsing search trips A: " + e.getMessage());

                }
            }
        } catch (Exception e) {
            Log.e("MokMok", "Error parsing search trips B: " + e.getMessage());
        }

        return trips;
    }

    /**
     * Parses each element as a plain MMTrip, with no extended fields, and skips elements that
     * throw.
     */
    public static ArrayList<MMTrip> getJSONSearchTripList(JSONArray jArray) {
        ArrayList<MMTrip> trips = new ArrayList<MMTrip>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject m = jArray.getJSONObject(i);

                MMTrip trip = readValue(m.toString(), MMTrip.class);
                trips.add(trip);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MokMok", "Error parsing get user trips: " + e.getMessage());

            }
        }

        return trips;

    }

    /**
     * One MMLocation per element; any element that throws is logged and dropped.
     */
    public static ArrayList<MMLocation> getJSONLocations(JSONArray jArray) {
        ArrayList<MMLocation> locations = new ArrayList<MMLocation>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject m = jArray.getJSONObject(i);

                MMLocation location = readValue(m.toString(), MMLocation.class);
                locations.add(location);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MokMok", "Error parsing get locations: " + e.getMessage());

            }
        }

        return locations;

    }

    /**
     * Maps each element to an MMKeyValue through readValue; bad elements are skipped.
     */
    public static ArrayList<MMKeyValue> getJSONKeyValue(JSONArray jArray) {
        ArrayList<MMKeyValue> keyValues = new ArrayList<MMKeyValue>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject m = jArray.getJSONObject(i);

                MMKeyValue kv = readValue(m.toString(), MMKeyValue.class);
                keyValues.add(kv);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MokMok", "Error parsing get key/value: " + e.getMessage());

            }
        }

        return keyValues;

    }

    /**
     * Maps each element to an MMAddress; the list keeps the array's order minus any skipped
     * elements.
     */
    public static ArrayList<MMAddress> getJSONAddresses(JSONArray jArray) {
        ArrayList<MMAddress> list = new ArrayList<MMAddress>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject m = jArray.getJSONObject(i);

                MMAddress element = readValue(m.toString(), MMAddress.class);
                list.add(element);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MokMok", "Error parsing get addresses: " + e.getMessage());

            }
        }

        return list;

    }

    /**
     * Maps each element to an MMDriver through readObject's exact-class dispatch.
     */
    public static ArrayList<MMDriver> getJSONDrivers(JSONArray jArray) {
        ArrayList<MMDriver> list = new ArrayList<MMDriver>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject m = jArray.getJSONObject(i);

                MMDriver element = readValue(m.toString(), MMDriver.class);
                list.add(element);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MokMok", "Error parsing get drivers: " + e.getMessage());

            }
        }

        return list;

    }

    /**
     * Maps each element to an MMFacebookFriend; failures are logged and skipped.
     */
    public static ArrayList<MMFacebookFriend> getJSONFriends(JSONArray jArray) {
        ArrayList<MMFacebookFriend> list = new ArrayList<MMFacebookFriend>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject m = jArray.getJSONObject(i);

                MMFacebookFriend friend = readValue(m.toString(), MMFacebookFriend.class);
                list.add(friend);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MokMok", "Error parsing get common friends: " + e.getMessage());
            }
        }

        return list;

    }

    /**
     * Maps each element to an MMTransaction; elements that throw are left out.
     */
    public static ArrayList<MMTransaction> getJSONTransactions(JSONArray jArray) {
        ArrayList<MMTransaction> list = new ArrayList<MMTransaction>();
        for (int i = 0; i < jArray.length(); i++) {
            try {

                JSONObject m = jArray.getJSONObject(i);

                MMTransaction transaction = readValue(m.toString(), MMTransaction.class);
                list.add(transaction);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MokMok", "Error parsing get transactions: " + e.getMessage());
            }
        }

        return list;

    }

    /**
     * Unlike getJSONRequestRoute, any failure discards the whole route. A response missing
     * "tollPrice" or one point's longitude therefore yields null, not a partial route.
     */
    public static MMRequestRoute getJSONRoute(JSONObject jObject) {
        MMRequestRoute route = null;
        try {

            route = new MMRequestRoute();

            route.setDistance(jObject.getDouble("distance"));
            route.setTimeInSeconds(jObject.getInt("timeInSeconds"));
            route.setHasToll(jObject.getBoolean("hasToll"));
            route.setTollPrice(jObject.getDouble("tollPrice"));

            JSONArray points = jObject.getJSONArray("points");
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.getJSONObject(i);
                com.google.android.gms.maps.model.LatLng p;
                p = new com.google.android.gms.maps.model.LatLng(point.getDouble("latitude"), point.getDouble("longitude"));
                route.getPoints().add(p);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MokMok", "Error parsing get route: " + e.getMessage());
            // Resets to null so a route partly filled before the exception is never returned.
            route = null;

        }

        return route;
    }

    /**
     * Returns null if an exception reaches the catch. A mapJSON JSONException also yields null,
     * through readObject.
     */
    public static MMVehicle getJSONVehicle(JSONObject jObject) {
        MMVehicle vehicle = null;
        try {

            vehicle = readValue(jObject.toString(), MMVehicle.class);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MokMok", "Error parsing get vehicle: " + e.getMessage());

        }

        return vehicle;
    }

    /**
     * One MMTripDate per element; bad elements are logged and skipped.
     */
    public static ArrayList<MMTripDate> getJSONTripDates(JSONArray jArray) {
        ArrayList<MMTripDate> list = new ArrayList<MMTripDate>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject m = jArray.getJSONObject(i);

                MMTripDate element = readValue(m.toString(), MMTripDate.class);
                list.add(element);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MokMok", "Error parsing get trip dates: " + e.getMessage());

            }
        }

        return list;
    }

    /**
     * Maps each element to an MMPassenger, sharing readObject's MMPassenger branch with
     * getJSONPassenger.
     */
    public static ArrayList<MMPassenger> getJSONRequests(JSONArray jArray) {
        ArrayList<MMPassenger> list = new ArrayList<MMPassenger>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject m = jArray.getJSONObject(i);

                MMPassenger req = readValue(m.toString(), MMPassenger.class);
                list.add(req);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MokMok", "Error parsing get requests: " + e.getMessage());
            }
        }

        return list;
    }

    public static ArrayList<MMPassenger> getJSONPassenger(JSONArray jArray) {
        ArrayList<MMPassenger> list = new ArrayList<MMPassenger>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject m = jArray.getJSONObject(i);

                MMPassenger req = readValue(m.toString(), MMPassenger.class);
                list.add(req);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MokMok", "Error parsing confirm request: " + e.getMessage());
            }
        }

        return list;
    }

    /**
     * Uses the MMPassengerExtended branch, which is matched as its own exact class and never as
     * MMPassenger.
     */
    public static ArrayList<MMPassengerExtended> getJSONPassengers(JSONArray jArray) {
        ArrayList<MMPassengerExtended> list = new ArrayList<MMPassengerExtended>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject m = jArray.getJSONObject(i);

                MMPassengerExtended req = readValue(m.toString(), MMPassengerExtended.class);
                list.add(req);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MokMok", "Error parsing get requests: " + e.getMessage());
            }
        }

        return list;
    }

    /**
     * One MMQualification per element; bad elements are logged and skipped.
     */
    public static ArrayList<MMQualification> getJSONQualify(JSONArray jArray) {
        ArrayList<MMQualification> list = new ArrayList<MMQualification>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject m = jArray.getJSONObject(i);

                MMQualification qualify = readValue(m.toString(), MMQualification.class);
                list.add(qualify);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MokMok", "Error parsing qualifications: " + e.getMessage());
            }
        }

        return list;
    }

    /**
     * Only this method declares throws. A missing "postalcodes" array propagates to the caller
     * instead of returning an empty list.
     */
    public static ArrayList<MMLocality> getJSONLocalities(JSONObject jResponse) throws Exception {

        JSONArray jArray = jResponse.getJSONArray("postalcodes");
        ArrayList<MMLocality> list = new ArrayList<MMLocality>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject element = jArray.getJSONObject(i);

                // Each locality needs all five keys. One missing key drops that element entirely,
                // and it is never added half-filled.
                MMLocality locality = new MMLocality();
                locality.setAdminName1(element.getString("adminName1"));
                locality.setAdminName2(element.getString("adminName2"));
                locality.setPlaceName(element.getString("placeName"));
                locality.setPostalCode(element.getString("postalcode"));
                // Both country and country code are taken from the same "countryCode" key, so the
                // two fields always hold equal text.
                locality.setCountry(element.getString("countryCode"));
                locality.setCountryCode(element.getString("countryCode"));

                list.add(locality);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MokMok", "Error parsing getJSONLocalities: " + e.getMessage());
            }
        }

        return list;

    }

    /**
     * Parses the text into a JSONObject and calls the mapJSON of the class that equals theClass.
     * Matching is by exact Class equality, so only the listed classes are recognised, and any
     * other class returns null.
     */
    private static Object readObject(String json, Class theClass) {
        Object result = null;

        try {

            // Re-parsing here means each list element is serialised by its caller and parsed again
            // before mapping.
            JSONObject jObject = new JSONObject(json);

            if (theClass.equals(MMDriver.class)) {
                return MMDriver.mapJSON(jObject);
            } else if (theClass.equals(MMAddress.class)) {
                return MMAddress.mapJSON(jObject);
            } else if (theClass.equals(MMVehicle.class)) {
                return MMVehicle.mapJSON(jObject);
            } else if (theClass.equals(MMPoint.class)) {
                return MMPoint.mapJSON(jObject);
            } else if (theClass.equals(MMLocation.class)) {
                return MMLocation.mapJSON(jObject);
            } else if (theClass.equals(MMFacebookFriend.class)) {
                return MMFacebookFriend.mapJSON(jObject);
            } else if (theClass.equals(MMTransaction.class)) {
                return MMTransaction.mapJSON(jObject);
            } else if (theClass.equals(MMPassengerExtended.class)) {
                return MMPassengerExtended.mapJSON(jObject);
            } else if (theClass.equals(MMPassenger.class)) {
                return MMPassenger.mapJSON(jObject);
            } else if (theClass.equals(MMTripExtended.class)) {
                return MMTripExtended.mapJSON(jObject);
            } else if (theClass.equals(MMTrip.class)) {
                return MMTrip.mapJSON(jObject);
            } else if (theClass.equals(MMTripDate.class)) {
                return MMTripDate.mapJSON(jObject);
            } else if (theClass.equals(MMTripData.class)) {
                return MMTripData.mapJSON(jObject);
            } else if (theClass.equals(MMPicture.class)) {
                return MMPicture.mapJSON(jObject);
            } else if (theClass.equals(MMUser.class)) {
                return MMUser.mapJSON(jObject);
            } else if (theClass.equals(MMLatLng.class)) {
                return MMLatLng.mapJSON(jObject);
            } else if (theClass.equals(MMQualification.class)) {
                return MMQualification.mapJSON(jObject);
            } else if (theClass.equals(MMKeyValue.class)) {
                return MMKeyValue.mapJSON(jObject);
            } else if (theClass.equals(MMTripRequestData.class)) {
                return MMTripRequestData.mapJSON(jObject);
            }

        } catch (JSONException e) {
            // Parse errors and JSONExceptions thrown by mapJSON end here, so the method falls
            // through and returns null rather than throwing.
            e.printStackTrace();
        }


        return result;
    }

    /**
     * readObject's result typed as the requested class, so callers may assign it without a cast.
     */
    @SuppressWarnings("unchecked")
    public static <T> T readValue(String json, Class<T> theClass) {
        // The cast is unchecked under erasure. If mapJSON returned another type, the
        // ClassCastException would appear where the caller assigns the result, not here.
        return (T) readObject(json, theClass);
    }

}
