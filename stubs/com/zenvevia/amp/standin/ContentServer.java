// Stand-in for the app's content server (the data., ff. and scoring. hosts of HostProvider): a small
// HTTPS server on this machine that holds the content tables of a JSON file it is given and answers
// the revision-based sync (maxrevisions, <table>/since/<rev> with AddedOrUpdated and Deleted, events
// by date range) in WCF-style JSON with upper camel case keys, and the calls the app posts: sponsor
// submit, push register, current location, survey sessions, friend finder sessions, parking lots,
// the customer login (SOAP), a straight-line directions route, the weather alert feed and the PNG
// images in the "images" folder beside the content file. Its
// certificate is self-signed and made with the JDK's keytool on first use; trustInThisJvm() makes this
// JVM trust it (under Robolectric, with Conscrypt off: @ConscryptMode(OFF)).
package com.zenvevia.amp.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ContentServer implements HttpHandler {

	private static final String PASSWORD = "changeit";
	private static final long DAY = 86400000L;
	private static final long FRIEND_TIMEOUT = 30 * 60000L;

	/** service key of the sync -> { service, table, kind } (kind: all, nonevent, event, range) */
	private static final Map<String, String[]> SERVICES = new LinkedHashMap<String, String[]>();
	static {
		service("appdomainsettings", "content", "AppDomainSettings", "all");
		service("images", "content", "Image", "all");
		service("keywords", "content", "Keywords", "all");
		service("locations", "content", "Location", "all");
		service("locationlookup", "content", "Lookup", "all");
		service("events", "content", "Event", "range");
		service("answers", "survey", "SurveyAnswer", "all");
		service("questions", "survey", "SurveyQuestion", "all");
		service("sponsors", "sponsorservice", "Sponsor", "all");
		service("sponsororder", "sponsorservice", "SponsorOrder", "all");
		service("sponsoritemsubitem", "sponsorservice", "StaticSponsor", "all");
		String[][] itemTables = { { "items", "Item" }, { "itemextraproperties", "ItemExtraProperties" },
				{ "itemlocations", "ItemLocation" }, { "itemkeywords", "ItemKeywords" },
				{ "itemrelationships", "ItemSubItem" } };
		for (String[] t : itemTables) {
			service("nonevent" + t[0], "eventservice", t[1], "nonevent");
			service("event" + t[0], "eventservice", t[1], "event");
		}
	}

	private static void service(String key, String svc, String table, String kind) {
		SERVICES.put(key, new String[] { svc, table, kind });
	}

	private static final Pattern MAX_REVISIONS = Pattern.compile("/eventservice\\.svc/maxrevisions/app/([^/]+)/?");
	private static final Pattern SINCE = Pattern.compile("/(content|eventservice|survey|sponsorservice)\\.svc/app/([^/]+)/(.+)/since/(\\d+)/?");
	private static final Pattern SURVEY_START = Pattern.compile("/survey\\.svc/surveys/submit/(\\d+)/start/?");
	private static final Pattern SURVEY_ANSWER = Pattern.compile("/survey\\.svc/surveys/submit/session/(\\d+)/(\\d+)/?");
	private static final Pattern FF_SESSION = Pattern.compile("/friendfinder\\.svc/app/([^/]+)/session/(start|\\d+)(/end)?/?");
	private static final Pattern FF_HOST = Pattern.compile("/app/([^/]+)/session/(\\d+)/(currentlocation|info)/?");
	private static final Pattern PARKING = Pattern.compile("/parking\\.svc/app/([^/]+)/lots/?");

	private final HttpsServer server;
	private final ExecutorService executor;
	private final String appDomainId;
	private final File imageFolder;
	/** table name in lower case -> id -> row */
	private final Map<String, Map<Integer, Row>> tables = new HashMap<String, Map<Integer, Row>>();
	private final Map<String, String[]> members = new HashMap<String, String[]>();
	private final JsonArray parkingLots;
	private final JsonArray weatherHazards;
	private final Map<Integer, JsonObject> friends = new LinkedHashMap<Integer, JsonObject>();
	private final Map<Integer, List<Integer>> surveySessions = new HashMap<Integer, List<Integer>>();
	private final Map<String, Integer> sponsorCounts = new HashMap<String, Integer>();
	private final Map<String, JsonObject> pushRegistrations = new HashMap<String, JsonObject>();
	private final Map<String, JsonObject> locations = new HashMap<String, JsonObject>();
	private int revision = 0;
	private int nextSurveySession = 1;
	private int nextPin = 1001;

	private static class Row {
		JsonObject data;
		int revision;
		boolean deleted;
	}

	/**
	 * Loads the content file and starts listening on the port (on every local address). While the
	 * port is taken, it tries again for up to half a minute.
	 */
	public ContentServer(int port, File contentFile) throws IOException {
		JsonObject content = new JsonParser().parse(new InputStreamReader(new FileInputStream(contentFile), "UTF-8")).getAsJsonObject();
		appDomainId = content.has("AppDomainId") ? content.get("AppDomainId").getAsString() : "1";
		imageFolder = new File(contentFile.getAbsoluteFile().getParentFile(), "images");
		JsonObject contentTables = content.has("Tables") ? content.getAsJsonObject("Tables") : new JsonObject();
		long base = System.currentTimeMillis() / 3600000L * 3600000L;
		for (Map.Entry<String, JsonElement> table : contentTables.entrySet()) {
			for (JsonElement e : table.getValue().getAsJsonArray()) {
				JsonObject data = e.getAsJsonObject();
				// events may give their times in days from now, so the file stays current
				relativeDate(data, "StartInDays", "StartTimeWithOffset", base);
				relativeDate(data, "EndInDays", "EndTimeWithOffset", base);
				JsonElement rev = data.get(revisionName(table.getKey()));
				store(table.getKey(), data, rev == null ? 1 : rev.getAsInt(), false);
			}
		}
		if (content.has("Members")) {
			for (JsonElement e : content.getAsJsonArray("Members")) {
				JsonObject m = e.getAsJsonObject();
				members.put(m.get("MemberId").getAsString(), new String[] { m.get("Last4").getAsString(),
						m.get("Name").getAsString(), m.get("Role").getAsString() });
			}
		}
		if (content.has("Friends")) {
			for (JsonElement e : content.getAsJsonArray("Friends")) {
				JsonObject f = e.getAsJsonObject();
				f.addProperty("LogTime", System.currentTimeMillis());
				friends.put(f.get("Pin").getAsInt(), f);
			}
		}
		parkingLots = content.has("ParkingLots") ? content.getAsJsonArray("ParkingLots") : new JsonArray();
		weatherHazards = content.has("WeatherHazards") ? content.getAsJsonArray("WeatherHazards") : new JsonArray();

		HttpsServer created = null;
		for (int tries = 0; created == null; tries++) {
			try {
				created = HttpsServer.create(new InetSocketAddress(port), 0);
			} catch (BindException e) {
				if (tries >= 120) {
					throw e;
				}
				try {
					Thread.sleep(250);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		server = created;
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
		server.createContext("/", this);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Current revision of the store: the highest revision any row or delete was given. */
	public synchronized int getRevision() {
		return revision;
	}

	/** Adds or replaces a row (JSON with upper camel case keys and its Id) under a new revision. */
	public synchronized int put(String table, String rowJson) {
		store(table, new JsonParser().parse(rowJson).getAsJsonObject(), ++revision, false);
		return revision;
	}

	/** Deletes a row under a new revision; it is listed in Deleted from then on. */
	public synchronized int delete(String table, int id) {
		Row row = rows(table).get(id);
		if (row == null) {
			throw new IllegalArgumentException("no row " + id + " in " + table);
		}
		store(table, row.data, ++revision, true);
		return revision;
	}

	/** Adds a weather hazard (e.g. "Winter Storm", "Warning") to the alert feed. */
	public synchronized void addWeatherHazard(String phenomena, String significance, String textUrl) {
		JsonObject hazard = new JsonObject();
		hazard.addProperty("Phenomena", phenomena);
		hazard.addProperty("Significance", significance);
		hazard.addProperty("Url", textUrl);
		weatherHazards.add(hazard);
	}

	public synchronized int getSponsorCount(int sponsorId, String action) {
		Integer count = sponsorCounts.get(sponsorId + "/" + action.toLowerCase(Locale.US));
		return count == null ? 0 : count;
	}

	public synchronized JsonObject getPushRegistration(String udid) {
		return pushRegistrations.get(udid);
	}

	public synchronized JsonObject getLastLocation(String deviceId) {
		return locations.get(deviceId);
	}

	public synchronized List<Integer> getSurveyAnswers(int sessionId) {
		return surveySessions.get(sessionId);
	}

	public synchronized JsonObject getFriendSession(int pin) {
		return friends.get(pin);
	}

	private Map<Integer, Row> rows(String table) {
		String key = table.toLowerCase(Locale.US);
		Map<Integer, Row> rows = tables.get(key);
		if (rows == null) {
			rows = new LinkedHashMap<Integer, Row>();
			tables.put(key, rows);
		}
		return rows;
	}

	private void store(String table, JsonObject data, int rev, boolean deleted) {
		Row row = new Row();
		row.data = data;
		row.revision = rev;
		row.deleted = deleted;
		data.addProperty(revisionName(table), rev);
		rows(table).put(number(data, "id").intValue(), row);
		revision = Math.max(revision, rev);
	}

	private static String revisionName(String table) {
		return table.equalsIgnoreCase("ItemLocation") ? "RevisionNumber" : "Revision";
	}

	private static void relativeDate(JsonObject data, String days, String field, long base) {
		if (data.has(days)) {
			long ms = base + (long) (data.remove(days).getAsDouble() * DAY);
			JsonObject date = new JsonObject();
			date.addProperty("DateTime", "/Date(" + ms + "+0000)/");
			date.addProperty("OffsetMinutes", 0);
			data.add(field, date);
		}
	}

	/** A member looked up without regard to case; null when absent or not a number. */
	private static Number number(JsonObject o, String name) {
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name) && e.getValue().isJsonPrimitive()) {
				try {
					return e.getValue().getAsNumber().doubleValue();
				} catch (NumberFormatException ex) {
					return null;
				}
			}
		}
		return null;
	}

	private static long eventStart(JsonObject event) {
		JsonElement date = event.get("StartTimeWithOffset");
		if (date == null || !date.isJsonObject()) {
			return Long.MIN_VALUE;
		}
		Matcher m = Pattern.compile("\\((-?\\d+)").matcher(date.getAsJsonObject().get("DateTime").getAsString());
		return m.find() ? Long.parseLong(m.group(1)) : Long.MIN_VALUE;
	}

	/** Ids of the items of type event, limited to those with an event in the range when one is given. */
	private List<Integer> eventItems(long from, long to) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Map.Entry<Integer, Row> item : rows("Item").entrySet()) {
			JsonElement type = item.getValue().data.get("ItemType");
			if (type != null && type.getAsString().equalsIgnoreCase("event")) {
				boolean inRange = from == Long.MIN_VALUE;
				for (Row event : rows("Event").values()) {
					Number itemId = number(event.data, "ItemId");
					long start = eventStart(event.data);
					if (!event.deleted && itemId != null && itemId.intValue() == item.getKey() && start >= from && start < to) {
						inRange = true;
					}
				}
				if (inRange) {
					ids.add(item.getKey());
				}
			}
		}
		return ids;
	}

	/** The rows a service key covers; from/to limit events (Long.MIN_VALUE/MAX_VALUE for all). */
	private List<Row> select(String key, long from, long to) {
		String[] svc = SERVICES.get(key);
		String kind = svc[2];
		List<Integer> eventItems = kind.equals("event") ? eventItems(from, to) : null;
		List<Row> result = new ArrayList<Row>();
		for (Map.Entry<Integer, Row> e : rows(svc[1]).entrySet()) {
			Row row = e.getValue();
			boolean take = true;
			if (kind.equals("range")) {
				long start = eventStart(row.data);
				take = row.deleted || (start >= from && start < to);
			} else if (!kind.equals("all")) {
				// rows of event items go with the event services, the rest with the non-event ones
				Number itemId = svc[1].equals("Item") ? e.getKey() : svc[1].equals("ItemSubItem") ? number(row.data, "ChildId") : number(row.data, "ItemId");
				boolean eventType = itemId != null && isEventType(itemId.intValue());
				take = kind.equals("event") ? eventType && (row.deleted || eventItems.contains(itemId.intValue())) : !eventType;
			}
			if (take) {
				result.add(row);
			}
		}
		return result;
	}

	private boolean isEventType(int itemId) {
		Row item = rows("Item").get(itemId);
		return item != null && item.data.has("ItemType") && item.data.get("ItemType").getAsString().equalsIgnoreCase("event");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String body = read(exchange.getRequestBody());
			String path = exchange.getRequestURI().getRawPath().toLowerCase(Locale.US);
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String host = exchange.getRequestHeaders().getFirst("Host");
			boolean ffHost = host != null && host.toLowerCase(Locale.US).startsWith("ff.");
			synchronized (this) {
				answer(exchange, path, query, body, ffHost);
			}
		} catch (RuntimeException e) {
			send(exchange, 400, error(String.valueOf(e.getMessage())));
		} finally {
			exchange.close();
		}
	}

	private void answer(HttpExchange ex, String path, Map<String, String> query, String body, boolean ffHost) throws IOException {
		Matcher m;
		if ((m = MAX_REVISIONS.matcher(path)).matches()) {
			if (checkDomain(ex, m.group(1))) {
				JsonArray list = new JsonArray();
				for (String key : SERVICES.keySet()) {
					int max = 0;
					for (Row row : select(key, Long.MIN_VALUE, Long.MAX_VALUE)) {
						max = Math.max(max, row.revision);
					}
					JsonObject pair = new JsonObject();
					pair.addProperty("Key", key);
					pair.addProperty("Value", max);
					list.add(pair);
				}
				send(ex, 200, list);
			}
		} else if ((m = SINCE.matcher(path)).matches()) {
			String key = m.group(3).replace("/alltypes", "").replace("/androiddevice", "").replace("surveys/", "");
			String[] svc = SERVICES.get(key);
			if (svc == null || !svc[0].equals(m.group(1))) {
				send(ex, 404, error("Unknown service: " + m.group(3)));
			} else if (checkDomain(ex, m.group(2))) {
				since(ex, key, Integer.parseInt(m.group(4)), query);
			}
		} else if (path.equals("/sponsorservice.svc/submit")) {
			for (JsonElement e : new JsonParser().parse(body).getAsJsonArray()) {
				JsonObject action = e.getAsJsonObject();
				int sponsorId = action.get("SponsorId").getAsInt();
				Row sponsor = rows("Sponsor").get(sponsorId);
				if (sponsor == null || sponsor.deleted) {
					send(ex, 404, error("Unknown sponsor: " + sponsorId));
					return;
				}
				String countKey = sponsorId + "/" + action.get("SponsorActionName").getAsString().toLowerCase(Locale.US);
				sponsorCounts.put(countKey, getSponsorCount(sponsorId, action.get("SponsorActionName").getAsString()) + 1);
			}
			send(ex, 200, success());
		} else if (path.equals("/content.svc/push/register")) {
			JsonObject reg = new JsonParser().parse(body).getAsJsonObject();
			if (!reg.has("DeviceToken") || reg.get("DeviceToken").getAsString().length() == 0) {
				send(ex, 400, error("DeviceToken is required."));
			} else {
				pushRegistrations.put(reg.has("UDID") ? reg.get("UDID").getAsString() : reg.get("DeviceToken").getAsString(), reg);
				send(ex, 200, success());
			}
		} else if (path.equals("/location.svc/currentlocation")) {
			JsonObject location = new JsonParser().parse(body).getAsJsonObject();
			locations.put(location.has("DeviceId") ? location.get("DeviceId").getAsString() : "", location);
			send(ex, 200, success());
		} else if ((m = SURVEY_START.matcher(path)).matches()) {
			int surveyId = Integer.parseInt(m.group(1));
			boolean found = false;
			for (Row q : rows("SurveyQuestion").values()) {
				Number id = number(q.data, "SurveyId");
				found |= !q.deleted && id != null && id.intValue() == surveyId;
			}
			if (!found) {
				send(ex, 404, error("Unknown survey: " + surveyId));
			} else {
				surveySessions.put(nextSurveySession, new ArrayList<Integer>());
				send(ex, 200, new JsonPrimitive(nextSurveySession++));
			}
		} else if ((m = SURVEY_ANSWER.matcher(path)).matches()) {
			List<Integer> answers = surveySessions.get(Integer.parseInt(m.group(1)));
			int answerId = Integer.parseInt(m.group(2));
			Row answer = rows("SurveyAnswer").get(answerId);
			if (answers == null || answer == null || answer.deleted) {
				send(ex, 404, error("Unknown survey session or answer."));
			} else {
				answers.add(answerId);
				send(ex, 200, success());
			}
		} else if ((m = FF_SESSION.matcher(path)).matches() && !ffHost) {
			if (checkDomain(ex, m.group(1))) {
				friendSession(ex, m.group(2), m.group(3) != null, query);
			}
		} else if ((m = FF_HOST.matcher(path)).matches() && ffHost) {
			JsonObject friend = friends.get(Integer.parseInt(m.group(2)));
			if (!checkDomain(ex, m.group(1))) {
				return;
			} else if (friend == null) {
				send(ex, 404, error("Unknown PIN: " + m.group(2)));
			} else if (m.group(3).equals("info")) {
				JsonObject info = new JsonObject();
				info.add("IconUrl", friend.get("IconUrl"));
				send(ex, 200, info);
			} else {
				send(ex, 200, friendStatus(friend));
			}
		} else if ((m = PARKING.matcher(path)).matches()) {
			if (checkDomain(ex, m.group(1))) {
				send(ex, 200, parkingLots);
			}
		} else if (path.equals("/auth/userauth")) {
			login(ex, body);
		} else if (path.equals("/maps/api/directions/json")) {
			directions(ex, query);
		} else if (path.matches("/images/[a-z0-9_.-]+\\.png") && new File(imageFolder, path.substring(8)).isFile()) {
			send(ex, 200, "image/png", readBytes(new FileInputStream(new File(imageFolder, path.substring(8)))));
		} else if (path.equals("/xml/sample_products/browser_interface/ndfdxmlclient.php")) {
			weather(ex, query);
		} else {
			send(ex, 404, error("Not found: " + path));
		}
	}

	private boolean checkDomain(HttpExchange ex, String domain) throws IOException {
		if (!appDomainId.equals(domain)) {
			send(ex, 404, error("Unknown app domain: " + domain));
			return false;
		}
		return true;
	}

	private void since(HttpExchange ex, String key, int since, Map<String, String> query) throws IOException {
		long from = Long.MIN_VALUE;
		long to = Long.MAX_VALUE;
		if (query.containsKey("startdate")) {
			SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				from = format.parse(query.get("startdate")).getTime();
			} catch (ParseException e) {
				send(ex, 400, error("Bad startDate: " + query.get("startdate")));
				return;
			}
			to = from + Long.parseLong(query.containsKey("numdays") ? query.get("numdays") : "1") * DAY;
		}
		JsonArray added = new JsonArray();
		JsonArray deleted = new JsonArray();
		for (Row row : select(key, from, to)) {
			if (row.revision > since) {
				if (!row.deleted) {
					added.add(row.data);
				} else if (since > 0) {
					deleted.add(new JsonPrimitive(number(row.data, "id").intValue()));
				}
			}
		}
		JsonObject response = new JsonObject();
		response.add("AddedOrUpdated", added);
		response.add("Deleted", deleted);
		send(ex, 200, response);
	}

	private void friendSession(HttpExchange ex, String pinOrStart, boolean end, Map<String, String> query) throws IOException {
		JsonObject result = new JsonObject();
		if (pinOrStart.equals("start")) {
			String name = query.get("name");
			if (name == null || name.trim().length() == 0) {
				result.addProperty("Success", false);
				result.addProperty("ErrorMessage", "A name is required.");
			} else {
				JsonObject friend = new JsonObject();
				friend.addProperty("Pin", nextPin);
				friend.addProperty("Name", name.trim());
				friend.addProperty("LogTime", System.currentTimeMillis());
				friends.put(nextPin, friend);
				result.addProperty("Success", true);
				result.addProperty("Data", nextPin++);
			}
			send(ex, 200, result);
			return;
		}
		int pin = Integer.parseInt(pinOrStart);
		JsonObject friend = friends.get(pin);
		if (friend == null) {
			result.addProperty("Success", false);
			result.addProperty("ErrorMessage", "Unknown PIN: " + pin);
			send(ex, 404, result);
		} else if (end) {
			friend.addProperty("Ended", true);
			result.addProperty("Success", true);
			result.addProperty("Data", pin);
			send(ex, 200, result);
		} else {
			if (query.containsKey("latitude") && query.containsKey("longitude")) {
				friend.addProperty("Latitude", Double.parseDouble(query.get("latitude")));
				friend.addProperty("Longitude", Double.parseDouble(query.get("longitude")));
				friend.addProperty("LogTime", System.currentTimeMillis());
			}
			send(ex, 200, friendStatus(friend));
		}
	}

	private static JsonObject friendStatus(JsonObject friend) {
		JsonObject status = new JsonObject();
		long logTime = friend.get("LogTime").getAsLong();
		status.add("Name", friend.get("Name"));
		status.add("Latitude", friend.get("Latitude"));
		status.add("Longitude", friend.get("Longitude"));
		status.addProperty("LogTime", "/Date(" + logTime + "+0000)/");
		// a session times out when it was ended or has not reported for a while; static friends do not
		boolean stale = !friend.has("IconUrl") && System.currentTimeMillis() - logTime > FRIEND_TIMEOUT;
		status.addProperty("SessionTimedOut", friend.has("Ended") || stale);
		return status;
	}

	private void login(HttpExchange ex, String body) throws IOException {
		Matcher m = Pattern.compile("<oAuth>([^,<]*),([^<]*)</oAuth>").matcher(body);
		String result = "";
		if (m.find()) {
			String memberId = new String(Base64.getDecoder().decode(m.group(1).trim()), "UTF-8");
			String last4 = new String(Base64.getDecoder().decode(m.group(2).trim()), "UTF-8");
			String[] member = members.get(memberId);
			if (member != null && member[0].equals(last4)) {
				JsonObject user = new JsonObject();
				user.addProperty("Name", Base64.getEncoder().encodeToString(member[1].getBytes("UTF-8")));
				user.addProperty("Role", Integer.parseInt(member[2]));
				result = user.toString();
			}
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><userAuthResponse xmlns=\"http://www.customer.example/\"><userAuthResult>[" + result
				+ "]</userAuthResult></userAuthResponse></soap:Body></soap:Envelope>";
		send(ex, 200, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
	}

	/** A one-step route in the directions service's form: a straight line at the mode's speed. */
	private void directions(HttpExchange ex, Map<String, String> query) throws IOException {
		// Origin and destination must be "lat,lng" pairs, whereas the public Directions API also
		// takes addresses and place IDs. A missing or unparsable pair throws, and handle turns
		// that into a 400 with an ErrorMessage body instead of a 200 response with a status field.
		String[] from = String.valueOf(query.get("origin")).split(",");
		String[] to = String.valueOf(query.get("destination")).split(",");
		double lat1 = Double.parseDouble(from[0]), lng1 = Double.parseDouble(from[1]);
		double lat2 = Double.parseDouble(to[0]), lng2 = Double.parseDouble(to[1]);
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		// The distance is the haversine great-circle length on a 6371 km sphere, not a road
		// distance as the public service gives. For example, points 0.01° of latitude apart come
		// to about 1112 m.
		int meters = (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
		String mode = String.valueOf(query.get("mode"));
		// Only the mode sets the speed, in metres per second, and duration is distance over speed:
		// 1112 m walking at 1.4 gives 794 s. A missing or other mode gets the walking speed,
		// whereas the public API defaults to driving. Traffic, alternatives, units and its other
		// parameters are ignored.
		double speed = mode.equals("driving") ? 13.9 : mode.equals("bicycling") ? 4.2 : 1.4;
		JsonObject step = new JsonObject();
		step.add("start_location", latLng(lat1, lng1));
		step.add("end_location", latLng(lat2, lng2));
		step.addProperty("html_instructions", "Head to the destination");
		JsonObject distance = new JsonObject();
		// The text is always metric, with one decimal from 1000 m up: 1112 m gives "1.1 km". The
		// public API picks units from its units parameter or the origin's country.
		distance.addProperty("text", meters >= 1000 ? String.format(Locale.US, "%.1f km", meters / 1000.0) : meters + " m");
		distance.addProperty("value", meters);
		step.add("distance", distance);
		// This duration has only a value, while the public API's duration also carries a text such
		// as "13 mins".
		JsonObject duration = new JsonObject();
		duration.addProperty("value", (int) Math.round(meters / speed));
		step.add("duration", duration);
		JsonObject polyline = new JsonObject();
		polyline.addProperty("points", encodePolyline(new double[] { lat1, lng1, lat2, lng2 }));
		step.add("polyline", polyline);
		JsonArray steps = new JsonArray();
		steps.add(step);
		JsonObject leg = new JsonObject();
		leg.add("steps", steps);
		leg.add("duration", duration);
		leg.add("distance", distance);
		leg.add("start_location", latLng(lat1, lng1));
		leg.add("end_location", latLng(lat2, lng2));
		JsonArray legs = new JsonArray();
		legs.add(leg);
		// The route carries only its legs, and each leg has no start or end address. The public
		// response also has fields such as summary, bounds and overview_polyline, plus
		// geocoded_waypoints at the top level.
		JsonObject route = new JsonObject();
		route.add("legs", legs);
		JsonArray routes = new JsonArray();
		routes.add(route);
		JsonObject root = new JsonObject();
		root.add("routes", routes);
		root.addProperty("status", "OK");
		send(ex, 200, root);
	}

	/** The weather service's point forecast (DWML), with the hazards in force as its watches and warnings. */
	private void weather(HttpExchange ex, Map<String, String> query) throws IOException {
		// Only lat and lon are read, and they go into the XML as they arrive, giving "null" when
		// absent. The document holds just the hazards, without the time layouts and forecast
		// values that the NDFD service returns for its product and element parameters.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><dwml version=\"1.0\"><data><location><location-key>point1</location-key>"
				+ "<point latitude=\"" + query.get("lat") + "\" longitude=\"" + query.get("lon") + "\"/></location>"
				+ "<parameters applicable-location=\"point1\"><hazards><name>Watches, Warnings, and Advisories</name><hazard-conditions>");
		for (JsonElement e : weatherHazards) {
			JsonObject h = e.getAsJsonObject();
			xml.append("<hazard phenomena=\"").append(h.get("Phenomena").getAsString()).append("\" significance=\"")
					.append(h.get("Significance").getAsString()).append("\"><hazardTextURL>")
					.append(h.has("Url") ? h.get("Url").getAsString().replace("&", "&amp;") : "").append("</hazardTextURL></hazard>");
		}
		xml.append("</hazard-conditions></hazards></parameters></data></dwml>");
		send(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes("UTF-8"));
	}

	private static JsonObject latLng(double lat, double lng) {
		JsonObject o = new JsonObject();
		o.addProperty("lat", lat);
		o.addProperty("lng", lng);
		return o;
	}

	private static String encodePolyline(double[] latLngs) {
		StringBuilder sb = new StringBuilder();
		long last[] = { 0, 0 };
		for (int i = 0; i < latLngs.length; i++) {
			long v = Math.round(latLngs[i] * 1e5);
			long d = v - last[i % 2];
			last[i % 2] = v;
			d = d < 0 ? ~(d << 1) : d << 1;
			while (d >= 0x20) {
				sb.append((char) ((0x20 | (d & 0x1f)) + 63));
				d >>= 5;
			}
			sb.append((char) (d + 63));
		}
		return sb.toString();
	}

	private static JsonObject error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("ErrorMessage", message);
		return o;
	}

	private static JsonObject success() {
		JsonObject o = new JsonObject();
		o.addProperty("Success", true);
		return o;
	}

	private static void send(HttpExchange ex, int status, JsonElement json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.toLowerCase(Locale.US).contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(zipped);
			gz.write(bytes);
			gz.close();
			bytes = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static String read(InputStream in) throws IOException {
		return new String(readBytes(in), "UTF-8");
	}

	/** Query parameters with lower-case names. */
	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq).toLowerCase(Locale.US), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	// ---- certificate ----

	private static File keyStoreFile() {
		String path = System.getProperty("content.server.keystore");
		return path != null ? new File(path) : new File(System.getProperty("java.io.tmpdir"), "content-server-cert.p12");
	}

	/** The server's key store, made once with keytool (self-signed, for localhost and its service names). */
	private static synchronized KeyStore keyStore() throws IOException {
		File file = keyStoreFile();
		if (!file.exists()) {
			File tmp = new File(file.getPath() + "." + System.nanoTime());
			String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
			ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "content-server", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext",
					"SAN=dns:localhost,dns:data.localhost,dns:ff.localhost,dns:scoring.localhost,ip:127.0.0.1",
					"-storetype", "PKCS12", "-keystore", tmp.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
			pb.redirectErrorStream(true);
			Process p = pb.start();
			String output = read(p.getInputStream());
			try {
				if (p.waitFor() != 0) {
					throw new IOException("keytool failed: " + output);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if (!tmp.renameTo(file) && !file.exists()) {
				throw new IOException("cannot write " + file);
			}
			tmp.delete();
		}
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(file);
			ks.load(in, PASSWORD.toCharArray());
			in.close();
			return ks;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static SSLContext serverContext() throws IOException {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(keyStore(), PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** A client context that trusts this server's certificate. */
	public static SSLContext clientContext() throws IOException {
		try {
			Certificate cert = keyStore().getCertificate("content-server");
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("content-server", cert);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			tmf.init(trust);
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(null, tmf.getTrustManagers(), null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Makes HTTPS clients of this JVM trust the server: the default socket factory of
	 * HttpsURLConnection, which the HTTP client's default SSL socket factory also uses.
	 */
	public static void trustInThisJvm() throws IOException {
		HttpsURLConnection.setDefaultSSLSocketFactory(clientContext().getSocketFactory());
	}

	/**
	 * Runs the server on its own: ContentServer [port] [content file]. Other JVMs trust it with
	 * -Djavax.net.ssl.trustStore=<key store> -Djavax.net.ssl.trustStorePassword=changeit.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		File content = new File(args.length > 1 ? args[1] : "stubs/content.json");
		ContentServer server = new ContentServer(port, content);
		System.out.println("Content server on https://data.localhost:" + server.getPort() + "/ with " + content
				+ " (revision " + server.getRevision() + "), certificate in " + keyStoreFile());
	}
}
