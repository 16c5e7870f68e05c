package es.zenravia.mapquestlib.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * One route returned by MapQuest: its name, whether it is the preferred one, distance (km),
 * travel time (s), toll flag, the polyline points and the intermediate stops (waypoints).
 * The app converts it to and from its own MMRequestRoute; this library does not depend on it.
 */
public class MapQuestRoute {

    private String name;
    private boolean preferred;
    private double distance;
    private int timeInSeconds;
    private boolean hasToll;
    private ArrayList<LatLng> points = new ArrayList<LatLng>();
    private ArrayList<LatLng> wayPoints = new ArrayList<LatLng>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getTimeInSeconds() {
        return timeInSeconds;
    }

    public void setTimeInSeconds(int timeInSeconds) {
        this.timeInSeconds = timeInSeconds;
    }

    public boolean hasToll() {
        return hasToll;
    }

    public void setHasToll(boolean hasToll) {
        this.hasToll = hasToll;
    }

    /**
     * The live list, empty after construction; callers add to it.
     */
    public ArrayList<LatLng> getPoints() {
        return points;
    }

    /**
     * The live list, empty after construction; callers add to it.
     */
    public ArrayList<LatLng> getWayPoints() {
        return wayPoints;
    }
}
