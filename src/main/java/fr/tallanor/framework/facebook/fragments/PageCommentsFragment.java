/*
 * Shows one status with its comments and lets the user post a new comment. onCreate takes the
 * status from FacebookPageFactory.getCurrentStatus(), so that status must be set before this
 * fragment is created. It then schedules the first comment load 300 ms later on the UI thread.
 * onCreateView builds a header from the status and places it above the comments list. Posting goes
 * through the active Facebook session: with publish_stream it posts at once; otherwise it asks for
 * that permission and the session callback posts when the grant comes back.
 */
package fr.tallanor.framework.facebook.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import fr.tallanor.framework.facebook.R;
import fr.tallanor.framework.facebook.adapters.PageCommentsAdapter;
import fr.tallanor.framework.facebook.factories.FacebookPageFactory;
import fr.tallanor.framework.facebook.models.Comment;
import fr.tallanor.framework.facebook.models.Link;
import fr.tallanor.framework.facebook.models.Status;
import fr.tallanor.framework.net.ISUAsyncImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PageCommentsFragment extends SherlockFragment implements FacebookPageFactory.GetPageCommentsListener, FacebookPageFactory.PostPageCommentListener, View.OnClickListener {
	protected FacebookPageFactory pageFactory;
	Timer timer;
	/**
	 * Set by refreshComments and cleared only by a non-cache result or a failure; a cached result
	 * leaves it true.
	 */
	protected boolean isRefreshing = false;
	Status status;
	UiLifecycleHelper uiHelper;
	RelativeLayout postLayout;
	ListView commentsList;
	EditText commentField;
	Button sendComment;
	RelativeLayout headerView;
	ProgressDialog progressDialog;

	/**
	 * Listeners
	 */

	public Session.StatusCallback callback = new Session.StatusCallback() {
		// Fires on session state changes, including the answer to the permission request made in
		// onClick. It posts only when the session is open, holds publish_stream and the field has
		// more than 5 characters, the same limit as the send button.
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state.isOpened() && session.getPermissions().contains("publish_stream") && commentField.length() > 5) 
				publishComment();
		}
	};
	
	/**
	 * ViewHolders
	 */

	private class HeaderViewHolder {
		/**
		 * Views of the status header, looked up once in onCreateView; the holder lives only in
		 * that method.
		 */
		TextView fullname;
		TextView createdAt;
		TextView message;
		ImageView profilePicture;
		RelativeLayout extraLayout;
		TextView linkTitle;
		ImageView linkPicture;
		TextView linkCaption;
		TextView linkDescription;
		TextView likes;
		TextView commentsCount;
	}

	/**
	 * Fragment creation / destruction
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_comments_fragment, null);

		commentsList = (ListView) view.findViewById(R.id.commentsList);
		commentsList.setDivider(null);
		commentField = (EditText) view.findViewById(R.id.commentField);
		sendComment = (Button) view.findViewById(R.id.sendComment);
		// The button starts disabled, and the watcher below checks each edit: 5 characters leave
		// it off, 6 turn it on.
		sendComment.setEnabled(false);
		commentField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(commentField.getText().toString().length() > 5)
					sendComment.setEnabled(true);
				else
					sendComment.setEnabled(false);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		sendComment.setOnClickListener(this);

		headerView = (RelativeLayout) inflater.inflate(
				R.layout.status_header, null);
		HeaderViewHolder holder = new HeaderViewHolder();
		holder.fullname = (TextView) headerView
				.findViewById(R.id.name);
		holder.createdAt = (TextView) headerView
				.findViewById(R.id.createdAt);
		holder.message = (TextView) headerView.findViewById(R.id.message);
		holder.profilePicture = (ImageView) headerView
				.findViewById(R.id.profilePicture);
		holder.extraLayout = (RelativeLayout) headerView
				.findViewById(R.id.extraLayout);
		holder.linkTitle = (TextView) headerView.findViewById(R.id.linkTitle);
		holder.linkPicture = (ImageView) headerView
				.findViewById(R.id.linkPicture);
		holder.linkCaption = (TextView) headerView
				.findViewById(R.id.linkCaption);
		holder.linkDescription = (TextView) headerView
				.findViewById(R.id.linkDescription);
		holder.likes = (TextView) headerView.findViewById(R.id.likes);
		holder.commentsCount = (TextView) headerView.findViewById(R.id.comments);

		// Classes are matched by simple name with case ignored. A Link status shows its title,
		// caption, description and picture, and the link gets the activity as context before its
		// click listener is attached to the block.
		if (status.getClass().getSimpleName()
				.equalsIgnoreCase(Link.class.getSimpleName())) {
			Link link = (Link) status;
			holder.extraLayout.setVisibility(View.VISIBLE);
			holder.linkTitle.setText(link.getLinkName());
			holder.linkCaption.setText(link.getLinkCaption());
			holder.linkDescription.setText(link.getLinkDescription());

			ISUAsyncImage asyncLinkPicture = new ISUAsyncImage(getActivity(),
					holder.linkPicture, link.getLinkPictureUrl());
			asyncLinkPicture.execute();
			link.setContext(getActivity());
			holder.extraLayout.setOnClickListener(link.getClickListener());
		} else {
			holder.extraLayout.setOnClickListener(null);
			holder.extraLayout.setVisibility(View.GONE);
		}

		// Dates are shown day first with a 24-hour clock.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);

		holder.fullname.setText(status.getFrom());
		holder.createdAt.setText(sdf.format(status.getCreatedAt()));
		holder.message.setText(status.getMessage());
		
		int likes  = status.getLikes();
		// Each label starts on a new line below its count, and counts of 0 and 1 take the
		// singular: 2 likes gives "2 ", then the plural label on the next line.
		String singular = "\n"+getActivity().getText(R.string.like_this_singular);
		String plural = "\n"+getActivity().getText(R.string.like_this_plural);
		holder.likes.setText(likes+" "+(likes<=1?singular:plural));
		
		int commentsCount = status.getCommentsCount();
		singular = "\n"+getActivity().getText(R.string.comment_singular);
		plural = "\n"+getActivity().getText(R.string.comment_plural);
		holder.commentsCount.setText(commentsCount+" "+(commentsCount<=1?singular:plural));

		ISUAsyncImage asyncProfilePicture = new ISUAsyncImage(getActivity(),
				holder.profilePicture, "http://graph.facebook.com/"
						+ status.getFromId() + "/picture?type=normal");
		asyncProfilePicture.execute();
		
		// On older Android versions a header must be added before setAdapter. The null adapter
		// shows the header alone until comments arrive.
		commentsList.addHeaderView(headerView);
		commentsList.setAdapter(null);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// callback receives session state changes from this helper. The helper is fed the
		// fragment's create, resume, pause, destroy, save-state and activity-result calls.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		status = FacebookPageFactory.getCurrentStatus();

		// Page id 0 is passed because comments are fetched and posted by status, not by page.
		pageFactory = new FacebookPageFactory(0);
		pageFactory.setGetPageCommentsListener(this);
		pageFactory.setPostPageCommentListener(this);

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshComments();
					}
				});
			}
		};
		timer = new Timer();
		timer.schedule(task, 300);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Passes results such as the permission dialog's answer to the session, which lets
		// callback fire.
		uiHelper.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Refresh and posting
	 */

	public void refreshComments() {
		// Nothing stops a second request while one is in flight; the flag is only recorded.
		isRefreshing = true;
		pageFactory.getStatusComments(status);
	}

	/**
	 * Lifecycle events
	 */

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A comment still being posted no longer holds the screen.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		// Only the send button is given this listener.
		if (v == sendComment) {
			// If publish_stream is already granted, the comment is posted now; otherwise a
			// publish-permission request is sent, and callback posts once it is granted.
			if (Session.getActiveSession().getPermissions()
					.contains("publish_stream")) {
				publishComment();
			} else {
				Session.NewPermissionsRequest permissionRequest = new Session.NewPermissionsRequest(
						getActivity(), Arrays.asList("publish_stream"));
				permissionRequest.setCallback(callback);
				Session.getActiveSession().requestNewPublishPermissions(
						permissionRequest);
			}
		}
	}
	
	public void publishComment() {
		// The dialog stays up until onPageCommentSent or onPageCommentFailedToSend dismisses it, or
		// the view is destroyed.
		progressDialog = ProgressDialog.show(getActivity(),
				getText(R.string.wait_title), getText(R.string.wait_message));
		// The keyboard is hidden after the post is sent off; the outcome comes back in
		// onPageCommentSent or onPageCommentFailedToSend.
		pageFactory.postComment(status, commentField.getText()
				.toString());
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commentField.getWindowToken(), 0);
	}

	/**
	 * Facebook comments requests receipt
	 */

	@Override
	public void onPageCommentsReceived(ArrayList<Comment> comments,
			boolean fromCache) {
		if (!fromCache)
			isRefreshing = false;
		Log.d("PageCommentsFragment", "comments received : " + comments.size());
		
		// Results that arrive while the fragment is hidden are dropped; each visible one replaces
		// the adapter.
		if (isVisible()) {
			commentsList.setAdapter(new PageCommentsAdapter(getActivity(),
					comments));
			commentsList.invalidateViews();
		}
	}

	@Override
	public void onPageCommentsReceptionFailed(int errno, String errorDescription) {
		isRefreshing = false;
		if (isVisible())
		Toast.makeText(getActivity(), getText(R.string.page_failed_refresh),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Facebook comments publication
	 */

	@Override
	public void onPageCommentSent() {
		// Reloads the comments so the new one shows, then clears the field, which the watcher
		// turns into a disabled send button. While the fragment is hidden none of this runs, and
		// the dialog is left for onDestroyView.
		if (isVisible()) {
			progressDialog.dismiss();
			pageFactory.getStatusComments(status);
			commentField.setText("");
		}
	}

	@Override
	public void onPageCommentFailedToSend() {
		if (isVisible()) {
			// Only the dialog is dismissed, so the typed text stays in the field for another try.
			progressDialog.dismiss();
		}
	}
}
