/*
 * Fetches a list of delivery drops from a server, ranks them with walking distances from a route
 * planner, and shows one button per drop. onCreate reads the credentials and both service URLs
 * from shared preferences, then starts a worker thread that runs getRoute. getRoute posts the
 * credentials, fills the four parallel u-lists through createUlist, runs Sort, and hands the raw
 * response to createButtons on the UI thread. Sort and getClosest query the planner over HTTP and
 * read walkDistance from the XML reply through parseMe and getValue. The u-lists and the response
 * field are shared between the worker thread and the UI thread.
 */
package com.zallevia.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Route extends ActionBarActivity {
	/**
	 * This is the route screen.
	 * 
	 */
	String routeURL = "https://192.168.1.15/DropPlanner/getRoute.php";
	/**
	 * Default planner endpoint, replaced in onCreate by the "planurl" preference when one is
	 * saved; getClosest appends its query parameters to it.
	 */
	String planURL = "http://192.168.1.15:8080/opentripplanner-api-webapp/ws/plan";
	/**
	 * Raw body of the latest route request; written on the worker thread and read again by
	 * createButtons on the UI thread.
	 */
	String response = null;
	Boolean validUser = false;
	String pass;
	String user;
	JSONArray uJarray;
	JSONObject uJobj;
	public SharedPreferences prefs;
	
	
	String sAddress[];
	String sLat[];
	String sLon[];
	String sStatus[];
	String myLat;
	String myLon;

	JSONArray sJarray;
	JSONObject sJobj;

	/**
	 * Parallel lists: index i of uLat, uLon, uAddress and uStatus describes the same drop, in the
	 * order the server returned them.
	 */
	List<String> uLat = new ArrayList<String>();
	List<String> uLon = new ArrayList<String>();
	List<String> uAddress = new ArrayList<String>();
	List<String> uStatus = new ArrayList<String>();

	/**
	 * 	activity_route is the main layout.
	 *  The username and password are read from the preferences,
	 *  a fixed test location is set and then getRoute is called.
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route);
		Log.v("gps", "Route activity started");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Stored preferences override the URL defaults above; user and pass fall back to "none"
		// when they were never saved.
		user = prefs.getString("user", "none");
		pass = prefs.getString("pass", "none");
		routeURL = prefs.getString("routeurl", routeURL);
		planURL = prefs.getString("planurl", planURL);
		
		/*
		 * Fixed test location
		 */
		myLat = "53.201295";
		myLon = "-0.612358";
		
		// getRoute does blocking network calls, so it runs off the main thread and switches back
		// itself with runOnUiThread for any view work.
		new Thread(new Runnable() {
			public void run() {
				getRoute();
			}
		}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.route, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed here with no further action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 *  getRoute() calls the getRoute.php page on the server which returns the routeList
	 *  The routeList consists of numerous Properties and are returned from the database
	 *  as an unsorted JSON Array.
	 */
	public void getRoute() {
		HttpConnectionParams
				.setConnectionTimeout(new BasicHttpParams(), 30000);
		HttpParams p = new BasicHttpParams();
		p.setParameter("user", "demo_user");
		p.setParameter("pass", "changeme");
		HttpClient httpClient = new DefaultHttpClient(p);
		HttpPost httpPost = new HttpPost(routeURL);
		try {
			// Add user value and query and execute the http post
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("user", user));
			nameValuePairs.add(new BasicNameValuePair("pass", pass));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Blocks until the whole body is read; any network, protocol or other failure lands in
			// the catch below and is shown as a toast.
			response = EntityUtils.toString(httpClient.execute(httpPost).getEntity());
			// The value of response is the unsorted route from the server
			Log.v("gps", response);
			Log.v("gps", "** Got List of Drops");
			// createUlist must run before Sort, because Sort and getClosest read only the lists,
			// never the response text.
			createUlist(response);
			for (int i = 0; i < uAddress.size(); i++) {
				Log.v("gps", "address: " + uAddress.get(i));
			}
			Sort();
			runOnUiThread(new Runnable() {
				public void run() {
					// Views may only change on the UI thread, so the buttons are built there from
					// the same response string.
					createButtons(response);
				}
			});
		} catch (final Exception e) {
			Log.v("gps", "validate * exception *" + e.toString());
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "ERROR! postGPS:" + e,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * createUlist takes the returned JSONArray and populates the GPS Lists
	 * 
	 * @param strJSON
	 *            = The JSON Array
	 */
	public void createUlist(String strJSON) {
		try {
			// Each element must be an object with status, address, lon and lat; a missing key
			// throws JSONException, which ends the loop and keeps the drops read before it.
			uJarray = new JSONArray(strJSON);
			int arrayLength = uJarray.length();
			for (int i = 0; i < arrayLength; i++) {
				uJobj = uJarray.getJSONObject(i);
				String status = uJobj.getString("status");
				String address = uJobj.getString("address");
				String lon = uJobj.getString("lon");
				String lat = uJobj.getString("lat");
				// add(i, ...) on lists that were empty before this call puts each value at the
				// end, which keeps the four lists index-aligned.
				uStatus.add(i, status);
				uAddress.add(i, address);
				uLon.add(i, lon);
				uLat.add(i, lat);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a chain of nearest drops that starts at the fixed current location. Each step asks
	 * getClosest for the drop nearest to src and makes that drop's "lat,lon" the next src. The
	 * lists are read but not reordered. With 3 drops it runs 3 steps of 3 planner requests each, 9
	 * requests in all.
	 */
	public void Sort(){
		int unsortedLength = uAddress.size();
		String src = myLat+ "," +myLon;
		for(int currentDrop = 0;currentDrop<unsortedLength;currentDrop++){
			src = getClosest(src);
		}
	}
	
	/**
	 * Returns the "lat,lon" of the drop whose planner walkDistance to src is shortest, or an empty
	 * string when no request yields a distance. Ties keep the drop seen first, because only a
	 * strictly smaller distance replaces the current best.
	 */
	public String getClosest(String src){
		int dropsRemaining = uAddress.size();
		String dest = "";
		String closest = "";
		double shortest = Double.MAX_VALUE;
		HttpConnectionParams
		.setConnectionTimeout(new BasicHttpParams(), 30000);
		// One client is reused for every drop queried in this call.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		for(int i = 0;i<dropsRemaining;i++){
			dest = String.format("%s,%s",uLat.get(i),uLon.get(i));
			Log.v("gps", "Dest: " + dest);
			try{
				// With src "53.201295,-0.612358" and drop "53.2,-0.6" this gives
				// planURL?arriveBy=false&mode=WALK&toPlace=53.201295,-0.612358&fromPlace=53.2,-0.6,
				// so the walk is planned from the drop to src.
				String mapurl = String.format("%s%s%s", planURL + "?arriveBy=false&mode=WALK&toPlace=", src, "&fromPlace=" + dest);
				HttpPost httpPost = new HttpPost(mapurl);
				String xml = EntityUtils.toString(httpClient.execute(httpPost).getEntity());
				Document plan = parseMe(xml);
				// If parseMe returned null, or the reply has no walkDistance element, or its text
				// is not numeric, this throws and the catch below skips that drop.
				double distance = Double.parseDouble(getValue(plan.getDocumentElement(), "walkDistance"));
				if (distance < shortest) {
					shortest = distance;
					closest = dest;
				}
				Log.v("gps", "mapurl: " + mapurl);
			} catch(Exception e){
				Log.v("gps", "** ERROR GetClosest");
			}
		}
		return closest;
	}
	
	/**
	 * Parses an XML string into a DOM Document and returns null on any configuration, syntax or
	 * read error, so callers must expect null.
	 */
	public Document parseMe(String strXML){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			// External entities in the downloaded XML are never resolved
			db.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(strXML));
			return db.parse(is);
		} catch (ParserConfigurationException e) {
			Log.e("gps", "** ERROR parseMe");
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the text of the first descendant element with the given tag; when there is none,
	 * item(0) is null and the call throws NullPointerException, which callers must catch.
	 */
	public String getValue(Element item, String name){
		NodeList n = item.getElementsByTagName(name);
		return n.item(0).getTextContent();
	}

	
	
	/**
	 * Adds one full-width button per drop to the linearLayout container, in JSON array order, with
	 * each button id set to its array index so a click handler can find the drop again. It touches
	 * views, so it must run on the UI thread.
	 */
	public void createButtons(String strJSON){
		try {
			uJarray = new JSONArray(strJSON);
			int arrayLength = uJarray.length();
			
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
	
			DisplayMetrics dm = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The width in pixels of the whole display, applied to every button.
			int screenWidth = dm.widthPixels;

			for (int i = 0; i < arrayLength; i++) {
				uJobj = uJarray.getJSONObject(i);
				uStatus.add(uJobj.getString("status"));
				uAddress.add(i, uJobj.getString("address"));
				uLon.add(i, uJobj.getString("lon"));
				uLat.add(i, uJobj.getString("lat"));

                Button btn = new Button(this);
                btn.setId(i);
                btn.setText(uAddress.get(i));

				Log.v("gps", "** Status: " + uStatus.get(i));
				if(uStatus.get(i).equals("Loaded")){
				}
				
				if(uStatus.get(i).equals("Delivered")){
				}
				
				btn.setWidth(screenWidth);
	            // Each button calls openDirections with itself as the view, so v.getId() there is
	            // the drop's index.
	            btn.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) { openDirections(v); }
	            });
	            linearLayout.addView(btn);
			}//for loop
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addButton(String bName, int bIndex) {
		
	}

	/**
	 * Swaps this activity's layout to the directions screen, then on a new thread posts the stored
	 * credentials to routeURL again and logs the reply; a failure shows a toast on the UI thread.
	 */
	public void openDirections(View v) {
		Log.v("gps", "OpenDirection: " +v.getId());
		setContentView(R.layout.activity_directions);
		TextView view = (TextView) findViewById(R.id.textDirections);
		HttpConnectionParams
		.setConnectionTimeout(new BasicHttpParams(), 30000);
		HttpParams p = new BasicHttpParams();
		final HttpClient httpClient = new DefaultHttpClient(p);
		final HttpPost httpPost = new HttpPost(routeURL);
		new Thread(new Runnable() {
			public void run() {
				try {
					// Add user value and query and execute the http post
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("pass", pass));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					response = EntityUtils.toString(httpClient.execute(httpPost).getEntity());
					// The value of response is the unsorted route from the server
					Log.v("gps", response);
					Log.v("gps", "** Parsing Unsorted Route");
					Log.v("gps", "** returned");
				} catch (final Exception e) {
					Log.v("gps", "validate * exception *" + e.toString());
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "ERROR! postGPS:" + e,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
		
		
	}
	
	
	
	/**
	 * Ends the whole process at once instead of finishing only this activity.
	 */
	public void quit(View v){
    	System.exit(0);
    }
	
	
	
}//class Route
