package com.zallevia.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Details extends Activity {
	String toName;
	String toAddress;
	String toEmail;
	String toPhone;
	String toComments;
	String pid;
	String status;
    public SharedPreferences prefs;
    String rootURL = "";
    TextView dNotes;
    String strNotes;
    String strTimeDelivered;
    
    SignatureView sv;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setContentView(R.layout.activity_details);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		rootURL = prefs.getString("url", "");

		Log.v("Details", "Details activity started");
		Bundle extras = getIntent().getExtras();
		TextView tvName = (TextView) findViewById(R.id.tvName);
		TextView tvAddress1 = (TextView) findViewById(R.id.tvAddress1);
		TextView tvAddress2 = (TextView) findViewById(R.id.tvAddress2);
		TextView tvAddress3 = (TextView) findViewById(R.id.tvAddress3);
		TextView tvAddress4 = (TextView) findViewById(R.id.tvAddress4);
		TextView tvComments = (TextView) findViewById(R.id.tvComments);
		tvName.setText(extras.getString("name"));
		tvAddress1.setText(extras.getString("address1"));
		tvAddress2.setText(extras.getString("address2"));
		tvAddress3.setText(extras.getString("address3"));
		tvAddress4.setText(extras.getString("address4"));
		tvComments.setText(extras.getString("comments"));
		status = extras.getString("status");
		toName = extras.getString("name");
		toAddress = extras.getString("address1");
		
		pid = extras.getString("pid");
		Button btnDelivered = (Button) findViewById(R.id.btnContinue);
		btnDelivered.setTextColor(Color.WHITE);				
		
		if (status.equals("delivered")) {			
			Log.v("STATUS","ALREADY DELIVERED");
			RadioButton rbNothing = (RadioButton) findViewById(R.id.radioNothing);
			rbNothing.setVisibility(View.GONE);
			RadioButton rbDirection = (RadioButton) findViewById(R.id.radioDirection);
			rbDirection.setVisibility(View.GONE);
			RadioButton rbDelivered = (RadioButton) findViewById(R.id.radioDelivered);
			rbDelivered.setVisibility(View.GONE);
			final ImageView iv = (ImageView) findViewById(R.id.ivPOD);
			new Thread(new Runnable() {
				public void run() {
					final Bitmap bm = getPOD(pid);
					runOnUiThread(new Runnable() {
						public void run() {
							iv.setImageBitmap(bm);
							iv.setVisibility(View.VISIBLE);
							TextView td = (TextView) findViewById(R.id.tvTimeDelivered);
							if (strTimeDelivered == null || strTimeDelivered.equals("null")) {
								strTimeDelivered = "Time not recorded!";
							}
							td.setText("DELIVERED: " + strTimeDelivered);
							td.setVisibility(View.VISIBLE);
							TextView tvNotes = (TextView) findViewById(R.id.tvNotes);
							tvNotes.setText(strNotes);
							tvNotes.setVisibility(View.VISIBLE);
						}
					});
				}
			}).start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.details, menu);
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

	public void testClick(View v) {
		Button b = (Button) v;
		Log.v("testClick","id:"+b.getId());
	}
	
	public void Continue(View v) {
		RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
		int rbID = rg.getCheckedRadioButtonId();
		RadioButton rb = (RadioButton) findViewById(rbID);
		int id = rb.getId();
		
		switch (id) {
			case R.id.radioNothing:
				finish();
				break;
			case R.id.radioDelivered:
				delivered();
				break;
		}
	}
	
	public void delivered() {
		setContentView(R.layout.delivered);
		
		TextView name = (TextView) findViewById(R.id.tvName);
		TextView address = (TextView) findViewById(R.id.tvAddress1);
		name.setText(toName);
		address.setText(toAddress);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.llSignature);
		sv = new SignatureView(this, null);
		ll.addView(sv);
		
		dNotes = (TextView) findViewById(R.id.tvNotes);
	}
	
	public void signed (View v) {
		String postUrl = rootURL + "/query.php";
		final HttpPost httpPost = new HttpPost(postUrl);
		Log.v("Details","Let's contact the php page");
		final HttpClient httpClient = new DefaultHttpClient();
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			String vid = prefs.getString("vid", "none");
			EditText etNotes = (EditText) findViewById(R.id.etNotes);
			nameValuePairs.add(new BasicNameValuePair("notes",etNotes.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("vid",vid));
			nameValuePairs.add(new BasicNameValuePair("pid",pid));
			String ba1=Base64.encodeToString(sv.getBytes(),Base64.DEFAULT);
			nameValuePairs.add(new BasicNameValuePair("pod",ba1));
			nameValuePairs.add(new BasicNameValuePair("query","signed"));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			new Thread(new Runnable() {
				public void run() {
					try {
						HttpResponse response = httpClient.execute(httpPost);
						HttpEntity responseEntity = response.getEntity();

						// Get the response
						String strResponse = EntityUtils.toString(responseEntity);
						
						Log.v("SIGNED","Updated: " + strResponse);
						runOnUiThread(new Runnable() {
							public void run() {
								setResult(Activity.RESULT_OK,null);
								finish();
							}
						});
					} catch (Exception e) {
						Log.v("SIGNED-ERROR:", e.toString());
					}
				}
			}).start();
		} catch (Exception e) {
			Log.v("SIGNED-ERROR:", e.toString());
		}		
	}
	
	public void cancel(View v) {
		Log.v("Details","closing activity");
		finish();
	}

	public Bitmap getPOD(String pid) {
		String postUrl = rootURL + "/query.php";
		HttpPost httpPost = new HttpPost(postUrl);
		Log.v("Details","Let's contact the php page");
		HttpClient httpClient = new DefaultHttpClient();
	    Bitmap img = null;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("pid",pid));
			nameValuePairs.add(new BasicNameValuePair("query","getPOD"));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity responseEntity = response.getEntity();

			// Get the response
			String strResponse = EntityUtils.toString(responseEntity);
			
			JSONArray jArray = new JSONArray(strResponse);
			
			String strPOD = null;
			strTimeDelivered=null;
			for(int i=0; i < jArray.length(); i++)
			{
				JSONObject jo = jArray.getJSONObject(i);									
				strPOD = jo.getString("pod");
				strTimeDelivered=jo.getString("timeDelivered");
				strNotes = jo.getString("notes");
			}
			byte[] decoded = Base64.decode(strPOD, Base64.DEFAULT);
			img = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
		} catch (Exception e) {
			Log.v("GETPOD-ERROR:", e.toString());
		}
		
		return img;
	}
	private Bitmap getPOD1(String pid) {
		Bitmap img = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(rootURL);
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity buffEntity = new BufferedHttpEntity(entity);
			InputStream input = buffEntity.getContent();
			img = BitmapFactory.decodeStream(input);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return img;
	}		
}
