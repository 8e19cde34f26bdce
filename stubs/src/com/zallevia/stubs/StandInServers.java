package com.zallevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app talks to, which can't be had here: the tracker server
 * (/gpsAdmin/validate.php, getMessage.php, post.php, query.php), the route server
 * (/DropPlanner/getRoute.php) and the route planner (OpenTripPlanner's
 * /opentripplanner-api-webapp/ws/plan). One HTTP server on 127.0.0.1; its state lives in memory,
 * seeded from stubs/data.json, and every answer is computed from that state and the request.
 */
public class StandInServers {
	static final String[] LISTED = {"pid", "status", "toName", "toAddress1", "toAddress2", "toAddress3",
			"toAddress4", "toPhone", "toEmail", "toComments"};
	static final double WALK_SPEED = 1.33; // metres a second

	final HttpServer server;
	final JSONObject driver;
	final List<JSONObject> parcels = new ArrayList<JSONObject>();
	final List<JSONObject> messages = new ArrayList<JSONObject>();
	final List<String> positions = new ArrayList<String>();
	final List<String> requests = new ArrayList<String>();
	CountDownLatch gate = new CountDownLatch(0);
	int answered;

	public StandInServers(int port) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
		driver = data.getJSONObject("driver");
		for (int i = 0; i < data.getJSONArray("parcels").length(); i++) {
			parcels.add(data.getJSONArray("parcels").getJSONObject(i));
		}
		for (int i = 0; i < data.getJSONArray("messages").length(); i++) {
			messages.add(data.getJSONArray("messages").getJSONObject(i));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Holds every answer until release(), ten seconds at most. */
	public synchronized void hold() {
		gate = new CountDownLatch(1);
		answered = 0;
	}

	/** Lets the held answers go; returns how many went out while held (each after waiting ten seconds). */
	public synchronized int release() {
		gate.countDown();
		return answered;
	}

	/** The positions post.php recorded, each "vid name lat,lon". */
	public synchronized List<String> positions() {
		return new ArrayList<String>(positions);
	}

	/** Each request answered, as printed: its path and form fields. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public synchronized JSONObject parcel(String pid) {
		for (JSONObject p : parcels) {
			if (p.optString("pid").equals(pid)) {
				return p;
			}
		}
		return null;
	}

	public synchronized JSONObject message(String id) {
		for (JSONObject m : messages) {
			if (m.optString("id").equals(id)) {
				return m;
			}
		}
		return null;
	}

	void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), form);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), form);
		String path = exchange.getRequestURI().getPath();
		StringBuilder line = new StringBuilder("server: " + path);
		for (Map.Entry<String, String> e : form.entrySet()) {
			String v = e.getValue();
			line.append(' ').append(e.getKey()).append('=').append(v.length() > 40 ? v.substring(0, 40) + "..." : v);
		}
		System.out.println(line);
		synchronized (this) {
			requests.add(line.toString());
		}
		CountDownLatch held;
		synchronized (this) {
			held = gate;
		}
		try {
			held.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		int status = 200;
		String body;
		try {
			body = answer(path, form);
		} catch (JSONException e) {
			status = 500;
			body = e.toString();
		}
		if (body == null) {
			status = 404;
			body = "Not found: " + path;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
		synchronized (this) {
			answered++;
		}
	}

	static void parse(String encoded, Map<String, String> into) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	synchronized String answer(String path, Map<String, String> form) throws JSONException {
		boolean signedIn = driver.getString("user").equals(form.get("user")) && driver.getString("pass").equals(form.get("pass"));
		switch (path) {
		case "/gpsAdmin/validate.php":
			return signedIn ? driver.getString("vid") : "Authentication Failed!";
		case "/gpsAdmin/getMessage.php":
			JSONArray list = new JSONArray();
			for (JSONObject m : messages) {
				if (m.getString("user").equals(form.get("user"))) {
					list.put(new JSONObject(m, new String[] {"id", "subject", "message", "hasread", "timeSent"}));
				}
			}
			return list.toString();
		case "/gpsAdmin/post.php":
			positions.add(form.get("vid") + " " + form.get("name") + " " + form.get("lat") + "," + form.get("lon"));
			return "OK";
		case "/gpsAdmin/query.php":
			return query(form);
		case "/DropPlanner/getRoute.php":
			if (!signedIn) {
				return "Authentication Failed!";
			}
			JSONArray drops = new JSONArray();
			for (JSONObject p : parcels) {
				if (p.getString("vid").equals(driver.getString("vid"))) {
					drops.put(new JSONObject()
							.put("status", delivered(p) ? "Delivered" : "Loaded")
							.put("address", p.getString("toAddress1") + ", " + p.getString("toAddress3"))
							.put("lat", p.getString("lat"))
							.put("lon", p.getString("lon")));
				}
			}
			return drops.toString();
		case "/opentripplanner-api-webapp/ws/plan":
			return plan(form.get("fromPlace"), form.get("toPlace"));
		default:
			return null;
		}
	}

	String query(Map<String, String> form) throws JSONException {
		String q = String.valueOf(form.get("query"));
		switch (q) {
		case "getParcels":
		case "getAllParcels":
			JSONArray list = new JSONArray();
			for (JSONObject p : parcels) {
				if (p.getString("vid").equals(form.get("vid")) && (q.equals("getAllParcels") || !delivered(p))) {
					list.put(new JSONObject(p, LISTED));
				}
			}
			return list.toString();
		case "getPOD":
			JSONObject p = parcel(form.get("pid"));
			if (p == null) {
				return "[]";
			}
			return new JSONArray().put(new JSONObject(p, new String[] {"pod", "timeDelivered", "notes"})).toString();
		case "signed":
			p = parcel(form.get("pid"));
			if (p == null || !p.getString("vid").equals(form.get("vid"))) {
				return "No parcel " + form.get("pid") + " for vehicle " + form.get("vid");
			}
			p.put("status", "delivered").put("pod", form.get("pod")).put("notes", form.get("notes"))
					.put("timeDelivered", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			return "Parcel " + p.getString("pid") + " delivered";
		case "markread":
			JSONObject m = message(form.get("data"));
			if (m == null) {
				return "No message " + form.get("data");
			}
			m.put("hasread", "1");
			return "Message " + m.getString("id") + " read";
		case "delete":
			m = message(form.get("data"));
			if (m == null) {
				return "No message " + form.get("data");
			}
			messages.remove(m);
			return "Message " + m.getString("id") + " deleted";
		default:
			return "Unknown query: " + q;
		}
	}

	static boolean delivered(JSONObject parcel) {
		return parcel.optString("status").equals("delivered");
	}

	/** A walking plan between two "lat,lon" places: distance along the great circle, at walking speed. */
	static String plan(String fromPlace, String toPlace) {
		double[] from = place(fromPlace);
		double[] to = place(toPlace);
		if (from == null || to == null) {
			return "<response><error><id>400</id><msg>fromPlace and toPlace must be lat,lon</msg></error></response>";
		}
		// The walk distance is the straight great-circle line, so it is never longer than the
		// route OpenTripPlanner would give, since that follows the street network. Each itinerary
		// also carries only duration and walkDistance, with none of the legs a real plan lists.
		double dLat = Math.toRadians(to[0] - from[0]);
		double dLon = Math.toRadians(to[1] - from[1]);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLon / 2), 2);
		long metres = Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
		return "<response><plan>"
				+ "<from><lat>" + from[0] + "</lat><lon>" + from[1] + "</lon></from>"
				+ "<to><lat>" + to[0] + "</lat><lon>" + to[1] + "</lon></to>"
				+ "<itineraries><itinerary><duration>" + Math.round(metres / WALK_SPEED) + "</duration>"
				+ "<walkDistance>" + metres + "</walkDistance></itinerary></itineraries>"
				+ "</plan></response>";
	}

	static double[] place(String place) {
		try {
			String[] parts = place.split(",");
			return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
		} catch (RuntimeException e) {
			return null;
		}
	}
}
