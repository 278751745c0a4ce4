/*
 * A status that also carries link details, read from the same JSON object after Status has parsed
 * the shared fields. "link" is required: if it is absent, the name, description, picture and
 * caption stay null. Each of those optional values otherwise falls back to an empty string.
 */
package fr.tallanor.framework.facebook.models;

import android.app.Activity;
import android.view.View;

import fr.tallanor.framework.ISUTools;

import org.json.JSONException;
import org.json.JSONObject;

public class Link extends Status {

	String link;
	String linkName;
	String linkDescription;
	String linkPictureUrl;
	String linkCaption;

	public Link(JSONObject json) {
		super(json);
		try {
			link = json.getString("link");
			linkName = json.optString("name");
			linkDescription = json.optString("description");
			linkPictureUrl = json.optString("picture");
			linkCaption = json.optString("caption");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getLink() {
		return link;
	}

	public String getLinkName() {
		return linkName;
	}

	public String getLinkDescription() {
		return linkDescription;
	}

	public String getLinkPictureUrl() {
		return linkPictureUrl;
	}

	public String getLinkCaption() {
		return linkCaption;
	}

	/**
	 * Each call returns a new listener. The cast needs setContext to have been given an Activity
	 * before a click; a null or non-Activity context throws on click.
	 */
	public View.OnClickListener getClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ISUTools.openWebsite((Activity) context, link);
			}
		};
	}
}
