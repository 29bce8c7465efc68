package dk.dradavik.epicare.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherShowsTilesAndAlarmTileOpensAlarmSettings() {
        EpiCareFreeActivity activity = Robolectric.buildActivity(EpiCareFreeActivity.class).setup().get();

        for (int id : new int[] {R.id.main_area_alarm, R.id.main_area_events, R.id.main_area_settings, R.id.main_area_about}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        activity.findViewById(R.id.main_area_alarm).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(PreferencesAlarmActivity.class.getName(), started.getComponent().getClassName());
    }
}
