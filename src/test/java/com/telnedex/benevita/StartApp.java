package com.telnedex.benevita;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, from its launcher intent, with the stub server running, and
 * prints what the first screen shows. Run: mvn -B -ntp test -Dtest=StartApp
 */
public class StartApp extends AppTest {
	@Test
	public void start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.telnedex.benevita");
		Activity screen = launch(ProfileActivity.class, launcher);
		System.out.println("Launcher: " + launcher.getComponent().getClassName());
		System.out.println("Screen shows: " + texts(screen.getWindow().getDecorView()));
	}
}
