package es.zenravia.mokmok.constants;

public class AppConstants {

    // Connect and read timeout of the backend calls, in milliseconds.
    public static final int REST_TIMEOUT = 30000;

    // Settings that point the app at its backend and the outside web APIs; each can be
    // changed through a system property (the start and the tests point them at this machine).
    public static final String BASE_URL = System.getProperty("mokmok.api.url", "http://api2.carshare.example/rest");
    public static final String GEONAMES_URL = System.getProperty("mokmok.geonames.url", "http://api.geonames.org");
    public static final String GEOCODE_URL = System.getProperty("mokmok.geocode.url", "http://maps.google.com/maps/api/geocode/json");
}
