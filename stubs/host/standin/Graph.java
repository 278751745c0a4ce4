// Stand-in for Facebook's Graph API v2.2 (https://graph.facebook.com, not reachable here) and its http picture
// URLs: serves and changes the data of stubs/host/graph-data.json (system property standin.graph.data) in
// memory. me, search (type=page), {page}/feed|albums|events, {post or photo}/comments (GET, POST),
// {album}/photos, {event}/attending|declined; GET /{id}/picture[/file] answers a PNG square coloured by id.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Graph {

	static final String BASE = "https://graph.facebook.com/v2.2/";

	private static JSONObject me;
	private static final List<JSONObject> pages = new ArrayList<JSONObject>();
	/** page id -> posts, newest first; album id -> photos; page id -> albums, events */
	private static final Map<String, List<JSONObject>> feeds = new HashMap<String, List<JSONObject>>();
	private static final Map<String, List<JSONObject>> albums = new HashMap<String, List<JSONObject>>();
	private static final Map<String, List<JSONObject>> photos = new HashMap<String, List<JSONObject>>();
	private static final Map<String, List<JSONObject>> events = new HashMap<String, List<JSONObject>>();
	/** object id -> comments, oldest first */
	private static final Map<String, List<JSONObject>> comments = new HashMap<String, List<JSONObject>>();
	/** every known id -> its kind ("page", "post", "album", "photo", "event") */
	private static final Map<String, String> kinds = new HashMap<String, String>();
	/** post, album, photo or event id -> the page it belongs to */
	private static final Map<String, JSONObject> owners = new HashMap<String, JSONObject>();
	private static final Set<String> attending = new HashSet<String>();
	private static int commentCount;
	private static boolean loaded;

	private Graph() {
	}

	/** The data file: system property standin.graph.data, else stubs/host/graph-data.json. */
	public static String dataFile() {
		return System.getProperty("standin.graph.data", "stubs/host/graph-data.json");
	}

	/** Reads the data file again, dropping every change (posted comments, participations). */
	public static synchronized void reload() throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile())), StandardCharsets.UTF_8));
		me = data.getJSONObject("me");
		pages.clear();
		feeds.clear();
		albums.clear();
		photos.clear();
		events.clear();
		comments.clear();
		kinds.clear();
		owners.clear();
		attending.clear();
		commentCount = 0;
		kinds.put(me.getString("id"), "user");
		JSONArray pageArray = data.getJSONArray("pages");
		for (int i = 0; i < pageArray.length(); i++) {
			JSONObject page = pageArray.getJSONObject(i);
			String pageId = page.getString("id");
			pages.add(page);
			kinds.put(pageId, "page");
			feeds.put(pageId, read(data.getJSONObject("feeds").optJSONArray(pageId), "post", page));
			albums.put(pageId, read(data.getJSONObject("albums").optJSONArray(pageId), "album", page));
			events.put(pageId, read(data.getJSONObject("events").optJSONArray(pageId), "event", page));
			for (JSONObject album : albums.get(pageId)) {
				photos.put(album.getString("id"), read(data.getJSONObject("photos").optJSONArray(album.getString("id")), "photo", page));
			}
			Collections.sort(feeds.get(pageId), new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return b.optString("created_time").compareTo(a.optString("created_time"));
				}
			});
		}
		JSONObject commentData = data.getJSONObject("comments");
		for (String id : kinds.keySet()) {
			comments.put(id, read(commentData.optJSONArray(id), null, null));
		}
		loaded = true;
	}

	private static List<JSONObject> read(JSONArray array, String kind, JSONObject page) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			list.add(item);
			if (kind != null) {
				kinds.put(item.getString("id"), kind);
				owners.put(item.getString("id"), page);
			}
		}
		return list;
	}

	/** The comments of a post or photo, posted ones included (a copy; empty when unknown). */
	public static synchronized JSONArray commentsOf(String objectId) {
		JSONArray array = new JSONArray();
		List<JSONObject> list = comments.get(objectId);
		if (list != null) {
			for (JSONObject comment : list) {
				array.put(comment);
			}
		}
		return array;
	}

	/** Whether "me" attends the event. */
	public static synchronized boolean isAttending(String eventId) {
		return attending.contains(eventId);
	}

	// Graph API

	static synchronized void handle(HttpExchange ex, Map<String, String> params) throws Exception {
		if (!loaded) {
			reload();
		}
		String method = ex.getRequestMethod();
		// The SDK may also send a DELETE as a POST with method=delete.
		if (params.containsKey("method")) {
			method = params.get("method").toUpperCase(Locale.US);
		}
		String path = ex.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+/", "/").replaceFirst("^/", "");
		String[] seg = path.split("/");
		String token = params.get("access_token");
		if (token == null || token.isEmpty()) {
			// Any non-empty token is accepted here, whereas Graph checks the token and answers an
			// invalid or expired one with an OAuthException, code 190.
			error(ex, 400, 2500, "An active access token must be used to query information about the current user.");
		} else if (seg.length == 1 && seg[0].equals("me") && method.equals("GET")) {
			Requests.sendJson(ex, 200, fields(me, params).toString());
		} else if (seg.length == 1 && seg[0].equals("search") && method.equals("GET")) {
			search(ex, params);
		} else if (!kinds.containsKey(seg[0])) {
			error(ex, 404, 803, "(#803) Some of the aliases you requested do not exist: " + seg[0]);
		} else if (seg.length == 2) {
			edge(ex, method, seg[0], kinds.get(seg[0]), seg[1], params);
		} else {
			error(ex, 400, 100, "(#100) Unknown path: " + path);
		}
		System.out.println("[graph] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + params.keySet()
				+ " -> " + ex.getResponseCode());
	}

	private static void search(HttpExchange ex, Map<String, String> params) throws Exception {
		String q = params.get("q");
		// Only type=page is served; the other search types that Graph v2.2 accepts, such as user,
		// place or event, get error 100 here.
		if (!"page".equals(params.get("type"))) {
			error(ex, 400, 100, "(#100) Unsupported type: " + params.get("type"));
		} else if (q == null || q.trim().isEmpty()) {
			error(ex, 400, 100, "(#100) Missing parameter: q");
		} else {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject page : pages) {
				if (page.getString("name").toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT))) {
					found.add(page);
				}
			}
			list(ex, params, found, "search");
		}
	}

	private static void edge(HttpExchange ex, String method, String id, String kind, String edge, Map<String, String> params)
			throws Exception {
		String route = method + " " + kind + "/" + edge;
		if (route.equals("GET page/feed")) {
			List<JSONObject> posts = new ArrayList<JSONObject>();
			for (JSONObject post : feeds.get(id)) {
				posts.add(post(post));
			}
			list(ex, params, posts, id + "/feed");
		} else if (route.equals("GET post/comments") || route.equals("GET photo/comments")) {
			list(ex, params, comments.get(id), id + "/comments");
		} else if (route.equals("POST post/comments") || route.equals("POST photo/comments")) {
			String message = params.get("message");
			if (message == null || message.trim().isEmpty()) {
				error(ex, 400, 100, "(#100) Missing message or attachment");
				return;
			}
			commentCount++;
			String commentId = id.substring(id.lastIndexOf('_') + 1) + "_" + (9000 + commentCount);
			JSONObject comment = new JSONObject();
			comment.put("id", commentId);
			comment.put("from", new JSONObject().put("id", me.getString("id")).put("name", me.getString("name")));
			comment.put("message", message);
			comment.put("created_time", now());
			comments.get(id).add(comment);
			Requests.sendJson(ex, 200, new JSONObject().put("id", commentId).toString());
		} else if (route.equals("GET page/albums")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject album : albums.get(id)) {
				JSONObject json = withOwner(album, "from");
				json.put("count", photos.get(album.getString("id")).size());
				list.add(json);
			}
			list(ex, params, list, id + "/albums");
		} else if (route.equals("GET album/photos")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject photo : photos.get(id)) {
				JSONObject json = withOwner(photo, "from");
				List<JSONObject> photoComments = comments.get(photo.getString("id"));
				if (!photoComments.isEmpty()) {
					json.put("comments", new JSONObject().put("data", new JSONArray(photoComments)));
				}
				list.add(json);
			}
			list(ex, params, list, id + "/photos");
		} else if (route.equals("GET page/events")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject event : events.get(id)) {
				list.add(withOwner(event, "owner"));
			}
			list(ex, params, list, id + "/events");
		} else if (route.equals("GET event/attending")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			// "me" is the only person this list can hold, whereas Graph lists every person
			// attending the event.
			if (attending.contains(id)) {
				list.add(new JSONObject().put("id", me.getString("id")).put("name", me.getString("name")).put("rsvp_status", "attending"));
			}
			list(ex, params, list, id + "/attending");
		} else if (route.equals("POST event/attending")) {
			attending.add(id);
			Requests.sendJson(ex, 200, "true");
		} else if (route.equals("DELETE event/attending") || route.equals("DELETE event/declined") || route.equals("POST event/declined")) {
			attending.remove(id);
			Requests.sendJson(ex, 200, "true");
		} else {
			error(ex, 400, 100, "(#100) Unsupported " + method + " request on " + id + "/" + edge);
		}
	}

	/** A feed post as Graph gives it: its page as author when none is given, likes and comments with their counts. */
	private static JSONObject post(JSONObject data) throws JSONException {
		JSONObject post = data.has("from") ? copy(data) : withOwner(data, "from");
		// The likes data is always an empty array here, whereas Graph lists the people who liked
		// the post.
		post.put("likes", new JSONObject().put("data", new JSONArray()).put("count", data.optInt("likes")));
		List<JSONObject> postComments = comments.get(data.getString("id"));
		if (!postComments.isEmpty()) {
			post.put("comments", new JSONObject().put("data", new JSONArray(postComments.subList(0, Math.min(25, postComments.size()))))
					.put("count", postComments.size()));
		}
		return post;
	}

	private static JSONObject withOwner(JSONObject data, String key) throws JSONException {
		JSONObject page = owners.get(data.getString("id"));
		return copy(data).put(key, new JSONObject().put("id", page.getString("id")).put("name", page.getString("name")));
	}

	/** {"data":[...],"paging":{...}} for offset and limit (25 by default), fields honoured. */
	private static void list(HttpExchange ex, Map<String, String> params, List<JSONObject> items, String path) throws Exception {
		int offset = Math.max(0, number(params.get("offset"), 0));
		int limit = Math.max(1, number(params.get("limit"), 25));
		JSONArray data = new JSONArray();
		for (int i = offset; i < Math.min(items.size(), offset + limit); i++) {
			data.put(fields(items.get(i), params));
		}
		String query = path.equals("search") ? "?q=" + enc(params.get("q")) + "&type=page&" : "?";
		JSONObject paging = new JSONObject();
		if (offset > 0) {
			paging.put("previous", BASE + path + query + "limit=" + limit + "&offset=" + Math.max(0, offset - limit));
		}
		if (offset + limit < items.size()) {
			paging.put("next", BASE + path + query + "limit=" + limit + "&offset=" + (offset + limit));
		}
		JSONObject answer = new JSONObject().put("data", data);
		if (paging.length() > 0) {
			answer.put("paging", paging);
		}
		Requests.sendJson(ex, 200, answer.toString());
	}

	/** Keeps "id" and the fields asked for, when a "fields" parameter is given (sub-field syntax ignored). */
	private static JSONObject fields(JSONObject item, Map<String, String> params) throws JSONException {
		String fields = params.get("fields");
		if (fields == null || fields.trim().isEmpty()) {
			return item;
		}
		JSONObject kept = new JSONObject();
		kept.put("id", item.get("id"));
		for (String field : fields.split(",")) {
			field = field.trim().split("[.{]")[0];
			if (item.has(field)) {
				kept.put(field, item.get(field));
			}
		}
		return kept;
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws Exception {
		// Every error gets the type OAuthException here, whereas Graph gives some of these, such
		// as unsupported requests on an object, the type GraphMethodException.
		JSONObject error = new JSONObject().put("message", message).put("type", "OAuthException").put("code", code);
		Requests.sendJson(ex, status, new JSONObject().put("error", error).toString());
	}

	private static String now() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}

	private static int number(String value, int fallback) {
		try {
			return value == null ? fallback : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String enc(String value) {
		return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static JSONObject copy(JSONObject json) throws JSONException {
		return new JSONObject(json.toString());
	}

	// Pictures (plain http)

	/** GET /{id}/picture[/file][?type=...]: a PNG square, its colour derived from the id. */
	static void picture(HttpExchange ex, Map<String, String> params) throws IOException {
		String[] seg = ex.getRequestURI().getPath().replaceFirst("^/", "").split("/");
		// The picture is sent straight back as a flat PNG, whereas Graph answers /{id}/picture
		// with a redirect to the image unless redirect=false is given.
		if (!ex.getRequestMethod().equals("GET") || seg.length < 2 || seg.length > 3 || !seg[1].equals("picture")) {
			Requests.send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = params.containsKey("type") ? params.get("type") : "square";
		int size = type.equals("large") ? 480 : type.equals("album") ? 180 : type.equals("normal") ? 100 : 50;
		if (seg.length == 3) {
			size = seg[2].endsWith("_n.jpg") ? 480 : 130;
		}
		// Spreads neighbouring ids (200001, 200002) over the colour wheel.
		int hash = seg[0].hashCode() * 0x9E3779B1;
		Color color = Color.getHSBColor((hash >>> 16) / 65536f, 0.6f, 0.85f);
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		Requests.send(ex, 200, "image/png", png.toByteArray());
		System.out.println("[pictures] GET " + ex.getRequestURI() + " -> 200 (" + size + "px)");
	}
}
