package com.zallevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Query {

    private SharedPreferences prefs;
    private String user;
    private String pass;
    private String rootURL = "";

    Context context;

    ArrayList<HashMap<String, String>> messageList =
            new ArrayList<HashMap<String, String>>();
    int messageCount = 0;

    public void initialize(Context _c) {
        context = _c;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        user = prefs.getString("user", "none");
        pass = prefs.getString("pass", "none");
        rootURL = prefs.getString("url", "none");

        Log.v("Query", "Initialized - user=" + user);
    }

    public boolean validate(Context context) {

        rootURL = prefs.getString("url", "none");

        HttpPost httpPost = new HttpPost(rootURL + "/validate.php");

        HttpClient httpClient = new DefaultHttpClient();

        Log.v("main", "posted?");

        boolean foundMatch = false;

        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            nameValuePairs.add(new BasicNameValuePair("user", user));
            nameValuePairs.add(new BasicNameValuePair("pass", pass));

            Log.v("VALIDATE", "URL: " + rootURL + "/validate.php");

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            String response = httpClient.execute(httpPost, responseHandler);

            Log.v("Main", "RESPONSE:" + response);

            // Any response other than the failure text is stored as the vid
            if (response.equals("Authentication Failed!")) {
                foundMatch = false;
            } else {
                foundMatch = true;

                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("user", user);
                editor.putString("pass", pass);
                editor.putString("vid", response);
                editor.commit();

                Log.v("Main", "response:" + response);
            }
        } catch (Exception e) {
            Log.v("gps", "validate * exception * ");

            e.printStackTrace();
        }

        return foundMatch;

    }

    public boolean markAsRead(Context c, String id) {
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        rootURL = prefs.getString("url", "none");
        Log.v("QUERY", "rootURL = " + rootURL);
        HttpPost httpPost = new HttpPost(rootURL + "/query.php");
        Log.v("QUERY", "URL=" + rootURL + "/query.php");
        HttpClient httpClient = new DefaultHttpClient();
        boolean foundMatch = false;

        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        user = prefs.getString("user", "none");
        pass = prefs.getString("pass", "none");

        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            nameValuePairs.add(new BasicNameValuePair("data", id));
            nameValuePairs.add(new BasicNameValuePair("query", "markread"));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            String response = httpClient.execute(httpPost, responseHandler);

            Log.v("Main", "response:" + response);


            foundMatch = true;
        } catch (Exception e) {
            Log.v("gps", "validate * exception * ");

            e.printStackTrace();
        }

        return foundMatch;

    }

    public int getMessageCount() {
        return messageCount;
    }

    public ArrayList< HashMap<String, String> > checkMessage () {

        Log.v("Query", "checkMessage called");

        rootURL = prefs.getString("url", "none");

        HttpPost httpPost = new HttpPost(rootURL + "/getMessage.php");

        HttpClient httpClient = new DefaultHttpClient();

        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("user", String.valueOf(user)));
            nameValuePairs.add(new BasicNameValuePair("pass", String.valueOf(pass)));

            Log.v("Query", "user:" + user + " user:" + user);

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpClient.execute(httpPost);

            String strResponse = EntityUtils.toString(response.getEntity());

            Log.v("RESPONSE:", strResponse);

            JSONArray ja = new JSONArray(strResponse);

            messageList.clear();
            messageCount = 0;

            for(int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                HashMap<String, String> hm = new HashMap<String, String>();

                hm.put("subject", jo.getString("subject").toString());
                hm.put("body", jo.getString("message").toString());
                hm.put("read", jo.getString("hasread").toString());
                hm.put("time", jo.getString("timeSent").toString());
                hm.put("id", jo.getString("id").toString());
                messageList.add(hm);
                if (jo.getString("hasread").toString().equals("0")) {
                    messageCount++;
                }

            }

            Log.v("Running", "messageList size:" + messageList.size());
        } catch (Exception e) {
            Log.v("Query", "ERROR! checkMessage:" + e);
        }

        return messageList;
    }

    public boolean deleteMessage(Context c, String id) {
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        rootURL = prefs.getString("url", "none");

        Log.v("QUERY/DELETEMESSAGE", "URL=" + rootURL + "query.php");

        rootURL = prefs.getString("url", "none");
        HttpPost httpPost = new HttpPost(rootURL + "/query.php");
        Log.v("QUERY", "URL=" + rootURL + "query.php");

        HttpClient httpClient = new DefaultHttpClient();
        boolean foundMatch = false;

        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        user = prefs.getString("user", "none");
        pass = prefs.getString("pass", "none");

        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            nameValuePairs.add(new BasicNameValuePair("data", id));
            nameValuePairs.add(new BasicNameValuePair("query", "delete"));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            String response = httpClient.execute(httpPost, responseHandler);

            Log.v("Main", "response:" + response);


            foundMatch = true;
        } catch (Exception e) {
            Log.v("gps", "validate * exception * ");

            e.printStackTrace();
        }

        return foundMatch;

    }
}
