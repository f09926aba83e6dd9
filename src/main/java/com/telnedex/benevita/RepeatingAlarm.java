/*
 * Receives an alarm broadcast and opens AlarmNotifyActivity, forwarding the incoming ALARMID
 * extra.
 */
package com.telnedex.benevita;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class RepeatingAlarm extends BroadcastReceiver {
	public static final String TAG = "benevita";
	private static final boolean D = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		// If the extra is missing, 0 is forwarded.
		int AlarmID = intent.getIntExtra("ALARMID", 0);
		Bundle	bundle	= new Bundle();
		bundle.putInt("ALARMID", AlarmID);

		Intent   mIntent    =    new Intent(context, AlarmNotifyActivity.class);
		// The receiver's context is not an activity, so a new task is needed to start one.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent.putExtras(bundle);
		context.startActivity(mIntent);
	}
}
