package com.telnedex.benevita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.text.format.Time;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The ringing alarm's answer sent to the server and rooms, the options, the intake list. */
public class AlarmResultTest extends AppTest {
	long alarm;

	@Before
	public void roomsAndAlarm() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		prefs().edit().putString("infUserID", "me").commit();
		call("updProfile.php?UserID=me&UserNM=%EB%82%98");
		call("updProfile.php?UserID=c&UserNM=c");
		call("makeChatRoom.php?UserID=me&ChatUsers=c");
		call("makeChatRoom.php?UserID=me&ChatUsers=b");
		alarm = AlarmTest.insertAlarm("비타민C", 8, 0, AlarmTest.repeatToday(true), "오전", "08:00");
	}

	@Test
	public void aFailedSendDismissesTheDialog() {
		AlarmNotifyActivity notify = (AlarmNotifyActivity) AlarmTest.ring(alarm);
		server.http.stop(0);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !notify.myProgressDialog.isShowing());
		assertFalse(notify.isFinishing());
	}

	static String today() {
		Time now = new Time();
		now.setToNow();
		return now.format("%Y%m%d");
	}

	@Test
	public void takenResultGoesToAllRoomsAndTheIntakeList() {
		Activity notify = AlarmTest.ring(alarm);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(notify::isFinishing);
		IngestActivity ingest = next(notify, IngestActivity.class);
		waitFor(() -> list(ingest).getAdapter() != null && list(ingest).getAdapter().getCount() == 1);
		assertTrue(row(ingest, 0).matches("\\d\\d:\\d\\d\\|비타민C\\|섭취\\|"));
		assertTrue(server.results.get(0)[1].startsWith(today()));
		assertEquals("나: 비타민C 섭취", server.messages.get(1).get(0)[1]);
		assertEquals("나: 비타민C 섭취", server.messages.get(2).get(0)[1]);

		String day = text(ingest, R.id.disp_month);
		click(ingest, R.id.btn_pre);
		waitFor(() -> list(ingest).getAdapter().getCount() == 0);
		assertFalse(day.equals(text(ingest, R.id.disp_month)));
		click(ingest, R.id.btn_next);
		waitFor(() -> list(ingest).getAdapter().getCount() == 1);
		assertEquals(day, text(ingest, R.id.disp_month));
	}

	@Test
	public void withoutPushAllTheTickedRoomGetsTheResultAndOpens() {
		prefs().edit().putBoolean("optPushAll", false).commit();
		Activity notify = AlarmTest.ring(alarm);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> list(notify).getAdapter() != null && list(notify).getAdapter().getCount() == 2);
		assertEquals("b|(2명)|", row(notify, 1));
		tapRow(notify, 1);
		click(notify, R.id.tab_2);
		waitFor(notify::isFinishing);
		ChatMessageActivity room = next(notify, ChatMessageActivity.class);
		assertEquals("2", room.RoomID);
		waitFor(() -> list(room).getAdapter() != null && list(room).getAdapter().getCount() == 1);
		assertTrue(row(room, 0).startsWith("나|나: 비타민C 섭취|"));
		assertNull(server.messages.get(1));
	}

	@Test
	public void laterRecordsNotTakenAndBackOpensTheIntakeList() {
		prefs().edit().putBoolean("optPushAll", false).commit();
		Activity notify = AlarmTest.ring(alarm);
		tapDialog(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> list(notify).getAdapter() != null && list(notify).getAdapter().getCount() == 2);
		click(notify, R.id.btn_selall);
		click(notify, R.id.tab_1);
		waitFor(notify::isFinishing);
		IngestActivity ingest = next(notify, IngestActivity.class);
		waitFor(() -> list(ingest).getAdapter() != null && list(ingest).getAdapter().getCount() == 1);
		assertTrue(row(ingest, 0).endsWith("|비타민C|미섭취|"));
		assertEquals("나: 비타민C 미섭취", server.messages.get(1).get(0)[1]);
		assertEquals("나: 비타민C 미섭취", server.messages.get(2).get(0)[1]);
	}

	@Test
	public void intakeAlarmOffRingsNothing() {
		prefs().edit().putBoolean("optTakeAlarm", false).commit();
		Activity notify = AlarmTest.ring(alarm);
		assertTrue(notify.isFinishing());
		assertNull(dialog());
		assertTrue(server.results.isEmpty());
	}

	@Test
	public void optionCheckBoxesChangeTheKeysTheAlarmReads() {
		ProfileActivity profile = launch(ProfileActivity.class, new Intent());
		click(profile, R.id.tab_4);
		OptionActivity option = next(profile, OptionActivity.class);
		String[] keys = { "optTakeAlarm", "optPushAll", "optSound", "optVib" };
		boolean[] defaults = { true, true, true, false };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(defaults[i], ((CheckBoxPreference) option.findPreference(keys[i])).isChecked());
			tapRow(option, i);
			assertEquals(!defaults[i], prefs().getBoolean(keys[i], defaults[i]));
		}
	}
}
