/*
 * Launches the main screen under Robolectric's native graphics on a 360×640 dp xxhdpi screen, runs
 * any service it asked for, lets fake time pass and renders the window into a bitmap so the result
 * can be looked at outside the test.
 */
package dk.dradavik.epicare.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, run only by the README's start command: launches the main
 * screen as a phone does, runs the service it asks for, saves target/start.png and prints the
 * status texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        EpiCareFreeActivity activity = Robolectric.buildActivity(EpiCareFreeActivity.class).setup().get();

        Application app = RuntimeEnvironment.getApplication();
        // Started services are only recorded by the shadow application, not run, so the first
        // queued request is taken here; null means the screen asked for none and the service step
        // is skipped.
        Intent request = shadowOf(app).getNextStartedService();
        if (request != null) {
            // startCommand(0, 1) passes flags 0 and start id 1, as a first delivery of that intent
            // would.
            Robolectric.buildService(background_service.class, request).create().startCommand(0, 1);
        }
        // Five idles of three seconds advance the paused main looper by 15 seconds of fake time,
        // so delayed posts from the activity and the service run before the picture is taken.
        for (int tick = 0; tick < 5; tick++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        View decor = activity.getWindow().getDecorView();
        // xxhdpi is density 3, so the configured 360×640 dp screen is 1080×1920 px, the same size
        // as the bitmap below.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("informationBarLeft: " + ((TextView) activity.findViewById(R.id.informationBarLeft)).getText());
        System.out.println("informationBarRight: " + ((TextView) activity.findViewById(R.id.informationBarRight)).getText());
    }
}
