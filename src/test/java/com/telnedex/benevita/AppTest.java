package com.telnedex.benevita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.StubServer;

/** Runs each test against a fresh stub server on host_url's port, and drives screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	StubServer server;

	/**
	 * Each screen keeps its own static curDir, read from the external storage folder when its class
	 * loads; Robolectric gives every test a new folder, so they are all loaded here at once to
	 * share one folder, as on a device. ProfileActivity creates it.
	 */
	static final String[] curDirs = { ProfileActivity.curDir, AvatarActivity.curDir, MakeAvatarActivity.curDir,
			EditMailActivity.curDir, AlarmNotifyActivity.curDir };

	@Before
	public void startServer() throws Exception {
		File[] old = new File(ProfileActivity.curDir).listFiles();
		for (int i = 0; old != null && i < old.length; i++) old[i].delete();
		server = StubServer.start(18080);
	}

	@After
	public void stopServer() {
		server.http.stop(0);
	}

	/** A call to the server as another user's app would make it. */
	static String call(String pathAndQuery) throws Exception {
		InputStream in = new URL("http://localhost:18080/interface/" + pathAndQuery).openStream();
		String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return out;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds, while the app's worker threads talk to the server. */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the screen that the given one asked for, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return launch(cls, intent);
	}

	static void resume(Activity a) {
		new Instrumentation().callActivityOnResume(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogMessage() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	static void tapDialog(int which) {
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** The texts of one list row, as the adapter draws it. */
	static String row(Activity a, int position) {
		ListView lv = list(a);
		return texts(lv.getAdapter().getView(position, null, lv));
	}

	static void tapRow(Activity a, int position) {
		ListView lv = list(a);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}
}
