package es.zenravia.mokmok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import es.zenravia.mokmok.model.MMTripExtended;
import es.zenravia.mokmok.model.MMTripRequestData;
import es.zenravia.mokmok.service.RESTManager;

/** The backend replacement through RESTManager, as the app calls it. */
public class BackendReplacementTest extends AppTestBase {

    @Test
    public void loginChecksThePasswordAndRegisterRefusesAKnownMail() {
        Fixtures.register("ana@example.com", "secret1", "Ana");
        assertEquals(0, RESTManager.wsLogin("ana@example.com", "secret1").intValue());
        assertEquals("Ana", MMApplication.getInstance().getUserData().getName());
        assertEquals(-2, RESTManager.wsLogin("ana@example.com", "wrong").intValue());
        assertEquals(-5, RESTManager.wsRegister("ana@example.com", "other1", "Otra").intValue());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aPublishedTripIsFoundBySearchNearItsStopsAndTime() {
        Fixtures.register("driver@example.com", "secret1", "Dora");
        int vehicle = Fixtures.addVehicle("Coche", "1234BCD");
        long departure = System.currentTimeMillis() + 48 * Fixtures.HOUR;
        Fixtures.publishTrip(vehicle, departure, Fixtures.madrid(), Fixtures.toledo());

        Fixtures.register("pax@example.com", "secret1", "Pablo");
        MMTripRequestData search = new MMTripRequestData();
        search.setUserId(MMApplication.getInstance().getUserData().getId());
        search.setOrigin(Fixtures.point("Madrid", 40.42, -3.70));
        search.setDestination(Fixtures.point("Toledo", 39.86, -4.03));
        search.setDepartureTime(departure);
        search.setDepartureMarginTime(60 * 60000L);
        search.setLuggage(1);
        search.setOriginDistance(3000);
        search.setDestinationDistance(3000);
        Object[] found = RESTManager.wsSearchTrips(search);
        ArrayList<MMTripExtended> trips = (ArrayList<MMTripExtended>) found[0];
        assertEquals(1, trips.size());
        assertEquals("Dora", trips.get(0).getDriver().getName());

        search.setDepartureTime(departure + 24 * Fixtures.HOUR);
        assertTrue(((ArrayList<MMTripExtended>) RESTManager.wsSearchTrips(search)[0]).isEmpty());
    }
}
