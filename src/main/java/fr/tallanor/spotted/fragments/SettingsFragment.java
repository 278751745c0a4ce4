/*
 * Settings screen for push notifications: it asks the push daemon for the events the device is
 * subscribed to, stores them on SpottedApplication and fills the list with a PushAdapter, and it
 * binds a switch to the silent-push flag in Preferences. A wait dialog covers the request and is
 * closed by either result or when the view is destroyed.
 */
package fr.tallanor.spotted.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import de.ankri.views.Switch;

import fr.tallanor.framework.push.PushDaemon;
import fr.tallanor.spotted.R;
import fr.tallanor.spotted.SpottedApplication;
import fr.tallanor.spotted.adapters.PushAdapter;
import fr.tallanor.spotted.factories.Preferences;

import java.util.ArrayList;

public class SettingsFragment extends SherlockFragment {
	
	ListView pushList;
	TextView notificationsText;
	Switch switchSilentPush;
	
	ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root parameters are not applied from the
		// container.
		View view = inflater.inflate(R.layout.settings_fragment, null);
		
		pushList = (ListView) view.findViewById(R.id.listPushPages);
		notificationsText = (TextView) view.findViewById(R.id.notificationsText);
		switchSilentPush = (Switch) view.findViewById(R.id.switchSilentPush);
		pushList.setDivider(null);
		
		// Shown before the request starts so the list cannot be used while subscriptions are
		// unknown.
		progressDialog = ProgressDialog.show(getActivity(), getText(R.string.wait_title), getText(R.string.wait_message));
		
		PushDaemon.getInstance().requestSubscribedEvents(new PushDaemon.OnGetSubscribedEventsListener() {
			@Override
			public void onPushDaemonSubscribedEventsReceived(ArrayList<String> events) {
				Log.d("SettingsFragment", "events size : "+events.size());
				SpottedApplication.setSubscribedEvents(events);
				// Closed before the activity check, so the dialog goes away even when the screen
				// is gone.
				progressDialog.dismiss();
				// The screen was left before the answer came: nothing to show it on.
				if (getActivity() == null)
					return;
				PushAdapter adapter = new PushAdapter(SettingsFragment.this.getActivity());
				pushList.setAdapter(adapter);
			}
			
			@Override
			public void onPushDaemonSubscribedEventsFailed(String error) {
				Log.d("SettingsFragment", "events error"+error);
				progressDialog.dismiss();
				if (getActivity() == null)
					return;
				// On failure, events stored by an earlier successful load still fill the list;
				// with none, null or empty, a long toast reports the error instead.
				if (SpottedApplication.getSubscribedEvents() != null && SpottedApplication.getSubscribedEvents().size() > 0) {
					PushAdapter adapter = new PushAdapter(SettingsFragment.this.getActivity());
					pushList.setAdapter(adapter);
				} else
					Toast.makeText(SettingsFragment.this.getActivity(), SettingsFragment.this.getText(R.string.push_error), Toast.LENGTH_LONG).show();
			}
		});
		
		notificationsText.setText(R.string.notifications_text);
		
		switchSilentPush.setText(R.string.silent_push);
		
		// The stored value is applied before the listener is attached, so setting the initial
		// state does not write it back.
		switchSilentPush.setChecked(Preferences.getInstance().isPushSilent());
		switchSilentPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Each toggle is committed at once, so the value is kept even if the screen is
				// closed right after.
				Preferences.getInstance().setSilenPush(isChecked);
			}
		});
		
        return view;
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Left before pushd answered: the wait dialog goes with the screen.
		progressDialog.dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PageFragment", "coucou");
		getSherlockActivity().getSupportActionBar().setTitle(R.string.notifications);
		// No options menu, so no action bar items are added by this screen.
		setHasOptionsMenu(false);
	}
	
}
