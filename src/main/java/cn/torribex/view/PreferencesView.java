/*
 * Binds two checkboxes to the notification vibrate and sound flags in the PerfStatus preferences.
 * Each change is committed as soon as the box is toggled.
 */
package cn.torribex.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.torribex.R;

public class PreferencesView extends Activity {

	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pref);

		mPrefs = getSharedPreferences("PerfStatus",
				MODE_PRIVATE);

		showPrefView();
	}

	private void showPrefView() {
		final CheckBox vibrateCB = (CheckBox) findViewById(R.id.cb_vibrate);
		final CheckBox soundCB = (CheckBox) findViewById(R.id.cb_sound);
		// When unset, vibrate defaults to off and sound to on. The boxes are set before the
		// listeners attach, so loading them does not write the values back.
		vibrateCB.setChecked(mPrefs.getBoolean(
				"NotificationVibrate", false));
		soundCB.setChecked(mPrefs.getBoolean(
				"NotificationSound", true));
		vibrateCB
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// commit writes synchronously, so the flag is stored before the handler
						// returns.
						mPrefs
								.edit()
								.putBoolean("NotificationVibrate",
										isChecked).commit();
					}
				});
		soundCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mPrefs.edit().putBoolean("NotificationSound",
						isChecked).commit();
			}
		});
	}
}
