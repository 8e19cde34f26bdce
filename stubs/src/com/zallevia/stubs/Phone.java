package com.zallevia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevia.app.SignatureView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone: the app's host here is Robolectric. It starts the stand-in servers (port
 * 8080 unless PORT is set), opens the launcher activity and reads a driver's actions from standard
 * input, one a line: tap TEXT, type ID TEXT, sign, gps LAT LON, back, launch NAME. After each one it
 * does what a phone does with what the app asked (starts the activities and services it started,
 * closes finished activities and hands their results back, destroys stopped services), waits briefly
 * for what the app's timers post and until its worker threads are done, and prints the screen on top.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	static volatile boolean ended;

	Application app;
	final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();
	final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
	final Set<Activity> resumed = new HashSet<Activity>();
	final Set<Activity> stopped = new HashSet<Activity>();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	boolean home;
	int toastsSeen;

	public static void main(String[] args) {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (!ended) {
				System.out.println("The app ended the run (System.exit).");
			}
		}));
		Result result = new JUnitCore().run(Phone.class);
		for (Failure f : result.getFailures()) {
			System.out.println("The app crashed: " + f.getTrace());
		}
		ended = true;
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		String port = System.getenv("PORT");
		StandInServers servers = new StandInServers(port == null ? 8080 : Integer.parseInt(port));
		System.out.println("Stand-in servers at " + servers.address() + ". Enter in the settings:");
		System.out.println("  user " + servers.driver.getString("user") + ", pass " + servers.driver.getString("pass"));
		System.out.println("  url " + servers.address() + "/gpsAdmin");
		System.out.println("  routeurl " + servers.address() + "/DropPlanner/getRoute.php");
		System.out.println("  planurl " + servers.address() + "/opentripplanner-api-webapp/ws/plan");
		act("launch MainActivity");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.trim().isEmpty()) {
				act(line.trim());
			}
		}
		System.out.println("End of input.");
		ended = true;
	}

	void act(String line) throws Exception {
		System.out.println("> " + line);
		String[] words = line.split(" ", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
		case "tap":
			tap(rest);
			break;
		case "type":
			String[] field = rest.split(" ", 2);
			type(field[0], field.length > 1 ? field[1] : "");
			break;
		case "sign":
			sign();
			break;
		case "gps":
			String[] place = rest.split(" ");
			gps(Double.parseDouble(place[0]), Double.parseDouble(place[1]));
			break;
		case "back":
			back();
			break;
		case "launch":
			launch(rest);
			break;
		default:
			System.out.println("The phone takes: tap TEXT, type ID TEXT, sign, gps LAT LON, back, launch NAME");
		}
		for (int round = 0, waited = 0; round < 3; round++) {
			do {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			} while (step());
			Thread.sleep(100);
			if (working() && waited++ < 100) {
				round = -1; // three more rounds once the app's worker threads are done
			}
		}
		print();
	}

	// The app's own worker threads (new Thread(), so named Thread-N) are still asking the servers
	static boolean working() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Thread-") && t.isAlive()) {
				return true;
			}
		}
		return false;
	}

	// What a phone does with what the app asked; true when anything changed
	boolean step() throws ClassNotFoundException {
		boolean changed = false;
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; changed = true) {
			ServiceController<? extends Service> s = services.remove(i.getComponent().getClassName());
			if (s != null) {
				s.destroy();
			}
		}
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; changed = true) {
			String name = i.getComponent().getClassName();
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
			}
			// startId is always 1 here; Android gives each start request a new, rising startId.
			services.get(name).withIntent(i).startCommand(0, 1);
		}
		List<IntentForResult> started = new ArrayList<IntentForResult>();
		for (IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; changed = true) {
			started.add(0, r); // Robolectric hands the newest first
		}
		for (IntentForResult r : started) {
			open(r.intent, r.requestCode);
		}
		for (int n = stack.size() - 1; n >= 0; n--) {
			if (stack.get(n).get().isFinishing()) {
				close(n);
				changed = true;
			}
		}
		if (!home && !stack.isEmpty() && !resumed.contains(top()) && !top().isFinishing()) {
			ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
			if (stopped.remove(c.get())) {
				c.restart();
			}
			c.resume();
			resumed.add(c.get());
			changed = true;
		}
		return changed;
	}

	void open(Intent intent, int requestCode) throws ClassNotFoundException {
		if (intent.hasCategory(Intent.CATEGORY_HOME)) {
			System.out.println("The phone went home.");
			if (!stack.isEmpty()) {
				background(stack.get(stack.size() - 1));
			}
			home = true;
			return;
		}
		home = false;
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// FLAG_ACTIVITY_SINGLE_TOP is not looked at; Android would keep the found activity and
		// pass it the intent through onNewIntent.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int n = stack.size() - 1; n >= 0; n--) {
				if (stack.get(n).get().getClass() == type) {
					while (stack.size() > n) {
						stack.get(stack.size() - 1).get().finish();
						close(stack.size() - 1);
					}
					break;
				}
			}
		}
		Activity caller = stack.isEmpty() ? null : top();
		if (caller != null) {
			background(stack.get(stack.size() - 1));
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
		stack.add(c);
		resumed.add(c.get());
		if (caller != null && requestCode >= 0) {
			callers.put(c.get(), caller);
			requestCodes.put(c.get(), requestCode);
		}
	}

	void close(int n) {
		ActivityController<? extends Activity> c = stack.remove(n);
		Activity a = c.get();
		background(c);
		c.destroy();
		stopped.remove(a);
		Activity caller = callers.remove(a);
		Integer requestCode = requestCodes.remove(a);
		for (ActivityController<? extends Activity> below : stack) {
			if (below.get() == caller) {
				if (stopped.remove(caller)) {
					below.restart();
				}
				shadowOf(caller).callOnActivityResult(requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
		}
	}

	void background(ActivityController<? extends Activity> c) {
		if (resumed.remove(c.get())) {
			c.pause();
		}
		if (stopped.add(c.get())) {
			c.stop();
		}
	}

	Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	PopupWindow popup() {
		PopupWindow p = shadowOf(app).getLatestPopupWindow();
		return p != null && p.isShowing() ? p : null;
	}

	// Where a driver's finger can reach: a dialog or popup when one shows, else the screen on top
	View root() {
		if (dialog() != null) {
			return dialog().getWindow().getDecorView();
		}
		if (popup() != null) {
			return popup().getContentView();
		}
		return home || stack.isEmpty() ? null : top().getWindow().getDecorView();
	}

	List<View> visible(View v, List<View> into) {
		if (v != null && v.getVisibility() == View.VISIBLE) {
			into.add(v);
			List<View> children = new ArrayList<View>();
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				children.add(((ViewGroup) v).getChildAt(i));
			}
			// Screen order: a child wholly above another comes first, side by side the left one
			children.sort((a, b) -> a.getBottom() <= b.getTop() && a.getTop() < b.getTop() ? -1
					: b.getBottom() <= a.getTop() && b.getTop() < a.getTop() ? 1 : Integer.compare(a.getLeft(), b.getLeft()));
			for (View child : children) {
				visible(child, into);
			}
		}
		return into;
	}

	void tap(String text) {
		for (View v : visible(root(), new ArrayList<View>())) {
			if (v instanceof TextView && (text(v).equals(text) || Arrays.asList(((TextView) v).getText().toString().split("\n")).contains(text))) {
				click(v);
				return;
			}
		}
		Menu menu = menu();
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(text)) {
				top().onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		System.out.println("Nothing to tap: " + text);
	}

	// A clickable view is clicked, a list entry is tapped through its list
	void click(View v) {
		View child = v;
		for (ViewParent p = v.getParent(); !v.isClickable() && p instanceof View; child = (View) p, p = p.getParent()) {
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			}
			if (((View) p).isClickable()) {
				((View) p).performClick();
				return;
			}
		}
		v.performClick();
	}

	Menu menu() {
		if (home || stack.isEmpty() || dialog() != null || popup() != null) {
			return null;
		}
		Menu menu = new RoboMenu(top());
		// Only onCreateOptionsMenu runs, on a fresh menu each time; Android also calls
		// onPrepareOptionsMenu before showing the menu.
		return top().onCreateOptionsMenu(menu) ? menu : null;
	}

	void type(String id, String text) {
		List<EditText> fields = new ArrayList<EditText>();
		for (View v : visible(root(), new ArrayList<View>())) {
			if (v instanceof EditText && (dialog() != null || idName(v).equals(id))) {
				fields.add((EditText) v);
			}
		}
		if (fields.size() == 1) {
			fields.get(0).setText(text);
		} else {
			System.out.println("No field " + id + " to type in");
		}
	}

	void sign() {
		for (View v : visible(root(), new ArrayList<View>())) {
			if (v instanceof SignatureView) {
				float w = v.getWidth();
				float h = v.getHeight();
				long t = SystemClock.uptimeMillis();
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.5f, 0));
				for (int i = 1; i <= 8; i++) {
					v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.1f + 0.1f * i), h * (i % 2 == 0 ? 0.7f : 0.3f), 0));
				}
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.9f, h * 0.5f, 0));
				return;
			}
		}
		System.out.println("No signature pad to sign on");
	}

	void gps(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	void back() {
		if (dialog() != null) {
			// The dialog is cancelled even when set not cancelable; Android ignores back then.
			dialog().cancel();
		} else if (popup() != null) {
			popup().dismiss();
		} else if (!home && !stack.isEmpty()) {
			top().onBackPressed();
		}
	}

	void launch(String name) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (entry.activityInfo.name.endsWith("." + name)) {
				app.startActivity(new Intent(main).setClassName(app, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return;
			}
		}
		System.out.println("No launcher entry " + name);
	}

	void print() {
		if (stack.isEmpty()) {
			System.out.println("The app is closed: the phone shows its home screen.");
		} else if (home) {
			System.out.println("The phone shows its home screen; " + top().getClass().getSimpleName() + " waits behind it.");
		} else {
			System.out.println("== " + top().getClass().getSimpleName());
			describe(top().getWindow().getDecorView(), "  ");
			Menu menu = menu();
			for (int i = 0; menu != null && i < menu.size(); i++) {
				System.out.println("  menu: " + menu.getItem(i).getTitle());
			}
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
		}
		if (dialog() != null) {
			System.out.println("  dialog:");
			describe(dialog().getWindow().getDecorView(), "    ");
		}
		if (popup() != null) {
			System.out.println("  popup:");
			describe(popup().getContentView(), "    ");
		}
	}

	void describe(View root, String indent) {
		for (View v : visible(root, new ArrayList<View>())) {
			String line = null;
			if (v instanceof EditText) {
				line = "field " + idName(v) + ": \"" + text(v) + "\"";
			} else if (v instanceof CompoundButton) {
				line = (((CompoundButton) v).isChecked() ? "(x) " : "( ) ") + text(v);
			} else if (v instanceof Button) {
				Drawable icon = ((Button) v).getCompoundDrawables()[0];
				int colour = ((Button) v).getCurrentTextColor();
				line = "[" + text(v) + "]" + (icon == null ? "" : " with icon " + size(icon))
						+ (colour == Color.GREEN ? " green" : colour == Color.DKGRAY ? " dark grey" : "");
			} else if (v instanceof TextView) {
				line = text(v).isEmpty() ? null : text(v);
			} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
				line = "image " + size(((ImageView) v).getDrawable());
			} else if (v instanceof SignatureView) {
				line = "signature pad " + v.getWidth() + "x" + v.getHeight();
			}
			if (line != null) {
				System.out.println(indent + line);
			}
		}
	}

	static String text(View v) {
		return ((TextView) v).getText().toString().replace("\n", " | ");
	}

	static String size(Drawable d) {
		return d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
	}

	String idName(View v) {
		return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
	}
}
