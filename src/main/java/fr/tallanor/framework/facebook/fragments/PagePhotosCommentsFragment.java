/*
 * Shows one photo as a list header, followed by its comments, and lets the user post a new comment
 * through the Facebook session. onCreate takes the photo from FacebookPageFactory.getCurrentPhoto,
 * makes this fragment the factory's listener for fetching and posting, and schedules one delayed
 * fetch. The factory answers through the four listener methods at the end. Posting needs the
 * publish_stream permission: onClick publishes at once when the session has it, and otherwise
 * requests it so that the session callback can publish once it is granted. uiHelper must receive
 * each lifecycle call and activity result.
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
import fr.tallanor.framework.facebook.models.Photo;
import fr.tallanor.framework.net.ISUAsyncImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class PagePhotosCommentsFragment extends SherlockFragment
implements FacebookPageFactory.GetPageCommentsListener, FacebookPageFactory.PostPageCommentListener, View.OnClickListener
{
	ListView commentsList;
	EditText commentField;
	Button sendComment;
	RelativeLayout postLayout, headerView;
	ProgressDialog progressDialog;

	// HeaderViewHolder
	private class HeaderViewHolder
	{
		public TextView name;
		public ImageView picture;
		public Button commentButton;
	}

	// Facebook
	UiLifecycleHelper uiHelper;

	protected FacebookPageFactory pageFactory;
	Timer timer;

	Photo photo;

	/**
	 * Set by refreshComments and cleared by a failure or by the first non-cache answer, so it
	 * stays true while only cached comments have come in.
	 */
	protected boolean isRefreshing = false;

	public PagePhotosCommentsFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.page_comments_fragment, null);

		this.commentsList = (ListView)v.findViewById(R.id.commentsList);
		this.commentsList.setDivider(null);

		this.commentField = (EditText)v.findViewById(R.id.commentField);
		
		this.sendComment = (Button)v.findViewById(R.id.sendComment);
		// Send stays disabled until the text watcher below sees a long enough comment.
		this.sendComment.setEnabled(false);

		this.commentField.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				boolean enableSend = false;

				// Send is enabled from six characters on: "hello" (5) keeps it disabled and
				// "hello!" (6) enables it. The session callback applies the same length rule.
				if(commentField.getText().toString().length() > 5)
					enableSend = true;

				sendComment.setEnabled(enableSend);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		this.sendComment.setOnClickListener(this);

		// List header view
		headerView = (RelativeLayout)inflater.inflate(R.layout.photo_list_item, null);

		HeaderViewHolder headerViewHolder = new HeaderViewHolder();
		headerViewHolder.name = (TextView)headerView.findViewById(R.id.photoName);
		headerViewHolder.picture = (ImageView)headerView.findViewById(R.id.photoPicture);
		headerViewHolder.commentButton = (Button)headerView.findViewById(R.id.commentButton);

		headerViewHolder.name.setText(photo.getName());
		headerViewHolder.commentButton.setVisibility(View.GONE);
		
		ISUAsyncImage asyncPicture = new ISUAsyncImage(getActivity(), headerViewHolder.picture, photo.getPictureUrl());
		asyncPicture.setAutomaticDividePixelCount(true);
		asyncPicture.execute();
		
		// addHeaderView comes before setAdapter, as ListView requires before API 19. The list then
		// holds no comments until onPageCommentsReceived sets an adapter.
		commentsList.addHeaderView(headerView);
		commentsList.setAdapter(null);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// callback is initialised with the fragment's fields, so it already exists when it is
		// handed to uiHelper here.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// The current photo must be set before this fragment is created, since the header and
		// every fetch and post use it.
		photo = FacebookPageFactory.getCurrentPhoto();

		// The factory gets page id 0; the only calls made on it here take the photo instead.
		this.pageFactory = new FacebookPageFactory(0l);
		this.pageFactory.setGetPageCommentsListener(this);
		this.pageFactory.setPostPageCommentListener(this);

		// One-shot task: 150 ms later, on the Timer's thread, it posts refreshComments to the UI
		// thread.
		TimerTask refreshTask = new TimerTask()
		{
			@Override
			public void run() 
			{
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() 
					{
						refreshComments();
					}
				});
			}
		};

		timer = new Timer();
		timer.schedule(refreshTask, 150);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets the session finish the publish permission request started in
		// onClick.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void refreshComments()
	{
		isRefreshing = true;
		pageFactory.getPhotosComments(photo);
	}

	// Facebook callback
	public Session.StatusCallback callback = new Session.StatusCallback() 
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			// uiHelper also reports session changes to this same callback, so any opened state
			// with publish_stream and more than five characters typed sends the comment.
			if (state.isOpened())
			{
				// check for the publish_stream permission
				if (session.getPermissions().contains("publish_stream"))
				{
					// Si le message est assez important, l'envoyer.
					if(commentField.length() > 5)
						publishComment();
				}
			}
		}
	};

	// Lifecycle
	@Override
	public void onResume() 
	{
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		// A comment still being posted no longer holds the screen.
		if(progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		timer.cancel();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) 
	{
		if(v == sendComment)
		{
			// Publishes at once when the active session already holds publish_stream.
			if (Session.getActiveSession().getPermissions().contains("publish_stream"))
			{
				publishComment();
			}
			else
			{
				// We need write permissions.
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(getActivity(), Arrays.asList("publish_stream"));
				newPermissionsRequest.setCallback(callback);
				Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
			}
		}
	}

	public void publishComment()
	{
		// The dialog is dismissed by onPageCommentSent or onPageCommentFailedToSend while the
		// fragment is visible, else when its view is destroyed.
		progressDialog = ProgressDialog.show(getActivity(), getText(R.string.wait_title), getText(R.string.wait_message));
		// The text is read when posting starts, and the field is cleared only on success in
		// onPageCommentSent.
		pageFactory.postComment(photo, commentField.getText().toString());

		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commentField.getWindowToken(), 0);
	}

	@Override
	public void onPageCommentsReceived(ArrayList<Comment> comments,boolean fromCache)
	{
		// Only a non-cache answer clears isRefreshing.
		if(!fromCache)
			isRefreshing = false;

		Log.d("PageCommentsFragment", "comments received : " + comments.size());

		// When the fragment is hidden or detached, the comments are dropped rather than kept.
		if(isVisible())
		{
			PageCommentsAdapter adapter = new PageCommentsAdapter(getActivity(), comments);
			// A new adapter replaces the old one each time, and invalidateViews redraws the rows
			// already on screen.
			commentsList.setAdapter(adapter);
			
			commentsList.invalidateViews();
		}
	}

	@Override
	public void onPageCommentsReceptionFailed(int errno, String message)
	{
		isRefreshing = false;

		if(isVisible())
		{
			Toast.makeText(getActivity(), getText(R.string.page_failed_refresh), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPageCommentSent() 
	{
		if(isVisible())
		{
			progressDialog.dismiss();
			// Refetches directly rather than through refreshComments, so isRefreshing is not set
			// for this fetch. Clearing the field also disables Send through the text watcher.
			pageFactory.getPhotosComments(photo);
			commentField.setText("");
		}
	}

	@Override
	public void onPageCommentFailedToSend() 
	{
		if(isVisible())
		{
			// The field keeps its text after a failure, and Send stays enabled, so the user can
			// try again.
			progressDialog.dismiss();
		}
	}

}
