package com.zallevia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void mainActivityGreetsTheDriverOnTheStartScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity starts Start for a result as soon as it is set up.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Start.class.getName(), started.getComponent().getClassName());

		// Built from that same intent, so Start gets whatever "user" extra MainActivity sent.
		Start start = Robolectric.buildActivity(Start.class, started).setup().get();
		TextView greeting = (TextView) start.findViewById(R.id.tvGreeting);
		assertEquals("Hello driver, ready for today's round?", greeting.getText().toString());
	}
}
