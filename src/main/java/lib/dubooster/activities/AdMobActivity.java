/*
 * Shows a full-screen AdMob interstitial from a blank activity. The unit string at units[1]
 * configures the ad and a listener reacts to its callbacks. The request is issued last, so the
 * listener is already attached when any callback arrives. The activity closes itself on every
 * listener callback except a().
 */
package lib.dubooster.activities;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import lib.ads.AdConfig;

public final class AdMobActivity extends BaseUnitActivity {

	@Override
	protected void launchUnit(String[] units) {
		// Create the interstitial.
		final InterstitialAd interstitial = new InterstitialAd(this);
		interstitial.a(units[1]);

		// Create ad listener
		interstitial.a(new AdListener() {
			@Override
			public void a() {
				// Posted with runOnUiThread so interstitial.a() runs on the UI thread whichever
				// thread delivers the callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						interstitial.a();
					}
				});
			} 

			@Override
			public void a(int errorCode) {
				finish();
			}

			@Override
			public void b() {
				finish();
			}

			@Override
			public void c() {
				finish();
			}

			@Override
			public void d() {
				finish();
			} 
		});

		interstitial.a(AdConfig.adRequest);
	}
}
