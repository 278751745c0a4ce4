/*
 * Parses one feed post from a JSON object into fields and holds a Context plus a comments-open
 * callback, both supplied afterwards through setters. Subclasses call this constructor first and
 * then read their own keys. id, message and the "from" name and id are required. If any is
 * missing, the counts and date keep their defaults and the subclass constructor still runs.
 * comments is not assigned in this class, so getComments returns null.
 */
package fr.tallanor.framework.facebook.models;

import android.content.Context;

import fr.tallanor.framework.util.DateFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Status {

	String id;
	String from;
	long fromId;
	ArrayList<Comment> comments;
	int likes;
	int commentsCount;
	String message;
	Date createdAt;
	/** Context */
	Context context;

	public interface OnOpenCommentListener {
		void onOpenCommentsClick(Status status);
	}

	OnOpenCommentListener listener;

	/** Constructor */
	public Status(JSONObject json) {
		try {
			id = json.getString("id");
			message = json.getString("message");

			from = json.getJSONObject("from").getString("name");
			fromId = json.getJSONObject("from").getLong("id");

			likes = 0;
			commentsCount = 0;

			// Both counts come from the "count" entry of nested objects and stay 0 when the outer
			// key is absent.
			if (json.has("likes"))
				likes = json.getJSONObject("likes").optInt("count");
			
			if (json.has("comments"))
			commentsCount = json.getJSONObject("comments").optInt("count");

			// updated_time takes priority over created_time, so when both are present createdAt
			// holds the update time, not the creation time.
			String d = null;
			if (json.has("updated_time"))
				d = json.getString("updated_time");
			else if (json.has("created_time"))
			d = json.getString("created_time");
			
			if (d != null) {
				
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

	public int getLikes() {
		return likes;
	}

	public int getCommentsCount() {
		return commentsCount;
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

	public String getMessage() {
		return message;
	}

	public ArrayList<Comment> getComments() {
		return comments;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setOnOpenCommentsListener(OnOpenCommentListener listener) {
		this.listener = listener;
	}

	public OnOpenCommentListener getOpenCommentsClickListener() {
		return this.listener;
	}

}
