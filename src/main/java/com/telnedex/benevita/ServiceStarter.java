/*
 * Restores daily alarms after the device boots. On the boot-completed broadcast it loads every row
 * of tbl_alarm into parallel lists. For each row it copies the id, hour and minute into fields and
 * calls RegisterAlarm, which reads those fields to schedule a repeating wake-up broadcast to
 * RepeatingAlarm. So readAlarmData must run before the loop, and the fields must be set before
 * each RegisterAlarm call.
 */
package com.telnedex.benevita;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ServiceStarter extends BroadcastReceiver {
	private static final boolean D = false;
	public static final String TAG = "benevita";
	Context pContext;
	private SQLiteDatabase mDb;
	static final String TABLE_L = "tbl_alarm";
	int mHour;
	int mMin;
	BroadcastReceiver myRcv;

	/**
	 * These lists run in parallel: index i of arrID, arrHH and arrMM describes the same row.
	 */
	ArrayList<Integer> arrID = new ArrayList<Integer>();
	ArrayList<Integer> arrHH = new ArrayList<Integer>();
	ArrayList<Integer> arrMM = new ArrayList<Integer>();
	ArrayList<String> arrProduct = new ArrayList<String>();
	ArrayList<String> arrRepeat = new ArrayList<String>();
	ArrayList<String> arrAmPm = new ArrayList<String>();
	ArrayList<String> arrDisp = new ArrayList<String>();
	int AlarmID = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other broadcast actions are ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			pContext = context;
			readAlarmData();
			int szArr = arrID.size();
			for (int i = 0; i < szArr; i++) {
				AlarmID = arrID.get(i);
				mHour = arrHH.get(i );
				mMin = arrMM.get(i );
				RegisterAlarm();
			}
		}
	}

	private void readAlarmData() {
		String strQuery1;

		MySQLiteOpen dbHelper = new MySQLiteOpen(pContext);

		// データベースのオープン
		try {
			mDb = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			mDb = dbHelper.getReadableDatabase();
		}

		// The lists are cleared so that a second read on the same instance does not append
		// duplicate rows.
		arrID.clear();
		arrProduct.clear();
		arrHH.clear();
		arrMM.clear();
		arrRepeat.clear();
		arrAmPm.clear();
		arrDisp.clear();

		strQuery1 = String.format("_id > -1 ");
		Cursor csr = mDb.query(TABLE_L, new String[] { "_id", "al_hh", "al_mm",
				"al_product", "al_repeat", "al_ampm", "al_disp" }, strQuery1,
				null, null, null, "al_hh,al_mm");
		int cntList = csr.getCount(); // 件数をカウント
		// The count check stops the do-while from reading a row from an empty cursor.
		if (cntList > 0) {
			csr.moveToFirst(); // 最初の位置にカーソルを移動
			do {
				arrID.add(Integer.valueOf(csr.getInt(0)));
				arrHH.add(Integer.valueOf(csr.getInt(1)));
				arrMM.add(Integer.valueOf(csr.getInt(2)));
			} while (csr.moveToNext()); // 次のレコードに移動
		}
		csr.close();
		mDb.close();
	}

	void RegisterAlarm() {
		// Alarmの実行時刻をきめる
		AlarmManager am = (AlarmManager)pContext.getSystemService(Context.ALARM_SERVICE);
		Intent mIntent = new Intent(pContext, RepeatingAlarm.class);
		Bundle bundle = new Bundle();
		bundle.putInt("ALARMID", AlarmID);
		mIntent.putExtras(bundle);
		// Using AlarmID as the request code gives each alarm its own PendingIntent. Cancelling it
		// first removes any alarm already scheduled for that id, so the same alarm is not set
		// twice.
		PendingIntent pIntent = PendingIntent.getBroadcast(pContext,
				AlarmID, mIntent, 0);
		am.cancel(pIntent);

		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		long currentTime = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, mHour);
		cal.set(Calendar.MINUTE, mMin);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long alarmTime = cal.getTimeInMillis();
		// Example: at 14:30, an alarm for 09:15 gives today's 09:15, which has already passed. So
		// it fires first at 09:15 tomorrow and then every 24 hours after that.
		if (alarmTime < currentTime) {
			alarmTime += AlarmManager.INTERVAL_DAY;
		}
		am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime,
				AlarmManager.INTERVAL_DAY, pIntent);

	}

}
