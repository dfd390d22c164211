/*
 * Initialises the StartApp SDK with units[1] and shows an ad at once; unlike the AdMob variant it
 * never calls finish itself.
 */
package lib.dubooster.activities;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public final class StartAppActivity extends BaseUnitActivity {

	@Override
	protected void launchUnit(String[] units) {
		StartAppSDK.init(this, units[1], false);
		StartAppAd.showAd(this);
	}
}
