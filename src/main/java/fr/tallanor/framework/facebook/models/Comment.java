/*
 * Reads one comment JSON object into public fields in its constructor, taking the author name and
 * id from the nested "from" object. A null argument leaves every field null. A missing key or an
 * unparseable date stops the filling at that point, prints the error and keeps what was already
 * set.
 */
package fr.tallanor.framework.facebook.models;

import fr.tallanor.framework.util.DateFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {

	private static final String kID = "id";
	private static final String kUSERNAME = "name";
	private static final String kFROM = "from";
	private static final String kMESSAGE = "message";
	private static final String kCREATED_TIME = "created_time";

	public String id;
	public String userId;
	public String username;
	public String message;
	public Date publicationDate;

	public Comment(JSONObject jsonComment) {
		if (jsonComment != null) {
			try {
				this.id = jsonComment.getString(kID);
				this.username = jsonComment.getJSONObject(kFROM).getString(
						kUSERNAME);
				this.userId = jsonComment.getJSONObject(kFROM).getString(kID);
				this.message = jsonComment.getString(kMESSAGE);

				// Unlike the album date, created_time is required here: getString throws if it is
				// absent, leaving publicationDate null.
				SimpleDateFormat sdf = DateFactory.getSimpleDateFormatter(
						"yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE);
				this.publicationDate = sdf.parse(jsonComment
						.getString(kCREATED_TIME));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
}
