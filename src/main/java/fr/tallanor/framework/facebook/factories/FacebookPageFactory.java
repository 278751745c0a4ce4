package fr.tallanor.framework.facebook.factories;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.Facebook;

import fr.tallanor.framework.facebook.models.Album;
import fr.tallanor.framework.facebook.models.Comment;
import fr.tallanor.framework.facebook.models.Event;
import fr.tallanor.framework.facebook.models.Link;
import fr.tallanor.framework.facebook.models.Photo;
import fr.tallanor.framework.facebook.models.PhotoStatus;
import fr.tallanor.framework.facebook.models.Status;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that contains methods to access Facebook's "Page" object. <br>
 * When the facebook instance is init, call setFacebookInstance method to set
 * it. <br>
 */
public class FacebookPageFactory {

    /**
     * ID of the Facebook Fan Page.
     */
    long pageId;

    /**
     * Page feed data access object.
     */
    GetPageFeedListener getPageFeedListener;

    /**
     * Page comments data access object.
     */
    GetPageCommentsListener getPageCommentsListener;

    /**
     * Page albums data access object.
     */
    GetPageAlbumsListener getPageAlbumsListener;

    /**
     * Page Album photos data access object.
     */
    GetAlbumPhotosListener getAlbumPhotosListener;

    /**
     * Current status displayed on the screen, it may be a Link, a Status or a
     * Photo.
     */
    static Status status;

    /**
     * Current album that was chosen to see its photos.
     */
    static Album album;

    /**
     * Current photo displayed on the screen.
     */
    static Photo photo;

    /**
     * Helper that indicates if the page feed is being refreshed.
     */
    boolean refreshingPageFeed = false;

    /**
     * Listener to the creation of comments.
     */
    PostPageCommentListener postPageCommentListener;

    /**
     * Page events data access object.
     */
    GetEventsListener getPageEventsListener;

    /**
     * Extended page events data access object, for event participation.
     */
    PostEventParticipationListener postEventParticipationListener;

    /**
     * Instance of the facebook api.
     */
    Facebook facebookInstance;

    /**
     * Constructor for Page Factory.
     *
     * @param pageID
     *            ID of the Facebook Fan Page.
     */
    public FacebookPageFactory(long pageID) {

        // The page ID becomes the first segment of the feed, album and event paths; for example,
        // 123 gives "123/feed".
        this.pageId = pageID;
    }

    /**
     * Sets the current status to display on the page comments fragment.
     *
     * @param status
     *            Current status to set as the Page Status Fragment.
     */
    public static void setCurrentStatus(Status status) {

        // Static, so the current status is shared by every factory instance and kept until
        // replaced; nothing here clears it.
        FacebookPageFactory.status = status;
    }

    /**
     * Returns the status he is viewing at the moment.
     *
     * @return The current status.
     */
    public static Status getCurrentStatus() {

        return status;
    }

    /**
     * Sets the current album to display on the album photos fragment.
     *
     * @param album
     *            Current album to set as the Album Photos Fragment.
     */
    public static void setCurrentAlbum(Album album) {

        // Static like the current status: one album shared by all factory instances.
        FacebookPageFactory.album = album;
    }

    /**
     * Returns the current album that shows the photos, the user clicked on.
     *
     * @return The current album.
     */
    public static Album getCurrentAlbum() {

        return album;
    }

    /**
     * Sets the photo being visualized by the user.
     *
     * @param photo
     *            Current photo to set as the Album Photo Fragment.
     */
    public static void setCurrentPhoto(Photo photo) {

        // Static like the current status: one photo shared by all factory instances.
        FacebookPageFactory.photo = photo;
    }

    /**
     * Returns the current photo that the user is seeing.
     *
     * @return The current photo.
     */
    public static Photo getCurrentPhoto() {

        return photo;
    }

    // ////////////////////////////////
    // ////////////////////////////////
    // ////////////////////////////////
    // ////////////////////////////////
    // PAGE FEED LISTENERS FUNCTIONS //
    // ////////////////////////////////
    // ////////////////////////////////
    // ////////////////////////////////
    // ////////////////////////////////

    /**
     * Defined an object that handles the reception of the page feed.
     *
     * @param listener
     *            The defined listener for the page feed.
     */
    public void setGetPageFeedListener(GetPageFeedListener listener) {

        // Must be set before getPageFeed runs. parsePageFeed calls it without a null check,
        // including for cached data delivered synchronously on the caller's thread.
        this.getPageFeedListener = listener;
    }

    /**
     * Defined an object that handles the reception of the page comments.
     *
     * @param listener
     *            The defined listener for the page comments.
     */
    public void setGetPageCommentsListener(GetPageCommentsListener listener) {

        this.getPageCommentsListener = listener;
    }

    /**
     * Defined an object that handles the reception of the page Albums.
     *
     * @param listener
     *            The defined listener for the page Albums data access.
     */
    public void setGetPageAlbumsListener(GetPageAlbumsListener listener) {

        this.getPageAlbumsListener = listener;
    }

    /**
     * Defines an object that handles the reception of the Album Photos.
     *
     * @param listener
     *            The defined listener for the photos of an album data access.
     */
    public void setGetAlbumPhotosListener(GetAlbumPhotosListener listener) {

        this.getAlbumPhotosListener = listener;
    }

    /**
     * Defined an object that handles the reception of the page events.
     *
     * @param listener
     *            The defined listener for the page events.
     */
    public void setGetPageEventsListener(GetEventsListener listener) {

        this.getPageEventsListener = listener;
    }

    /**
     * Defined an object that handles the posting of comments on the page.
     *
     * @param listener
     *            The defined listener for the posting of comments on the page.
     */
    public void setPostPageCommentListener(PostPageCommentListener listener) {

        this.postPageCommentListener = listener;
    }

    /**
     * Defined an object that handles the user participation to a specific
     * event.
     *
     * @param listener
     *            The defined listener for the event participation.
     */
    public void setPostEventParticipationListener(
            PostEventParticipationListener listener) {

        this.postEventParticipationListener = listener;
    }

    // ///////////////////////
    // ///////////////////////
    // ///////////////////////
    // ///////////////////////
    // PAGE FEED MANAGEMENT //
    // ///////////////////////
    // ///////////////////////
    // ///////////////////////
    // ///////////////////////

    /**
     * Sets the facebook instance to request info from the Graph API.
     *
     * @param facebookInstance The facebook sdk instance in use.
     */
    public void setFacebookInstance(Facebook facebookInstance) {
        this.facebookInstance = facebookInstance;
    }

    /**
     * Requests the Facebook API the return of the latest posts of the page.
     *
     * @param fromIndex
     *            The index where the query should begin.
     * @param limit
     *            The maximum number of status that the query should return.
     *
     */
    public void getPageFeed(int fromIndex, int limit) {

        Bundle params = new Bundle();

        // Graph API paging: offset skips fromIndex posts and limit caps the count. For example, 20
        // and 10 ask for posts 21 to 30.
        params.putInt("offset", fromIndex);
        params.putInt("limit", limit);

        // The callback does not test getError before parsing. When the call fails, the graph
        // object is null, the parse throws, and the catch block reports the failure through the
        // listener.
        Request request = new Request(Session.getActiveSession(), pageId + "/feed", params, HttpMethod.GET, new Request.Callback() {

            @Override
            public void onCompleted(Response response) {

                try {

                    parsePageFeed(response.getGraphObject()
                            .getInnerJSONObject(), false);

                    if (FacebookCache.getInstance() != null) {
                        // Written only after the parse and the listener call succeed, so a
                        // response that fails to parse never replaces the stored copy.
                        FacebookCache.getInstance()
                                .set(response.getRequest().getGraphPath() + "?offset=" + fromIndex + "&limit=" + limit,
                                        response.getGraphObject().getInnerJSONObject().toString());
                    }

                } catch (Exception e) {

                    getPageFeedListener.onPageFeedReceptionFailed(
                            response.getError().getErrorCode(), response
                                    .getError().getErrorMessage());
                }

            }

        });

        // The cached copy is parsed synchronously, before the request is even started. The
        // listener therefore first receives the stored list with fromCache true, and later the
        // network list with fromCache false, so it must handle being called twice.
        if (FacebookCache.getInstance() != null) {

            // The key is the graph path with the offset and limit, e.g. "123/feed?offset=0&limit=25",
            // so each feed page has its own entry.
            String cachedResponse = FacebookCache.getInstance()
                    .get(request.getGraphPath() + "?offset=" + fromIndex + "&limit=" + limit);

            if (cachedResponse != null) {

                try {
                    parsePageFeed(new JSONObject(cachedResponse), true);
                } catch (JSONException e) {
                    // A corrupt cached entry is only logged; the network request below still runs
                    // and overwrites the entry on success.
                    e.printStackTrace();
                }
            }
        }

        // Sent even when a cached copy was already delivered, so the cache gives an early display
        // but never saves a request.
        request.executeAsync();
    }

    /**
     * Parse The Page Feed from a JSONObject.
     *
     * @param object
     *            The JsonObject of the Page feed.
     * @throws JSONException
     *             Throws JSONException if it receives an object without the
     *             correct structure.
     */
    public void parsePageFeed(JSONObject object, boolean fromCache)
            throws JSONException {

        ArrayList<Status> statusList = new ArrayList<Status>();

        JSONArray dataArray = object.getJSONArray("data");

        // One entry that is not a JSON object throws JSONException out of the loop. The whole page
        // is then lost, and the listener never receives a partial list.
        for (int i = 0; i < dataArray.length(); i++) {

            Status status = getStatus(dataArray.getJSONObject(i));

            if (status != null) {

                statusList.add(status);
            }
        }

        // Called even when every entry was filtered out, so an empty list means no displayable
        // posts rather than an error.
        getPageFeedListener.onPageFeedReceived(statusList, fromCache);
    }

    /**
     * Parse a status from the Json Object.
     *
     * @param statusObject
     *            The object that holds the Status.
     * @return The constructed status object or null if the status has no
     *         message or is a story.
     */
    private Status getStatus(JSONObject statusObject) {

        // optString returns an empty string for a missing key, so the length checks below treat
        // absent and empty fields alike.
        String type = statusObject.optString("type");
        String message = statusObject.optString("message");
        String story = statusObject.optString("story");

        Status status = null;

        // Only posts with text and no story are kept. For example, {"type":"photo","message":"Hi"}
        // yields a PhotoStatus, while the same post with a non-empty "story" or an empty message
        // yields null and is skipped.
        if (type != null && message.length() > 0 && story.length() == 0) {

            if (type.equalsIgnoreCase("link")) {

                status = new Link(statusObject);

            } else if (type.equalsIgnoreCase("photo")) {

                status = new PhotoStatus(statusObject);

            } else {

                // Any other type, including a missing one, falls back to a plain Status.
                status = new Status(statusObject);
            }
        }

        return status;
    }

    // //////////////////////
    // //////////////////////
    // //////////////////////
    // //////////////////////
    // PAGE COMMENTS QUERY //
    // //////////////////////
    // //////////////////////
    // //////////////////////
    // //////////////////////

    /**
     * Requests the Facebook API the return of the comments of the current
     * status.
     *
     * @param status
     *            The current status requested to receive comments.
     */
    public void getStatusComments(Status status) {

        // Status comments and photo comments both report to getPageCommentsListener, so the
        // listener cannot tell from the callback which query answered.
        Bundle params = new Bundle();

        // get 50 first comments
        params.putInt("limit", 50);

        Request request = new Request(Session.getActiveSession(),
                status.getId() + "/comments", params, HttpMethod.GET, new Request.Callback() {

            @Override
            public void onCompleted(Response response) {

                try {

                    parseComments(response.getGraphObject()
                            .getInnerJSONObject(), false);

                    if (FacebookCache.getInstance() != null) {
                        FacebookCache.getInstance()
                                .set(response.getRequest().getGraphPath(),
                                        response.getGraphObject().getInnerJSONObject().toString());
                    }

                } catch (Exception e) {

                    getPageCommentsListener
                            .onPageCommentsReceptionFailed(response.getError()
                                    .getErrorCode(), response.getError()
                                    .getErrorMessage());
                }

            }

        });

        // Cached comments are delivered before the request starts, as in getPageFeed, under the
        // key "<statusId>/comments".
        if (FacebookCache.getInstance() != null) {

            String commentsCachedResponse = FacebookCache.getInstance()
                    .get(request.getGraphPath());

            if (commentsCachedResponse != null) {

                try {
                    parseComments(new JSONObject(commentsCachedResponse), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        request.executeAsync();
    }

    /**
     * Loads up to 50 comments of a photo, with cached ones delivered first, through the same
     * listener and flow as getStatusComments.
     */
    public void getPhotosComments(Photo photo) {

        Bundle params = new Bundle();

        // get 50 first comments
        params.putInt("limit", 50);

        Request request = new Request(Session.getActiveSession(),
                photo.getId() + "/comments", params, HttpMethod.GET, new Request.Callback() {

            @Override
            public void onCompleted(Response response) {

                try {

                    parseComments(response.getGraphObject()
                            .getInnerJSONObject(), false);

                    if (FacebookCache.getInstance() != null) {
                        FacebookCache.getInstance()
                                .set(response.getRequest().getGraphPath(),
                                        response.getGraphObject().getInnerJSONObject().toString());
                    }

                } catch (Exception e) {

                    getPageCommentsListener
                            .onPageCommentsReceptionFailed(response.getError()
                                    .getErrorCode(), response.getError()
                                    .getErrorMessage());
                }

            }

        });

        if (FacebookCache.getInstance() != null) {

            String commentsCachedResponse = FacebookCache.getInstance()
                    .get(request.getGraphPath());

            if (commentsCachedResponse != null) {

                try {
                    parseComments(new JSONObject(commentsCachedResponse), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        request.executeAsync();
    }

    /**
     * Parse the comments from the response Json Object.
     *
     * @param responseObject
     *            The object from the response to the comments request.
     * @throws JSONException
     *             If it fails parsing any comment.
     */
    public void parseComments(JSONObject responseObject, boolean fromCache)
            throws JSONException {

        ArrayList<Comment> commentList = new ArrayList<Comment>();

        JSONArray dataArray = responseObject.getJSONArray("data");

        for (int i = 0; i < dataArray.length(); i++) {

            Comment comment = new Comment(dataArray.getJSONObject(i));

            if (comment != null) {

                commentList.add(comment);
            }
        }

        // Requires setGetPageCommentsListener beforehand; it is called without a null check, from
        // both comment queries.
        getPageCommentsListener.onPageCommentsReceived(commentList, fromCache);
    }

    // /////////////////////////
    // /////////////////////////
    // /////////////////////////
    // /////////////////////////
    // POSTING PAGE COMMENTS //
    // /////////////////////////
    // /////////////////////////
    // /////////////////////////
    // /////////////////////////

    /**
     * Requests the Facebook API the creation of a comment on the selected
     * Status item.
     *
     * @param commentStatus
     *            Status to receive the comment.
     * @param message
     *            The comment message.
     */
    public void postComment(Status commentStatus, String message) {

        Bundle params = new Bundle();

        params.putString("message", message);

        Request request = new Request(Session.getActiveSession(),
                commentStatus.getId() + "/comments", params, HttpMethod.POST, new Request.Callback() {

            @Override
            public void onCompleted(Response response) {

                // Success is judged only by the absence of an error; the response body is not read
                // and nothing is cached.
                if (response.getError() == null) {

                    // postPageCommentListener must be set before posting; it is used without a
                    // null check.
                    postPageCommentListener.onPageCommentSent();

                } else {

                    postPageCommentListener.onPageCommentFailedToSend();
                }
            }

        });

        // There is no cached preview for posts, so the listener is called exactly once per
        // request.
        request.executeAsync();
    }

    /**
     * Requests the Facebook API the creation of a comment on the selected Photo
     * item.
     *
     * @param commentPhoto
     *            Photo to receive the comment.
     * @param message
     *            The comment message.
     */
    public void postComment(Photo commentPhoto, String message) {

        Bundle params = new Bundle();

        params.putString("message", message);

        Request request = new Request(Session.getActiveSession(),
                commentPhoto.getId() + "/comments", params, HttpMethod.POST, new Request.Callback() {

            @Override
            public void onCompleted(Response response) {

                // Same rule as for statuses: no error means the comment was created, and the
                // listener is called once.
                if (response.getError() == null) {

                    postPageCommentListener.onPageCommentSent();

                } else {

                    postPageCommentListener.onPageCommentFailedToSend();
                }
            }

        });

        request.executeAsync();
    }

    // ///////////////////////
    // ///////////////////////
    // ///////////////////////
    // ///////////////////////
    // PAGE ALBUMS QUERY //
    // ///////////////////////
    // ///////////////////////
    // ///////////////////////
    // ///////////////////////

    /**
     * Requests the Facebook API the return of the albums of the page.
     *
     */
    public void getAlbums() {

        // No paging parameters are passed, so the result is the single page the Graph API returns
        // by default.
        Request request = new Request(Session.getActiveSession(), pageId
                + "/albums", new Bundle(), HttpMethod.GET,
                new Request.Callback() {

                    @Override
                    public void onCompleted(Response response) {

                        // Query finished and got a response
                        if (response.getError() == null) {

                            try {

                                // Unlike the feed and comment queries, errors are checked before
                                // parsing here. Parse failures are reported with code -1 and the
                                // exception message. Because Exception is caught, an exception
                                // thrown by onPageAlbumsReceived is also reported as a reception
                                // failure.
                                parseAlbums(response.getGraphObject()
                                        .getInnerJSONObject(), false);

                                if (FacebookCache.getInstance() != null) {
                                    FacebookCache
                                            .getInstance()
                                            .set(response.getRequest()
                                                            .getGraphPath(),
                                                    response.getGraphObject()
                                                            .getInnerJSONObject()
                                                            .toString());
                                }

                            } catch (Exception e) {

                                // Failed to parse from the Json Object
                                getPageAlbumsListener
                                        .onPageAlbumsReceptionFailed(-1,
                                                e.getMessage());
                            }

                        } else {

                            getPageAlbumsListener.onPageAlbumsReceptionFailed(
                                    response.getError().getErrorCode(), response
                                            .getError().getErrorMessage());
                        }
                    }

                });

        // Cached albums are delivered synchronously before the request starts, so the listener may
        // be called twice.
        if (FacebookCache.getInstance() != null) {

            String cachedResponse = FacebookCache.getInstance().get(
                    request.getGraphPath());

            if (cachedResponse != null) {

                try {

                    parseAlbums(new JSONObject(cachedResponse), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        request.executeAsync();
    }

    /**
     * Parse the albums from a JsonObject.
     *
     * @param responseObject
     *            The JsonObject where the album's info is.
     * @throws JSONException
     *             If it fails to parse any property from the JsonObject.
     */
    public void parseAlbums(JSONObject responseObject, boolean fromCache)
            throws JSONException {

        ArrayList<Album> albumsList = new ArrayList<Album>();

        JSONArray dataArray = responseObject.getJSONArray("data");

        for (int i = 0; i < dataArray.length(); i++) {

            Album album = new Album(dataArray.getJSONObject(i));

            if (album != null) {

                albumsList.add(album);
            }
        }

        // getPageAlbumsListener must be set before getAlbums; it is called without a null check.
        getPageAlbumsListener.onPageAlbumsReceived(albumsList, fromCache);
    }

    // ///////////////////////
    // ///////////////////////
    // ///////////////////////
    // ///////////////////////
    // PHOTOS OF ALBUM QUERY //
    // ///////////////////////
    // ///////////////////////
    // ///////////////////////
    // ///////////////////////

    /**
     * Requests the Facebook API the return of the photos that the album
     * contains.
     *
     * @param albumID the ID of the album item.
     */
    public void getPhotos(String albumID) {

        // albumID is used as given for the first path segment; "123" requests and caches
        // "123/photos".
        Request request = new Request(Session.getActiveSession(), albumID
                + "/photos", new Bundle(), HttpMethod.GET,
                new Request.Callback() {

                    @Override
                    public void onCompleted(Response response) {

                        // Query finished and got a response
                        if (response.getError() == null) {

                            try {

                                parsePhotos(response.getGraphObject()
                                        .getInnerJSONObject(), false);

                                if (FacebookCache.getInstance() != null) {
                                    FacebookCache
                                            .getInstance()
                                            .set(response.getRequest()
                                                            .getGraphPath(),
                                                    response.getGraphObject()
                                                            .getInnerJSONObject()
                                                            .toString());
                                }

                            } catch (Exception e) {

                                // Failed to parse from the Json Object
                                getAlbumPhotosListener
                                        .onAlbumPhotosReceptionFailed(-1,
                                                e.getMessage());
                            }

                        } else {

                            getAlbumPhotosListener.onAlbumPhotosReceptionFailed(
                                    response.getError().getErrorCode(), response
                                            .getError().getErrorMessage());
                        }
                    }

                });

        // Cached photos reach the listener before the request runs, with fromCache true.
        if (FacebookCache.getInstance() != null) {

            String cachedPhotos = FacebookCache.getInstance().get(
                    request.getGraphPath());

            if (cachedPhotos != null) {

                try {
                    parsePhotos(new JSONObject(cachedPhotos), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        request.executeAsync();
    }

    /**
     * Parses the photos of the albums from a JsonObject.
     *
     * @param responseObject
     *            The JsonObject that contains the photos info.
     * @throws JSONException
     *             If it fails to parse any property from the JsonObject.
     */
    public void parsePhotos(JSONObject responseObject, boolean fromCache)
            throws JSONException {

        ArrayList<Photo> photosList = new ArrayList<Photo>();

        JSONArray dataArray = responseObject.getJSONArray("data");

        for (int i = 0; i < dataArray.length(); i++) {

            Photo photo = new Photo(dataArray.getJSONObject(i));

            if (photo != null) {

                photosList.add(photo);
            }
        }

        // getAlbumPhotosListener must be set before getPhotos; it is called without a null check.
        getAlbumPhotosListener.onAlbumPhotosReceived(photosList, fromCache);
    }

    // //////////////////////
    // //////////////////////
    // //////////////////////
    // //////////////////////
    // PAGE EVENTS QUERY //
    // //////////////////////
    // //////////////////////
    // //////////////////////
    // //////////////////////

    /**
     * Requests the Facebook API the return of the events of the page.
     */
    public void getEvents() {

        Bundle params = new Bundle();

        // The response carries only these fields plus the id the Graph API always adds; the
        // dates are asked for since the Event model reads them.
        params.putString("fields", "description,location,name,owner,picture,start_time,end_time");
        // No offset is sent, so only the first 25 events are ever requested.
        params.putInt("limit", 25);

        Request request = new Request(Session.getActiveSession(), pageId
                + "/events", params, HttpMethod.GET, new Request.Callback() {

            @Override
            public void onCompleted(Response response) {

                // Query finished and got a response
                if (response.getError() == null) {

                    try {

                        parseEvents(response.getGraphObject()
                                .getInnerJSONObject(), false);

                        if (FacebookCache.getInstance() != null) {
                            FacebookCache
                                    .getInstance()
                                    .set(response.getRequest().getGraphPath(),
                                            response.getGraphObject()
                                                    .getInnerJSONObject()
                                                    .toString());
                        }

                    } catch (Exception e) {

                        // Failed to parse from the Json Object
                        getPageEventsListener
                                .onPageEventsReceptionFailed(-1, e.getMessage());
                    }

                } else {

                    getPageEventsListener.onPageEventsReceptionFailed(response
                                    .getError().getErrorCode(),
                            response.getError().getErrorMessage());
                }
            }

        });

        // Same preview as the feed: cached events reach the listener synchronously before the
        // request starts. The key is "<pageId>/events" alone, without fields or limit.
        if (FacebookCache.getInstance() != null) {

            String cachedresponse = FacebookCache.getInstance().get(
                    request.getGraphPath());

            if (cachedresponse != null) {

                try {
                    parseEvents(new JSONObject(cachedresponse), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        request.executeAsync();
    }

    /**
     * Parses the events from a JsonObject.
     *
     * @param responseObject
     *            The JsonObject where the events's property are.
     * @throws JSONException
     *             If it fails to parse any property from the JsonObject.
     */
    public void parseEvents(JSONObject responseObject, boolean fromCache)
            throws JSONException {

        ArrayList<Event> eventsList = new ArrayList<Event>();

        JSONArray dataArray = responseObject.getJSONArray("data");

        for (int i = 0; i < dataArray.length(); i++) {

            Event event = new Event(dataArray.getJSONObject(i));

            if (event != null) {

                eventsList.add(event);
            }
        }

        // getPageEventsListener must be set before getEvents; it is called without a null check.
        getPageEventsListener.onPageEventsReceived(eventsList, fromCache);
    }

    // ///////////////////////////
    // ///////////////////////////
    // ///////////////////////////
    // ///////////////////////////
    // EVENTS POSTING FUNCTION //
    // ///////////////////////////
    // ///////////////////////////
    // ///////////////////////////
    // ///////////////////////////

    /**
     * Requests the Facebook API the addition of the current user to an event
     * participation list, or its removal.
     *
     * @param event The event to add the user participation.
     * @param participate Whether to add or remove participation.
     */
    public void participateEvent(final Event event, boolean participate) {

        Bundle params = new Bundle();

        // participate true sends POST to "<eventId>/attending"; false sends DELETE to
        // "<eventId>/declined". For example, event 42 gives POST 42/attending or DELETE
        // 42/declined.
        String extendedPath = "/declined";

        if (participate) {

            extendedPath = "/attending";
        }

        Request request = new Request(Session.getActiveSession(),
                event.getId() + extendedPath, params, participate ? HttpMethod.POST
                : HttpMethod.DELETE, new Request.Callback() {

            @Override
            public void onCompleted(Response response) {

                if (response.getError() == null) {

                    // The outcome is routed by the request's HTTP method rather than by the
                    // participate flag. POST means participation was added; anything else means it
                    // was removed. The method chosen below and these listener calls must stay
                    // paired.
                    if (response.getRequest().getHttpMethod() == HttpMethod.POST) {

                        // postEventParticipationListener must be set beforehand; every branch
                        // calls it without a null check.
                        postEventParticipationListener
                                .onEventParticipationAdded(event);

                    } else {

                        postEventParticipationListener
                                .onEventParticipationRemoved(event);
                    }

                } else {

                    if (response.getRequest().getHttpMethod() == HttpMethod.POST) {

                        postEventParticipationListener
                                .onEventParticipationFailedToAdd(response
                                        .getError().getErrorCode(), response
                                        .getError().getErrorMessage());

                    } else {

                        postEventParticipationListener
                                .onEventParticipationFailedToRemove(response
                                        .getError().getErrorCode(), response
                                        .getError().getErrorMessage());
                    }

                }

            }

        });

        // Participation changes are never cached, so the listener is called once, with the network
        // result.
        request.executeAsync();
    }

    // ///////////////////////
    // ///////////////////////
    // ///////////////////////
    // ///////////////////////
    // LISTENERS DEFINITIONS //
    // ///////////////////////
    // ///////////////////////
    // ///////////////////////
    // ///////////////////////

    /**
     * Callback methods for the page data access object, for page
     * information.
     *
     */
    public interface GetPageFeedListener {

        /**
         * Handles the loaded Feed in a callback.
         *
         * @param statusList ArrayList of Status objects loaded.
         * @param fromCache If it was run from cache.
         */
        public void onPageFeedReceived(ArrayList<Status> statusList, boolean fromCache);

        /**
         * Handles a failure on the Feed query in a callback.
         *
         * @param errorCode The Facebook error code received.
         * @param message The error message.
         */
        public void onPageFeedReceptionFailed(int errorCode, String message);
    }

    /**
     * Callback methods for the page data access object, for page
     * information.
     *
     */
    public interface GetPageCommentsListener {

        /**
         * Handles the loaded Comments in a callback.
         *
         * @param commentsList ArrayList of comment objects loaded.
         * @param fromCache If it was run from cache.
         */
        public void onPageCommentsReceived(ArrayList<Comment> commentsList, boolean fromCache);

        /**
         * Handles a failure on the Comments query in a callback.
         *
         * @param errorCode The Facebook error code received.
         * @param message The error message.
         */
        public void onPageCommentsReceptionFailed(int errorCode, String message);
    }

    /**
     * Callback methods for the page data access object, for page
     * information.
     *
     */
    public interface GetPageAlbumsListener {

        /**
         * Handles the loaded albums in a callback.
         *
         * @param albumsList ArrayList of Album objects loaded.
         * @param fromCache If it was run from cache.
         */
        public void onPageAlbumsReceived(ArrayList<Album> albumsList, boolean fromCache);

        /**
         * Handles a failure on the album query in a callback.
         *
         * @param errorCode The Facebook error code received.
         * @param message The error message.
         */

        public void onPageAlbumsReceptionFailed(int errorCode, String message);
    }

    /**
     * Callback methods for the page data access object, for page
     * information.
     *
     */
    public interface GetAlbumPhotosListener {

        /**
         * Handles the loaded photos of the album in a callback.
         *
         * @param photoList ArrayList of Photo objects loaded.
         * @param fromCache If it was run from cache.
         */
        public void onAlbumPhotosReceived(ArrayList<Photo> photoList, boolean fromCache);

        /**
         * Handles a failure on the photos of an album query in a callback.
         *
         * @param errorCode The Facebook error code received.
         * @param message The error message.
         */
        public void onAlbumPhotosReceptionFailed(int errorCode, String message);
    }

    /**
     * Callback methods for the page data access object, for page
     * information.
     *
     */
    public interface PostPageCommentListener {

        /**
         * Handles the successful creation of the page comment in a callback.
         */
        public void onPageCommentSent();

        /**
         * Handles a failure on the creation of a page comment in a callback.
         */
        public void onPageCommentFailedToSend();
    }

    /**
     * Callback methods for the page events data access object.
     *
     */
    public interface GetEventsListener {

        /**
         * Handles the loaded event list in a callback.
         *
         * @param eventList ArrayList of Event objects loaded.
         * @param fromCache If it was run from cache.
         */
        public void onPageEventsReceived(ArrayList<Event> eventList, boolean fromCache);

        /**
         * Handles a failure on the event list query in a callback.
         *
         * @param errorCode The Facebook error code received.
         * @param message The error message.
         */
        public void onPageEventsReceptionFailed(int errorCode, String message);
    }

    /**
     * Callback methods for the event participation data access object.
     *
     */
    public interface PostEventParticipationListener {

        /**
         * Handles the successful confirmation to the participation to the
         * event in a callback.
         *
         * @param participatingEvent The corresponding event.
         */
        public void onEventParticipationAdded(Event participatingEvent);

        /**
         * Handles the failure to confirm user participation to the event in a
         * callback.
         *
         * @param errorCode The Facebook error returned.
         * @param message The error message.
         */
        public void onEventParticipationFailedToAdd(int errorCode, String message);

        /**
         * Handles the successful cancelation of participation in the event in
         * a callback.
         *
         * @param participatingEvent The corresponding event.
         */
        public void onEventParticipationRemoved(Event participatingEvent);

        /**
         * Handles the failure to cancel user participation to the event in a
         * callback.
         *
         * @param errorCode The Facebook error returned.
         * @param message The error message.
         */
        public void onEventParticipationFailedToRemove(int errorCode, String message);
    }
}
