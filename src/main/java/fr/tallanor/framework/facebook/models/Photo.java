/*
 * Reads one photo JSON object into fields and lets a caller attach a callback for opening its
 * comments. A missing "from" object, or a "from" without name or id, throws before the name, size
 * and picture fields are read. Those fields then keep their defaults.
 */
package fr.tallanor.framework.facebook.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo {

	public enum PhotoType {
		TYPE_LIST, TYPE_GRID
	}

	String id;
	String from;
	long fromId;
	String name;
	String pictureUrl;
	String smallPictureUrl;
	int width;
	int height;
	int commentsCount;
	OnOpenPhotoCommentsListener listener;

	/** Constructor */
	public Photo(JSONObject json) {
		try {
			id = json.optString("id");
			from = json.getJSONObject("from").getString("name");
			fromId = json.getJSONObject("from").getLong("id");

			name = json.optString("name");

			width = json.optInt("width");
			height = json.optInt("height");

			// Picture
			smallPictureUrl = json.optString("picture");
			// replace swaps every occurrence of "https" in the string, not only the scheme prefix.
			// An absent key yields an empty string, so no null check is needed.
			smallPictureUrl = smallPictureUrl.replace("https", "http");
			pictureUrl = json.optString("source");
			pictureUrl = pictureUrl.replace("https", "http");

			commentsCount = 0;
			// The count is the length of the returned comments data array: three entries give 3,
			// whatever total the server may hold.
			if (json.has("comments"))
				commentsCount = json.getJSONObject("comments")
						.getJSONArray("data").length();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public String getFrom() {
		return from;
	}

	public long getFromId() {
		return fromId;
	}

	public String getName() {
		return name;
	}

	public String getSmallPictureUrl() {
		return smallPictureUrl;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public void setOnOpenPhotoCommentsListener(
			OnOpenPhotoCommentsListener listener) {
		this.listener = listener;
	}

	public OnOpenPhotoCommentsListener getOnOpenPhotoCommentsListener() {
		return this.listener;
	}

	public static interface OnOpenPhotoCommentsListener {
		public void onOpenPhotoCommentsClick(Photo photo);
	}

}
