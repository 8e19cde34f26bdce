package com.zallevia.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainMenu extends ActionBarActivity {
	MessageEngine messaging;
	String user;
	Boolean isQuit = false;
	Paint mPaint;
    PopupWindow pop;
    int messageCount = 0;
	int oldMessageCount=0;
	int checkInterval = 15000; // msec
	String msgURL = "/getMessage.php";
	String rootURL = "";
	String vid="";
	final Handler handler = new Handler();
	Timer timer = new Timer();
	TimerTask messageTask = new TimerTask() {
		
		@Override
		public void run() {
			messaging.getMessages(user, rootURL);
			handler.post(new Runnable ()
			{
				public void run() {
					try {
						update();
					} catch (Exception e) {
					}
				}
			});
		}
	};
	
    private SharedPreferences prefs;
    
    public void onResume(){
    	Log.v("MAINMENU", "RESUMED!");
        super.onResume();
        if (isQuit) {
        	System.exit(0);
        }
        final ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
        pb.setVisibility(View.INVISIBLE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        user = prefs.getString("user", "none");
        rootURL = prefs.getString("url", "none");
        vid = prefs.getString("vid","");
    }	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main_menu);
				
		messaging = new MessageEngine();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        user = prefs.getString("user", "none");
        rootURL = prefs.getString("url", "none");
        msgURL = rootURL+msgURL;
        
        //Set timer for auto update
        timer.schedule(messageTask, 0, checkInterval);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void checkNotifications() {
	}
	
	public void showDrops(View v) {
		final ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.VISIBLE);
		
		Log.v("MainMenu","CLicked");
		Intent i = new Intent(this,Running.class);
		i.putExtra("drops", "showdrops");
		startActivity(i);
	}
	
	public void showAll(View v) {
		final ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.VISIBLE);
		Log.v("ShowAll", "CLicked");
		Intent i = new Intent(this,Running.class);
		i.putExtra("drops", "showall");
		startActivity(i);		
	}
	
	public void stopService(View v) {
		Log.v("MAIN","stopService");
		Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);				
	}
	
	public void showPrefs(View v) {
		Log.v("MAIN","SHOW PREFS");
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup,  (ViewGroup) findViewById(R.id.popup));
        pop = new PopupWindow(layout,  ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.showAtLocation(layout, Gravity.TOP, 0, 0);
	}
	
	public void hidePrefs(View v) {
		pop.dismiss();
	}
	
	public void changeColour(View v) {
		Log.v("MainMenu","clicked a colour!");
	}
	
	public void showMessages(View v) {
		final ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.VISIBLE);
		Log.v("MAINMENU","showMessages");
		Intent i = new Intent(this,Messaging.class);
		startActivity(i);
	}
	
	public void deleteMessage(View v) {
		Intent i = new Intent(this,Messaging.class);
		startActivity(i);		
	}
	
	public void quit(View v) {
		isQuit = true;
        stopService(new Intent(this,MyService.class));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pass", "");
        editor.putString("vid","");
        editor.commit();
        Intent i = new Intent(this,MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
        startActivity(i);
        finish();
	}
	
	private void update () {
		Log.v("MainMenu - update","rootURL="+rootURL);
		ArrayList<HashMap<String,String>> messageList = messaging.messageList;
		messageCount = messaging.getMessageCount();
		Log.v("MAINMENU","mc="+messageCount);
		Log.v("MESSAGING-UPDATE","messageListCount: "+messageList.size()+" oldMessageCount: "+oldMessageCount);
		

		
		Button b = (Button) findViewById(R.id.btnNotification);
		if (messageCount>0) {
			b.setVisibility(View.VISIBLE);
			b.setText(""+messageCount);
			Log.v("Messaging","Notification should be visible??");
		}
			else b.setVisibility(View.INVISIBLE);

	}
}
