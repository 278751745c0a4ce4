/*
 * Maps a user JSON object to fields and writes them back out either as a JSON object or as
 * user[...] form keys. The constructor accepts two shapes. One is keyed by "id", with a MM/dd/yyyy
 * birthday and a location object. The other is keyed by "fb_id", as toJSON writes it, and its
 * birthday and location strings are copied as they are. Both outputs set allow_email to true and
 * platform to "android" whatever the allowEmail field holds, and that field is never assigned, so
 * it stays false.
 */
package fr.tallanor.framework.facebook.models;

import fr.tallanor.framework.ISUTools;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	String id;
	String firstName;
	String lastName;
	String email;
	String birthday;
	String gender;
	int timezone;
	String location;
	String locale;
	boolean allowEmail;

	/** Constructor */
	public User(JSONObject json) {
		try {
			id = json.optString("id");
			if (json.has("fb_id"))
				id = json.optString("fb_id");

			firstName = json.getString("first_name");
			lastName = json.getString("last_name");
			gender = json.optString("gender");
			email = json.optString("email");
			locale = json.optString("locale");
			timezone = json.optInt("timezone");

			// Location falls back to "" when absent, and a plain string (as toJSON writes it) is
			// kept. A "location" object without "name" throws and also skips the birthday.
			if (json.optJSONObject("location") != null)
				location = json.getJSONObject("location").getString("name");
			else
				location = json.optString("location");

			// Without fb_id, the birthday is passed through ISUTools.convertDateFormat from
			// MM/dd/yyyy to yyyy-MM-dd'T'HH:mm:ss'Z'. With fb_id it is copied unchanged, so JSON
			// built by toJSON is read back without a second conversion.
			if (!json.has("fb_id"))
				birthday = ISUTools.convertDateFormat("MM/dd/yyyy",
						"yyyy-MM-dd'T'HH:mm:ss'Z'", json.optString("birthday"));
			else
				birthday = json.optString("birthday");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return the User in json format.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("fb_id", this.id);
			json.put("first_name", this.firstName);
			json.put("last_name", this.lastName);
			json.put("gender", this.gender);
			json.put("email", this.email);
			json.put("locale", this.locale);
			json.put("timezone", this.timezone);
			json.put("location", this.location);
			json.put("birthday", this.birthday);
			json.put("allow_email", true);
			json.put("platform", "android");

		} catch (JSONException e1) {

			e1.printStackTrace();
		}
		return json;
	}

	public String getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getGender() {
		return gender;
	}

	public String getLocation() {
		return location;
	}

	public String getLocale() {
		return locale;
	}

	public int getTimezone() {
		return this.timezone;
	}

	public boolean isAllowEmail() {
		return allowEmail;
	}

	/**
	 * Generate an hashmap of the user's fields
	 */
	public HashMap<String, Object> toHashMap() {
		// Keys carry a user[...] prefix, and timezone goes in as a boxed Integer.
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("user[fb_id]", id);
		hashMap.put("user[first_name]", firstName);
		hashMap.put("user[last_name]", lastName);
		hashMap.put("user[gender]", gender);
		hashMap.put("user[email]", email);
		hashMap.put("user[locale]", locale);
		hashMap.put("user[timezone]", timezone);
		hashMap.put("user[location]", location);
		hashMap.put("user[birthday]", birthday);
		hashMap.put("user[allow_email]", true);

		hashMap.put("user[platform]", "android");

		return hashMap;
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}

}
