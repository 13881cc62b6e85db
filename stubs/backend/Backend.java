// Stand-in for the app's HTTP backend (the builders' marketplace server, which cannot be had): every call the app makes, computed from the seed data in stubs/backend/data.
// Under twitter/ it also stands in for the few Twitter API paths that twitter4j calls for the app's Twitter share.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Path = endpoint name, query (and a POST's form body) = name=value pairs. What users do (accounts, tokens,
 * favourites, comments, ratings, likes, recently viewed, feedback, requests, shares) is kept in memory while it runs.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=backend.Backend -Dexec.classpathScope=test -Dexec.args=8765
 */
public class Backend {

	static final Path DATA = Paths.get("stubs/backend/data");
	static final String KEY = "r8Vq2LmX5tPz9KdW";
	static final int PAGE_SIZE = 5;
	static final String EXPIRED = "Your session has expired. Please log in again.";

	private final HttpServer server;
	private final JSONObject common;
	private final Map<String, JSONObject> apps, builders, projects, users;
	private final List<JSONObject> comments = new ArrayList<>();
	/** proj id -> user id -> rating / like flag. */
	private final Map<String, Map<String, Double>> ratings = new HashMap<>();
	private final Map<String, Map<String, Integer>> likes = new HashMap<>();
	private final Map<String, List<JSONObject>> records = new HashMap<>();
	/** Twitter: request token -> {callback, verifier}; access tokens given out. */
	private final Map<String, String[]> requestTokens = new HashMap<>();
	private final Set<String> accessTokens = new HashSet<>();
	private String version;
	private volatile boolean down;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("Backend listening on http://localhost:" + port + "/");
	}

	/** Loads the seed data and serves it on localhost:port. */
	public static Backend start(int port) throws Exception {
		return new Backend(port);
	}

	private Backend(int port) throws Exception {
		common = new JSONObject(read("common.json"));
		version = common.getString("version");
		apps = byId("apps.json", "app_id");
		builders = byId("builders.json", "id");
		projects = byId("projects.json", "proj_id");
		users = byId("users.json", "user_id");
		JSONArray seed = new JSONArray(read("comments.json"));
		for (int i = 0; i < seed.length(); i++) comments.add(seed.getJSONObject(i));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	/** Operator: blocks an app; its check_app_status answers "Block" with this message. */
	public synchronized void block(String appId, String message) throws JSONException {
		apps.get(appId).put("blocked", true).put("block_message", message);
	}

	public synchronized void unblock(String appId) throws JSONException {
		apps.get(appId).put("blocked", false);
	}

	/** Operator: takes an app's partners off; get_partner then answers with a sticky note. */
	public synchronized void removePartners(String appId) {
		apps.get(appId).remove("partners");
	}

	/** Operator: takes the server down (every request answers 503 Service Unavailable) or brings it back. */
	public void setDown(boolean isDown) {
		down = isDown;
	}

	/** Operator: publishes a new Android version (get_current_app_version). */
	public synchronized void setVersion(String newVersion) {
		version = newVersion;
	}

	/** What was recorded: "feedback", "site_visit", "service_request", "tell_a_friend", "project_share", "tweet". */
	public synchronized List<JSONObject> records(String kind) {
		return new ArrayList<>(records.computeIfAbsent(kind, k -> new ArrayList<>()));
	}

	/** AES/CBC/PKCS5Padding, zero IV, standard Base64: as the app encrypts its parameters. */
	public static String encrypt(String plain) {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String decrypt(String value) throws Exception {
		if (value == null) return "";
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(value)), "UTF-8");
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(new byte[16]));
		return c;
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(DATA.resolve(name)), "UTF-8");
	}

	private static Map<String, JSONObject> byId(String file, String idKey) throws Exception {
		Map<String, JSONObject> map = new LinkedHashMap<>();
		JSONArray array = new JSONArray(read(file));
		for (int i = 0; i < array.length(); i++) map.put(array.getJSONObject(i).getString(idKey), array.getJSONObject(i));
		return map;
	}

	private void handle(HttpExchange x) throws IOException {
		if (down) {
			x.sendResponseHeaders(503, -1);
			x.close();
			return;
		}
		String path = x.getRequestURI().getRawPath().substring(1);
		String base = "http://" + x.getRequestHeaders().getFirst("Host") + "/";
		Map<String, String> q = new HashMap<>();
		String query = x.getRequestURI().getRawQuery();
		if (query != null) putPairs(query, q);
		if (path.startsWith("twitter/")) {
			twitter(x, path.substring(8), q);
			return;
		}
		if (x.getRequestMethod().equals("POST")) putPairs(new String(x.getRequestBody().readAllBytes(), "UTF-8"), q);
		String type = "application/json; charset=utf-8";
		byte[] body = null;
		try {
			if (path.matches("(img|files)/\\w+/[a-z_]+\\d*\\.(png|pdf)")) {
				String name = path.substring(path.lastIndexOf('/') + 1);
				Path file = DATA.resolve(path.substring(0, path.indexOf('/'))).resolve(name.replaceAll("\\d+\\.", "."));
				if (Files.exists(file)) body = Files.readAllBytes(file);
				type = name.endsWith(".pdf") ? "application/pdf" : "image/png";
			} else if (path.startsWith("page/")) {
				String html = page(path.substring(5), base);
				if (html != null) body = html.getBytes("UTF-8");
				type = "text/html; charset=utf-8";
			} else {
				Object reply;
				synchronized (this) {
					reply = call(path, q, base);
				}
				if (reply != null) body = reply.toString().getBytes("UTF-8");
			}
		} catch (Exception e) {
			body = ("{\"res_type\":\"Error\",\"msg\":" + JSONObject.quote("Bad request: " + e) + "}").getBytes("UTF-8");
		}
		int status = 200;
		if (body == null) {
			status = 404;
			type = "text/plain";
			body = "Not found".getBytes("UTF-8");
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	/** Adds the name=value pairs of a query string or form body, decoded. */
	private static void putPairs(String pairs, Map<String, String> q) throws IOException {
		for (String pair : pairs.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** Twitter's API: twitter4j POSTs form bodies, signed with an OAuth Authorization header. */
	private void twitter(HttpExchange x, String call, Map<String, String> q) throws IOException {
		putPairs(new String(x.getRequestBody().readAllBytes(), "UTF-8"), q);
		// The OAuth header values are only copied into the parameters. The oauth_signature,
		// consumer key, timestamp and nonce are never checked, unlike Twitter, which rejects a
		// request whose signature does not verify.
		Matcher oauth = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"").matcher(String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
		while (oauth.find()) q.putIfAbsent(oauth.group(1), URLDecoder.decode(oauth.group(2), "UTF-8"));
		String[] reply;
		try {
			synchronized (this) {
				reply = twitterReply(call, q);
			}
		} catch (JSONException e) {
			reply = null;
		}
		if (reply == null) reply = new String[] { "404", "text/plain", "Not found" };
		x.getResponseHeaders().set(reply[0].equals("302") ? "Location" : "Content-Type", reply[1]);
		byte[] body = reply[2].getBytes("UTF-8");
		x.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * OAuth 1.0a sign-in, where the authorize page lets the user allow the app and sends the browser back to
	 * its callback with a verifier, then statuses/update, which records the tweet ("tweet").
	 * Answers {status, content type or Location, body}.
	 */
	private String[] twitterReply(String call, Map<String, String> q) throws JSONException {
		String text = "text/plain", json = "application/json; charset=utf-8", token = q.getOrDefault("oauth_token", "");
		String[] request = requestTokens.get(token);
		switch (call) {
		case "oauth/request_token": {
			// Both secrets are random and never stored, so nothing later is checked against them.
			// Twitter ties each token secret to its token and uses it when it verifies later
			// signatures.
			String newToken = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
			requestTokens.put(newToken, new String[] { q.get("oauth_callback"), null });
			return new String[] { "200", text, "oauth_token=" + newToken + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true" };
		}
		case "oauth/authorize":
			if (request == null) return new String[] { "401", text, "Invalid request token." };
			// Authorize answers at once with a redirect that carries a new verifier. Twitter
			// instead shows a sign-in and consent page and redirects only after the user allows
			// the app.
			request[1] = UUID.randomUUID().toString();
			return new String[] { "302", request[0] + "?oauth_token=" + token + "&oauth_verifier=" + request[1], "" };
		case "oauth/access_token": {
			if (request == null || request[1] == null || !request[1].equals(q.get("oauth_verifier"))) return new String[] { "401", text, "Invalid verifier." };
			requestTokens.remove(token);
			String accessToken = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
			accessTokens.add(accessToken);
			// The screen_name is always this fixed value and no user_id is sent. Twitter's access
			// token reply names the account that authorized the app.
			return new String[] { "200", text, "oauth_token=" + accessToken + "&oauth_token_secret=" + secret + "&screen_name=rudra_user" };
		}
		case "statuses/update.json":
			// No length limit is checked here, so any status text is accepted. Twitter refuses a
			// status over its character limit.
			if (!accessTokens.contains(token))
				return new String[] { "401", json, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}" };
			// A duplicate is caught only for the same access token and the same text, and each
			// sign-in gives a new token. Twitter's duplicate check is per account, so a repeat
			// after a fresh sign-in is refused there but accepted here.
			for (JSONObject tweet : records("tweet"))
				if (tweet.getString("oauth_token").equals(token) && tweet.getString("status").equals(q.get("status")))
					return new String[] { "403", json, "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}" };
			record("tweet", null, q, "oauth_token", "status");
			// The id is the count of tweets recorded so far (1 for the first) and only id and text
			// are sent. Twitter's status object also has id_str, created_at, the user and more,
			// and its ids are not small counters.
			return new String[] { "200", json, new JSONObject().put("id", records("tweet").size()).put("text", q.get("status")).toString() };
		default:
			return null;
		}
	}

	private Object call(String endpoint, Map<String, String> q, String base) throws Exception {
		if (endpoint.startsWith("graph/")) // the sign-in stand-in's profile picture look-up
			return new JSONObject().put("data", new JSONObject().put("url", base + "img/fb/user.png?1"));
		if (endpoint.equals("get_current_app_version"))
			return new JSONObject().put("Platform", new JSONObject().put("Android", new JSONObject().put("version", version)));
		if (endpoint.equals("get_social_network")) return data("social_network", common.getJSONArray("social_network"));
		if (endpoint.equals("get_template_enquiry_social_share")) return data("template", new JSONArray().put(common.getJSONObject("template")));
		if (endpoint.equals("get_cities")) return data("cities", new JSONArray(distinct(projects.values(), null)));
		if (endpoint.equals("get_areas")) {
			TreeSet<String> areas = distinct(projects.values(), q.getOrDefault("city_name", ""));
			return areas.isEmpty() ? msg("MsgShow", "No areas found for " + q.get("city_name") + ".") : data("areas", new JSONArray(areas));
		}
		if (endpoint.equals("reset_user_password")) {
			JSONObject u = byEmail(decrypt(q.get("user_email")));
			if (u == null) return msg("Failed", "No account is registered with this e-mail address.");
			u.put("password", decrypt(q.get("authentication_key")));
			return msg("MsgShow", "Your password has been reset. Please log in with your new password.");
		}
		if (endpoint.startsWith("get_pbi_") && !endpoint.equals("get_pbi_by_app") || endpoint.equals("get_project_detail") || endpoint.equals("get_project_reviews"))
			return projectCall(endpoint, q, base);
		if (endpoint.equals("save_update_user_comment") || endpoint.equals("save_delete_user_comment")) {
			JSONObject u = byToken(decrypt(q.get("token")));
			if (u == null) return msg("MsgShow", EXPIRED);
			JSONObject c = find(comments, "id", q.get("comment_id"));
			if (c == null || !c.getString("user").equals(u.getString("user_id"))) return msg("Error", "No such comment.");
			if (endpoint.equals("save_update_user_comment")) {
				c.put("text", q.get("user_comment")).put("date", LocalDate.now().toString());
				return msg("MsgShow", "Your comment has been updated.");
			}
			comments.remove(c);
			return commentsOf(u, base).length() == 0 ? sticky("No comments", "Your comments on projects will appear here.")
					: msg("MsgNoDisplay", "Your comment has been deleted.");
		}
		if (endpoint.startsWith("get_recently") || endpoint.contains("user_favorite") || endpoint.contains("user_comment")
				|| endpoint.startsWith("save_user_") || endpoint.equals("change_password") || endpoint.equals("save_add_user_feedback"))
			return userCall(endpoint, q, base);
		JSONObject app = apps.get(decrypt(q.get("app_id")));
		if (app == null) return msg("MsgShow", "This app is not known to the server.");
		return appCall(endpoint, app, q, base);
	}

	/** Calls about one app (its id is in the query). */
	private Object appCall(String endpoint, JSONObject app, Map<String, String> q, String base) throws Exception {
		String appId = app.getString("app_id");
		List<JSONObject> appProjects = new ArrayList<>();
		for (JSONObject p : projects.values())
			if (strings(app.getJSONArray("builders")).contains(p.getString("builder"))) appProjects.add(p);
		switch (endpoint) {
		case "get_app_info": {
			JSONObject info = pick(app, "app_id", "app_name", "support_email", "bundle_id", "flurry_api_key_android");
			JSONObject pages = app.getJSONObject("pages");
			info.put("about_us", base + "page/app" + appId + "/about.html");
			info.put("privacy_policy", pages.has("privacy") ? base + "page/app" + appId + "/privacy.html" : JSONObject.NULL);
			info.put("terms_conditions", pages.has("terms") ? base + "page/app" + appId + "/terms.html" : JSONObject.NULL);
			info.put("app_logo_url", base + "img/app" + appId + "/logo.png?1");
			info.put("parse_application_id", JSONObject.NULL).put("parse_client_key", JSONObject.NULL);
			JSONArray carousel = new JSONArray();
			for (String id : strings(app.getJSONArray("carousel"))) {
				JSONObject p = projects.get(id);
				carousel.put(pick(p, "proj_id", "proj_name").put("walkthrough", p.opt("walkthrough") == null ? JSONObject.NULL : p.get("walkthrough"))
						.put("image_url", base + "img/" + id + "/carousel.png?1"));
			}
			return data("app_info", new JSONArray().put(info.put("carousel", carousel)));
		}
		case "get_tips_and_help": {
			JSONArray tips = new JSONArray();
			for (int i = 1; i <= app.optInt("tips"); i++) tips.put(base + "img/app" + appId + "/tip" + i + ".png?1");
			return data("tips_and_help", tips);
		}
		case "check_app_status":
			return app.optBoolean("blocked") ? msg("MsgHidden", app.getString("block_message")).put("action", "Block")
					: msg("MsgHidden", "The app is available.").put("action", "Unblock");
		case "user_login": {
			JSONObject u = byEmail(decrypt(q.get("user_email")));
			if (u == null || !decrypt(q.get("authentication_key")).equals(u.optString("password", null)))
				return msg("MsgShow", "Invalid e-mail or password.");
			return login(u, false, base);
		}
		case "user_registration": {
			String email = decrypt(q.get("user_email"));
			if (byEmail(email) != null) return msg("MsgShow", "This e-mail address is already registered.");
			return login(newUser(q.get("full_name"), email).put("password", decrypt(q.get("authentication_key"))), false, base);
		}
		case "social_login": {
			String mode = q.get("authentication_mode"), socialId = decrypt(q.get("social_id"));
			for (JSONObject u : users.values())
				if (mode.equals(u.optString("mode")) && socialId.equals(u.optString("social_id"))) return login(u, false, base);
			JSONObject u = newUser(q.get("full_name"), decrypt(q.get("user_email")));
			return login(u.put("mode", mode).put("social_id", socialId).put("photo", q.getOrDefault("user_photo_url", "")), true, base);
		}
		case "get_app_notifications": {
			JSONArray list = new JSONArray(), seed = app.optJSONArray("notifications");
			for (int i = 0; seed != null && i < seed.length(); i++) {
				JSONObject n = seed.getJSONObject(i);
				list.put(new JSONObject().put("message", n.getString("text").replace("{base}", base)).put("sent_on", day(n.getString("date"))));
			}
			return list.length() == 0 ? sticky("No notifications", "News about new projects and offers will appear here.") : data("app_notification", list);
		}
		case "get_builder_list": {
			JSONArray list = new JSONArray();
			for (String id : strings(app.getJSONArray("builders")))
				list.put(new JSONObject().put("proj_owner_id", id).put("builder_display_name", builders.get(id).getString("name"))
						.put("builder_logo_url", base + "img/b" + id + "/logo.png?1"));
			return data("brand_list", list);
		}
		case "get_pbi_by_app":
			return pbiList(appProjects, base);
		case "get_ebrochure": {
			JSONArray list = new JSONArray();
			for (JSONObject p : appProjects)
				if (p.optBoolean("brochure")) list.put(pbi(p, base).put("proj_ebrochure", base + "files/" + p.getString("proj_id") + "/brochure.pdf?1"));
			return list.length() == 0 ? sticky("No e-brochures", "Brochures of our projects will appear here.") : data("proj_basic_info", list);
		}
		case "get_customer_center":
			if (!app.has("customer_center")) return msg("MsgShow", "Customer care is not offered in this app.");
			return data("customer_center", new JSONArray().put(new JSONObject(app.getJSONObject("customer_center").toString().replace("{base}", base))));
		case "get_partner": {
			JSONObject partners = new JSONObject(), counts = app.optJSONObject("partners");
			if (counts == null) return sticky("No partners yet", "Our banking, channel and group partners will appear here.");
			for (String group : counts == null ? new ArrayList<String>() : new ArrayList<>(counts.keySet())) {
				JSONArray logos = new JSONArray();
				for (int i = 1; i <= counts.getInt(group); i++) logos.put(base + "img/" + group + "/partner" + i + ".png?1");
				partners.put(group, logos);
			}
			return data("Partners", partners);
		}
		case "get_media_image_and_video":
		case "get_media_news_and_updates": {
			boolean media = endpoint.equals("get_media_image_and_video");
			JSONArray all = app.optJSONArray(media ? "media" : "news"), page = new JSONArray();
			int size = all == null ? 0 : all.length(), from = (Integer.parseInt(q.get("page_no")) - 1) * PAGE_SIZE;
			for (int i = from; i < Math.min(size, from + PAGE_SIZE); i++) {
				JSONObject m = all.getJSONObject(i);
				if (media) {
					String image = base + "img/m" + (i + 1) + "/media.png?1";
					page.put(new JSONObject().put("media_type", m.has("video") ? "Video" : "Image").put("media_url", m.optString("video", image))
							.put("media_thumb", m.has("video") ? image : "").put("media_short_desc", m.getString("desc"))
							.put("create_date_time", LocalDateTime.parse(m.getString("date")).format(DateTimeFormatter.ofPattern("d MMM yyyy hh:mm a", Locale.ENGLISH))));
				} else {
					page.put(new JSONObject().put("news_title", m.getString("title")).put("media_short_desc", m.getString("desc"))
							.put("media_url", m.has("page") ? base + "page/app" + appId + "/" + m.getString("page") + ".html" : "")
							.put("create_date_time", day(m.getString("date"))));
				}
			}
			if (size == 0) return sticky(media ? "No media yet" : "No news yet", (media ? "Photos and videos" : "News and updates") + " will appear here.").put("next_page", false);
			return data(media ? "media_image_video" : "news_and_updates", page).put("next_page", from + PAGE_SIZE < size);
		}
		case "submit_site_visit_request":
			record("site_visit", app, q, "full_name", "phone_number", "message");
			return msg("Data", "Thank you, " + q.get("full_name") + ". We will call you on " + q.get("phone_number") + " to fix your site visit.");
		case "submit_service_request":
			record("service_request", app, q, "full_name", "registration_number", "unit_number", "email_address", "flag_wl", "flag_pr", "flag_dl", "flag_erp",
					"flag_other", "other_message");
			return msg("Data", "Your service request for unit " + q.get("unit_number") + " is registered as SR-" + records.get("service_request").size() + ".");
		case "save_add_tell_a_friend":
		case "save_add_social_sharing_data": {
			String userId = q.getOrDefault("user_id", "");
			if (!userId.isEmpty() && user(q) == null) return msg("MsgShow", EXPIRED);
			int network = Integer.parseInt(q.get("networks_id"));
			if (network < 1 || network > 6) return msg("Error", "Unknown network.");
			boolean app4Share = endpoint.equals("save_add_tell_a_friend");
			if (!app4Share && !projects.containsKey(q.get("proj_id"))) return msg("Error", "Unknown project.");
			record(app4Share ? "tell_a_friend" : "project_share", app, q, "user_id", "networks_id", "proj_id");
			return msg("MsgHidden", "Shared.");
		}
		default:
			return null;
		}
	}

	/** Calls of a logged-in user: user_id plus that user's current token. */
	private Object userCall(String endpoint, Map<String, String> q, String base) throws Exception {
		JSONObject u = user(q);
		if (u == null) return msg("MsgShow", EXPIRED);
		String userId = u.getString("user_id");
		JSONObject p = projects.get(q.get("proj_id"));
		JSONArray favorites = list(u, "favorites");
		switch (endpoint) {
		case "get_recently_viewed_listing":
		case "get_user_favorites": {
			boolean viewed = endpoint.startsWith("get_recently");
			JSONArray list = new JSONArray();
			for (String id : strings(list(u, viewed ? "viewed" : "favorites"))) list.put(pbi(projects.get(id), base));
			if (list.length() == 0)
				return viewed ? sticky("Nothing viewed yet", "Projects you open will appear here.") : sticky("No favourites", "Projects you add to your favourites will appear here.");
			return data(viewed ? "recently_viewed_listing" : "user_favorite", list);
		}
		case "save_add_user_favorite":
			if (p == null) return msg("Error", "Unknown project.");
			if (strings(favorites).contains(p.getString("proj_id"))) return msg("MsgShow", p.getString("proj_name") + " is already in your favourites.");
			favorites.put(p.getString("proj_id"));
			return msg("MsgShow", p.getString("proj_name") + " has been added to your favourites.");
		case "save_delete_user_favorite":
			for (int i = favorites.length() - 1; i >= 0; i--) if (favorites.getString(i).equals(q.get("proj_id"))) favorites.remove(i);
			return favorites.length() == 0 ? sticky("No favourites", "Projects you add to your favourites will appear here.")
					: msg("MsgNoDisplay", "Removed from your favourites.");
		case "save_add_user_comment":
			if (p == null || q.getOrDefault("user_comment", "").trim().isEmpty()) return msg("Error", "Unknown project or empty comment.");
			int next = 1;
			for (JSONObject c : comments) next = Math.max(next, Integer.parseInt(c.getString("id")) + 1);
			comments.add(new JSONObject().put("id", String.valueOf(next)).put("user", userId).put("proj", p.getString("proj_id"))
					.put("text", q.get("user_comment").trim()).put("date", LocalDate.now().toString()));
			return msg("MsgNoDisplay", "Your comment has been posted.");
		case "get_user_comments": {
			JSONArray list = commentsOf(u, base);
			return list.length() == 0 ? sticky("No comments", "Your comments on projects will appear here.") : data("user_comment", list);
		}
		case "save_user_like": {
			int flag = Integer.parseInt(q.get("like_flag"));
			if (p == null || Math.abs(flag) > 1) return msg("Error", "Unknown project or like flag.");
			likes.computeIfAbsent(p.getString("proj_id"), k -> new HashMap<>()).put(userId, flag);
			return msg("MsgHidden", "Saved.");
		}
		case "save_user_rating": {
			double rating = Double.parseDouble(q.get("user_rating"));
			if (p == null || rating < 0 || rating > 5) return msg("Error", "A rating is between 0 and 5.");
			Map<String, Double> byUser = ratings.computeIfAbsent(p.getString("proj_id"), k -> new HashMap<>());
			if (rating == 0) byUser.remove(userId); // 0 takes the user's rating back
			else byUser.put(userId, rating);
			return msg("MsgHidden", "Your rating has been saved.");
		}
		case "change_password":
			if (!decrypt(q.get("old_authentication_key")).equals(u.optString("password", null))) return msg("MsgShow", "Your old password is not correct.");
			u.put("password", decrypt(q.get("new_authentication_key")));
			return msg("MsgShow", "Your password has been changed.");
		case "save_add_user_feedback":
			record("feedback", apps.get(decrypt(q.get("app_id"))), q, "user_id", "user_feedback");
			return msg("MsgShow", "Thank you for your feedback.");
		default:
			return null;
		}
	}

	/** Project lists and a project's detail and reviews: open to guests. */
	private Object projectCall(String endpoint, Map<String, String> q, String base) throws Exception {
		List<JSONObject> list = new ArrayList<>(projects.values());
		switch (endpoint) {
		case "get_pbi_by_builder":
			for (JSONObject p : projects.values()) if (!p.getString("builder").equals(q.get("project_owner_id"))) list.remove(p);
			return pbiList(list, base);
		case "get_pbi_by_top_rated": {
			Map<JSONObject, Double> rank = new HashMap<>(); // best average first, then the most ratings
			for (JSONObject p : projects.values())
				if (ratingsOf(p).isEmpty()) list.remove(p);
				else rank.put(p, average(p) * 1000 + ratingsOf(p).size());
			list.sort(Comparator.comparingDouble(p -> -rank.get(p)));
			return pbiList(list, base);
		}
		case "get_pbi_by_custom_search": { // the search screen's filters; no match is an empty list, as the results screen reads it
			JSONArray found = new JSONArray();
			for (JSONObject p : list) if (matches(p, q)) found.put(pbi(p, base));
			return data("proj_basic_info", found);
		}
		case "get_pbi_by_loc_nearby": {
			double lat = Double.parseDouble(q.get("current_latitude")), lng = Double.parseDouble(q.get("current_longitude"));
			double km = Double.parseDouble(q.get("distance"));
			Map<JSONObject, Double> distance = new HashMap<>();
			for (JSONObject p : list)
				if (p.has("latitude")) distance.put(p, distanceKm(lat, lng, p.getDouble("latitude"), p.getDouble("longitude")));
			list.removeIf(p -> !distance.containsKey(p) || distance.get(p) > km);
			list.sort(Comparator.comparingDouble(distance::get));
			JSONArray near = new JSONArray();
			for (JSONObject p : list) near.put(pbi(p, base).put("distance", String.format(Locale.ROOT, "%.1f", distance.get(p))));
			return data("proj_basic_info", near);
		}
		default:
		}
		JSONObject p = projects.get(q.get("proj_id"));
		if (p == null) return msg("MsgShow", "This project is no longer listed.");
		String id = p.getString("proj_id");
		List<JSONObject> reviews = new ArrayList<>();
		for (JSONObject c : comments) if (c.getString("proj").equals(id)) reviews.add(0, c);
		if (endpoint.equals("get_project_reviews")) {
			int from = (Integer.parseInt(q.get("page_no")) - 1) * PAGE_SIZE;
			if (from >= reviews.size()) return sticky("No reviews yet", "Be the first to review " + p.getString("proj_name") + ".");
			JSONArray page = new JSONArray();
			for (JSONObject c : reviews.subList(from, Math.min(reviews.size(), from + PAGE_SIZE))) {
				JSONObject author = users.get(c.getString("user"));
				page.put(new JSONObject().put("user_id", c.getString("user")).put("user_name", author.getString("full_name"))
						.put("photo_url", photo(author, base)).put("user_comment", c.getString("text")).put("commented_on", day(c.getString("date"))));
			}
			return data("project_review", page).put("proj_id", id).put("next_page", from + PAGE_SIZE < reviews.size() ? "True" : "False");
		}
		// get_project_detail: a logged-in user's call also records the project as recently viewed
		JSONObject u = q.getOrDefault("user_id", "").isEmpty() ? null : user(q);
		JSONObject info = pick(p, "proj_id", "proj_name", "proj_type", "proj_city", "proj_area");
		info.put("builder_display_name", builders.get(p.getString("builder")).getString("name"));
		info.put("proj_latitude", p.has("latitude") ? p.get("latitude").toString() : JSONObject.NULL);
		info.put("proj_longitude", p.has("longitude") ? p.get("longitude").toString() : JSONObject.NULL);
		info.put("layout_plan_north_direction", p.has("north") ? p.get("north").toString() : JSONObject.NULL);
		String img = base + "img/" + id + "/";
		info.put("thumb", new JSONArray().put(img + "thumb.png?1")).put("about_background", new JSONArray().put(img + "about.png?1"));
		for (String section : new String[] {"description", "facts", "highlights", "specifications"})
			if (!section.startsWith("h") && !section.startsWith("s") || p.has(section))
				info.put(section, new JSONArray().put(base + "page/" + id + "/" + section + ".html"));
		JSONArray layout = new JSONArray();
		for (int i = 1; i <= p.optInt("layout"); i++) layout.put(img + "layout" + i + ".png?1");
		info.put("project_layout_plan", layout);
		String[][] pairs = {{"floor", "project_floor_plans", "floor"}, {"photos", "project_showcase", "photo"}, {"progress", "development_progress", "progress"},
				{"prices", "price_list", "price"}};
		for (String[] pair : pairs) {
			JSONArray texts = p.optJSONArray(pair[0]), list2 = new JSONArray();
			for (int i = 0; texts != null && i < texts.length(); i++)
				list2.put(new JSONArray().put(img + pair[2] + (i + 1) + ".png?1").put(texts.getString(i)));
			info.put(pair[1], list2);
		}
		if (p.optBoolean("brochure")) info.put("e-brochure", new JSONArray().put(base + "files/" + id + "/brochure.pdf?1"));
		for (String[] pair : new String[][] {{"call", "project_enquiry_Call"}, {"sms", "project_enquiry_SMS"}, {"email", "project_enquiry_Email"}, {"loan", "loan_enquiry"}})
			if (p.has(pair[0])) info.put(pair[1], p.get(pair[0]));
		int liked = 0, disliked = 0;
		for (int flag : likes.getOrDefault(id, new HashMap<>()).values()) {
			if (flag == 1) liked++;
			if (flag == -1) disliked++;
		}
		info.put("project_rating_likes", new JSONObject().put("avg_rating", String.format(Locale.ROOT, "%.1f", average(p)))
				.put("total_likes", String.valueOf(p.getInt("likes") + liked)).put("total_dislikes", String.valueOf(p.getInt("dislikes") + disliked))
				.put("total_reviews", String.valueOf(reviews.size())).put("total_ratings", String.valueOf(ratingsOf(p).size())));
		info.put("added_to_fav_flag", "0");
		if (u != null) {
			String userId = u.getString("user_id");
			JSONArray viewed = list(u, "viewed");
			for (int i = viewed.length() - 1; i >= 0; i--) if (viewed.getString(i).equals(id)) viewed.remove(i);
			JSONArray updated = new JSONArray().put(id);
			for (int i = 0; i < viewed.length() && i < 9; i++) updated.put(viewed.get(i)); // newest first, ten at most
			u.put("viewed", updated);
			info.put("added_to_fav_flag", strings(list(u, "favorites")).contains(id) ? "1" : "0");
			Double rating = ratings.getOrDefault(id, new HashMap<>()).get(userId);
			info.put("user_rating_likes", new JSONObject().put("user_rating", rating == null ? "0" : rating.toString())
					.put("user_like_flag", String.valueOf(likes.getOrDefault(id, new HashMap<>()).getOrDefault(userId, 0))));
		}
		return data("project_info", new JSONArray().put(info));
	}

	/** The web pages the replies link to: an app's texts (page/app<id>/<name>.html) and a project's sections. */
	private String page(String path, String base) throws JSONException {
		String[] part = path.split("/");
		if (part.length != 2 || !part[1].endsWith(".html")) return null;
		String name = part[1].substring(0, part[1].length() - 5), title, body;
		synchronized (this) {
			if (part[0].startsWith("app") && apps.containsKey(part[0].substring(3))) {
				JSONObject app = apps.get(part[0].substring(3));
				if (!app.getJSONObject("pages").has(name)) return null;
				title = app.getString("app_name");
				body = "<p>" + app.getJSONObject("pages").getString(name) + "</p>";
			} else if (projects.containsKey(part[0])) {
				JSONObject p = projects.get(part[0]);
				title = p.getString("proj_name");
				if (name.equals("description")) body = "<p>" + p.getString("about") + "</p>";
				else if (name.equals("facts")) body = "<p>" + p.getString("proj_type") + " project by " + builders.get(p.getString("builder")).getString("name")
						+ " in " + p.getString("proj_area") + ", " + p.getString("proj_city") + ".</p>";
				else if (p.has(name)) body = "<ul><li>" + String.join("</li><li>", strings(p.getJSONArray(name))) + "</li></ul>";
				else return null;
			} else return null;
		}
		return "<html><head><title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
	}

	private JSONObject pbiList(List<JSONObject> list, String base) throws JSONException {
		if (list.isEmpty()) return sticky("No projects yet", "Projects will appear here as soon as they are listed.");
		JSONArray array = new JSONArray();
		for (JSONObject p : list) array.put(pbi(p, base));
		return data("proj_basic_info", array);
	}

	/** A project's basic info, as every list screen reads it. */
	private JSONObject pbi(JSONObject p, String base) throws JSONException {
		JSONObject o = pick(p, "proj_id", "proj_name", "proj_type", "proj_city", "proj_area");
		o.put("thumb_url", base + "img/" + p.getString("proj_id") + "/thumb.png?1");
		o.put("latitude", p.has("latitude") ? p.get("latitude").toString() : JSONObject.NULL);
		o.put("longitude", p.has("longitude") ? p.get("longitude").toString() : JSONObject.NULL);
		o.put("walkthrough", p.has("walkthrough") ? p.get("walkthrough") : JSONObject.NULL);
		return o.put("avg_rating", String.format(Locale.ROOT, "%.1f", average(p))).put("total_ratings", String.valueOf(ratingsOf(p).size()));
	}

	private JSONArray commentsOf(JSONObject u, String base) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject c : comments) {
			if (!c.getString("user").equals(u.getString("user_id"))) continue;
			JSONObject p = projects.get(c.getString("proj"));
			list.put(pick(p, "proj_id", "proj_name", "proj_type", "proj_city", "proj_area").put("proj_thumb_url", base + "img/" + p.getString("proj_id") + "/thumb.png?1")
					.put("comment_id", c.getString("id")).put("user_comment", c.getString("text")).put("commented_on", day(c.getString("date"))));
		}
		return list;
	}

	/**
	 * The custom search's filters, in the search screen's units: rate in thousands a sq ft (0 no minimum, 16 no
	 * maximum), super area in sq ft (under 500 any, 2500 no maximum), bedrooms (0 studio, 5 more than 4; not asked of
	 * commercial projects), possession in tenths of a year (under 5 ready, over 55 any), residential 1 or 0, and the
	 * city and area (empty: any). A unit of the project must have both the bedrooms and the area.
	 */
	private static boolean matches(JSONObject p, Map<String, String> q) throws JSONException {
		int minRate = Integer.parseInt(q.get("min_rate")), maxRate = Integer.parseInt(q.get("max_rate")), bedrooms = Integer.parseInt(q.get("bedrooms"));
		int minArea = Integer.parseInt(q.get("min_area")), maxArea = Integer.parseInt(q.get("max_area")), possession = Integer.parseInt(q.get("possession"));
		boolean residential = q.get("residential").equals("1"), unitFits = false;
		JSONArray units = p.getJSONArray("units");
		for (int i = 0; i < units.length(); i++) {
			int bhk = units.getJSONArray(i).getInt(0), sqft = units.getJSONArray(i).getInt(1);
			unitFits |= (!residential || (bedrooms > 4 ? bhk > 4 : bhk == bedrooms)) && (minArea < 500 || sqft >= minArea) && (maxArea >= 2500 || sqft <= maxArea);
		}
		double years = p.getDouble("possession");
		return unitFits && p.getString("proj_type").equals(residential ? "Residential" : "Commercial")
				&& (minRate == 0 || p.getInt("rate") >= minRate * 1000) && (maxRate == 16 || p.getInt("rate") <= maxRate * 1000)
				&& (possession > 55 || (possession < 5 ? years == 0 : years <= possession / 10.0))
				&& (q.get("city_name").isEmpty() || p.getString("proj_city").equalsIgnoreCase(q.get("city_name")))
				&& (q.get("area_name").isEmpty() || p.getString("proj_area").equalsIgnoreCase(q.get("area_name")));
	}

	/** Great-circle distance in km (haversine, mean earth radius). */
	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.sqrt(a));
	}

	/** The seed's earlier ratings plus the users' ratings made while the server runs. */
	private List<Double> ratingsOf(JSONObject p) throws JSONException {
		List<Double> all = new ArrayList<>();
		JSONArray seed = p.getJSONArray("ratings");
		for (int i = 0; i < seed.length(); i++) all.add(seed.getDouble(i));
		all.addAll(ratings.getOrDefault(p.getString("proj_id"), new HashMap<>()).values());
		return all;
	}

	private double average(JSONObject p) throws JSONException {
		return ratingsOf(p).stream().mapToDouble(Double::doubleValue).average().orElse(0);
	}

	private TreeSet<String> distinct(Iterable<JSONObject> list, String city) throws JSONException {
		TreeSet<String> names = new TreeSet<>();
		for (JSONObject p : list)
			if (city == null) names.add(p.getString("proj_city"));
			else if (p.getString("proj_city").equalsIgnoreCase(city)) names.add(p.getString("proj_area"));
		return names;
	}

	private JSONObject user(Map<String, String> q) throws Exception {
		JSONObject u = users.get(q.getOrDefault("user_id", ""));
		return u != null && u.has("token") && u.getString("token").equals(decrypt(q.get("token"))) ? u : null;
	}

	private JSONObject byToken(String token) {
		for (JSONObject u : users.values()) if (token.equals(u.optString("token", null))) return u;
		return null;
	}

	private JSONObject byEmail(String email) {
		for (JSONObject u : users.values()) if (email.equalsIgnoreCase(u.optString("email"))) return u;
		return null;
	}

	private JSONObject newUser(String name, String email) throws JSONException {
		String id = String.valueOf(users.size() + 1);
		JSONObject u = new JSONObject().put("user_id", id).put("full_name", name).put("email", email);
		users.put(id, u);
		return u;
	}

	private JSONObject login(JSONObject u, boolean firstLogin, String base) throws JSONException {
		u.put("token", UUID.randomUUID().toString());
		JSONObject info = pick(u, "user_id", "token", "full_name", "email").put("user_photo_url", photo(u, base));
		if (u.has("social_id")) info.put("first_login", firstLogin);
		return data("user_info", new JSONArray().put(info));
	}

	private static String photo(JSONObject u, String base) throws JSONException {
		String photo = u.optString("photo");
		return photo.isEmpty() ? base + "img/u" + u.getString("user_id") + "/user.png?1" : photo;
	}

	private void record(String kind, JSONObject app, Map<String, String> q, String... keys) throws JSONException {
		JSONObject entry = new JSONObject().put("app_id", app == null ? "" : app.getString("app_id"));
		for (String key : keys) if (q.containsKey(key)) entry.put(key, q.get(key));
		records.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
	}

	private static List<String> strings(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
		return list;
	}

	private static JSONArray list(JSONObject o, String key) throws JSONException {
		if (!o.has(key)) o.put(key, new JSONArray());
		return o.getJSONArray(key);
	}

	private static JSONObject find(List<JSONObject> list, String key, String value) throws JSONException {
		for (JSONObject o : list) if (o.getString(key).equals(value)) return o;
		return null;
	}

	private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject o = new JSONObject();
		for (String key : keys) o.put(key, from.get(key));
		return o;
	}

	private static String day(String isoDate) {
		return LocalDate.parse(isoDate).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH));
	}

	private static JSONObject data(String key, Object value) throws JSONException {
		return new JSONObject().put("res_type", "Data").put(key, value);
	}

	private static JSONObject msg(String resType, String msg) throws JSONException {
		return new JSONObject().put("res_type", resType).put("msg", msg);
	}

	private static JSONObject sticky(String title, String desc) throws JSONException {
		return new JSONObject().put("res_type", "MsgStickyNote").put("msg_title", title).put("msg_desc", desc);
	}
}
