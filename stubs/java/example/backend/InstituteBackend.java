/*
 * Stand-in for the institute backend (<server>api/911_cellular.php?api_name=...), for running the app
 * here. It serves HTTPS on 127.0.0.1:443 with the key in the PKCS12 file named by the system property
 * "stub.keystore" (its password in "stub.password"); the institutes, zones, documents, buses, crimes and
 * notices come from backend/seed.json on the class path, and what the app reports is kept in memory.
 */
package example.backend;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class InstituteBackend {

	/** A panic alert: "Live" until the app sends Deactivated or Expired; trail holds {latitude, longitude}. */
	public static class Panic {
		public final String id, instId, udid, panicType, macAddress;
		public String status = "Live";
		public final List<String[]> trail = new ArrayList<String[]>();

		Panic(String id, String instId, String udid, String panicType, String macAddress) {
			this.id = id;
			this.instId = instId;
			this.udid = udid;
			this.panicType = panicType;
			this.macAddress = macAddress;
		}
	}

	/** A text "sent" to one emergency contact; kind is the api_name that sent it. */
	public static class Message {
		public final String kind, udid, name, number, text;

		Message(String kind, String udid, String name, String number, String text) {
			this.kind = kind;
			this.udid = udid;
			this.name = name;
			this.number = number;
			this.text = text;
		}
	}

	private static InstituteBackend running;

	private final JSONArray institutes;
	private final List<Panic> panics = new ArrayList<Panic>();
	/** Each safety timer by cronid: its udid, timeduration, status ("1" started, "2" running, "0" stopped), latitude, longitude. */
	private final Map<String, Map<String, String>> crons = new LinkedHashMap<String, Map<String, String>>();
	private final List<Message> messages = new ArrayList<Message>();
	/** Each user by user_id: the UserRegistration parameters as sent. */
	private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	/** Each tip: the SubmitTip parameters, with the photo replaced by its decoded size in "image_size". */
	private final List<Map<String, String>> tips = new ArrayList<Map<String, String>>();
	private int lastPanicId, lastCronId, lastUserId, lastTipId;

	private InstituteBackend() throws Exception {
		institutes = new JSONObject(new String(readAll(InstituteBackend.class.getResourceAsStream("/backend/seed.json")),
				StandardCharsets.UTF_8)).getJSONArray("institutes");
		char[] password = System.getProperty("stub.password").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server once in this class loader and returns the running instance. */
	public static synchronized InstituteBackend start() throws Exception {
		if (running == null) {
			running = new InstituteBackend();
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start();
	}

	public synchronized List<Panic> getPanics() {
		return new ArrayList<Panic>(panics);
	}

	public synchronized Map<String, Map<String, String>> getCrons() {
		return new LinkedHashMap<String, Map<String, String>>(crons);
	}

	public synchronized List<Message> getMessages() {
		return new ArrayList<Message>(messages);
	}

	public synchronized Map<String, Map<String, String>> getUsers() {
		return new LinkedHashMap<String, Map<String, String>>(users);
	}

	public synchronized List<Map<String, String>> getTips() {
		return new ArrayList<Map<String, String>>(tips);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new HashMap<String, String>();
		// Query string first, then a form-encoded body on top of it
		addParams(params, exchange.getRequestURI().getRawQuery());
		addParams(params, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			if (path.endsWith("/api/911_cellular.php")) {
				body = api(params).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/ireport_chat_app_view.php")) {
				type = "text/html; charset=utf-8";
				body = chatPage(params).getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/uploads/") && path.endsWith(".pdf") && InstituteBackend.class.getResource("/backend/" + path.substring(9)) != null) {
				type = "application/pdf";
				body = readAll(InstituteBackend.class.getResourceAsStream("/backend/" + path.substring(9)));
			} else {
				code = 404;
				type = "text/plain; charset=utf-8";
				body = "Not found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Answers one api_name in the shape its caller in the app parses. */
	private Object api(Map<String, String> p) throws JSONException {
		String api = p.getOrDefault("api_name", "");
		JSONObject inst = institute(p.get("inst_id"));
		switch (api) {
		case "AllInstitution": {
			JSONArray list = new JSONArray().put(status("1", "Institutes"));
			for (int i = 0; i < institutes.length(); i++) {
				list.put(pick(institutes.getJSONObject(i), "inst_id", "inst_name", "server_url", "duration", "video_status"));
			}
			return new JSONObject().put("AllInstitution_name", list);
		}
		case "getZone": {
			if (inst == null) {
				return new JSONObject().put("ZoneDetail", new JSONArray().put(status("0", "Unknown institute")));
			}
			JSONArray list = new JSONArray().put(status("1", "Zones"));
			JSONArray zones = inst.getJSONArray("zones");
			for (int i = 0; i < zones.length(); i++) {
				list.put(pick(inst, "inst_id", "inst_name", "inst_status").put("zone_id", zones.getJSONObject(i).getString("zone_id"))
						.put("zone_name", zones.getJSONObject(i).getString("zone_name")));
			}
			return new JSONObject().put("ZoneDetail", list);
		}
		case "AllInst_id":
			if (inst == null || !inst.has("customtitle_app")) {
				return status("0", "Unknown institute");
			}
			return new JSONObject().put("InstitutionDetail", new JSONArray().put(pick(inst, "customtitle_app", "custom_welcome",
					"R", "G", "B", "R_text", "G_text", "B_text", "server_url")));
		case "PanicbuttonIns": {
			if (inst == null || missing(p, "udid", "panictype", "latitude", "longitude")) {
				return new JSONObject().put("Insert", new JSONArray().put(status("0", "Missing parameter").put("last_insert_id", "0")));
			}
			Panic panic = new Panic(String.valueOf(++lastPanicId), p.get("inst_id"), p.get("udid"), p.get("panictype"), p.getOrDefault("macaddress", ""));
			panic.trail.add(new String[] { p.get("latitude"), p.get("longitude") });
			panics.add(panic);
			String contact = inst.has("contacts") ? inst.getJSONObject("contacts").optString(panic.panicType, "911") : "911";
			return new JSONObject().put("Insert", new JSONArray().put(status("1", "Panic alert received")
					.put("last_insert_id", panic.id).put("contact", contact)));
		}
		case "statusapi": {
			// 1 only while the panic stays Live; Deactivated and Expired end it for good
			Panic panic = panic(p.get("panic_id"));
			if (panic != null && panic.status.equals("Live") && !missing(p, "status_map")) {
				panic.status = p.get("status_map");
			}
			String live = panic != null && panic.status.equals("Live") ? "1" : "0";
			return new JSONObject().put("InsertUpdateStatusmap", new JSONArray().put(status(live, panic == null ? "Unknown panic" : panic.status)));
		}
		case "updatePanic": {
			Panic panic = panic(p.get("panicid"));
			if (panic == null || !panic.status.equals("Live") || missing(p, "latitude", "longitude")) {
				return status("0", "No live panic");
			}
			panic.trail.add(new String[] { p.get("latitude"), p.get("longitude") });
			return status("1", "Location updated");
		}
		case "checkEmergencyResponseCatStatus":
			if (inst == null) {
				return status("0", "Unknown institute");
			}
			return new JSONObject().put("status", inst.optString("response_plan", "Inactive"));
		case "emergency_response_category": {
			if (inst == null) {
				return status("0", "Unknown institute");
			}
			JSONArray list = new JSONArray();
			JSONArray categories = inst.optJSONArray("categories");
			for (int i = 0; categories != null && i < categories.length(); i++) {
				list.put(pick(categories.getJSONObject(i), "id", "name", "icon", "created").put("inst_id", inst.getString("inst_id")));
			}
			return list;
		}
		case "emergency_response": {
			if (inst == null) {
				return status("0", "Unknown institute");
			}
			JSONArray list = new JSONArray();
			JSONArray documents = inst.optJSONArray("documents");
			for (int i = 0; documents != null && i < documents.length(); i++) {
				JSONObject document = documents.getJSONObject(i);
				if (missing(p, "category_id") || document.getString("category_id").equals(p.get("category_id"))) {
					list.put(pick(document, "id", "title", "description", "icon", "file"));
				}
			}
			return list;
		}
		case "SafetyCheckIn":
			return send(api, p.get("udid"), p.get("latitude"), p.get("longitude"),
					" checked in" + (missing(p, "describe_activity") ? "" : " (" + p.get("describe_activity") + ")"));
		case "MissSaftyAlert":
			return new JSONObject().put("Miss Safty Alert", new JSONArray().put(send(api, p.get("udid"), p.get("lat"), p.get("longi"),
					" missed a safety check" + (missing(p, "message") ? "" : ": " + p.get("message")))));
		case "SaftyCron": {
			if (missing(p, "udid", "status")) {
				return status("0", "Missing parameter");
			}
			Map<String, String> cron;
			if (p.get("status").equals("1")) {
				cron = new HashMap<String, String>();
				cron.put("cronid", String.valueOf(++lastCronId));
				cron.put("udid", p.get("udid"));
				crons.put(cron.get("cronid"), cron);
			} else {
				cron = crons.get(p.getOrDefault("cronid", ""));
				if (cron == null || cron.get("status").equals("0")) {
					return status("0", "No running safety timer");
				}
			}
			cron.put("status", p.get("status"));
			cron.put("timeduration", p.getOrDefault("timeduration", ""));
			cron.put("latitude", p.getOrDefault("latitude", ""));
			cron.put("longitude", p.getOrDefault("longitude", ""));
			return status("1", "Safety timer updated").put("cronid", cron.get("cronid"));
		}
		case "getBusRoute": {
			if (inst == null) {
				return status("0", "Unknown institute");
			}
			JSONArray list = new JSONArray();
			JSONArray buses = inst.optJSONArray("buses");
			for (int i = 0; buses != null && i < buses.length(); i++) {
				list.put(pick(buses.getJSONObject(i), "id", "name"));
			}
			return list;
		}
		case "getBusLocations": {
			JSONObject bus = bus(p.get("bus_id"));
			if (bus == null) {
				return status("0", "Unknown bus");
			}
			JSONArray list = new JSONArray();
			JSONArray stops = bus.getJSONArray("stops");
			for (int i = 0; i < stops.length(); i++) {
				list.put(pick(stops.getJSONObject(i), "id", "location_name", "location_info", "pickup_time").put("bus_id", bus.getString("id")));
			}
			return list;
		}
		case "busCurrentLocation": {
			JSONObject bus = bus(p.get("bus_id"));
			if (bus == null) {
				return status("0", "Unknown bus");
			}
			return status("1", bus.getString("name")).put("data", bus.getJSONObject("position"));
		}
		case "crime_map": {
			if (inst == null) {
				return status("0", "Unknown institute");
			}
			return inst.optJSONArray("crimes") != null ? inst.getJSONArray("crimes") : new JSONArray();
		}
		case "push_notification_extra": {
			if (inst == null || missing(p, "zone_id")) {
				return status("0", "Missing parameter");
			}
			// The last notice of any of the user's zones
			JSONObject notice = null;
			JSONArray notices = inst.optJSONArray("notices");
			List<String> zones = Arrays.asList(p.get("zone_id").split(","));
			for (int i = 0; notices != null && i < notices.length(); i++) {
				if (zones.contains(notices.getJSONObject(i).getString("zone_id"))) {
					notice = notices.getJSONObject(i);
				}
			}
			if (notice == null) {
				return status("1", "No notice").put("attachment", "0");
			}
			return status("1", "Notice").put("attachment", "1").put("main_text", notice.getString("main_text"))
					.put("extra_text", notice.getString("extra_text")).put("image_link", notice.getString("image_link"));
		}
		case "UserRegistration": {
			if (inst == null || missing(p, "udid", "first_name", "last_name", "mobile_no", "email", "pin")) {
				return status("0", "Please fill in all required fields");
			}
			Map<String, String> user = new HashMap<String, String>(p);
			user.remove("api_name");
			if (missing(p, "user_id")) {
				user.put("user_id", String.valueOf(++lastUserId));
			} else if (!users.containsKey(p.get("user_id"))) {
				return status("0", "Unknown user");
			}
			users.put(user.get("user_id"), user);
			return status("1", missing(p, "user_id") ? "Registration successful" : "Profile updated").put("user_id", user.get("user_id"));
		}
		case "SubmitTip": {
			if (inst == null || missing(p, "udid")) {
				return status("0", "Missing parameter");
			}
			if (missing(p, "message")) {
				return status("0", "Please enter your tip");
			}
			Map<String, String> tip = new HashMap<String, String>(p);
			tip.remove("api_name");
			tip.remove("image");
			tip.put("tip_id", String.valueOf(++lastTipId));
			tip.put("image_size", String.valueOf(Base64.getDecoder().decode(p.getOrDefault("image", "")).length));
			tips.add(tip);
			return status("1", "Thank you, your tip was sent");
		}
		default:
			return status("0", "Unknown api_name");
		}
	}

	/**
	 * Records one message per emergency contact of the user registered under udid; "1" when at
	 * least one was sent.
	 */
	private JSONObject send(String kind, String udid, String latitude, String longitude, String what) throws JSONException {
		Map<String, String> user = null;
		for (Map<String, String> u : users.values()) {
			if (u.get("udid").equals(udid)) {
				user = u;
			}
		}
		int sent = 0;
		for (int i = 1; user != null && i <= 3; i++) {
			if (!user.getOrDefault("con_num" + i, "").isEmpty()) {
				messages.add(new Message(kind, udid, user.getOrDefault("con_name" + i, ""), user.get("con_num" + i),
						user.get("first_name") + " " + user.get("last_name") + what + " at " + latitude + "," + longitude));
				sent++;
			}
		}
		if (sent == 0) {
			return status("0", "No emergency contact registered for this device");
		}
		return status("1", "Sent to " + sent + " emergency contact(s)");
	}

	private String chatPage(Map<String, String> p) throws JSONException {
		JSONObject inst = institute(p.get("inst_id"));
		Map<String, String> user = users.get(p.getOrDefault("userid", ""));
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>iReport chat</title></head><body>\n<h1>"
				+ html(inst == null ? "Campus safety" : inst.getString("inst_name")) + "</h1>\n<p>"
				+ html(user == null ? "Guest" : user.get("first_name") + " " + user.get("last_name"))
				+ ", an officer will answer you here.</p>\n</body></html>\n";
	}

	private JSONObject institute(String instId) throws JSONException {
		for (int i = 0; i < institutes.length(); i++) {
			if (institutes.getJSONObject(i).getString("inst_id").equals(instId)) {
				return institutes.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject bus(String busId) throws JSONException {
		for (int i = 0; i < institutes.length(); i++) {
			JSONArray buses = institutes.getJSONObject(i).optJSONArray("buses");
			for (int j = 0; buses != null && j < buses.length(); j++) {
				if (buses.getJSONObject(j).getString("id").equals(busId)) {
					return buses.getJSONObject(j);
				}
			}
		}
		return null;
	}

	private Panic panic(String id) {
		for (Panic panic : panics) {
			if (panic.id.equals(id)) {
				return panic;
			}
		}
		return null;
	}

	private static JSONObject status(String success, String message) throws JSONException {
		return new JSONObject().put("success", success).put("message", message);
	}

	private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject to = new JSONObject();
		for (String key : keys) {
			to.put(key, from.get(key));
		}
		return to;
	}

	private static boolean missing(Map<String, String> p, String... keys) {
		for (String key : keys) {
			if (p.getOrDefault(key, "").isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private static void addParams(Map<String, String> params, String encoded) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toByteArray();
	}
}
