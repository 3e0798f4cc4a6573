/*
 * Resolves the app's launch intent through the package manager and builds the activity it names.
 * It checks that the app runs under AppController and that the launch screen is MainActivity. It
 * then renders the laid-out window into a bitmap and saves it as a PNG.
 */
package bradafen.android.appointmentmanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app the way a launcher does and saves a picture of its first screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void launcherActivityStartsUnderAppController() throws Exception {
        // The launch intent comes from the manifest, so the test follows whatever activity the
        // manifest marks as the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // The intent is passed on so the activity receives exactly what a launcher would send.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue(activity.getApplication() instanceof AppController);
        assertEquals(MainActivity.class, activity.getClass());

        // The decor view has been laid out by setup(), so its size is the window's size; native
        // graphics mode makes the drawing produce real pixels.
        View decor = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The path is relative to the test's working directory.
        File file = new File("target/launcher-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-empty file shows the PNG encoder wrote image data.
        assertTrue(file.length() > 0);
    }
}
