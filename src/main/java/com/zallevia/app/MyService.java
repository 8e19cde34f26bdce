package com.zallevia.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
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

public class MyService extends Service
{
	Intent intent;
	public SharedPreferences prefs;
	public LocationManager locationManager = null;
	public myListener listenerGPS;
	Location location;
	HandlerThread gpsThread = new HandlerThread("gps");
	Timer timer;

	String rootURL = "";
	String postURL = "/post.php";
    String msgURL = "/getMessage.php";

	String name = "";
	String vid = "";

	double lat;
	double lon;

	public String strLat;
	public String strLon;

	Context context = this;

	@Override
	public IBinder onBind(Intent arg)
	{
		return null;
	}


	// called when START is used
	@Override
	public int onStartCommand(Intent intent,int flags,int startid)
	{
		super.onStartCommand(intent, flags, startid);
		return START_STICKY;
	}


	@Override
	public void onCreate()
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		name = prefs.getString("user", "none");
		vid = prefs.getString("vid", "none");
		rootURL = prefs.getString("url", "none");

		postURL = rootURL + postURL;
        msgURL = rootURL + msgURL;

        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask msgTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                    }
                });
            }
        };

		Log.v("SERVICE", "rootURL:" + rootURL);
		Log.v("SERVICE", "postURL:" + postURL);
		Log.v("SERVICE", "msgURL:" + msgURL);

		listenerGPS = new myListener();
		locationManager = (LocationManager)
				getSystemService(Context.LOCATION_SERVICE);

		if (locationManager == null) {
			locationManager = (LocationManager) getApplicationContext().
					getSystemService(Context.LOCATION_SERVICE);
		}

		Criteria criteria = new Criteria();

		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		String bestProvider = locationManager.getBestProvider(criteria, false);
		gpsThread.start();
		locationManager.requestLocationUpdates(bestProvider, 2000, 0, listenerGPS, gpsThread.getLooper());

	}


	//called when the system detects that this service is no longer being used
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Toast.makeText(this, "Logging out and shutting down GPS Service...",
				Toast.LENGTH_LONG).show();

		locationManager.removeUpdates(listenerGPS);
		gpsThread.quit();
		timer.cancel();
	}

	public String postGPS(String _url, String _vid, String _name, String _lat, String _lon) {
		HttpPost httpPost = new HttpPost(_url);
		HttpClient httpClient = new DefaultHttpClient();

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

			nameValuePairs.add(new BasicNameValuePair("vid", String.valueOf(_vid)));
			nameValuePairs.add(new BasicNameValuePair("name", String.valueOf(_name)));
			nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(_lat)));
			nameValuePairs.add(new BasicNameValuePair("lon", String.valueOf(_lon)));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpClient.execute(httpPost);

			Log.v("SERVICE", "RESPONSE:" + response);

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "ERROR! postGPS:" + e, Toast.LENGTH_LONG).show();
		}
		return "OK";
	}


	public String getLat() {
		return strLat;
	}

	public String getLon() {
		return strLon;
	}

	public class myListener implements LocationListener {

		@Override
		public void onLocationChanged(Location _location) {
			Log.v("gps","Location Changed!");
			lat = _location.getLatitude();
			lon = _location.getLongitude();

			strLat = String.valueOf(lat);
			strLon = String.valueOf(lon);

			postGPS(postURL, vid, name, strLat, strLon);

			Log.v("SERVICE", "url:" + postURL + " name:" + name);

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

    private void checkMessage () {

        HttpPost httpPost = new HttpPost(msgURL);

        HttpClient httpClient = new DefaultHttpClient();

        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("name", String.valueOf(name)));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpClient.execute(httpPost);

            String strResponse = EntityUtils.toString(response.getEntity());

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "ERROR! postGPS:" + e, Toast.LENGTH_LONG).show();
        }
    }

    public void showMessages(View v) {
        Log.v("MyService", "showMessages");
    }
}
