package dk.dradavik.epicare.free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: the app's screens as a person reaches and answers them. */
class Screens {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user has granted what the app asks for at its start. */
    static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** GPS and network location are on, and no position has come yet. */
    static void locationOnWithoutFix() {
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        EpiLocation.set_actual_location(null);
    }

    /** A position from this provider, 10 m accurate, as the phone reports it. */
    static void fix(String provider, double lat, double lng) {
        Location here = new Location(provider);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A click on a button of the dialog on screen; its listener runs from the main looper. */
    static void clickLatest(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a screen the way the app does: the launcher screen, then a click on one of its tiles. */
    static <T extends Activity> T openFromMain(int tile, Class<T> screen) {
        EpiCareFreeActivity main = Robolectric.buildActivity(EpiCareFreeActivity.class).setup().get();
        main.findViewById(tile).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(screen.getName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        ShadowAlertDialog.reset();
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }
}
