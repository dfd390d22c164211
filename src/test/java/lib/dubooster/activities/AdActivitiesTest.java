/*
 * Starts AdMobActivity and StartAppActivity with a "units" extra: a two-entry array holding "app"
 * and then the ad unit. AdMobActivity finishes once its ad has closed, and StartAppActivity shows
 * a toast reading "Ad " plus its unit.
 */
package lib.dubooster.activities;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.torlavia.always_on_display.AodHost.app;
import static com.torlavia.always_on_display.AodHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdActivitiesTest {

    private static Intent units(Class<? extends Activity> activity, String unit) {
        return new Intent(app(), activity).putExtra("units", new String[] { "app", unit });
    }

    @Test
    public void interstitialActivitiesShowTheirUnit() {
        Activity admob = Robolectric.buildActivity(AdMobActivity.class, units(AdMobActivity.class, "ca-app-pub-1/2")).setup().get();
        // idle() lets loading, showing and closing run before isFinishing is read.
        idle();
        // Loaded, shown, closed.
        assertTrue(admob.isFinishing());

        Robolectric.buildActivity(StartAppActivity.class, units(StartAppActivity.class, "205")).setup();
        assertEquals("Ad 205", ShadowToast.getTextOfLatestToast());
    }
}
