package com.telnedex.benevita;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Tab 4: the options that AlarmNotifyActivity reads (optTakeAlarm, optPushAll, optSound, optVib),
 * kept in the default SharedPreferences by the check boxes of R.xml.prefer.
 */
public class OptionActivity extends PreferenceActivity {
	BroadcastReceiver myRcv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myRcv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		IntentFilter filter = new IntentFilter("telnedex.benevita.quit");
		registerReceiver(myRcv, filter);

		addPreferencesFromResource(R.xml.prefer);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myRcv);
	}
}
