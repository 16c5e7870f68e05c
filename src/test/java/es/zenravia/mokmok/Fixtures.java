package es.zenravia.mokmok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import es.zenravia.mokmok.model.MMKeyValue;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMRequestRoute;
import es.zenravia.mokmok.model.MMTripData;
import es.zenravia.mokmok.model.MMTripRequestData;
import es.zenravia.mokmok.model.MMUser;
import es.zenravia.mokmok.service.RESTManager;

/** Data that other users make through the app's own calls (RESTManager), for the jobs' tests. */
public final class Fixtures {

    public static final long HOUR = 3600000L;

    private Fixtures() {
    }

    /** Registers a user and leaves it as the session user. */
    public static MMUser register(String mail, String password, String name) {
        assertEquals(0, RESTManager.wsRegister(mail, password, name).intValue());
        return MMApplication.getInstance().getUserData();
    }

    /** Registers a user with a complete profile (no profile prompt) and leaves it as the session user. */
    public static MMUser registerComplete(String mail, String password, String name) {
        register(mail, password, name);
        assertEquals(0, RESTManager.wsUpdateUserProfile(mail, name, "600111222", "28001", "", "España", "Madrid", "",
                315532800000L).intValue());
        assertEquals(0, RESTManager.wsLogin(mail, password).intValue());
        return MMApplication.getInstance().getUserData();
    }

    /** Adds a vehicle of the catalogue's first brand, model and type for the session user; returns its id. */
    @SuppressWarnings("unchecked")
    public static int addVehicle(String alias, String plate) {
        MMKeyValue brand = ((ArrayList<MMKeyValue>) RESTManager.wsGetBrands()).get(0);
        MMKeyValue model = ((ArrayList<MMKeyValue>) RESTManager.wsGetModels(brand.getId())).get(0);
        MMKeyValue type = ((ArrayList<MMKeyValue>) RESTManager.wsGetTypes(model.getId())).get(0);
        int id = RESTManager.wsAddVehicle(alias, "2015", plate, type.getId(), false);
        assertTrue(id > 0);
        return id;
    }

    public static MMPoint point(String city, double latitude, double longitude) {
        MMPoint point = new MMPoint();
        point.setCity(city);
        point.setCountry("España");
        point.setLatitude(latitude);
        point.setLongitude(longitude);
        return point;
    }

    public static MMPoint madrid() {
        return point("Madrid", 40.4168, -3.7038);
    }

    public static MMPoint toledo() {
        return point("Toledo", 39.8628, -4.0273);
    }

    /** A trip of the session user's as the options screen builds it, one date, without its route. */
    public static MMTripData tripData(int vehicleId, long departure, MMPoint... stops) {
        MMTripData trip = new MMTripData();
        trip.setUserId(MMApplication.getInstance().getUserData().getId());
        ArrayList<MMPoint> points = new ArrayList<MMPoint>();
        for (MMPoint stop : stops) {
            points.add(stop);
        }
        trip.setStops(points);
        ArrayList<Long> dates = new ArrayList<Long>();
        dates.add(departure);
        trip.setDates(dates);
        trip.setDepartureMarginTime(15 * 60000L);
        trip.setPassengers(3);
        trip.setLuggage(2);
        trip.setUrban(20);
        trip.setRoad(80);
        trip.setVehId(vehicleId);
        return trip;
    }

    /** Publishes, as the session user, a trip along the straight route through the stops; returns its reqId. */
    public static int publishTrip(int vehicleId, long departure, MMPoint... stops) {
        MMTripData trip = tripData(vehicleId, departure, stops);
        ArrayList<LatLng> line = new ArrayList<LatLng>();
        for (MMPoint stop : stops) {
            line.add(new LatLng(stop.getLatitude(), stop.getLongitude()));
        }
        trip.setRoute(new MMRequestRoute(70.0, 3600, false, 0.0, line));
        int reqId = RESTManager.wsCreateTrip(trip);
        assertTrue("trip/add answered " + reqId, reqId >= 0);
        return reqId;
    }

    /** A search of the session user's from origin to destination around the departure, as the search screens send it. */
    public static MMTripRequestData search(MMPoint origin, MMPoint destination, long departure) {
        MMTripRequestData request = new MMTripRequestData();
        request.setUserId(MMApplication.getInstance().getUserData().getId());
        request.setOrigin(origin);
        request.setDestination(destination);
        request.setDepartureTime(departure);
        request.setDepartureMarginTime(10 * 60000L);
        request.setOriginDistance(3000);
        request.setDestinationDistance(3000);
        return request;
    }

    /** A picture of one colour in a local file, as the camera or the gallery hands it to the app. */
    public static MMPicture picture(int color) {
        try {
            File file = File.createTempFile("foto", ".png");
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            MMPicture picture = new MMPicture();
            picture.setUrl(file.getPath());
            return picture;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
