package com.zallevia.app;

import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallevia.stubs.StandInServers;

import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stand-in servers started for each test, and the settings pointing at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStandIns {
	StandInServers servers;
	Application app;
	SharedPreferences prefs;

	@Before
	public void startServers() throws Exception {
		servers = new StandInServers(0);
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit writes synchronously, so the settings exist before any activity reads them.
		prefs.edit().putString("user", "driver").putString("pass", "parcel42").putString("vid", "7")
				.putString("url", servers.address() + "/gpsAdmin")
				.putString("routeurl", servers.address() + "/DropPlanner/getRoute.php")
				.putString("planurl", servers.address() + "/opentripplanner-api-webapp/ws/plan").commit();
	}

	@After
	public void stopServers() {
		servers.stop();
	}

	/** The shown view whose text is this, as a driver finds it on the screen. */
	static View find(View v, String text) {
		// A hidden view and everything under it never match.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The whole text must match, newlines included.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void tap(android.app.Activity a, String text) {
		// No matching view throws here and fails the test; idling then runs what the click posted.
		find(a.getWindow().getDecorView(), text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** True when the main thread went on while the servers held back their answers to what the action asked. */
	boolean waitsOffTheMainThread(Runnable action) throws InterruptedException {
		servers.hold();
		action.run();
		// 300 ms lets the app's worker threads reach the held servers before the looper runs.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		return servers.release() == 0;
	}

	static void assertCancelled(Timer timer) {
		// Timer.schedule throws IllegalStateException once the timer is cancelled; 60000 ms keeps
		// the task from running otherwise.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 60000));
	}

	/** Idles the main looper until what the app's real-time timers post has come, for ten seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms give the ten seconds; on timeout it returns quietly, so callers
		// assert afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
