// Stand-in for the Twitter REST API 1.1 and its OAuth 1.0a steps, for twitter4j 3.0.6: a small HTTP
// server on this machine that holds statuses (user timelines, hash tag search, status updates) and
// signs one configured user in without a password page. pointTwitter4jHere() sets twitter4j's own
// system properties (twitter4j.restBaseURL, twitter4j.oauth.*URL, twitter4j.http.useSSL) to it.
package com.zenvevia.amp.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TwitterServer implements HttpHandler {

	/** One status: its id, author, text and time. */
	public static class Status {
		public final long id;
		public final String screenName;
		public final String text;
		public final Date createdAt;

		Status(long id, String screenName, String text, Date createdAt) {
			this.id = id;
			this.screenName = screenName;
			this.text = text;
			this.createdAt = createdAt;
		}
	}

	private final HttpServer server;
	private final List<Status> statuses = new ArrayList<Status>();
	private final Map<String, String> requestTokenCallbacks = new HashMap<String, String>();
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	private String signInUser = "user";
	private long nextId = 1000;
	private int nextToken = 1;

	public TwitterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
	}

	/** Starts on the given port (0 = any free port) with the statuses of an optional JSON file:
	 * {"SignInUser":"name","Statuses":[{"ScreenName":"name","Text":"..."}]} */
	public static void main(String[] args) throws IOException {
		TwitterServer twitter = new TwitterServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		if (args.length > 1) {
			twitter.load(new File(args[1]));
		}
		twitter.start();
		System.out.println("Twitter stand-in at " + twitter.getBaseUrl());
	}

	public void load(File json) throws IOException {
		InputStreamReader reader = new InputStreamReader(new FileInputStream(json), "UTF-8");
		try {
			JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
			if (root.has("SignInUser")) {
				signInUser = root.get("SignInUser").getAsString();
			}
			if (root.has("Statuses")) {
				for (JsonElement e : root.getAsJsonArray("Statuses")) {
					JsonObject s = e.getAsJsonObject();
					addStatus(s.get("ScreenName").getAsString(), s.get("Text").getAsString());
				}
			}
		} finally {
			reader.close();
		}
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getBaseUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/** Points twitter4j (through its system properties) at this server. */
	public void pointTwitter4jHere() {
		String base = getBaseUrl();
		System.setProperty("twitter4j.http.useSSL", "false");
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
	}

	public void setSignInUser(String screenName) {
		signInUser = screenName;
	}

	public synchronized Status addStatus(String screenName, String text) {
		Status status = new Status(nextId++, screenName, text, new Date());
		statuses.add(status);
		return status;
	}

	public synchronized List<Status> getStatuses() {
		return new ArrayList<Status>(statuses);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			params.putAll(parseQuery(readBody(exchange.getRequestBody())));
		}
		// Only the oauth_token and oauth_callback values are read from the header; the signature,
		// nonce and timestamp are never checked, while Twitter rejects a request whose OAuth
		// signature does not match.
		Map<String, String> oauth = parseAuthorization(exchange.getRequestHeaders().getFirst("Authorization"));
		try {
			if (path.endsWith("/oauth/request_token")) {
				String token = "request" + nextToken++;
				String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : params.get("oauth_callback");
				requestTokenCallbacks.put(token, callback);
				send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + token
						+ "secret&oauth_callback_confirmed=true");
			} else if (path.endsWith("/oauth/authenticate") || path.endsWith("/oauth/authorize")) {
				String token = params.get("oauth_token");
				String callback = requestTokenCallbacks.get(token);
				if (callback == null) {
					send(exchange, 401, "text/plain", "unknown request token");
				} else {
					String location = callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
							+ "&oauth_verifier=verifier" + token;
					exchange.getResponseHeaders().set("Location", location);
					send(exchange, 302, "text/html", "<a href=\"" + location + "\">continue</a>");
				}
			} else if (path.endsWith("/oauth/access_token")) {
				// Any request token this server issued is exchanged without any check of
				// oauth_verifier, which Twitter requires under OAuth 1.0a; the token is then
				// removed, so each one can be exchanged only once.
				String requestToken = oauth.get("oauth_token");
				if (requestToken == null || !requestTokenCallbacks.containsKey(requestToken)) {
					send(exchange, 401, "text/plain", "unknown request token");
				} else {
					requestTokenCallbacks.remove(requestToken);
					String token = "access" + nextToken++;
					accessTokens.put(token, signInUser);
					send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + token
							+ "secret&user_id=" + Math.abs(signInUser.hashCode()) + "&screen_name=" + signInUser);
				}
			} else if (path.endsWith("/account/verify_credentials.json")) {
				String user = accessTokens.get(oauth.get("oauth_token"));
				if (user == null) {
					send(exchange, 401, "application/json", "{\"errors\":[{\"message\":\"Invalid token\",\"code\":89}]}");
				} else {
					send(exchange, 200, "application/json", user(user).toString());
				}
			} else if (path.endsWith("/statuses/user_timeline.json")) {
				// count, since_id and max_id are ignored, so every status of the name comes back,
				// newest first, while Twitter returns 20 by default.
				String screenName = params.get("screen_name");
				JsonArray array = new JsonArray();
				for (Status s : newestFirst()) {
					if (s.screenName.equalsIgnoreCase(screenName)) {
						array.add(json(s));
					}
				}
				send(exchange, 200, "application/json", array.toString());
			} else if (path.endsWith("/search/tweets.json")) {
				// This is a plain case-insensitive substring match with no search operators; a
				// missing q matches every status instead of giving the error Twitter returns.
				String q = params.get("q") == null ? "" : params.get("q").toLowerCase(Locale.US);
				JsonArray array = new JsonArray();
				for (Status s : newestFirst()) {
					if (s.text.toLowerCase(Locale.US).contains(q)) {
						array.add(json(s));
					}
				}
				JsonObject meta = new JsonObject();
				// max_id is the next id to be issued rather than the id of the newest result, and
				// refresh_url is empty.
				meta.addProperty("max_id", nextId);
				meta.addProperty("since_id", 0);
				meta.addProperty("refresh_url", "");
				meta.addProperty("count", array.size());
				meta.addProperty("completed_in", 0.01);
				meta.addProperty("query", params.get("q"));
				JsonObject result = new JsonObject();
				result.add("statuses", array);
				result.add("search_metadata", meta);
				send(exchange, 200, "application/json", result.toString());
			} else if (path.endsWith("/statuses/update.json")) {
				// Text length and duplicate text are not checked, and a missing status parameter
				// stores null text; Twitter rejects all three.
				String user = accessTokens.get(oauth.get("oauth_token"));
				if (user == null) {
					send(exchange, 401, "application/json", "{\"errors\":[{\"message\":\"Invalid token\",\"code\":89}]}");
				} else {
					send(exchange, 200, "application/json", json(addStatus(user, params.get("status"))).toString());
				}
			} else {
				send(exchange, 404, "application/json", "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}");
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private synchronized List<Status> newestFirst() {
		List<Status> list = new ArrayList<Status>();
		for (int i = statuses.size() - 1; i >= 0; i--) {
			list.add(statuses.get(i));
		}
		return list;
	}

	private static String date(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	private static JsonObject user(String screenName) {
		JsonObject user = new JsonObject();
		long id = Math.abs(screenName.hashCode());
		user.addProperty("id", id);
		user.addProperty("id_str", String.valueOf(id));
		user.addProperty("name", screenName);
		user.addProperty("screen_name", screenName);
		user.addProperty("created_at", date(new Date(0)));
		return user;
	}

	private static JsonObject json(Status s) {
		JsonObject status = new JsonObject();
		status.addProperty("id", s.id);
		status.addProperty("id_str", String.valueOf(s.id));
		status.addProperty("text", s.text);
		status.addProperty("created_at", date(s.createdAt));
		status.add("user", user(s.screenName));
		return status;
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null || query.length() == 0) {
			return params;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	// OAuth oauth_token="x", oauth_callback="y", ...
	private static Map<String, String> parseAuthorization(String header) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (header == null || !header.startsWith("OAuth ")) {
			return values;
		}
		for (String part : header.substring(6).split(",")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				String value = part.substring(eq + 1).trim();
				if (value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				values.put(part.substring(0, eq).trim(), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return values;
	}
}
