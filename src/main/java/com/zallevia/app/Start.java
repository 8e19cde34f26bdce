package com.zallevia.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class Start extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		TextView tv = (TextView) findViewById(R.id.tvGreeting);
		tv.setText(getString(R.string.greeting, getIntent().getStringExtra("user")));
	}

	public void start(View v) {
		Log.v("Start", "start clicked");
		// The caller started this for a result and receives RESULT_OK through onActivityResult.
		setResult(RESULT_OK);
		finish();
	}
}
