/*
 * Fetches driving routes from the MapQuest directions service and turns the JSON reply into
 * MapQuestRoute objects. Both getRoutes overloads check the shared static key, delegate the HTTP
 * call to RESTManager, and pass a non-null reply to parseMapQuestRoutes, which reads the main
 * route and then each alternate. The point-list overload then adds the caller's intermediate
 * points as waypoints of the first route and puts the given origin and destination at both ends of
 * every route's point list. A null reply from RESTManager yields a null list rather than an
 * exception.
 */
package es.zenravia.mapquestlib;

import com.google.android.gms.maps.model.LatLng;

import es.zenravia.mapquestlib.exceptions.NoEnoughtPointsException;
import es.zenravia.mapquestlib.exceptions.NoMapKeyException;
import es.zenravia.mapquestlib.model.MapQuestRoute;
import es.zenravia.mapquestlib.rest.RESTManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapquestLib {
    /**
     * Debug TAG
     */
    public static final String TAG = "MapquestLib";
    /**
     * Mapquest Key
     */
    private static String mapquestKey = "";
    /**
     * Rest timeout
     */
    public static final int REST_TIMEOUT = 45000;
    /**
     * Read once when the class is initialised: the system property mapquest.url overrides the
     * default base URL, and RESTManager appends /route or /alternateroutes to it.
     */
    public static final String MAPQUEST_URL = System.getProperty("mapquest.url", "https://open.mapquestapi.com/directions/v2");

    /**
     * Set Mapquest KEY
     */
    public static void setMapquestKey(String mapquestKey) {
        // Shared by every request; RESTManager reads it when building each query and masks it in
        // logged URLs.
        MapquestLib.mapquestKey = mapquestKey;
    }

    /**
     * Return mapquest key
     */
    public static String getMapquestKey() {
        return mapquestKey;
    }

    /**
     * Routes parameters as String
     * @throws NoMapKeyException
     * @throws JSONException
     */
    public static ArrayList<MapQuestRoute> getRoutes(String origin, String target) throws NoMapKeyException, JSONException {
        // Only a null key is rejected here; any other value is passed on as the key query
        // parameter.
        if (mapquestKey == null)
            throw new NoMapKeyException();
        JSONObject o = RESTManager.getRoutes(origin, target);
        ArrayList<MapQuestRoute> l = null;
        // RESTManager returns null when the request or JSON parsing fails, so such a failure
        // surfaces as a null result here.
        if (o != null)
            l = parseMapQuestRoutes(o);

        return l;
    }


    /**
     * Array of LatLng parameters
     * @throws NoMapKeyException
     * @throws NoEnoughtPointsException
     * @throws JSONException
     */
    public static ArrayList<MapQuestRoute> getRoutes(ArrayList<LatLng> points) throws NoMapKeyException, NoEnoughtPointsException, JSONException {
        if (mapquestKey == null)
            throw new NoMapKeyException();

        // At least an origin and a destination are required; RESTManager sends the first point as
        // from and each later point as a to parameter.
        if (points == null || points.size() < 2)
            throw new NoEnoughtPointsException();

        JSONObject o = RESTManager.getRoutes(points);
        ArrayList<MapQuestRoute> l = null;
        if (o != null)
        {
            l = parseMapQuestRoutes(o);
            // With more than two points, the points between the first and the last become
            // waypoints of the first route only; for four points A, B, C, D that is B and C.
            if(points.size() > 2){
                MapQuestRoute localQuestRoute = l.get(0);
                for (int i = 1; i < points.size() -1 ; i++){
                    localQuestRoute.getWayPoints().add(points.get(i));
                }
            }
            // Every route, alternates included, gets the requested origin prepended and
            // destination appended, so its line starts and ends at the caller's points whatever
            // the service's first and last shape points are.
            for(MapQuestRoute route:l){
                route.getPoints().add(0, points.get(0));
                route.getPoints().add(points.get(points.size() - 1));
            }
        }
        return l;
    }


    /**
     * Parse Mapquest routes.
     * @throws JSONException
     */
    private static ArrayList<MapQuestRoute> parseMapQuestRoutes(JSONObject o) throws JSONException {
        ArrayList<MapQuestRoute> rList = new ArrayList<MapQuestRoute>();

        // The main route is always the first element of the result, followed by the alternates in
        // reply order.
        JSONObject json = o.getJSONObject("route");

        MapQuestRoute route = parseMapQuestRoute(json);
        rList.add(route);

        // Each alternate holds its data under a nested route key, which is unwrapped before
        // parsing.
        if(json.has("alternateRoutes")){
            JSONArray array = json.getJSONArray("alternateRoutes");
            if(array != null){
                for(int x = 0; x < array.length(); x++){
                    JSONObject jo = array.getJSONObject(x);
                    jo = jo.getJSONObject("route");
                    MapQuestRoute r = parseMapQuestRoute(jo);
                    rList.add(r);
                }
            }
        }
        return rList;
    }

    /**
     * Distance, time and hasTollRoad are read unconditionally, so a reply missing any of them
     * throws JSONException out of both getRoutes methods.
     */
    private static MapQuestRoute parseMapQuestRoute(JSONObject json) throws JSONException {
        MapQuestRoute rList = new MapQuestRoute();

        if(json.has("name"))
            rList.setName(json.getString("name"));

        // A route is preferred only when its own object carries an alternateRoutes key, which in
        // parseMapQuestRoutes can only be the top-level route.
        rList.setPreferred(json.has("alternateRoutes"));
        rList.setDistance(json.getDouble("distance"));
        rList.setTimeInSeconds(json.getInt("time"));
        rList.setHasToll(json.getBoolean("hasTollRoad"));
        if(json.has("shape")) {
            JSONObject shape = json.getJSONObject("shape");
            JSONArray locations = shape.getJSONArray("shapePoints");

            // shapePoints is a flat array of alternating latitude and longitude, so the index
            // advances by two per point: [40.1, -3.7, 40.2, -3.8] gives two LatLng values.
            for (int i = 0; i < locations.length();) {
                double lat = locations.getDouble(i++);
                double lng = locations.getDouble(i++);
                LatLng point = new LatLng(lat, lng);
                rList.getPoints().add(point);
            }
        }else if(json.has("legs")){
            // Without a shape, the outline falls back to the start point of each maneuver in every
            // leg, taken in order.
            JSONArray legs = json.getJSONArray("legs");
            for(int i = 0; i < legs.length(); i++){
                JSONObject leg = legs.getJSONObject(i);
                JSONArray maneuvers = leg.getJSONArray("maneuvers");
                for(int j = 0; j < maneuvers.length(); j++){
                    JSONObject maneuver = maneuvers.getJSONObject(j);
                    JSONObject point = maneuver.getJSONObject("startPoint");
                    double lat = point.getDouble("lat");
                    double lng = point.getDouble("lng");
                    LatLng p = new LatLng(lat, lng);
                    rList.getPoints().add(p);
                }
            }
        }
        return rList;
    }
}
