/*
 * Holds one page read from a JSON object and keeps that same object, which getJson and toJSON
 * return unchanged. The constructor accepts two key shapes: "id" with "talking_about_count", or
 * "fb_id" with "talking_about". When both are present, the second shape's values win. toHashMap
 * flattens a subset of fields into page[...] keys, with integers boxed.
 */
package fr.tallanor.framework.facebook.models;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Page {
	String id;
	String name;
	String website;
	String category;
	String description;
	String mission;
	String products;
	String about;
	String coverUrl;
	int likes;
	int talkingAbout;
	boolean canPost;

	JSONObject json;

	public Page(JSONObject json) {
		try {
			// Stored before any parsing, so the raw object is kept even when "name" is missing and
			// the later fields stay at their defaults.
			this.json = json;
			id = json.optString("id");
			if (json.has("fb_id"))
				id = json.optString("fb_id");
			name = json.getString("name");
			website = json.optString("website");
			category = json.optString("category");
			description = json.optString("description");
			mission = json.optString("mission");
			products = json.optString("products");
			about = json.optString("about");
			likes = json.optInt("likes");
			talkingAbout = json.optInt("talking_about_count");
			if (json.has("talking_about"))
				talkingAbout = json.optInt("talking_about");
			canPost = json.optBoolean("can_post");
			// coverUrl stays null without a "cover" key, while the other string fields default to
			// an empty string through optString.
			if (json.has("cover"))
				coverUrl = json.getJSONObject("cover").getString("source");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getWebsite() {
		return website;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public String getMission() {
		return mission;
	}

	public String getProducts() {
		return products;
	}

	public String getAbout() {
		return about;
	}

	public int getLikes() {
		return likes;
	}

	public int getTalkingAbout() {
		return talkingAbout;
	}

	public boolean isCanPost() {
		return canPost;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public JSONObject getJson() {
		return json;
	}

	/**
	 * Generate an hashmap of the page's fields
	 */
	public HashMap<String, Object> toHashMap() {
		// id here is whichever of "fb_id" or "id" the constructor chose, and the keys are written
		// exactly as shown.
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("page[fb_id]", id);
		hashMap.put("page[name]", name);
		hashMap.put("page[likes]", likes);
		hashMap.put("page[talking_about]", talkingAbout);
		hashMap.put("page[about]", about);
		hashMap.put("page[description]", description);
		return hashMap;
	}

	/**
	 * Returns the Page in json format
	 */
	public JSONObject toJSON() {
		return json;
	}

}
