/*
 * A status with a photo. Status parses the common fields first; then the small picture URL, a
 * derived larger URL and the object id are read with opt methods only, so this part throws
 * nothing.
 */
package fr.tallanor.framework.facebook.models;

import org.json.JSONObject;

public class PhotoStatus extends Status {

	String smallPictureUrl;
	String pictureUrl;
	String objectId;

	/** Constructor */
	public PhotoStatus(JSONObject json) {
		super(json);

		// Picture
		smallPictureUrl = json.optString("picture");
		smallPictureUrl = smallPictureUrl.replace("https", "http");

		// For example, ".../x_s.jpg" becomes ".../x_n.jpg"; any other ending leaves pictureUrl
		// null.
		if ((smallPictureUrl.length()>0) && smallPictureUrl.endsWith("_s.jpg"))
			pictureUrl = smallPictureUrl.replace("_s.jpg", "_n.jpg");

		objectId = json.optString("object_id");

	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public String getSmallPictureUrl() {
		return smallPictureUrl;
	}

	public String getObjectId() {
		return objectId;
	}

	OnPhotoClickListener photoListener;

	public interface OnPhotoClickListener {
		void onPhotoClick(PhotoStatus status);
	}

	public void setOnPhotoClickListener(OnPhotoClickListener listener) {
		this.photoListener = listener;
	}

	public OnPhotoClickListener getPhotoClickListener() {
		return this.photoListener;
	}

}
