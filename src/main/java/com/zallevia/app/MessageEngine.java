package com.zallevia.app;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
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

public class MessageEngine  {
	ArrayList<HashMap<String, String>> messageList = new ArrayList<HashMap<String, String>>();
	message[] msgArray;
	Query query;
	int messageCount = 0;
	int currentMessageID;
	String rootURL = ""; 

	public MessageEngine() {
	
	}
	
	public ArrayList<HashMap<String, String>> getMessages(String user, String rURL) {
		String msgURL = rURL+"/getMessage.php";
		Log.v("GETMESSAGES - msgURL",msgURL);
		Log.v("GETMESSAGES - user",user);
		HttpPost httppost = new HttpPost(msgURL);
		HttpClient httpclient = new DefaultHttpClient();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					1);
			nameValuePairs.add(new BasicNameValuePair("user", user));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			// Parse response
			HttpEntity responseEntity = response.getEntity();

			// Get the response
			String strResponse = EntityUtils.toString(responseEntity);
			JSONArray ja = new JSONArray(strResponse);
			int len = ja.length();
			messageList.clear();
			messageCount = 0;
			for (int i = 0; i < len; i++) {
				JSONObject jo = ja.getJSONObject(i);
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("subject", jo.getString("subject").toString());
				hm.put("body", jo.getString("message").toString());
				hm.put("read", jo.getString("hasread").toString());
				hm.put("time", jo.getString("timeSent").toString());
				hm.put("id", jo.getString("id").toString());
				messageList.add(hm);
				if (jo.getString("hasread").toString().equals("0"))
					messageCount++;
			}
		} catch (Exception e) {
			Log.v("MessageEngine", "getMessage exception");
		}
		return (messageList);
	}
	public int getMessageCount() {
		return messageCount;
	}
}
