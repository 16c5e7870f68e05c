/*
 * Feeds hand-written backend JSON through MapperManager and checks the model fields it produces.
 * The trip test reads a wrapper object that holds separate passenger and driver arrays. The
 * round-trip test parses a user and a vehicle, writes each out again with its own toJsonData or
 * toJSONData, and parses the result, so a field lost in either direction fails. The last test
 * relies on the natural ordering of MMQualification. VEHICLE and ADDRESS are spliced into the
 * larger documents, so editing a field there changes what several assertions expect.
 */
package es.zenravia.mokmok;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import es.zenravia.mokmok.model.MMAddress;
import es.zenravia.mokmok.model.MMQualification;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.model.MMUser;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.service.MapperManager;

/** The models as MapperManager reads them from the backend's JSON and as the app hands them on. */
public class ModelMappingTest extends AppTestBase {

    /**
     * One vehicle with a one-entry picture list; it is embedded in the trip and also parsed alone,
     * so both tests depend on its plate, brand and picture URL.
     */
    private static final String VEHICLE = "{\"id\":7,\"name\":\"Coche\",\"brand\":\"Seat\",\"model\":\"Ibiza\",\"type\":\"1.4\","
            + "\"plate\":\"1234BCD\",\"year\":\"2015\",\"luggage\":2,\"passengers\":4,\"picList\":[{\"id\":3,\"url\":\"http://p/3\"}]}";
    private static final String ADDRESS = "{\"id\":5,\"alias\":\"Casa\",\"latitude\":40.4,\"longitude\":-3.7,\"city\":\"Madrid\","
            + "\"country\":\"España\",\"street\":\"Mayor\",\"number\":\"3\",\"postalCode\":\"28013\"}";

    @Test
    public void aTripListAsTheBackendSendsItKeepsDriverVehicleAndStops() throws Exception {
        String trip = "{\"driver\":{\"id\":2,\"qualification\":4.5,\"numComments\":1,\"friendsInCommon\":0,\"highFaults\":0,"
                + "\"lowFaults\":0,\"favourite\":false,\"birthday\":0,\"name\":\"Dora\"},\"vehicle\":" + VEHICLE
                + ",\"id\":11,\"reqId\":4,\"price\":4.2,\"passengers\":3,\"departureTime\":1700000000000,"
                + "\"stops\":[{\"latitude\":40.4,\"longitude\":-3.7,\"city\":\"Madrid\"},{\"latitude\":39.8,\"longitude\":-4.0,\"city\":\"Toledo\"}]}";
        // Only driverTrips has an entry and passengerTrips is empty, so the single result must
        // come from the driver array; the size check of 1 catches a merge that drops or duplicates
        // it.
        ArrayList<MMTrip> trips = MapperManager.getJSONTripList(new JSONObject("{\"passengerTrips\":[],\"driverTrips\":[" + trip + "]}"));
        assertEquals(1, trips.size());
        MMTrip read = trips.get(0);
        assertEquals("Dora", read.getDriver().getName());
        assertEquals("1234BCD", read.getVehicle().getPlate());
        assertEquals("Toledo", read.getStops().get(1).getCity());
        assertEquals(1700000000000L, read.getDepartureTime());
    }

    @Test
    public void userVehicleAndAddressSurviveTheirRoundTrips() throws Exception {
        // The user is parsed once here and then again from its own toJsonData output, so every
        // field asserted below has to survive both reading and writing.
        MMUser user = MapperManager.readValue("{\"id\":9,\"name\":\"Ana\",\"email\":\"ana@example.com\",\"phone\":\"600\","
                + "\"city\":\"Madrid\",\"country\":\"España\",\"postalCode\":\"28001\",\"birthday\":315532800000,\"type\":0,"
                + "\"highFaults\":1,\"lowFaults\":2,\"picture\":{\"id\":1,\"url\":\"http://p/1\"},\"addressesFav\":[" + ADDRESS
                + "],\"disabledOptions\":[3,4]}", MMUser.class);
        MMUser again = MapperManager.readValue(user.toJsonData().toString(), MMUser.class);
        assertEquals(9, again.getId().intValue());
        assertEquals("ana@example.com", again.getEmail());
        assertEquals(315532800000L, again.getBirthday().longValue());
        assertEquals("http://p/1", again.getPicture().getUrl());
        assertEquals("Casa", again.getAddressesFav().get(0).getAlias());
        assertEquals(2, again.getLowFaults());
        // The disabled options are iterated as ints and copied into a list so order and values can
        // be compared through toString, which gives [3, 4] for this input.
        ArrayList<Integer> disabled = new ArrayList<Integer>();
        for (int option : again.getDisabledOptions()) {
            disabled.add(option);
        }
        assertEquals("[3, 4]", disabled.toString());

        MMVehicle vehicle = MapperManager.readValue(MapperManager.getJSONVehicle(new JSONObject(VEHICLE)).toJSONData().toString(),
                MMVehicle.class);
        assertEquals("Seat", vehicle.getBrand());
        assertEquals("http://p/3", vehicle.getPicList().get(0).getUrl());

        // The zero delta on the longitude demands exactly the -3.7 written in ADDRESS.
        MMAddress address = MapperManager.getJSONAddresses(new JSONArray("[" + ADDRESS + "]")).get(0);
        assertEquals(5, address.getId());
        assertEquals("Mayor", address.getStreet());
        assertEquals(-3.7, address.getLongitude(), 0);
    }

    @Test
    public void qualificationsSortNewestFirst() throws Exception {
        ArrayList<MMQualification> list = MapperManager.getJSONQualify(new JSONArray(
                "[{\"name\":\"Old\",\"date\":1000,\"qualification\":6},{\"name\":\"New\",\"date\":3000,\"qualification\":8},"
                        + "{\"name\":\"Mid\",\"date\":2000,\"qualification\":10}]"));
        // With dates 1000, 3000 and 2000, newest-first ordering gives New, Mid, Old; only the two
        // ends are checked.
        Collections.sort(list);
        assertEquals("New", list.get(0).getName());
        assertEquals("Old", list.get(2).getName());
    }
}
