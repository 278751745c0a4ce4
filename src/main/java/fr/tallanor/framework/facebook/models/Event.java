/*
 * Turns one event JSON object into fields in its constructor and carries two optional click
 * callbacks that a caller can attach and later read back. The constructor logs the raw JSON, then
 * reads id, name and location as required keys. If one of them is absent the library throws, the
 * error is printed and the following fields keep their defaults. Owner, picture, start and end are
 * each read only when their key is present. userParticipate is only ever assigned false here, and
 * hasUserParticipation just reports that field.
 */
package fr.tallanor.framework.facebook.models;

import android.util.Log;

import fr.tallanor.framework.util.DateFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {

	public interface OnParticipateListener {
		void onParticipateClick(Event event, boolean participate);
	}

	public interface OnShowAttendingListener {
		void onShowAttendingClick(Event event);
	}

	String id;
	String name;
	String description;
	String location;
	String owner;
	long ownerId;
	String pictureUrl;
	Date startAt;
	Date endAt;
	/** The user participate to an event. */
	boolean userParticipate;
	OnParticipateListener participateListener;
	OnShowAttendingListener showAttendingListener;

	/** Constructor */
	public Event(JSONObject json) {
		try {
			Log.d("Event", "json:" + json);
			id = json.getString("id");
			name = json.getString("name");
			description = json.optString("description");
			location = json.getString("location");

			if (json.has("owner")) {
				owner = json.getJSONObject("owner").getString("name");
				ownerId = json.getJSONObject("owner").getLong("id");
			}

			// pictureUrl defaults to an empty string rather than null, so callers get "" when
			// "picture" is absent. Once "picture" exists, the nested picture.data.url path must
			// exist too, or the JSON library throws.
			pictureUrl = "";
			if (json.has("picture"))
				pictureUrl = json.getJSONObject("picture").getJSONObject("data")
						.getString("url");

			String d = null;
			if (json.has("start_time"))
				d = json.getString("start_time");

			if (d != null) {

				SimpleDateFormat sdf = DateFactory.getSimpleDateFormatter(
						"yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE);
				startAt = sdf.parse(d);
			}

			// d is reset so that an absent end_time does not make the start_time value get parsed
			// again as the end date.
			d = null;
			if (json.has("end_time"))
				d = json.getString("end_time");
			if (d != null) {

				SimpleDateFormat sdf = DateFactory.getSimpleDateFormatter(
						"yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE);
				endAt = sdf.parse(d);
			}

			// participation
			userParticipate = false;

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public String getOwner() {
		return owner;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public String getName() {
		return name;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public String getLocation() {
		return location;
	}

	public Date getStartAt() {
		return startAt;
	}

	public Date getEndAt() {
		return endAt;
	}

	public boolean hasUserParticipation() {
		return userParticipate;
	}

	public void setOnParticipateListener(OnParticipateListener listener) {
		participateListener = listener;
	}

	public OnParticipateListener getParticipateListener() {
		return participateListener;
	}

	public void setOnShowAttendingListener(OnShowAttendingListener listener) {
		showAttendingListener = listener;
	}

	public OnShowAttendingListener getShowAttendingListener() {
		return showAttendingListener;
	}
}
