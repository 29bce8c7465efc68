/*
 * Drives the place-based calling screens end to end. The settings screen leads to
 * CallLocationActivity, whose add button goes through a confirmation dialog to OurMapActivity for
 * a point and radius, then EditCallLocationActivity for a name and number; each screen's result is
 * handed back to the one before by hand. Stored places are read back through PreferencesSingleton,
 * and positions are fed to the location manager at the points the screens wait for them. The last
 * test runs the service through SensorLink to check that an alarm texts and dials the number of
 * the place the phone is in.
 */
package dk.dradavik.epicare.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationNumbersTest {
    private final Application app = Screens.app();

    @Before
    public void setUp() {
        Screens.grantPermissions();
        Screens.locationOnWithoutFix();
    }

    /** The list of places, reached as the app reaches it: settings tile, then the location row. */
    private CallLocationActivity openPlaces() {
        PreferencesServiceActivity settings = Screens.openFromMain(R.id.main_area_settings, PreferencesServiceActivity.class);
        settings.findViewById(R.id.pref_loc_based_call).performClick();
        // The settings click only records the intent; building the screen from it opens the list.
        return Robolectric.buildActivity(CallLocationActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /**
     * Takes the next recorded start and checks its target class, so a test fails at the step that
     * opened the wrong screen.
     */
    private static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static GoogleMap mapOf(Activity screen) {
        return ((SupportMapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static void touch(View view) {
        // A single ACTION_DOWN at (1, 1), with no matching UP, is what the select area is driven
        // with here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** Add image, map with a fix at lat/lng, a tap there, radius, then the edit screen. */
    private OurMapActivity pickOnMap(CallLocationActivity places, double lat, double lng, int radiusProgress) {
        // Reset so the dialog read below is the one this add press opens, not one left from an
        // earlier place.
        ShadowAlertDialog.reset();
        places.findViewById(R.id.new_call_loc_img).performClick();
        assertEquals(app.getString(R.string.call_location_add_wall),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // OK on the add prompt starts the map screen.
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE);
        OurMapActivity map = Robolectric.buildActivity(OurMapActivity.class, next(places, OurMapActivity.class)).setup().get();
        Screens.fix(LocationManager.NETWORK_PROVIDER, lat, lng);
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE); // the welcome dialog
        // The camera must sit on the fed latitude to within 1e-9 degrees before the tap.
        assertEquals(lat, mapOf(map).getCameraPosition().target.latitude, 1e-9);
        // Clicking the map fragment's view places the marker; the seek bar then sets the radius
        // from its progress.
        map.getFragmentManager().findFragmentById(R.id.map).getView().performClick();
        ((SeekBar) map.findViewById(R.id.mapBar1)).setProgress(radiusProgress);
        return map;
    }

    private void addPlace(CallLocationActivity places, double lat, double lng, String name, String number) {
        // Progress 300 ends up stored as a 500 radius, as the first test checks.
        OurMapActivity map = pickOnMap(places, lat, lng, 300);
        touch(map.findViewById(R.id.loc_select_area));
        // Touching the select area with a marker placed finishes the map screen with its result.
        assertTrue(map.isFinishing());
        // Once the map result is handed back, the list screen opens the edit screen for the new
        // place.
        shadowOf(places).receiveResult(new Intent(app, OurMapActivity.class), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        Intent editRequest = next(places, EditCallLocationActivity.class);
        EditCallLocationActivity edit = Robolectric.buildActivity(EditCallLocationActivity.class, editRequest).setup().get();
        ((EditText) edit.findViewById(R.id.edit_loc_loc_name)).setText(name);
        ((EditText) edit.findViewById(R.id.loc_edit_phone_number)).setText(number);
        // The back line saves the name and number and finishes the edit screen.
        edit.findViewById(R.id.edit_loc_back_line).performClick();
        assertTrue(edit.isFinishing());
        shadowOf(places).receiveResult(editRequest, shadowOf(edit).getResultCode(), null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void placeIsAddedThroughMapAndEditToTheList() {
        CallLocationActivity places = openPlaces();
        assertEquals(app.getString(R.string.call_location_no_locations), text(places, R.id.location_no_loc_text));

        addPlace(places, 55.6761, 12.5683, "Home", "44445555");

        // Only the first slot shows, with the name; the next slot and the no-places text are
        // hidden.
        assertEquals(View.VISIBLE, places.findViewById(R.id.location_0_view).getVisibility());
        assertEquals("Home", text(places, R.id.location_0_text));
        assertEquals(View.GONE, places.findViewById(R.id.location_1_view).getVisibility());
        assertEquals(View.GONE, places.findViewById(R.id.location_no_loc_text).getVisibility());
        // Latitude is checked to 1e-4 degrees, and the radius is 500 from progress 300.
        assertEquals(55.6761, PreferencesSingleton.retrieve_location_location(0, app).getLatitude(), 1e-4);
        assertEquals(500, PreferencesSingleton.retrieve_location_radius(0, app));
        assertEquals("44445555", PreferencesSingleton.retrieve_location_phone_no(0, app));
        assertEquals(1, PreferencesSingleton.retrieve_number_of_locations(app));
    }

    @Test
    public void tapWithinAKilometreOfAnotherPlaceIsRefused() {
        CallLocationActivity places = openPlaces();
        addPlace(places, 55.6761, 12.5683, "Home", "44445555");

        OurMapActivity map = pickOnMap(places, 55.6800, 12.5683, 0); // some 430 m north
        // The tap is refused with a warning naming the place it is too close to, between the two
        // message parts.
        assertEquals(app.getString(R.string.call_location_map_coll_wall_1) + "\nHome\n" + app.getString(R.string.call_location_map_coll_wall_2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        touch(map.findViewById(R.id.loc_select_area));
        // With no marker placed, touching the select area keeps the screen open and toasts that
        // the marker is missing.
        assertFalse(map.isFinishing());
        assertEquals(app.getString(R.string.call_location_map_marker_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sixthPlaceIsRefused() {
        CallLocationActivity places = openPlaces();
        // Places 0.1 degrees of latitude apart, about 11 km, stay well clear of each other; the
        // count check shows MAX_LOCATIONS is 5.
        for (int i = 0; i < PreferencesSingleton.MAX_LOCATIONS; i++) {
            addPlace(places, 55.0 + i * 0.1, 12.0, "Place " + i, "4444555" + i);
        }
        assertEquals(5, PreferencesSingleton.retrieve_number_of_locations(app));

        // With every slot used, the add button shows the maximum warning instead of the add
        // prompt.
        places.findViewById(R.id.new_call_loc_img).performClick();
        assertEquals(app.getString(R.string.call_location_max_locations_wall),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void placeOpensOnTheMapAndIsEditedAndDeleted() {
        CallLocationActivity places = openPlaces();
        addPlace(places, 55.6761, 12.5683, "Home", "44445555");

        // Tapping the first slot opens LocationOverview with its map centred on the stored place.
        places.findViewById(R.id.location_0_view).performClick();
        Intent overviewRequest = next(places, LocationOverview.class);
        ActivityController<LocationOverview> controller = Robolectric.buildActivity(LocationOverview.class, overviewRequest).setup();
        LocationOverview overview = controller.get();
        assertEquals(55.6761, mapOf(overview).getCameraPosition().target.latitude, 1e-4);

        // Edit: moving opens the map at the stored place; the name is changed and saved.
        overview.findViewById(R.id.edit_text).performClick();
        Intent editRequest = next(overview, EditCallLocationActivity.class);
        EditCallLocationActivity edit = Robolectric.buildActivity(EditCallLocationActivity.class, editRequest).setup().get();
        assertEquals("Home", ((EditText) edit.findViewById(R.id.edit_loc_loc_name)).getText().toString());
        edit.findViewById(R.id.edit_loc_curr_loc).performClick();
        Intent move = next(edit, OurMapActivity.class);
        ActivityController<OurMapActivity> moving = Robolectric.buildActivity(OurMapActivity.class, move).setup();
        OurMapActivity map = moving.get();
        assertEquals(12.5683, mapOf(map).getCameraPosition().target.longitude, 1e-4);
        SeekBar radius = map.findViewById(R.id.mapBar1);
        // The seek bar opens at 300, the progress the place was stored with.
        assertEquals(300, radius.getProgress());
        // A new radius outlasts the map going to the background and back.
        radius.setProgress(100);
        moving.pause().stop().restart().start().resume();
        assertEquals(100, radius.getProgress());
        touch(map.findViewById(R.id.loc_select_area));
        // Progress 100 comes back as a mapRadius extra of 300, just as progress 300 stored a
        // radius of 500, so the extra is not the raw progress.
        assertEquals(300, shadowOf(map).getResultIntent().getIntExtra("mapRadius", 0));
        ((EditText) edit.findViewById(R.id.edit_loc_loc_name)).setText("Cottage");
        edit.findViewById(R.id.edit_loc_back_line).performClick();
        // The new name is saved into slot 0, the slot the place has held since it was added.
        assertEquals("Cottage", PreferencesSingleton.retrieve_location_text(0, app));

        // Delete after the confirmation.
        overview.findViewById(R.id.delete_text).performClick();
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE);
        assertTrue(overview.isFinishing());
        // The overview's result reaches the list, which then hides slot 0.
        shadowOf(places).receiveResult(overviewRequest, shadowOf(overview).getResultCode(), null);
        assertEquals(View.GONE, places.findViewById(R.id.location_0_view).getVisibility());
        assertEquals(0, PreferencesSingleton.retrieve_number_of_locations(app));
        // Deleting leaves slot 0's phone number as an empty string.
        assertEquals("", PreferencesSingleton.retrieve_location_phone_no(0, app));
    }

    @Test
    public void slotWithoutAPlaceOpensForEditingAndLeaves() {
        // Slot 2 is requested under the "loclocloc" extra with no place stored there; the screen
        // toasts an error but stays usable.
        Intent request = new Intent(app, EditCallLocationActivity.class).putExtra("loclocloc", 2);
        EditCallLocationActivity edit = Robolectric.buildActivity(EditCallLocationActivity.class, request).setup().get();
        assertEquals("Error retrieving location", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.upperLeftButton).performClick();
        assertTrue(edit.isFinishing());
        // Its top-left button leaves with RESULT_OK even though nothing was edited.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void mapWithoutAnyPositionStopsWaitingAndOpens() {
        // The 30 s wait for a first position ends at once, as it does when none comes.
        ShadowPausedAsyncTask.overrideExecutor(wait -> {
            // The interrupt is set on the thread that runs the task, here the test thread itself,
            // before the task body starts.
            Thread.currentThread().interrupt();
            wait.run();
        });
        OurMapActivity map = Robolectric.buildActivity(OurMapActivity.class).setup().get();
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE); // the welcome dialog
        // With the welcome dialog gone, the searching progress dialog is the latest one.
        ProgressDialog searching = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.call_location_pos_searching), shadowOf(searching).getMessage().toString());
        // Idling runs the task's completion on the main thread, which closes the searching dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(searching.isShowing());
        // With no position the screen can still be left through its top-left button.
        map.findViewById(R.id.upperLeftButton).performClick();
        assertTrue(map.isFinishing());
    }

    @Test
    public void alarmCallsTheNumbersOfThePlaceThePhoneIsIn() throws Exception {
        // A general alarm number is stored as well, and the asserts below expect the place's
        // number rather than this one.
        PreferencesSingleton.store_phone_no("11112222", app);
        CallLocationActivity places = openPlaces();
        addPlace(places, 55.6761, 12.5683, "Home", "44445555");

        SensorLink sensor = SensorLink.launchApp();
        sensor.connect();
        sensor.liveTicks(22); // the service starts following the phone's position
        // Seven network positions about 60 m from Home's centre, well inside its radius.
        for (int i = 0; i < 7; i++) Screens.fix(LocationManager.NETWORK_PROVIDER, 55.6765, 12.5690);
        assertNotNull(EpiLocation.get_actual_location());

        // An activity value of 1000 and four ticks later, the alarm has both texted and dialled
        // the place's number.
        sensor.sendActivity(1000);
        SensorLink.ticks(4);

        assertEquals("44445555", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The call is a started activity on the application with a tel: URI for that number.
        assertEquals("tel:44445555", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
