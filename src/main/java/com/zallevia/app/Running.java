/*
 * Shows a driver's parcels as a list of buttons and polls the server for messages. onCreate reads
 * the user name, server root URL and vid from shared preferences, starts a Timer that runs
 * checkMessage every 15 seconds, and on a worker thread calls getAllParcels or getParcels
 * depending on the "drops" extra. Both loaders post to rootURL/query.php, store one Item per JSON
 * entry in items, and add a button whose id is that entry's index; btnListener uses the id to open
 * Details for that parcel. checkMessage rebuilds messageList and messageCount on the timer thread,
 * and showNotification passes the count to the main thread through handler. Returning from Details
 * or Messaging restarts this activity, which reloads the list.
 */
package com.zallevia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Running extends Activity  {
	private SharedPreferences prefs;
    private LinearLayout mContainerView;
    String user;
    /**
     * Sent as the vid form field; read from preferences in onCreate and again in getParcels, with
     * "none" when it was never saved.
     */
    private String vid="";
    /**
     * Prefix for every server path, taken from the "url" preference, or "none" when that was never
     * saved.
     */
    private String rootURL = "";
    boolean expanded = true;
    /**
     * Unread count from the latest poll; written on the timer thread and read by the runnable that
     * showNotification posts to the main thread.
     */
    int messageCount = 0;
    
    /**
     * One map per message with the keys subject, body, read, time and id; rebuilt on each poll and
     * handed to Messaging.
     */
    ArrayList<HashMap<String, String>> messageList = new ArrayList<HashMap<String, String>>();
    
    String validateURL = "/validate.php";
    String msgUrl = "/getMessage.php";
    
    /**
     * Created during field initialization on the thread that constructs the activity, the main
     * thread, so runnables posted to it may touch views.
     */
    final Handler handler = new Handler();
    Timer timer = new Timer();
    /**
     * Runs checkMessage on the Timer's own background thread, so the network call there never
     * blocks the UI.
     */
    TimerTask messageTask = new TimerTask()
    {
      @Override
      public void run() 
      {
        checkMessage();
      }
    };
  
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       Bundle extras = getIntent().getExtras();     
       // Window features must be requested before setContentView below, or Android throws.
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
       prefs = PreferenceManager.getDefaultSharedPreferences(this);
       user = prefs.getString("user", "");
       
       rootURL = prefs.getString("url", "none"); //url for server     
       
		// Both paths must be prefixed before timer.schedule below, because the first poll runs at
		// once on the timer thread and reads msgUrl.
		msgUrl = rootURL + msgUrl;
		validateURL = rootURL + validateURL;
			
		setContentView(R.layout.activity_running);
        // The first run starts immediately, then repeats every 15000 ms until onDestroy cancels
        // the timer.
        timer.schedule(messageTask,0,15000); //15 seconds
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		vid = prefs.getString("vid", "none");
        
        messageID = new String[1];
        messageBody = new String[1];
        messageSubject = new String[1];
        
        msgIdList = new HashSet<String>(Arrays.asList(messageID.toString()));    
       	msgBodyList = new HashSet<String>(Arrays.asList(messageBody.toString()));    
    	msgSubjectList = new HashSet<String>(Arrays.asList(messageSubject.toString()));
    	       
        // The launching intent must carry extras with a "drops" value: "showall" loads every
        // parcel through getAllParcels, and any other value loads through getParcels.
        final String which = extras.getString("drops");
        Log.v("EXTRAS","passed:" + which);
        
        new Thread(new Runnable()
        {
          public void run() 
          {
            if (which.equals("showall")) 
            {
            	Log.v("CALL", "GETALLPARCELS");
            	getAllParcels();
            }
            else
            {
            	getParcels();
            }
          }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling thread; a cancelled Timer cannot be scheduled again, so each new
        // instance of this activity brings its own Timer.
        timer.cancel();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("Running.java","onActivityResult()");
        // When the Details() finishes.
        Intent i = getIntent();
		finish();
		startActivity(i);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
    }
    
    HashMap<String, String> hmMessage;
    String[] messageID;
    String[] messageSubject;
    String[] messageBody;

    Set<String> msgIdList;
    Set<String> msgBodyList;
    Set<String> msgSubjectList;

    String[] pid;
    String[] toName;
    String[] toAddress;
    String[] toPhone;
    String[] toEmail;
    String[] toComments;
	String[] status;
	String[] dropAddress;
	List<String> expand;
	
	int expandedID;
	
    /**
     * One parcel as read from the server; items holds each at the same index as its button id, and
     * a missing JSON key becomes an empty string through optString.
     */
    private class Item
    {
    	String pid;
    	String toName;
    	String toAddress1;
    	String toAddress2;
    	String toAddress3;
    	String toAddress4;    
    	String toPhone;
    	String toEmail;
    	String toComments;
    	String status;
    }
    
    String[][] messages;
    Item[] items;
    
    /**
     * Runs on the worker thread started in onCreate. It clears the placeholder text, posts vid
     * with query=getParcels, and for each JSON entry fills an Item and adds a green-text button to
     * linear1. Each entry has its own try, so a bad entry is logged and skipped while the rest
     * still load; a failed request or an unparsable reply shows a toast instead.
     */
    public void getParcels()
    {
    	Log.v("RUNNING", "getParcels");
		
    	final TextView tv = (TextView)findViewById(R.id.fullscreen_content);
	 	runOnUiThread(new Runnable()
	 	{
	 		public void run()
	 		{
	 			tv.setText("");
	 		}
	 	});	 	
		vid = prefs.getString("vid", "none");
		String postUrl = rootURL + "/query.php";
		HttpPost httpPost = new HttpPost(postUrl);
		Log.v("running",postUrl);
		HttpClient httpClient = new DefaultHttpClient();
		try
		{
			// Add user value and query and execute the http post
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			Log.v("running", "vid:"+vid);
			nameValuePairs.add(new BasicNameValuePair("vid", String
					.valueOf(vid)));
			nameValuePairs.add(new BasicNameValuePair("query", "getParcels"));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// Blocks on the network, which is why this method must not run on the main thread.
			HttpResponse myResponse = httpClient.execute(httpPost);
			
			String strResponse = EntityUtils.toString(myResponse.getEntity());
			
			Log.v("getParcels",":" + strResponse);
			JSONArray jArray = new JSONArray(strResponse);
			int jArrayLength = jArray.length();

			Log.v("item", "jarray length:" + jArrayLength);
			
			final LinearLayout ll = (LinearLayout) findViewById(R.id.linear1);
			
			// Sized to the reply so every button id indexes it; an entry that throws leaves its
			// slot null.
			items = new Item[jArrayLength];
			
			for( int i = 0; i < jArray.length();i++)
			{
				try
				{
					JSONObject jo = jArray.getJSONObject(i);

					Item item = new Item();

					Log.v("item","setting item.pid");
					
					item.pid = jo.optString("pid");
					
					Log.v("item:", "pid set");

					item.status = jo.optString("status");
					item.toName = jo.optString("toName");
					item.toAddress1 = jo.optString("toAddress1");
					item.toAddress2 = jo.optString("toAddress2");
					item.toAddress3 = jo.optString("toAddress3");
					item.toAddress4 = jo.optString("toAddress4");					
					item.toPhone = jo.optString("toPhone");
					item.toEmail = jo.optString("toEmail");
					item.toComments = jo.optString("toComments");
					
					// create button and add listener
					final Button btn = new Button(this);
					
					
					final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// sets margins in px
					lp.setMargins(0, 0, 0, 4);

					
		        	// The index doubles as the button id, which btnListener maps back to items.
		        	btn.setId(i);
		        	
		        	//build string
		        	String address = item.toAddress1;
		        	// The label is toAddress1, a newline, then toAddress3 and toAddress4 joined by
		        	// a space, with toAddress2 left out: for "1 Mill Lane", "Town" and "AB1 2CD"
		        	// the text is "1 Mill Lane\nTown AB1 2CD".
		        	address = address + "\n";
		        	address += item.toAddress3;
		        	address += " ";
		        	address += item.toAddress4;
		        	btn.setId(i);
		        	
		        	btn.setText(address);				
					btn.setOnClickListener(btnListener);

					btn.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
					btn.setTextColor(Color.GREEN);
					btn.invalidate();
					
					btn.setBackgroundResource(R.drawable.border);
						
					// The button is built on this worker thread but attached on the UI thread,
					// because only that thread may change the view tree.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							ll.addView(btn, lp);
						}
					});
					
					items[i] = item;
				}
				catch(Exception e)
				{
					Log.v("EXCEPTION",e.toString());
				}
			}
		} // try
		catch (final Exception e)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(getApplicationContext(),
							"ERROR getting Parcels:" + e,
							Toast.LENGTH_LONG).show();
				}
			});
			Log.v("ERROR:",e.toString());
		} // catch
		
    }

    /**
     * Shared by every parcel button; it turns the clicked button's id back into its Item and opens
     * Details with that parcel's fields as extras.
     */
    View.OnClickListener btnListener = new View.OnClickListener()
    {
    	public void onClick(View view)
    	{
    		Button b = (Button) view;
    		Log.v("Running", "button clicked:" + b.getText());
    		int thisID = b.getId();
    		// Relies on the button id being an index into the current items array.
    		Item item = items[thisID];
    		// Open the details of the clicked parcel
    		Intent i = new Intent(getApplicationContext(), Details.class);
    		i.putExtra("name", item.toName);
    		i.putExtra("pid", item.pid);
    		i.putExtra("address1", item.toAddress1);
    		i.putExtra("address2", item.toAddress2);
    		i.putExtra("address3", item.toAddress3);
    		i.putExtra("address4", item.toAddress4);
    		i.putExtra("comments", item.toComments);
    		i.putExtra("status", item.status);
    		Log.v("btnListener", "address1:" + item.toAddress1 + " address2:" + item.toAddress2);
    		// Request code 1 sends control back to onActivityResult, which reloads this screen.
    		startActivityForResult(i, 1);
    	}
    };
    

    private void clickedButton(View view)
    {  
    	Log.v("CLICKED","BUTTON: " + view.getId());    	
    }
    
    
    /**
     * Polls msgUrl with the user name and rebuilds messageList and messageCount from the JSON
     * reply. Every exception is dropped silently: a failure before the reply parses changes
     * nothing, while an entry that throws later leaves a partial list.
     */
    private void checkMessage()
    {
		HttpPost httpPost = new HttpPost(msgUrl);
		
		HttpClient httpClient = new DefaultHttpClient();
		try
		{
			// Add user value and query and execute the http post
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			
			nameValuePairs.add(new BasicNameValuePair("user", String
					.valueOf(user)));
									
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = httpClient.execute(httpPost);
			
			String strResponse = EntityUtils.toString(response.getEntity());
			
			Log.v("RESPONSE:", strResponse);
			
			JSONArray ja = new JSONArray(strResponse);

			// Cleared on each poll, so the list and the count reflect only the latest reply.
			messageList.clear();
			messageCount = 0;
			
			for(int i = 0;i < ja.length();i++)
			{
				JSONObject jo = ja.getJSONObject(i);
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("subject", jo.getString("subject").toString());
				hm.put("body", jo.getString("message").toString());
				hm.put("read", jo.getString("hasread").toString());
				hm.put("time", jo.getString("timeSent").toString());
				hm.put("id", jo.getString("id").toString());
				
				messageList.add(hm);
				
				// Number of unread messages
				if(jo.getString("hasread").toString().equals("0"))
				{
					messageCount++;
					// Called once per unread message; each posted update reads messageCount when
					// it runs, so the button ends up showing the final count.
					showNotification();
				}
				
			}
			
			
			// With no unread messages the button is still refreshed, so a count left visible by an
			// earlier poll is hidden.
			if(messageCount == 0)
			{
				Log.v("RUNNING", "Message count = 0");
				showNotification();
			}
			
			Log.v("Running", "messageList size:" + messageList.size());
		}
		catch(Exception e){}
    }
    
    /**
     * Same flow as getParcels, but it asks for query=getAllParcels, uses the vid read in onCreate,
     * and colours the text by status.
     */
    private void getAllParcels()
    {
     	final TextView tv = (TextView)findViewById(R.id.fullscreen_content);
	 	runOnUiThread(new Runnable()
	 	{
	 		public void run()
	 		{
	 			tv.setText("");
	 		}
	 	});
	 	Log.v("Running", "getAllParcels");
		
		String postUrl = rootURL + "/query.php";
		HttpPost httpPost = new HttpPost(postUrl);
		Log.v("running",postUrl);
		HttpClient httpClient = new DefaultHttpClient();
		Log.v("Running", "value of vid:" + vid);
		try
		{
			// Add vid value and query and execute the http post
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("vid", String.valueOf(vid)));
			nameValuePairs.add(new BasicNameValuePair("query", "getAllParcels"));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = httpClient.execute(httpPost);
			
			String strResponse = EntityUtils.toString(response.getEntity());
			Log.v("getAllParcels Response", strResponse);
			JSONArray jArray = new JSONArray(strResponse);
			int jArrayLength = jArray.length();
			Log.v("item", "jarray length:" + jArrayLength);
					
			final LinearLayout ll = (LinearLayout) findViewById(R.id.linear1);
			
			items = new Item[jArrayLength];
			
			for( int i = 0; i < jArray.length();i++)
			{
				try
				{
					JSONObject jo = jArray.getJSONObject(i);

					Item item = new Item();

					Log.v("item","setting item.pid");
					
					item.pid = jo.optString("pid");
					
					Log.v("item:", "pid set");

					item.status = jo.optString("status");
					item.toName = jo.optString("toName");
					item.toAddress1 = jo.optString("toAddress1");
					item.toAddress2 = jo.optString("toAddress2");
					item.toAddress3 = jo.optString("toAddress3");
					item.toAddress4 = jo.optString("toAddress4");					
					item.toPhone = jo.optString("toPhone");
					item.toEmail = jo.optString("toEmail");
					item.toComments = jo.optString("toComments");
					
					Log.v("CHECK","item.toAddress2=" + jo.optString("toAddress2"));
					
					// create checkbox and button and add listener
					final Button btn = new Button(this);
					
					
					final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// sets margins in px
					lp.setMargins(0, 0, 0, 4);

					btn.setId(i);

					String address = item.toAddress1;
		        	address = address + "\n";
		        	address += item.toAddress3;
		        	address += " ";
		        	address += item.toAddress4;
		        	
		        	btn.setText(address);
					 
					CheckBox cb = new CheckBox(this);
					cb.setId(i);
					cb.setChecked(false);

					// The comparison is case-sensitive: only the exact status "delivered" gets
					// dark gray text, and every other status gets green.
					if(item.status.equals("delivered"))
					{
						btn.setTextColor(Color.DKGRAY);
						btn.invalidate();

																	
					}else
					{
						btn.setTextColor(Color.GREEN);
						btn.invalidate();

					}
					
					btn.setOnClickListener(btnListener);
										
					btn.setBackgroundResource(R.drawable.border);
					
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							ll.addView(btn,lp);
						}
					});
					items[i] = item;
				}
				catch(Exception e)
				{
					Log.v("EXCEPTION",e.toString());
				}
			}
		} // try
		catch (final Exception e)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(getApplicationContext(),
							"ERROR getting Parcels:" + e,
							Toast.LENGTH_LONG).show();
				}
			});
			Log.v("ERROR:",e.toString());
		} // catch
    }
       
    View.OnClickListener myListener = new View.OnClickListener() {
    	 public void onClick(View view) {
    		 Log.v("OnClickListener","CLICKED!!");
    	 }
    };
    
    
    /**
     * Can be called from the timer thread because the view work is posted to handler and runs on
     * the main thread. A messageCount of 3 shows "3" on btnNotification; 0 hides the button but
     * keeps its layout space, since it is INVISIBLE, not GONE.
     */
    private void showNotification()
    {
    	handler.post(new Runnable()
    	{
    		public void run()
    		{
    			Button btnNotification = (Button)findViewById(R.id.btnNotification);
    			
    			if(messageCount > 0)
    			{
    				btnNotification.setText(messageCount + "");
    				btnNotification.setVisibility(View.VISIBLE);

    			}else
    			{
    				btnNotification.setVisibility(View.INVISIBLE);
    			}
    		}
    	});
    }
    
    /**
     * Passes messageList as a Serializable extra, which works because ArrayList and HashMap are
     * both serializable; it starts with request code 1, so coming back reloads this activity.
     */
    public void showMessages(View view)
    {
    	Log.v("showMessages","showMessages() called");
        Intent i = new Intent(this, Messaging.class);
        i.putExtra("messages", messageList);

        startActivityForResult(i, 1);
    }
    
    AdapterView.OnItemClickListener msgListener1 = new AdapterView.OnItemClickListener()
	{
    	public void onItemClick(AdapterView<?> parent, View view,
    			int position, long id)
    	{
    		Log.v("RUNNING", "msgListener1");
    	}
    };

    public void msgClick()
    {
    	Log.v("running", "msgClick");
    }

    private HashMap<String, String> putData(String sub, String msg)
    {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("subject", sub);
		item.put("message", msg);
		return item;
	}
    
    
    /**
     * finish ends this activity, then System.exit stops the whole process, the timer thread
     * included.
     */
    public void quit(View view)
    {
    	finish();
    	System.exit(0);
    }
    

    /**
     * Opens MainMenu without calling finish here; the flag below decides what happens to the
     * activities above MainMenu.
     */
    public void showMenu(View view)
    {
    	Log.v("Running.java", "showMenu() this.finish()");
    	Intent i = new Intent(this, MainMenu.class);
        
    	// Clear the activities above MainMenu
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
    }
    
}//class Running
