/*
 * Maps one album JSON object onto plain fields in the constructor, after which the getters only
 * read them back. Fields are filled in order, so a missing "name" or "from" entry makes the JSON
 * library throw and leaves every later field at its default. The error is printed and the object
 * is still built.
 */
package fr.tallanor.framework.facebook.models;

import fr.tallanor.framework.util.DateFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Album {

	public enum AlbumType {
		TYPE_LIST, TYPE_GRID
	}

	String	id;
	String	name;
	String	from;
	long	fromId;
	int	photoCount;
	String	coverPhotoId;
	String	privacy;
	Date	createdAt;

	/** Constructor */
	public Album(JSONObject json) {
		try {
			id = json.optString("id");
			name = json.getString("name");

			from = json.getJSONObject("from").getString("name");
			fromId = json.getJSONObject("from").getLong("id");

			photoCount = json.optInt("count");
			coverPhotoId = json.optString("cover_photo");
			privacy = json.optString("privacy");
			// optString gives an empty string, not null, for an absent key, so the length test is
			// what skips parsing; createdAt then stays null.
			String d = json.optString("created_time");
			if (d != null && d.length() > 0) {
				SimpleDateFormat sdf = DateFactory.getSimpleDateFormatter(
						"yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE);
				createdAt = sdf.parse(d);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFrom() {
		return from;
	}

	public long getFromId() {
		return fromId;
	}

	public String getCoverPhotoId() {
		return coverPhotoId;
	}

	public String getPrivacy() {
		return privacy;
	}

	public int getPhotoCount() {
		return photoCount;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

}
