package fr.tallanor.framework.facebook.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.tallanor.framework.facebook.R;
import fr.tallanor.framework.facebook.models.Event;
import fr.tallanor.framework.net.ISUAsyncImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter used to display the events of a page: name, dates, location and picture.
 */
public class PageEventsAdapter extends BaseAdapter {
	
	ArrayList<Event> events;
	Context context;

	LayoutInflater mInflater;
	SimpleDateFormat sdf;
	
	public PageEventsAdapter(Context context, ArrayList<Event> events){
		this.context = context;
		this.events = events;
		mInflater = LayoutInflater.from(context);
		sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);
	}
	
	@Override
	public int getCount() { return events.size(); }
	@Override
	public Event getItem(int position) { return events.get(position); }
	@Override
	public long getItemId(int position) {return position;}


	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.event_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.eventName);
			holder.date = (TextView) convertView.findViewById(R.id.eventDate);
			holder.location = (TextView) convertView.findViewById(R.id.eventLocation);
			holder.picture = (ImageView) convertView.findViewById(R.id.eventPicture);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Event event = events.get(position);
		
		holder.name.setText(event.getName());
		holder.location.setText(event.getLocation());
		holder.date.setText(formatDates(event));
		
		// Cleared first so a recycled row does not show the previous event's picture. The picture
		// URL is "" when the event has none.
		holder.picture.setImageBitmap(null);
		if (event.getPictureUrl() != null && event.getPictureUrl().length() > 0) {
			ISUAsyncImage asyncPicture = new ISUAsyncImage(context, holder.picture, event.getPictureUrl());
			asyncPicture.execute();
		}

		return convertView;
	}

	/**
	 * For example "04/05/2013 20:00 - 05/05/2013 02:00", only the start when there is no end, and
	 * "" when the start is unknown.
	 */
	private String formatDates(Event event) {
		if (event.getStartAt() == null)
			return "";
		String dates = sdf.format(event.getStartAt());
		if (event.getEndAt() != null)
			dates += " - " + sdf.format(event.getEndAt());
		return dates;
	}

	private class ViewHolder {
		
		TextView name, date, location;
		ImageView picture;

	}

}
