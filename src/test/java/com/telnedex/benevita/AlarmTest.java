package com.telnedex.benevita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;
import java.util.List;

/** The alarm list, editing, the time picker, ringing and boot. */
public class AlarmTest extends AppTest {

	static long insertAlarm(String product, int hh, int mm, String repeat, String ampm, String disp) {
		SQLiteDatabase db = new MySQLiteOpen(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("al_hh", hh);
		v.put("al_mm", mm);
		v.put("al_product", product);
		v.put("al_repeat", repeat);
		v.put("al_ampm", ampm);
		v.put("al_disp", disp);
		long id = db.insert("tbl_alarm", null, v);
		db.close();
		return id;
	}

	static Cursor alarms() {
		SQLiteDatabase db = new MySQLiteOpen(RuntimeEnvironment.getApplication()).getReadableDatabase();
		return db.rawQuery("SELECT _id, al_hh, al_mm, al_product, al_repeat, al_ampm, al_disp FROM tbl_alarm", null);
	}

	static List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	static int alarmIdOf(ShadowAlarmManager.ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent().getIntExtra("ALARMID", -1);
	}

	/** Today's weekday set in the repeat flags, or every other day. */
	static String repeatToday(boolean today) {
		Time now = new Time();
		now.setToNow();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 7; i++) sb.append(i > 0 ? "/" : "").append((i == now.weekDay) == today ? "T" : "F");
		return sb.toString();
	}

	static AlarmActivity alarmTab() {
		ProfileActivity profile = launch(ProfileActivity.class, new Intent());
		click(profile, R.id.tab_2);
		return next(profile, AlarmActivity.class);
	}

	/** Chooses the product and the days in the edit screen; the time comes from the picker. */
	static AlarmTimeActivity fillEdit(AlarmEditActivity edit, int product, int... days) {
		click(edit, R.id.btn_21);
		shadowOf(dialog()).clickOnItem(product);
		click(edit, R.id.btn_23);
		for (int d : days) shadowOf(dialog()).clickOnItem(d);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		click(edit, R.id.btn_22);
		return next(edit, AlarmTimeActivity.class);
	}

	static void pickerDone(AlarmEditActivity edit, AlarmTimeActivity picker) {
		click(picker, R.id.btn_done);
		shadowOf(edit).receiveResult(new Intent(edit, AlarmTimeActivity.class), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listShowsSavedAlarmsWithTheirDaysOrTheEmptyPanel() {
		AlarmActivity list = alarmTab();
		assertEquals(View.VISIBLE, list.findViewById(R.id.screen_01).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.screen_02).getVisibility());

		insertAlarm("유산균", 7, 30, "T/F/T/F/F/F/T", "오전", "07:30");
		resume(list);
		assertEquals(View.GONE, list.findViewById(R.id.screen_01).getVisibility());
		assertEquals("유산균|오전|07:30|일,화,토|", row(list, 0));
	}

	@Test
	public void newAlarmIsSavedAndRegisteredForItsNextTime() {
		AlarmActivity list = alarmTab();
		click(list, R.id.btn_new);
		AlarmEditActivity edit = next(list, AlarmEditActivity.class);
		assertEquals(View.GONE, edit.findViewById(R.id.btn_del).getVisibility());
		AlarmTimeActivity picker = fillEdit(edit, 1, 1, 3);
		String hh = text(picker, R.id.disp_1), mm = text(picker, R.id.disp_2);
		boolean pm = text(picker, R.id.btn_am_pm).equals("오후");
		pickerDone(edit, picker);
		assertEquals("월,수", text(edit, R.id.disp_23));
		click(edit, R.id.btn_done);
		assertTrue(edit.isFinishing());

		Cursor c = alarms();
		assertTrue(c.moveToFirst());
		int hour = Integer.parseInt(hh) % 12 + (pm ? 12 : 0);
		assertEquals(hour, c.getInt(1));
		assertEquals(Integer.parseInt(mm), c.getInt(2));
		assertEquals("오메가3", c.getString(3));
		assertEquals("F/T/F/T/F/F/F", c.getString(4));
		assertEquals(String.format("%02d:%s", Integer.parseInt(hh), mm), c.getString(6));

		List<ShadowAlarmManager.ScheduledAlarm> alarms = scheduled();
		assertEquals(1, alarms.size());
		assertEquals(c.getInt(0), alarmIdOf(alarms.get(0)));
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms.get(0).getTriggerAtMs());
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(Integer.parseInt(mm), at.get(Calendar.MINUTE));
		long ahead = alarms.get(0).getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(ahead > -60000 && ahead <= AlarmManager.INTERVAL_DAY);

		resume(list);
		assertTrue(row(list, 0).startsWith("오메가3|"));
	}

	@Test
	public void emptyProductTimeOrDaysAreRefused() {
		AlarmActivity list = alarmTab();
		click(list, R.id.btn_new);
		AlarmEditActivity edit = next(list, AlarmEditActivity.class);
		click(edit, R.id.btn_done);
		assertEquals("제품을 선택하세요.", dialogMessage());

		click(edit, R.id.btn_21);
		shadowOf(dialog()).clickOnItem(0);
		click(edit, R.id.btn_done);
		assertEquals("알림시간을  선택하세요", dialogMessage());

		click(edit, R.id.btn_22);
		pickerDone(edit, next(edit, AlarmTimeActivity.class));
		click(edit, R.id.btn_done);
		assertEquals("반복 요일을  선택하세요", dialogMessage());
		assertFalse(edit.isFinishing());
		assertFalse(alarms().moveToFirst());
		assertTrue(scheduled().isEmpty());
	}

	@Test
	public void editedAlarmCanBeDeletedAndIsCancelled() {
		long id = insertAlarm("칼슘", 21, 0, "T/T/T/T/T/T/T", "오후", "09:00");
		AlarmActivity list = alarmTab();
		tapRow(list, 0);
		AlarmEditActivity edit = next(list, AlarmEditActivity.class);
		assertEquals("칼슘", text(edit, R.id.disp_21));
		assertEquals("일,월,화,수,목,금,토", text(edit, R.id.disp_23));
		click(edit, R.id.btn_done);
		assertEquals((int) id, alarmIdOf(scheduled().get(0)));

		tapRow(list, 0);
		edit = next(list, AlarmEditActivity.class);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_del).getVisibility());
		click(edit, R.id.btn_del);
		assertTrue(scheduled().isEmpty());
		assertFalse(alarms().moveToFirst());
	}

	@Test
	public void pickerWrapsAndMidnightIsSavedAsHourZero() {
		insertAlarm("유산균", 12, 59, "F/F/T/F/F/F/F", "오전", "12:59");
		AlarmActivity list = alarmTab();
		tapRow(list, 0);
		AlarmEditActivity edit = next(list, AlarmEditActivity.class);
		click(edit, R.id.btn_22);
		AlarmTimeActivity picker = next(edit, AlarmTimeActivity.class);
		assertEquals("12", text(picker, R.id.disp_1));
		click(picker, R.id.btn_up1);
		assertEquals("1", text(picker, R.id.disp_1));
		click(picker, R.id.btn_down1);
		assertEquals("12", text(picker, R.id.disp_1));
		click(picker, R.id.btn_up2);
		assertEquals("00", text(picker, R.id.disp_2));
		click(picker, R.id.btn_down2);
		click(picker, R.id.btn_up2);
		assertEquals("오전", text(picker, R.id.btn_am_pm));
		pickerDone(edit, picker);
		assertEquals("오전 12:00", text(edit, R.id.disp_22));
		click(edit, R.id.btn_done);
		Cursor c = alarms();
		assertTrue(c.moveToFirst());
		assertEquals(0, c.getInt(1));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(scheduled().get(0).getTriggerAtMs());
		assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
	}

	static Activity ring(long id) {
		Intent broadcast = new Intent(RuntimeEnvironment.getApplication(), RepeatingAlarm.class).putExtra("ALARMID", (int) id);
		new RepeatingAlarm().onReceive(RuntimeEnvironment.getApplication(), broadcast);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlarmNotifyActivity.class.getName(), started.getComponent().getClassName());
		return launch(AlarmNotifyActivity.class, started);
	}

	@Test
	public void alarmRingsOnlyOnItsDays() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Activity off = ring(insertAlarm("비타민C", 8, 0, repeatToday(false), "오전", "08:00"));
		assertTrue(off.isFinishing());
		assertNull(dialog());

		Activity on = ring(insertAlarm("비타민C", 8, 0, repeatToday(true), "오전", "08:00"));
		assertFalse(on.isFinishing());
		assertTrue(dialog().isShowing());
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("'비타민C'\n섭취시간입니다."));
	}

	@Test
	public void bootRegistersEverySavedAlarm() {
		long a = insertAlarm("유산균", 7, 30, "T/T/T/T/T/T/T", "오전", "07:30");
		long b = insertAlarm("칼슘", 22, 15, "T/T/T/T/T/T/T", "오후", "10:15");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowAlarmManager.ScheduledAlarm> alarms = scheduled();
		assertEquals(2, alarms.size());
		assertTrue(alarmIdOf(alarms.get(0)) + alarmIdOf(alarms.get(1)) == a + b);
	}

	@Test
	public void backAsksThenClosesEveryScreen() {
		ProfileActivity profile = launch(ProfileActivity.class, new Intent());
		click(profile, R.id.tab_2);
		AlarmActivity list = next(profile, AlarmActivity.class);
		list.onBackPressed();
		assertEquals("종료하시겠습니까?", dialogMessage());
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());
		assertTrue(profile.isFinishing());
	}
}
