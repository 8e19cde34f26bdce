package com.zallevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The main menu, parcel lists, parcel details, proof of delivery, messages. */
public class DeliveryTest extends WithStandIns {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	ActivityController<Running> running(String drops) throws InterruptedException {
		// Built by hand so the test can pass the "drops" extra, showall or showdrops.
		ActivityController<Running> list = Robolectric.buildActivity(Running.class, new Intent(app, Running.class).putExtra("drops", drops));
		// Setup must not wait on the servers, or the list screen would block the main thread.
		assertTrue(waitsOffTheMainThread(list::setup));
		return list;
	}

	Details details(String parcel) throws InterruptedException {
		Running list = running("showall").get();
		// The list fills in asynchronously, so the parcel's button may not exist yet.
		waitFor(() -> find(list.getWindow().getDecorView(), parcel) != null);
		tap(list, parcel);
		// The list opens Details for a result, which Robolectric records but does not start, so
		// the test builds it.
		ActivityController<Details> open = Robolectric.buildActivity(Details.class, shadowOf(list).getNextStartedActivityForResult().intent);
		assertTrue(waitsOffTheMainThread(open::setup));
		// A delivered parcel's notes show only after its proof of delivery has loaded.
		waitFor(() -> !open.get().status.equals("delivered") || open.get().findViewById(R.id.tvNotes).getVisibility() == View.VISIBLE);
		return open.get();
	}

	@Test
	public void mainMenuCountsUnreadMessagesAndOpensEachScreen() throws Exception {
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class);
		assertTrue(waitsOffTheMainThread(controller::setup));
		MainMenu menu = controller.get();
		Button unread = (Button) menu.findViewById(R.id.btnNotification);
		waitFor(() -> unread.getVisibility() == View.VISIBLE);
		assertEquals("2", unread.getText().toString());
		// Marking both messages read on the server and running the task at once avoids waiting for
		// the timer.
		servers.message("1").put("hasread", "1");
		servers.message("2").put("hasread", "1");
		menu.messageTask.run();
		waitFor(() -> unread.getVisibility() != View.VISIBLE);
		// No unread messages hides the count as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, unread.getVisibility());

		tap(menu, "Drops");
		assertEquals("showdrops", nextStarted().getStringExtra("drops"));
		tap(menu, "All parcels");
		assertEquals("showall", nextStarted().getStringExtra("drops"));
		tap(menu, "Messages");
		assertEquals(Messaging.class.getName(), nextStarted().getComponent().getClassName());

		tap(menu, "Quit");
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Quit blanks pass and vid to empty strings rather than removing them.
		assertEquals("", prefs.getString("pass", null));
		assertEquals("", prefs.getString("vid", null));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(menu.isFinishing());
		controller.destroy();
		// Destroying the screen must cancel its polling timer.
		assertCancelled(menu.timer);
	}

	@Test
	public void parcelListsShowTheVehiclesParcelsAndOpenTheirDetails() throws Exception {
		LinearLayout drops = (LinearLayout) running("showdrops").get().findViewById(R.id.linear1);
		// showdrops lists two of the vehicle's parcels, showall all three.
		waitFor(() -> drops.getChildCount() == 2);
		assertEquals(2, drops.getChildCount());
		assertEquals("4 Orchard Close\nLincoln LN6 7BB", ((Button) drops.getChildAt(1)).getText().toString());

		ActivityController<Running> controller = running("showall");
		Running all = controller.get();
		LinearLayout list = (LinearLayout) all.findViewById(R.id.linear1);
		waitFor(() -> list.getChildCount() == 3);
		assertEquals(3, list.getChildCount());
		assertEquals(Color.GREEN, ((Button) list.getChildAt(0)).getCurrentTextColor());
		assertEquals(Color.DKGRAY, ((Button) list.getChildAt(2)).getCurrentTextColor());

		tap(all, "4 Orchard Close\nLincoln LN6 7BB");
		Intent details = shadowOf(all).getNextStartedActivityForResult().intent;
		assertEquals("1002", details.getStringExtra("pid"));
		assertEquals("J. Morris", details.getStringExtra("name"));
		assertEquals("Ring twice", details.getStringExtra("comments"));

		Button unread = (Button) all.findViewById(R.id.btnNotification);
		waitFor(() -> unread.getVisibility() == View.VISIBLE);
		assertEquals("2", unread.getText().toString());

		// RESULT_OK from Details makes the list finish and reopen itself with the same "drops"
		// extra.
		shadowOf(all).receiveResult(details, Activity.RESULT_OK, null);
		assertTrue(all.isFinishing());
		assertEquals("showall", nextStarted().getStringExtra("drops"));
		controller.destroy();
		assertCancelled(all.timer);
	}

	@Test
	public void deliveredParcelShowsItsProofOfDelivery() throws Exception {
		Details open = details("12 Mill Lane\nLincoln LN5 8AA");
		assertEquals("A. Patel", text(open, R.id.tvName));
		assertEquals("Bracebridge", text(open, R.id.tvAddress2));
		// A parcel not yet delivered shows no proof-of-delivery image.
		assertEquals(View.GONE, open.findViewById(R.id.ivPOD).getVisibility());
		tap(open, "Continue");
		assertTrue(open.isFinishing());

		Details delivered = details("27 High Street\nLincoln LN2 1CC");
		assertEquals(View.GONE, delivered.findViewById(R.id.radioDelivered).getVisibility());
		ImageView pod = (ImageView) delivered.findViewById(R.id.ivPOD);
		assertEquals(120, ((BitmapDrawable) pod.getDrawable()).getBitmap().getWidth());
		assertEquals("DELIVERED: 2026-12-11 15:42:10", text(delivered, R.id.tvTimeDelivered));
		assertEquals("Signed by the resident", text(delivered, R.id.tvNotes));

		// Without a delivery time the screen shows a fixed text rather than failing.
		servers.parcel("1003").remove("timeDelivered");
		assertEquals("DELIVERED: Time not recorded!", text(details("27 High Street\nLincoln LN2 1CC"), R.id.tvTimeDelivered));
	}

	@Test
	public void signingDeliversTheParcelWithTheSignatureAndNotes() throws Exception {
		Details open = details("12 Mill Lane\nLincoln LN5 8AA");
		// Choosing Delivered and Continue is what brings up the signature pad.
		tap(open, "Delivered");
		tap(open, "Continue");
		SignatureView pad = (SignatureView) ((LinearLayout) open.findViewById(R.id.llSignature)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// One stroke from (20, 20) to (200, 150); its midpoint (110, 85) is checked below.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 150, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 200, 150, 0));
		((TextView) open.findViewById(R.id.etNotes)).setText("Left with neighbour");
		// Sign uploads the signature, which must happen off the main thread.
		assertTrue(waitsOffTheMainThread(() -> tap(open, "Sign")));
		waitFor(() -> open.isFinishing());
		assertTrue(open.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(open).getResultCode());

		assertEquals("delivered", servers.parcel("1001").getString("status"));
		byte[] png = Base64.decode(servers.parcel("1001").getString("pod"), Base64.DEFAULT);
		Bitmap signature = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The corner stays white because getBytes paints white under the stroke.
		assertEquals(Color.WHITE, signature.getPixel(0, 0));
		assertEquals(Color.BLACK, signature.getPixel(110, 85));
		Details again = details("12 Mill Lane\nLincoln LN5 8AA");
		// The stored signature is as wide as the pad, since getBytes sizes the bitmap from the
		// view.
		assertEquals(pad.getWidth(), ((BitmapDrawable) ((ImageView) again.findViewById(R.id.ivPOD)).getDrawable()).getBitmap().getWidth());
		assertEquals("Left with neighbour", text(again, R.id.tvNotes));
	}

	@Test
	public void messagesAreListedReadAndDeleted() throws Exception {
		Query query = new Query();
		query.initialize(app);
		// checkMessage returns every message, read or not: three here.
		assertEquals(3, query.checkMessage().size());

		ActivityController<Messaging> controller = Robolectric.buildActivity(Messaging.class);
		assertTrue(waitsOffTheMainThread(controller::setup));
		Messaging messages = controller.get();
		LinearLayout list = (LinearLayout) messages.findViewById(R.id.linearM);
		waitFor(() -> list.getChildCount() == 3);
		assertEquals(Color.GREEN, ((Button) list.getChildAt(0)).getCurrentTextColor());
		assertEquals(Color.DKGRAY, ((Button) list.getChildAt(2)).getCurrentTextColor());

		// Each message button reads its time, a newline, then its subject.
		tap(messages, "2026-12-12 07:30:00\nDepot closes early");
		assertEquals("The depot closes at 4pm today.", text(messages, R.id.tvBody));
		assertTrue(waitsOffTheMainThread(() -> tap(messages, "OK")));
		// OK marks the message read on the server from a worker thread, hence the wait.
		waitFor(() -> servers.message("1").optString("hasread").equals("1"));
		assertEquals("1", servers.message("1").getString("hasread"));
		assertTrue(messages.isFinishing());
		controller.destroy();
		assertCancelled(messages.timer);

		Messaging again = Robolectric.buildActivity(Messaging.class).setup().get();
		waitFor(() -> ((LinearLayout) again.findViewById(R.id.linearM)).getChildCount() == 3);
		tap(again, "2026-12-12 08:05:00\nDrop added");
		// Delete asks for confirmation; only the OK after it removes the message.
		tap(again, "Delete");
		tap(again, "OK");
		waitFor(() -> servers.message("2") == null);
		assertNull(servers.message("2"));
	}
}
