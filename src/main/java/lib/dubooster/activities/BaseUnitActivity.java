/*
 * Base for the ad-unit activities: onCreate shows an empty FrameLayout, then hands the intent's
 * "units" string array to the subclass's launchUnit.
 */
package lib.dubooster.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class BaseUnitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(new FrameLayout(this));

		Intent intent = getIntent();
		launchUnit(intent.getStringArrayExtra("units"));
	}

	/**
	 * Called once from onCreate. Both shown subclasses read units[1], so the array must hold at
	 * least two entries.
	 */
	protected abstract void launchUnit(String[] units);
}
