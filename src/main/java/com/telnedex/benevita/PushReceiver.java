package com.telnedex.benevita;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Receives a push message and marks it unread, so the chat tab shows its badge until the rooms
 * are seen in ChatActivity.
 */
public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("MsgUnread", "Y");
		editor.commit();
	}
}
