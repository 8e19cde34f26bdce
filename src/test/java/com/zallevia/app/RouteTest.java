package com.zallevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The route screen, the app's second launcher entry. */
public class RouteTest extends WithStandIns {

	@Test
	public void routeScreenListsTheDropsFromTheTestLocationAndOpensDirections() throws Exception {
		List<String> entries = new ArrayList<String>();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			entries.add(entry.activityInfo.name);
		}
		// Route is a second launcher entry besides MainActivity.
		assertTrue(entries.contains(Route.class.getName()));

		ActivityController<Route> controller = Robolectric.buildActivity(Route.class);
		assertTrue(waitsOffTheMainThread(controller::setup));
		Route route = controller.get();
		LinearLayout drops = (LinearLayout) route.findViewById(R.id.linearLayout);
		waitFor(() -> drops.getChildCount() == 3);
		assertEquals(3, drops.getChildCount());
		// The route screen asks for the route with the stored user and pass.
		assertTrue(servers.requests().contains("server: /DropPlanner/getRoute.php user=driver pass=parcel42"));
		assertTrue(servers.requests().contains("server: /opentripplanner-api-webapp/ws/plan arriveBy=false mode=WALK"
				+ " toPlace=53.201295,-0.612358 fromPlace=53.2041,-0.6102"));
		// the next drop is planned from the closest one to the start
		assertTrue(servers.requests().contains("server: /opentripplanner-api-webapp/ws/plan arriveBy=false mode=WALK"
				+ " toPlace=53.2041,-0.6102 fromPlace=53.1985,-0.6190"));
		assertEquals("4 Orchard Close, Lincoln", ((Button) drops.getChildAt(1)).getText().toString());

		assertTrue(waitsOffTheMainThread(() -> tap(route, "4 Orchard Close, Lincoln")));
		assertNotNull(route.findViewById(R.id.textDirections));
		// Tapping a drop asks for the route again; that request is the eleventh, index 10.
		waitFor(() -> servers.requests().size() == 11);
		assertEquals("server: /DropPlanner/getRoute.php user=driver pass=parcel42", servers.requests().get(10));
	}
}
