package fr.tallanor.spotted.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import fr.tallanor.framework.facebook.models.Page;
import fr.tallanor.framework.facebook.models.User;
import fr.tallanor.spotted.PageFeedActivity;
import fr.tallanor.spotted.R;
import fr.tallanor.spotted.factories.FacebookFactory;
import fr.tallanor.spotted.factories.Preferences;
import fr.tallanor.spotted.factories.SpottedFactory;

import java.util.ArrayList;

/**
 * Opens the Facebook session, then signs the user in to the Spotted backend and opens the main
 * screen.
 */
public class LaunchFragment extends SherlockFragment implements SpottedFactory.OnUserLoginListener {
	
	TextView launchText;
	boolean loginStarted = false;
	
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state.isOpened())
				onSessionOpened();
			else if (state.isClosed())
				onUserFailedToLogin();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.launch_fragment, null);
		launchText = (TextView) view.findViewById(R.id.launchText);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A cached token opens the session without the login screen.
		Session.openActiveSession(getActivity(), this, true, callback);
	}
	
	void onSessionOpened() {
		if (loginStarted)
			return;
		loginStarted = true;
		// Already signed in: straight to the main screen.
		if (Preferences.getInstance().getFacebookId() != null) {
			openMainScreen();
			return;
		}
		FacebookFactory.getMe(new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null)
					SpottedFactory.login(getActivity(), new User(user.getInnerJSONObject()), LaunchFragment.this);
				else
					onUserFailedToLogin();
			}
		});
	}
	
	void openMainScreen() {
		startActivity(new Intent(getActivity(), PageFeedActivity.class));
		getActivity().finish();
	}
	
	@Override
	public void onUserLoggedIn(User user, ArrayList<Page> myPages) {
		openMainScreen();
	}
	
	@Override
	public void onUserFailedToLogin() {
		loginStarted = false;
		if (launchText != null)
			launchText.setText(R.string.login_failed);
	}
}
