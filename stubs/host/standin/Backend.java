// Stand-in for the Spotted backend (https://app-backend.example/api/v1, not available): keeps users and their
// pages in memory. POST /user, GET|POST /user/{fbId}/pages, DELETE /user/{fbId}/pages/{pageId}; JSON shaped
// as SpottedFactory, User(JSONObject) and Page(JSONObject) read it.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {

	static final String PREFIX = "/api/v1/";

	/** fbId -> user fields (as the app sends them) */
	private static final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	/** fbId -> kept pages, in the order they were added */
	private static final Map<String, List<JSONObject>> pages = new HashMap<String, List<JSONObject>>();

	private Backend() {
	}

	/** Forgets every user and page. */
	public static synchronized void reset() {
		users.clear();
		pages.clear();
	}

	/** The pages kept for a user (a copy; empty when the user is unknown). */
	public static synchronized JSONArray pagesOf(String fbId) {
		JSONArray array = new JSONArray();
		List<JSONObject> list = pages.get(fbId);
		if (list != null) {
			for (JSONObject page : list) {
				array.put(copy(page));
			}
		}
		return array;
	}

	/**
	 * Seeds a user's pages (before sign-in, say). Each entry may be backend page JSON or Graph page JSON
	 * ("id", "talking_about_count"); it is kept in the backend's form.
	 */
	public static synchronized void setPages(String fbId, JSONArray list) throws JSONException {
		List<JSONObject> kept = new ArrayList<JSONObject>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject p = list.getJSONObject(i);
			JSONObject page = new JSONObject();
			page.put("fb_id", p.has("fb_id") ? p.optString("fb_id") : p.optString("id"));
			page.put("name", p.optString("name"));
			page.put("likes", p.optInt("likes"));
			page.put("talking_about", p.has("talking_about") ? p.optInt("talking_about") : p.optInt("talking_about_count"));
			page.put("about", p.optString("about"));
			page.put("description", p.optString("description"));
			kept.add(page);
		}
		pages.put(fbId, kept);
	}

	/** The user as last sent by the app (a copy), or null. */
	public static synchronized JSONObject userOf(String fbId) {
		JSONObject user = users.get(fbId);
		return user == null ? null : copy(user);
	}

	static synchronized void handle(HttpExchange ex, Map<String, String> params) throws Exception {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath().substring(PREFIX.length());
		String[] seg = path.split("/");
		if (seg.length == 1 && seg[0].equals("user") && method.equals("POST")) {
			login(ex, params);
		} else if (seg.length == 3 && seg[0].equals("user") && seg[2].equals("pages") && method.equals("GET")) {
			listPages(ex, seg[1]);
		} else if (seg.length == 3 && seg[0].equals("user") && seg[2].equals("pages") && method.equals("POST")) {
			addPage(ex, seg[1], params);
		} else if (seg.length == 4 && seg[0].equals("user") && seg[2].equals("pages") && method.equals("DELETE")) {
			removePage(ex, seg[1], seg[3]);
		} else {
			error(ex, 404, "Route inconnue : " + method + " " + ex.getRequestURI().getPath());
		}
		System.out.println("[backend] " + method + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
	}

	private static void login(HttpExchange ex, Map<String, String> params) throws Exception {
		String fbId = params.get("user[fb_id]");
		if (fbId == null || fbId.isEmpty() || fbId.equals("null")) {
			error(ex, 400, "Identifiant Facebook manquant");
			return;
		}
		JSONObject user = new JSONObject();
		user.put("fb_id", fbId);
		for (String field : new String[] { "first_name", "last_name", "gender", "email", "locale", "birthday", "platform" }) {
			user.put(field, text(params.get("user[" + field + "]")));
		}
		user.put("timezone", number(params.get("user[timezone]")));
		user.put("allow_email", Boolean.parseBoolean(params.get("user[allow_email]")));
		String location = text(params.get("user[location]"));
		if (!location.isEmpty()) {
			// User(JSONObject) reads the location as an object with a name.
			user.put("location", new JSONObject().put("name", location));
		}
		users.put(fbId, user);
		if (!pages.containsKey(fbId)) {
			pages.put(fbId, new ArrayList<JSONObject>());
		}
		JSONObject answer = copy(user);
		answer.put("pages", pagesOf(fbId));
		ok(ex, new JSONObject().put("user", answer));
	}

	private static void listPages(HttpExchange ex, String fbId) throws Exception {
		if (!known(fbId)) {
			error(ex, 404, "Utilisateur inconnu : " + fbId);
			return;
		}
		ok(ex, new JSONObject().put("pages", pagesOf(fbId)));
	}

	private static void addPage(HttpExchange ex, String fbId, Map<String, String> params) throws Exception {
		if (!known(fbId)) {
			error(ex, 404, "Utilisateur inconnu : " + fbId);
			return;
		}
		String pageId = text(params.get("page[fb_id]"));
		if (pageId.isEmpty() || pageId.equals("null")) {
			error(ex, 400, "Identifiant de page manquant");
			return;
		}
		JSONObject page = new JSONObject();
		page.put("fb_id", pageId);
		page.put("name", text(params.get("page[name]")));
		page.put("likes", number(params.get("page[likes]")));
		page.put("talking_about", number(params.get("page[talking_about]")));
		page.put("about", text(params.get("page[about]")));
		page.put("description", text(params.get("page[description]")));
		List<JSONObject> list = pages.get(fbId);
		int existing = indexOf(list, pageId);
		if (existing >= 0) {
			list.set(existing, page);
		} else {
			list.add(page);
		}
		ok(ex, new JSONObject().put("page", copy(page)));
	}

	private static void removePage(HttpExchange ex, String fbId, String pageId) throws Exception {
		if (!known(fbId)) {
			error(ex, 404, "Utilisateur inconnu : " + fbId);
			return;
		}
		List<JSONObject> list = pages.get(fbId);
		int existing = indexOf(list, pageId);
		if (existing < 0) {
			error(ex, 404, "Page inconnue : " + pageId);
			return;
		}
		list.remove(existing);
		ok(ex, new JSONObject());
	}

	private static boolean known(String fbId) {
		return users.containsKey(fbId) || pages.containsKey(fbId);
	}

	private static int indexOf(List<JSONObject> list, String pageId) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).optString("fb_id").equals(pageId)) {
				return i;
			}
		}
		return -1;
	}

	private static void ok(HttpExchange ex, JSONObject answer) throws Exception {
		answer.put("success", true);
		Requests.sendJson(ex, 200, answer.toString());
	}

	private static void error(HttpExchange ex, int code, String message) throws Exception {
		JSONObject answer = new JSONObject().put("success", false).put("error", message);
		Requests.sendJson(ex, code, answer.toString());
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	private static int number(String value) {
		try {
			return Integer.parseInt(text(value).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JSONObject copy(JSONObject json) {
		try {
			return new JSONObject(json.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
