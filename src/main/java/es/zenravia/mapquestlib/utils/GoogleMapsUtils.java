/*
 * Draws MapQuestRoute results onto a GoogleMap as polylines with origin, destination and waypoint
 * markers. Colors, line width and the three optional marker icons are static settings shared by
 * every draw call, so a setter affects all later drawing in the process. drawRoutes clears the map
 * and colors each route by its preferred flag, while the drawRoute overloads add to whatever is
 * already on the map; all of them place markers through the three add*Marker methods.
 */
package es.zenravia.mapquestlib.utils;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import es.zenravia.mapquestlib.model.MapQuestRoute;
import es.zenravia.mapquestlib.model.MarkerIcon;

import java.util.ArrayList;

public class GoogleMapsUtils {
    /**
     * Default color
     */
    private static int defaultColor = Color.RED;
    /**
     * Optional routes color
     */
    private static int defaultSecondColor = Color.GRAY;

    /**
     * Width of the line/route
     */
    private static int defaultWidth = 4;

    /*
    * Icons for the origin, waypoint and target markers
    */
    private static MarkerIcon originIcon;
    private static MarkerIcon waypointIcon;
    private static MarkerIcon targetIcon;

    /**
     * Draw the routes in the map.
     */
    public static void drawRoutes(ArrayList<MapQuestRoute> mapQuestRoutes, GoogleMap mMap){
        // Clearing first removes earlier polylines and markers, so repeated calls replace the
        // previous routes instead of stacking them.
        mMap.clear();
        for(MapQuestRoute route:mapQuestRoutes){
            // Preferred routes take defaultColor and the rest defaultSecondColor; a preferred main
            // route with two alternates draws one red and two gray lines by default.
            PolylineOptions rectLine = new PolylineOptions().width(defaultWidth).color(
                    route.isPreferred() ?  defaultColor : defaultSecondColor);
            for (int i = 0; i < route.getPoints().size(); i++) {
                rectLine.add(route.getPoints().get(i));
            }
            mMap.addPolyline(rectLine);
        }

        // Markers come only from the first list element: its first point is the origin and its
        // last the destination, which after MapquestLib.getRoutes(points) are the caller's own
        // endpoints. Both the list and that route's points must be non-empty.
        addOriginMarker(mapQuestRoutes.get(0).getPoints().get(0), mMap);
        addTargetMarker(mapQuestRoutes.get(0).getPoints().get(mapQuestRoutes.get(0).getPoints().size() - 1), mMap);
        for(LatLng p:mapQuestRoutes.get(0).getWayPoints()){
            addWayPointMarker(p, mMap);
        }

    }


    /**
     * Draw the route in the map.
     *
     */
    public static void drawRoute(MapQuestRoute mapQuestRoute, GoogleMap mMap){
        // Unlike drawRoutes, the map is not cleared and the preferred flag is ignored, so the line
        // always uses defaultColor and adds to existing overlays.
        PolylineOptions rectLine = new PolylineOptions().width(defaultWidth).color(defaultColor);
        for (int i = 0; i < mapQuestRoute.getPoints().size(); i++) {
            rectLine.add(mapQuestRoute.getPoints().get(i));
        }
        mMap.addPolyline(rectLine);
        addOriginMarker(mapQuestRoute.getPoints().get(0), mMap);
        addTargetMarker(mapQuestRoute.getPoints().get(mapQuestRoute.getPoints().size() - 1), mMap);
        for(LatLng p: mapQuestRoute.getWayPoints()){
            addWayPointMarker(p, mMap);
        }
    }

    /**
     * Draw the route in the map; sets the color specified.
     *
     */
    public static void drawRoute(MapQuestRoute mapQuestRoute, GoogleMap mMap, int color){
        // Same as the two-argument overload except that the given color is used for this line
        // only; the stored defaultColor is unchanged.
        PolylineOptions rectLine = new PolylineOptions().width(defaultWidth).color(color);
        for (int i = 0; i < mapQuestRoute.getPoints().size(); i++) {
            rectLine.add(mapQuestRoute.getPoints().get(i));
        }
        mMap.addPolyline(rectLine);
        addOriginMarker(mapQuestRoute.getPoints().get(0), mMap);
        addTargetMarker(mapQuestRoute.getPoints().get(mapQuestRoute.getPoints().size() - 1), mMap);
        for(LatLng p: mapQuestRoute.getWayPoints()){
            addWayPointMarker(p, mMap);
        }
    }

    /**
     * Add a marker on GoogleMaps Map Instance
     */
    public static void addOriginMarker(LatLng p, GoogleMap mMap){
        // Without an icon the marker is anchored at the bottom center of its image (0.5, 1); a
        // configured icon replaces both the image and the anchor.
        MarkerOptions m = new MarkerOptions().position(p).anchor(0.5F, 1);
        if(originIcon != null){
            m.icon(originIcon.getIcon());
            m.anchor(originIcon.getAnchorX(), originIcon.getAnchorY());
        }
        mMap.addMarker(m);
    }

    /**
     * Add a marker on GoogleMaps Map Instance
     */
    public static void addTargetMarker(LatLng p, GoogleMap mMap){
        // Same scheme as the origin marker, using targetIcon.
        MarkerOptions m = new MarkerOptions().position(p).anchor(0.5F, 1);
        if(targetIcon != null) {
            m.icon(targetIcon.getIcon());
            m.anchor(targetIcon.getAnchorX(), targetIcon.getAnchorY());
        }
        mMap.addMarker(m);
    }
    /**
     * Add a marker on GoogleMaps Map Instance
     */
    public static void addWayPointMarker(LatLng p, GoogleMap mMap){
        // Same scheme, using waypointIcon; the draw methods add one of these for each waypoint of
        // the route.
        MarkerOptions m = new MarkerOptions().position(p).anchor(0.5F, 1);
        if(waypointIcon != null) {
            m.icon(waypointIcon.getIcon());
            m.anchor(waypointIcon.getAnchorX(), waypointIcon.getAnchorY());
        }
        mMap.addMarker(m);
    }

    public static int getDefaultColor() {
        return defaultColor;
    }

    public static void setDefaultColor(int defaultColor) {
        GoogleMapsUtils.defaultColor = defaultColor;
    }

    public static int getDefaultSecondColor() {
        return defaultSecondColor;
    }

    public static void setDefaultSecondColor(int defaultSecondColor) {
        GoogleMapsUtils.defaultSecondColor = defaultSecondColor;
    }

    public static int getDefaultWidth() {
        return defaultWidth;
    }

    /**
     * Read at each draw call, so a new width applies only to lines drawn afterwards.
     */
    public static void setDefaultWidth(int defaultWidth) {
        GoogleMapsUtils.defaultWidth = defaultWidth;
    }

    public static MarkerIcon getOriginIcon() {
        return originIcon;
    }

    public static void setOriginIcon(MarkerIcon originIcon) {
        GoogleMapsUtils.originIcon = originIcon;
    }

    public static MarkerIcon getTargetIcon() {
        return targetIcon;
    }

    public static void setTargetIcon(MarkerIcon targetIcon) {
        GoogleMapsUtils.targetIcon = targetIcon;
    }

    public static MarkerIcon getWaypointIcon() {
        return waypointIcon;
    }

    public static void setWaypointIcon(MarkerIcon waypointIcon) {
        GoogleMapsUtils.waypointIcon = waypointIcon;
    }

}
