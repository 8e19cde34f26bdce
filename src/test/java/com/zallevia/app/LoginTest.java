package com.zallevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.text.InputType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Start and log in, settings, the login screen, GPS reporting. */
public class LoginTest extends WithStandIns {

	MainActivity returnFromStart() throws InterruptedException {
		// Without a stored vid MainActivity opens Start before logging in.
		prefs.edit().remove("vid").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent start = shadowOf(main).getNextStartedActivity();
		Start s = Robolectric.buildActivity(Start.class, start).setup().get();
		tap(s, "Start");
		assertTrue(s.isFinishing());
		// Handing back Start's result begins the login, which must not block the main thread.
		assertTrue(waitsOffTheMainThread(() -> shadowOf(main).receiveResult(start, shadowOf(s).getResultCode(), null)));
		// The next screen is started once the login request has come back.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return main;
	}

	List<String> startedActivities() {
		List<String> names = new ArrayList<String>();
		// Drains every started activity, so the list shows all of them in order.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			names.add(i.getComponent().getClassName());
		}
		return names;
	}

	@Test
	public void validDriverIsStoredAndSentToTheMainMenu() throws Exception {
		MainActivity main = returnFromStart();
		assertEquals("7", prefs.getString("vid", ""));
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(Arrays.asList(MainMenu.class.getName()), startedActivities());
		assertTrue(main.isFinishing());
	}

	@Test
	public void wrongPasswordOrNoServerOpensTheSettings() throws Exception {
		// A rejected password leaves vid empty, starts no service and opens the settings.
		prefs.edit().putString("pass", "wrong").commit();
		returnFromStart();
		assertEquals("", prefs.getString("vid", ""));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Arrays.asList(SettingsActivity.class.getName()), startedActivities());

		// With no server the login fails with a toast and again opens the settings.
		servers.stop();
		prefs.edit().putString("pass", "parcel42").commit();
		returnFromStart();
		assertEquals("", prefs.getString("vid", ""));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR! postGPS:"));
		assertEquals(Arrays.asList(SettingsActivity.class.getName()), startedActivities());
	}

	@Test
	public void whatTheSettingsScreenTakesIsWhatValidateSends() {
		prefs.edit().clear().commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		EditTextPreference pass = (EditTextPreference) settings.findPreference("pass");
		// The pass field must mask what is typed.
		assertTrue((pass.getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		((EditTextPreference) settings.findPreference("user")).setText("driver");
		pass.setText("parcel42");
		((EditTextPreference) settings.findPreference("url")).setText(servers.address() + "/gpsAdmin");
		((EditTextPreference) settings.findPreference("routeurl")).setText("http://127.0.0.1:1/route");
		((EditTextPreference) settings.findPreference("planurl")).setText("http://127.0.0.1:1/plan");
		// Each setText writes straight into the default preferences.
		assertEquals("http://127.0.0.1:1/plan", prefs.getString("planurl", ""));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Called on the main thread here, so validate itself waits for the answer.
		assertTrue(main.validate());
		assertEquals("7", prefs.getString("vid", ""));
	}

	@Test
	public void loginOnMainActivitysScreenStartsTheServiceAndMainMenu() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(waitsOffTheMainThread(() -> tap(main, "Login")));
		waitFor(() -> main.isFinishing());
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(MainMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void serviceReportsEachLocationUntilStopped() throws Exception {
		ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(53.2043);
		here.setLongitude(-0.6101);
		assertTrue(waitsOffTheMainThread(() -> shadowOf(locations).simulateLocation(here)));
		waitFor(() -> !servers.positions().isEmpty());
		// Each report reaches the server as vid, user, then latitude,longitude.
		assertEquals(Arrays.asList("7 driver 53.2043,-0.6101"), servers.positions());

		service.destroy();
		// Destroying the service must stop its location updates.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		assertEquals("Logging out and shutting down GPS Service...", ShadowToast.getTextOfLatestToast());
	}
}
