package com.zallevia.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class Messaging extends Activity {

	int currentMessageID;
	message[] msgArray;
	private SharedPreferences prefs;
	String user;
	Query query;

	ArrayList<HashMap<String, String>> messageList =
			new ArrayList<HashMap<String, String>>();

	int messageCount = 0;
	String msgURL = "/getMessage.php";
	String rootURL = "";
	int oldMessageCount = 0;

	// used for Timertask
	int checkInterval = 15000;

	MessageEngine messages = new MessageEngine();

	final Handler handler = new Handler();
	Timer timer = new Timer();
	TimerTask messageTask = new TimerTask() {

		@Override
		public void run() {
			messages.getMessages(user, rootURL);
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						update();
					} catch (Exception e) {
					}
				}
			});
		}
	};

	private void update() {

		Log.v("Messaging.java", "Looks like I am already calling the update!");

		messageList = messages.messageList;
		messageCount = messages.getMessageCount();

		Log.v("Messaging", "mc=" + messageCount);

		Log.v("MESSAGING-UPDATE", "messageListCount: " +
				messageList.size() + " oldMessageCount: " +
				oldMessageCount);

		if (messageCount > 0) {
			Button b = (Button) findViewById(R.id.btnNotification);
			b.setVisibility(View.VISIBLE);
			b.setText("" + messageCount);
			Log.v("Messaging", "Notification should be visible??");
		}

		Log.v("MESSAGING", "messageCount: " +
				messageCount + " oldMessageCount: " +
				oldMessageCount);

		if (messageList.size() > oldMessageCount) {

			Log.v("Messaging", "CALLED messagelist =");

			LinearLayout ll = (LinearLayout) findViewById(R.id.linearM);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
					(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

			//Set margin left,top,r,b
			lp.setMargins(0, 0, 0, 4);

			ll.removeAllViews();

			Log.v("Messaging", "found layout ll");

			int msgCount = messageList.size();

			Log.v("Messaging", "msgCount:" + msgCount);

			int i = 0;

			msgArray = new message[msgCount];

			Iterator< HashMap<String, String> > itr = messageList.iterator();

			Log.v("Messaging", "iterator set");

			while (itr.hasNext()) {

				Button b = new Button(this);
				HashMap<String, String> hm = itr.next();
				Log.v("Messaging", "Setting buttonID:" + i);

				b.setId(i);
				b.setText(hm.get("time") + "\n" + hm.get("subject"));
				b.setGravity(Gravity.LEFT);
				b.setOnClickListener(btnListener);
				b.setBackgroundResource(R.drawable.border);

				msgArray[i] = new message();

				msgArray[i].subject = hm.get("subject");
				msgArray[i].body = hm.get("body");
				msgArray[i].time = hm.get("time");
				msgArray[i].id = hm.get("id");
				msgArray[i].read = hm.get("read");

				Log.v("Messaging", "read=" + msgArray[i].read);
				if (msgArray[i].read.equals("1")) {
					b.setTextColor(Color.DKGRAY);
				} else {
					b.setTextColor(Color.GREEN);
					b.setCompoundDrawablesWithIntrinsicBounds
							(R.drawable.unread, 0, 0, 0);
				}
				b.invalidate();
				ll.addView(b, lp);
				i++;
			}
		}

		oldMessageCount = messageList.size();

	}

	OnClickListener btnListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.v("MESSAGING", "Listener clicked!");

			Button b = (Button) v;
			int bid = b.getId();

			currentMessageID = bid;

			Log.v("Messaging", "currentMessageID=" + currentMessageID);

			setContentView(R.layout.show_message);

			Log.v("Messaging", "msgArray.length:" + msgArray.length);


			TextView tvs = (TextView) findViewById(R.id.tvSubject);
			TextView tvb = (TextView) findViewById(R.id.tvBody);

			Log.v("MESSAGING", "timeSent: " + msgArray[bid].time);

			tvs.setText(msgArray[bid].time + "  " + msgArray[bid].subject);

			Log.v("MESSAGING", "setting body: " + msgArray[bid].body);

			tvb.setText(msgArray[bid].body);

		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v("MESSAGING", "onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_messaging);

		prefs = PreferenceManager.
				getDefaultSharedPreferences(Messaging.this);

		user = prefs.getString("user", "none");
		rootURL = prefs.getString("url", "none");

		msgURL = rootURL + msgURL;

		Log.v("Messaging - user", user);

		query = new Query();

		timer.schedule(messageTask, 0, checkInterval);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.messaging, menu);
		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.v("Messaging", "onPostCreate");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void ok(View v) {

		RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
		int rbID = rg.getCheckedRadioButtonId();

		RadioButton rb = (RadioButton) findViewById(rbID);
		int i = rb.getId();

		Log.v("Messaging", "id of radio button=" + i);

		switch (i) {
			case R.id.radioRead:
				Log.v("Messaging", "msgArray[CurrentMessageID]=" +
						msgArray[currentMessageID].id);
				markAsRead(msgArray[currentMessageID].id);
				break;
			case R.id.radioDelete:
				Log.v("Messaging", "looking for delete()");
				delete(msgArray[currentMessageID].id);
				break;
		}

		setResult(RESULT_OK, null);
		finish();

	}

	public void delete(final String id) {
		new Thread(new Runnable() {
			public void run() {
				query.deleteMessage(Messaging.this, id);
			}
		}).start();
		finish();
	}

	public void markAsRead(final String id) {
		Log.v("MARKASREAD", "MARK AS READ cALLED!");
		new Thread(new Runnable() {
			public void run() {
				query.markAsRead(Messaging.this, id);
			}
		}).start();
	}

	public void showMenu(View v) {
		finish();
	}
}
