import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.torlavia.always_on_display.ui.RequestOverlayPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the device: the application comes from the
 * manifest, the launcher opens, the user grants the overlay permission in the system settings,
 * the system turns the screen off. Writes target/settings.png and target/overlay.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The launcher starts the app's launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> settings =
                Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

        // On first start the permission screen opens; the user taps Grant, allows drawing over
        // other apps in the system settings and comes back.
        Intent permissionScreen = shadowOf(app).getNextStartedActivity();
        Activity permission = Robolectric.buildActivity(RequestOverlayPermissionActivity.class, permissionScreen).setup().get();
        permission.findViewById(com.torlavia.always_on_display.R.id.grant).performClick();
        Intent systemSettings = shadowOf(permission).getNextStartedActivity();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(permission).receiveResult(systemSettings, Activity.RESULT_OK, null);
        settings.pause().resume();
        ShadowLooper.idleMainLooper();
        save(settings.get().getWindow().getDecorView(), "settings.png");

        // The system turns the screen off.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.getContext() == app) {
                save(view, "overlay.png");
            }
        }
    }

    private static void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
