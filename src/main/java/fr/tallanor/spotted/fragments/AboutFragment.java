package fr.tallanor.spotted.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import fr.tallanor.spotted.R;

/**
 * Tells what the application is.
 */
public class AboutFragment extends SherlockFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView aboutText = new TextView(getActivity());
		aboutText.setPadding(20, 20, 20, 20);
		aboutText.setText(R.string.about_text);
		return aboutText;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSherlockActivity().getSupportActionBar().setTitle(R.string.about);
	}
}
