/*
 * UI tests for the user's vehicles, their photos and favourite addresses, driven as a logged-in
 * user. After each step they check the result against RESTManager's stored data. The camera is
 * played by writing the PNG bytes to the path the app asks for and returning RESULT_OK. Gallery
 * picks are answered through ProfileJobsTest.answer. Results between screens are passed by hand
 * with receiveResult, and lists reload after a pause and resume. Maps are read through their
 * SupportMapFragment, and the right drawer through the screen's mNav.
 */
package es.zenravia.mokmok;

import static es.zenravia.mokmok.ProfileJobsTest.MAIL;
import static es.zenravia.mokmok.ProfileJobsTest.PNG;
import static es.zenravia.mokmok.ProfileJobsTest.PWD;
import static es.zenravia.mokmok.ProfileJobsTest.answer;
import static es.zenravia.mokmok.ProfileJobsTest.download;
import static es.zenravia.mokmok.ProfileJobsTest.error;
import static es.zenravia.mokmok.ProfileJobsTest.latestDialog;
import static es.zenravia.mokmok.ProfileJobsTest.loggedIn;
import static es.zenravia.mokmok.ProfileJobsTest.menu;
import static es.zenravia.mokmok.ProfileJobsTest.message;
import static es.zenravia.mokmok.ProfileJobsTest.nextStarted;
import static es.zenravia.mokmok.ProfileJobsTest.open;
import static es.zenravia.mokmok.ProfileJobsTest.picture;
import static es.zenravia.mokmok.ProfileJobsTest.text;
import static es.zenravia.mokmok.SearchPassengerJobsTest.pixel;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import es.zenravia.mokmok.activities.AddressActivity;
import es.zenravia.mokmok.activities.AddressesListActivity;
import es.zenravia.mokmok.activities.BaseFragmentActivity;
import es.zenravia.mokmok.activities.ListVehicleActivity;
import es.zenravia.mokmok.activities.NearActivity;
import es.zenravia.mokmok.activities.NearMapActivity;
import es.zenravia.mokmok.activities.PictureViewActivity;
import es.zenravia.mokmok.activities.ProfileAddPicturesActivity;
import es.zenravia.mokmok.activities.ProfileAddVehicleActivity;
import es.zenravia.mokmok.activities.ProfileEditVehicleActivity;
import es.zenravia.mokmok.activities.ProfileMainActivity;
import es.zenravia.mokmok.activities.SearchTripsMapActivity;
import es.zenravia.mokmok.activities.TripsActivity;
import es.zenravia.mokmok.activities.TripsMapActivity;
import es.zenravia.mokmok.model.MMAddress;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.service.RESTManager;

/** My vehicles and their photos, my favourite addresses and their use on the maps. */
public class VehicleAddressJobsTest extends AppTestBase {

    /**
     * Marker and camera positions are compared to these exact doubles, since LatLng equality has
     * no tolerance.
     */
    private static final LatLng TOLEDO = new LatLng(39.8628, -4.0273);

    /** Brand (the catalogue's first), model and type from the replacement's catalogue, then a photo from the camera. */
    @Test
    public void addAVehicleWithAPhoto() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        // vehicles() walks from the trips screen through the profile menu into the vehicle list.
        final ListVehicleActivity list = vehicles(loggedIn(MAIL, PWD));
        waitFor("the empty list", () -> list.findViewById(R.id.txtProfileVehicleEmpty).isShown());
        ProfileAddVehicleActivity add = open(list, R.id.imgAction, ProfileAddVehicleActivity.class);
        // pick fails with "not offered" if the catalogue has no entry with that exact label.
        pick(add, R.id.edtAddVehicleBrand, "Seat");
        pick(add, R.id.edtAddVehicleModel, "Ibiza");
        pick(add, R.id.edtAddVehicleType, "1.6 TDI 95 CV");
        // Last year, worked out from the present calendar rather than fixed.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);
        pick(add, R.id.edtAddVehicleYear, year);
        type(add, R.id.edtAddVehicleAlias, "Mi Ibiza");
        // Typed in lower case; the stored plate is checked as "1234BCD" below, so the app
        // upper-cases it.
        type(add, R.id.edtAddVehiclePlate, "1234bcd");
        final ProfileAddPicturesActivity pictures = open(add, R.id.lLayoutAddVehicleButton, ProfileAddPicturesActivity.class);

        click(pictures, R.id.imgAddPicture1);
        // Item 0 of the source dialog is the camera, as the ACTION_IMAGE_CAPTURE intent that
        // follows shows.
        shadowOf(dialog()).clickOnItem(0);
        Intent camera = nextStarted(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera saves to the path in EXTRA_OUTPUT, so the test writes the PNG there and
        // returns no data intent.
        write(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(pictures).receiveResult(camera, Activity.RESULT_OK, null);
        // The delete icon of slot 1 shows once the photo is accepted.
        assertTrue(pictures.findViewById(R.id.imgDelete1).isShown());
        click(pictures, R.id.lLayoutAddPictureButton);
        // The screen closes once the upload is done, which is why isFinishing is the condition.
        waitFor("the upload", pictures::isFinishing);
        assertEquals("1 fotos subidas", ShadowToast.getTextOfLatestToast());

        // Pausing and resuming the list makes it reload and show the new vehicle.
        resume(list);
        shows(list.getListView(), "MI IBIZA");
        MMVehicle vehicle = vehicles().get(0);
        assertEquals("Seat Ibiza 1.6 TDI 95 CV 1234BCD " + year,
                vehicle.getBrand() + " " + vehicle.getModel() + " " + vehicle.getType() + " " + vehicle.getPlate() + " " + vehicle.getYear());
        assertEquals(1, vehicle.getPicList().size());
        // The downloaded photo must equal, byte for byte, the file the app stored last for this
        // vehicle.
        assertArrayEquals(sentPicture(vehicle.getId()), download(vehicle.getPicList().get(0).getUrl()));
    }

    /** The host rebuilds the photos screen while the camera is in front: the photo added before stays, and the camera's joins it. */
    @Test
    public void thePhotosScreenKeepsItsPhotosWhenRebuiltForTheCamera() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        int id = Fixtures.addVehicle("Coche", "1234BCD");
        // Started directly, with only the vehicle id the screen reads.
        ProfileAddPicturesActivity pictures = start(new Intent(RuntimeEnvironment.getApplication(), ProfileAddPicturesActivity.class)
                .putExtra("vehicleId", id));
        click(pictures, R.id.imgAddPicture1);
        // Item 1 is the gallery, answered with an ACTION_PICK result that carries the first
        // picture.
        shadowOf(dialog()).clickOnItem(1);
        answer(pictures, Intent.ACTION_PICK, new Intent().setData(picture("first.png")));
        click(pictures, R.id.imgAddPicture2);
        shadowOf(dialog()).clickOnItem(0);
        Intent camera = nextStarted(MediaStore.ACTION_IMAGE_CAPTURE);

        // The host keeps the stopped screen's state in a parcel and builds the screen again from it.
        Bundle state = new Bundle();
        // The state is written into a Parcel and read back, so only state that survives parcelling
        // reaches the new screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(pictures, state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        // setup(bundle) creates the new instance from the restored state, as the host does after
        // killing a stopped screen.
        ProfileAddPicturesActivity again = Robolectric.buildActivity(ProfileAddPicturesActivity.class, pictures.getIntent())
                .setup(parcel.readBundle(getClass().getClassLoader())).get();
        write(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The camera's result goes to the rebuilt instance, not to the one that started the
        // camera.
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
        // Both slots show a delete icon: the gallery photo from before the rebuild and the
        // camera's.
        assertTrue(again.findViewById(R.id.imgDelete1).isShown() && again.findViewById(R.id.imgDelete2).isShown());
        click(again, R.id.lLayoutAddPictureButton);
        waitFor("the upload", again::isFinishing);
        assertEquals("2 fotos subidas", ShadowToast.getTextOfLatestToast());
        assertEquals(2, vehicles().get(0).getPicList().size());
    }

    /** The alias changed, a gallery photo added and the old photo removed in the viewer. */
    @Test
    public void editAVehicleAndItsPhotos() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        int id = Fixtures.addVehicle("Coche", "1234BCD");
        // A first photo is uploaded straight through RESTManager; its id is kept to prove later
        // that it is the one removed.
        MMPicture first = new MMPicture();
        first.setId(-1);
        first.setUrl(picture("first.png").getPath());
        int firstId = RESTManager.wsUploadVehiclePicture(first, id).getId();

        final ProfileEditVehicleActivity edit = editVehicle(vehicles(loggedIn(MAIL, PWD)));
        click(edit, R.id.imgAddPicture);
        shadowOf(dialog()).clickOnItem(1);
        answer(edit, Intent.ACTION_PICK, new Intent().setData(picture("second.png")));
        // The horizontal strip of the vehicle's photos; two children means the stored photo plus
        // the gallery one.
        final AdapterView<?> strip = (AdapterView<?>) edit.findViewById(R.id.hlvCustomListWithDividerAndFadingEdge);
        waitFor("the photo strip", () -> strip.getChildCount() == 2);
        // Colour of the first pixel of the PNG, used to tell that the strip's image has finished
        // loading.
        int png = BitmapFactory.decodeByteArray(PNG, 0, PNG.length).getPixel(0, 0);
        // Waits until the first item's child view with id 0 shows that colour.
        waitFor("the uploaded photo's pixels", () -> pixel(strip.getChildAt(0).findViewById(0)) == png);

        // Tapping the first photo opens it in PictureViewActivity.
        assertTrue(strip.performItemClick(strip.getChildAt(0), 0, 0));
        final PictureViewActivity viewer = next(PictureViewActivity.class);
        click(viewer, R.id.imgAction);
        AlertDialog confirm = dialog();
        assertEquals(viewer.getString(R.string.info_vehicle_pictures_remove), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final ViewPager pages = (ViewPager) viewer.findViewById(R.id.pager);
        // The viewer's pager drops to one page once the removal is done.
        waitFor("the removal", () -> pages.getAdapter().getCount() == 1);
        // The server then holds no photo. So the removed one was the stored photo, and the gallery
        // photo is only sent on save, which is why the photo left at the end has an id other than
        // firstId.
        assertTrue(vehicles().get(0).getPicList().isEmpty());
        click(viewer, R.id.imgBack);
        // The viewer's result goes back to the edit form, which then redraws its strip.
        shadowOf(edit).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        waitFor("the strip without the removed photo", () -> strip.getChildCount() == 1);
        // Typed last: the form shows the stored vehicle again after each photo change.
        type(edit, R.id.edtAddVehicleAlias, "Coche de Ana");

        click(edit, R.id.lLayoutAddVehicleButton);
        waitFor("the save", edit::isFinishing);
        MMVehicle vehicle = vehicles().get(0);
        assertEquals("Coche de Ana", vehicle.getName());
        assertEquals(1, vehicle.getPicList().size());
        assertNotEquals(firstId, vehicle.getPicList().get(0).getId().intValue());
        // The remaining photo's bytes match the last file the app stored for the vehicle.
        assertArrayEquals(sentPicture(id), download(vehicle.getPicList().get(0).getUrl()));
    }

    /** The bin on the vehicle, confirmed, removes it; the list is empty again. */
    @Test
    public void deleteAVehicle() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        Fixtures.addVehicle("Coche", "1234BCD");
        final ListVehicleActivity list = vehicles(loggedIn(MAIL, PWD));
        final ProfileEditVehicleActivity edit = editVehicle(list);
        // On the edit form imgAction is the bin; it asks for confirmation before removing.
        click(edit, R.id.imgAction);
        AlertDialog confirm = dialog();
        assertEquals(edit.getString(R.string.profile_add_vehicle_remove), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the removal", edit::isFinishing);
        assertTrue(vehicles().isEmpty());
        // After the resume the list reloads from the server and shows its empty text.
        resume(list);
        waitFor("the empty list", () -> list.findViewById(R.id.txtProfileVehicleEmpty).isShown());
    }

    /** The add form: every field required, the plate in a Spanish format; the edit form: the alias required. */
    @Test
    public void theVehicleFormsRefuseMissingFieldsAndBadPlates() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        Fixtures.addVehicle("Coche", "1234BCD");
        ListVehicleActivity list = vehicles(loggedIn(MAIL, PWD));
        ProfileAddVehicleActivity add = open(list, R.id.imgAction, ProfileAddVehicleActivity.class);
        // Pressing save on an empty form flags all six fields with the required error.
        click(add, R.id.lLayoutAddVehicleButton);
        String required = add.getString(R.string.error_field_required);
        for (int field : new int[] { R.id.edtAddVehicleBrand, R.id.edtAddVehicleModel, R.id.edtAddVehicleType, R.id.edtAddVehicleYear,
                R.id.edtAddVehicleAlias, R.id.edtAddVehiclePlate })
            assertEquals(required, error(add, field));
        // "12ABC" fails the plate format, and the plate field shows the plate error.
        type(add, R.id.edtAddVehiclePlate, "12ABC");
        assertEquals(add.getString(R.string.error_field_plate), error(add, R.id.edtAddVehiclePlate));
        type(add, R.id.edtAddVehicleAlias, "Otro");
        // A filled alias does not clear the plate error, and the form stays open.
        click(add, R.id.lLayoutAddVehicleButton);
        assertEquals(add.getString(R.string.error_field_plate), error(add, R.id.edtAddVehiclePlate));
        assertFalse(add.isFinishing());
        click(add, R.id.imgBack);

        ProfileEditVehicleActivity edit = editVehicle(list);
        // Clearing the alias on the edit form and saving shows the required error; the server
        // keeps the old name "Coche".
        type(edit, R.id.edtAddVehicleAlias, "");
        click(edit, R.id.lLayoutAddVehicleButton);
        assertEquals(required, error(edit, R.id.edtAddVehicleAlias));
        assertFalse(edit.isFinishing());
        assertEquals(1, vehicles().size());
        assertEquals("Coche", vehicles().get(0).getName());
    }

    /** A favourite address created on the map, renamed, then removed; the list and the replacement follow. */
    @Test
    public void manageMyFavouriteAddresses() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        // Entry 6 of the side menu opens the favourite address list, empty at first.
        final AddressesListActivity list = menu(loggedIn(MAIL, PWD), 6, AddressesListActivity.class);
        assertTrue(list.findViewById(R.id.txtAddressesEmpty).isShown());

        AddressActivity address = open(list, R.id.imgAction, AddressActivity.class);
        // Tapping Toledo on the map fills in the place's address before the alias is typed.
        placeAt(address, TOLEDO);
        type(address, R.id.txtAlias, "Casa");
        save(address);
        MMAddress saved = addresses().get(0);
        // The address's string form is its city, so the alias plus the address reads "Casa
        // Toledo".
        assertEquals("Casa Toledo", saved.getAlias() + " " + saved);
        assertEquals(TOLEDO.latitude, saved.getLatitude(), 1e-6);
        resume(list);
        shows(list.findViewById(R.id.listAddresses), "Casa");

        address = openRow(list, AddressActivity.class);
        assertEquals("Casa", text(address, R.id.txtAlias));
        type(address, R.id.txtAlias, "Casa de Toledo");
        save(address);
        assertEquals("Casa de Toledo", addresses().get(0).getAlias());
        // Same id as before, so renaming updated the address instead of creating a new one.
        assertEquals(saved.getId(), addresses().get(0).getId());
        resume(list);
        shows(list.findViewById(R.id.listAddresses), "Casa de Toledo");

        address = openRow(list, AddressActivity.class);
        click(address, R.id.imgAction);
        AlertDialog confirm = dialog();
        assertEquals(address.getString(R.string.address_remove), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the removal", address::isFinishing);
        assertTrue(addresses().isEmpty());
        resume(list);
        assertTrue(list.findViewById(R.id.txtAddressesEmpty).isShown());
    }

    /** The address form: the alias is required; a change the replacement refuses shows the error toast. */
    @Test
    public void theAddressFormRefusesAnEmptyAliasAndShowsTheServersRefusal() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        RESTManager.createAddress(favourite("Casa", TOLEDO));
        AddressesListActivity list = menu(loggedIn(MAIL, PWD), 6, AddressesListActivity.class);
        final AddressActivity address = openRow(list, AddressActivity.class);
        type(address, R.id.txtAlias, "");
        click(address, R.id.lLayoutAddAddressButton);
        assertEquals(address.getString(R.string.error_field_required), error(address, R.id.txtAlias));

        // Removed meanwhile on another device: the update is refused.
        assertEquals(0, RESTManager.removeAddress(addresses().get(0)).intValue());
        type(address, R.id.txtAlias, "Casa vieja");
        click(address, R.id.lLayoutAddAddressButton);
        // The refused update shows the addresses error toast, and the form stays open.
        waitFor("the refusal", () -> address.getString(R.string.ws_error_addresses).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(address.isFinishing());
    }

    /** A favourite picked in a map's right drawer centres the map (TripsMap, NearMap); "add" there opens the address form at the map's centre (SearchTripsMap). */
    @Test
    public void useAFavouriteAddressOnAMapOrAddOneFromThere() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        RESTManager.createAddress(favourite("Casa", TOLEDO));
        TripsActivity trips = loggedIn(MAIL, PWD);

        // Entry 2 of the menu opens the publish map; the favourite centres it, and the origin
        // button sets the "ORIGEN" marker there.
        TripsMapActivity publish = menu(trips, 2, TripsMapActivity.class);
        pickFavourite(publish);
        click(publish, R.id.viewOrigin);
        Marker origin = map(publish).getMarkers().get(0);
        assertEquals("ORIGEN", origin.getTitle());
        assertEquals(TOLEDO, origin.getPosition());

        final SearchTripsMapActivity search = menu(publish, 3, SearchTripsMapActivity.class);
        // The search map starts at (0, 0); the wait ends once it has moved to its own centre.
        waitFor("the map to centre", () -> !new LatLng(0, 0).equals(map(search).getCameraPosition().target));
        LatLng centre = map(search).getCameraPosition().target;
        click(search, R.id.imgAction);
        // The drawer's add row opens AddressActivity, passing the map's centre as the "position"
        // extra.
        assertTrue(search.mNav.getRightBehindView().findViewById(R.id.rLayoutMenu).performClick());
        AddressActivity address = next(AddressActivity.class);
        assertEquals(centre, address.getIntent().getParcelableExtra("position"));
        type(address, R.id.txtAlias, "Trabajo");
        save(address);
        assertEquals(2, addresses().size());
        // The new address is second in the list and lies at the search map's centre.
        assertEquals(centre.latitude, addresses().get(1).getLatitude(), 1e-6);
        // The drawer, closed and opened again, lists the new favourite.
        click(search, R.id.imgAction);
        click(search, R.id.imgAction);
        shows(search.mNav.getRightBehindView(), "Trabajo");
        click(search, R.id.imgAction);

        // Entry 4 opens NearActivity, whose destination filter opens NearMapActivity; the
        // favourite must centre that map as well.
        pickFavourite(open(menu(search, 4, NearActivity.class), R.id.viewFilterDestination, NearMapActivity.class));
    }

    // ---------------------------------------------------------------- helpers

    private static ListVehicleActivity vehicles(TripsActivity trips) {
        // Entry 1 of the menu opens the profile, whose vehicle button opens the list.
        return open(menu(trips, 1, ProfileMainActivity.class), R.id.viewButtonVehicle, ListVehicleActivity.class);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<MMVehicle> vehicles() {
        // The unchecked cast is needed because wsGetUserVehicles returns an untyped value.
        return (ArrayList<MMVehicle>) RESTManager.wsGetUserVehicles();
    }

    private static ArrayList<MMAddress> addresses() {
        return RESTManager.wsGetAddresses();
    }

    /** The first row of the vehicle list opens the vehicle's form. */
    private static ProfileEditVehicleActivity editVehicle(final ListVehicleActivity list) {
        // Rows are laid out later, so the wait comes before the first row is clicked.
        waitFor("the vehicle row", () -> list.getListView().getChildCount() > 0);
        assertTrue(list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0));
        return next(ProfileEditVehicleActivity.class);
    }

    /** Taps a picker field and picks the entry with that label in the list it shows. */
    private static void pick(Activity activity, int field, String label) {
        click(activity, field);
        AlertDialog choices = dialog();
        ListView rows = choices.getListView();
        // Looks for the row whose label matches exactly; on a match the field must then show that
        // label.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (label.equals(rows.getAdapter().getItem(i).toString())) {
                shadowOf(choices).clickOnItem(i);
                assertEquals(label, text(activity, field));
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    private static void write(String path) {
        try {
            // The same PNG bytes are used for every photo the test supplies.
            Files.write(new File(path).toPath(), PNG);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The picture file the app stored (and uploaded) last for the vehicle. */
    private static byte[] sentPicture(int vehicleId) {
        // The file with the largest name among those starting "veh<id>_". The underscore keeps
        // other vehicles out: for id 3, "veh31_…" does not match "veh3_".
        File last = null;
        for (File f : new File(Environment.getExternalStorageDirectory(), "mokmok/temp").listFiles())
            if (f.getName().startsWith("veh" + vehicleId + "_") && (last == null || f.getName().compareTo(last.getName()) > 0))
                last = f;
        try {
            // If no file matched, last is still null, and the read fails inside the try, so the
            // test fails with an AssertionError.
            return Files.readAllBytes(last.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The host resumes a screen the user comes back to. */
    private static void resume(Activity activity) {
        // Pause then resume runs the screen's onResume again, where the lists reload.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    private static GoogleMap map(FragmentActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapMain)).getMap();
    }

    /** Opens the map screen's right drawer and picks the first favourite ("Casa", in Toledo): the map centres on it. */
    private static void pickFavourite(final BaseFragmentActivity screen) {
        // The map screen's action button opens the right drawer, which must show before its first
        // row is tapped.
        click(screen, R.id.imgAction);
        assertTrue(screen.mNav.getRightBehindView().isShown());
        clickRow((ListView) screen.mNav.getRightBehindView().findViewById(R.id.menulist), 0);
        waitFor("the map at the favourite", () -> TOLEDO.equals(map(screen).getCameraPosition().target));
        // Picking a favourite also closes the drawer.
        assertTrue(screen.mNav.isClosed());
    }

    /** Taps the map at the place and waits for its address. */
    private static void placeAt(final AddressActivity address, final LatLng place) {
        final GoogleMap map = map(address);
        map.clickMap(place);
        // Both must hold: the camera is on the place, and the searching indicator has gone, so the
        // address lookup has ended.
        waitFor("the address of the place", () -> place.equals(map.getCameraPosition().target)
                && !address.findViewById(R.id.llSearching).isShown());
    }

    /** Presses the form's button and waits until it closes after the server's answer. */
    private static void save(final AddressActivity address) {
        click(address, R.id.lLayoutAddAddressButton);
        // Closing is the sign that the server accepted the save.
        waitFor("the save", address::isFinishing);
    }

    private static <T extends Activity> T openRow(AddressesListActivity list, Class<T> expected) {
        // Rows are clicked with clickRow, which waits for the row to be laid out first.
        clickRow((ListView) list.findViewById(R.id.listAddresses), 0);
        return next(expected);
    }

    /** Waits until the view shows the text (its rows laid out). */
    private static void shows(final View view, final String text) {
        // Waits because list rows and drawer rows appear only after layout.
        waitFor(text + " shown", () -> screenText(view).contains(text));
    }

    /** Clicks the index-th shown row of a list whose rows take the clicks. */
    private static void clickRow(final ListView list, final int index) {
        waitFor("row " + index, () -> list.getChildCount() > index);
        View row = list.getChildAt(index);
        // The row's own click listener takes the tap, so performClick is used rather than the
        // list's item click.
        assertTrue(row.performClick());
    }

    private static MMAddress favourite(String alias, LatLng at) {
        MMAddress address = new MMAddress();
        address.setAlias(alias);
        address.setLatitude(at.latitude);
        address.setLongitude(at.longitude);
        // City and country are fixed whatever the position, so the address reads as Toledo in
        // string form.
        address.setCity("Toledo");
        address.setCountry("España");
        return address;
    }
}
