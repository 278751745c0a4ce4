/*
 * Renders a feed of Status objects into recycled status_item rows, with one ViewHolder per row
 * that caches every subview. getView picks the row variant from the item's runtime class: a Link
 * shows the link block and makes the extra area clickable, a PhotoStatus shows the photo block,
 * and anything else hides the extra area. The fields common to all rows follow: author, date as
 * day/month/year and 24-hour time, message, like and comment counts with singular or plural
 * labels, and the author's profile picture loaded from the Graph API by author id. The hosting
 * Context must implement Status.OnOpenCommentListener, because it is cast and attached to each
 * status as the target of comment-count taps.
 */
package fr.tallanor.framework.facebook.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.tallanor.framework.facebook.R;
import fr.tallanor.framework.facebook.models.Link;
import fr.tallanor.framework.facebook.models.PhotoStatus;
import fr.tallanor.framework.facebook.models.Status;
import fr.tallanor.framework.net.ISUAsyncImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter used to display informations 
 */
public class PageFeedAdapter extends BaseAdapter {
	
	ArrayList<Status> statuses;
	Context context;

	LayoutInflater mInflater;
	SimpleDateFormat sdf;
	
	public PageFeedAdapter(Context context, ArrayList<Status> statuses){
		this.context = context;
		this.statuses = statuses;
		mInflater = LayoutInflater.from(context);
		// Built once here with the French locale and reused for every row bound.
		sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);
	}
	
	@Override
	public int getCount() { return statuses.size(); }
	@Override
	public Status getItem(int position) { return statuses.get(position); }
	@Override
	public long getItemId(int position) {return position;}


	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.status_item, null);
			holder = new ViewHolder();
			holder.fullname = (TextView) convertView.findViewById(R.id.name);
			holder.createdAt = (TextView) convertView.findViewById(R.id.createdAt);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.profilePicture = (ImageView) convertView.findViewById(R.id.profilePicture);
			holder.extraLayout = (RelativeLayout) convertView.findViewById(R.id.extraLayout);
			holder.linkLayout = (RelativeLayout) convertView.findViewById(R.id.linkLayout);
			holder.photoLayout = (RelativeLayout) convertView.findViewById(R.id.photoLayout);
			holder.linkTitle = (TextView) convertView.findViewById(R.id.linkTitle);
			holder.linkPicture = (ImageView) convertView.findViewById(R.id.linkPicture);
			holder.linkCaption = (TextView) convertView.findViewById(R.id.linkCaption);
			holder.linkDescription = (TextView) convertView.findViewById(R.id.linkDescription);
			holder.likes = (TextView) convertView.findViewById(R.id.likes);
			holder.commentsCount = (TextView) convertView.findViewById(R.id.comments);
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// display the correct information
		final Status status = statuses.get(position);
		
		// Matching is by simple class name, ignoring case, so a subclass of Link with a different
		// name falls through to a later branch.
		if(status.getClass().getSimpleName().equalsIgnoreCase(Link.class.getSimpleName())){

			Link link = (Link) status;
			holder.extraLayout.setVisibility(View.VISIBLE);
			holder.linkLayout.setVisibility(View.VISIBLE);
			// Every branch sets the visibility of all three layouts and the extra area's click
			// listener, because a recycled row may still carry the state of a different status
			// type.
			holder.photoLayout.setVisibility(View.GONE);
			
			holder.linkTitle.setText(link.getLinkName());
			holder.linkCaption.setText(link.getLinkCaption());
			holder.linkDescription.setText(link.getLinkDescription());
			
			// The link picture is only loaded when the URL is non-null and non-empty. It is cleared
			// first so a recycled row does not keep the previous picture.
			holder.linkPicture.setImageBitmap(null);
			if(link.getLinkPictureUrl() != null && link.getLinkPictureUrl().length() > 0){
				ISUAsyncImage asyncLinkPicture = new ISUAsyncImage(context, holder.linkPicture, link.getLinkPictureUrl());
				asyncLinkPicture.execute();
			}
			
			// The context is handed to the link before getClickListener is called, and the
			// returned listener covers the whole extra area.
			link.setContext(context);
			holder.extraLayout.setOnClickListener(link.getClickListener());

		} else if(status.getClass().getSimpleName().equalsIgnoreCase(PhotoStatus.class.getSimpleName())){
			
			PhotoStatus photo = (PhotoStatus) status;
			// Clears any click listener left behind by a Link row that used this view before.
			holder.extraLayout.setOnClickListener(null);
			holder.extraLayout.setVisibility(View.VISIBLE);
			holder.linkLayout.setVisibility(View.GONE);
			holder.photoLayout.setVisibility(View.VISIBLE);
			
			holder.photo.setImageBitmap(null);
			if(photo.getPictureUrl() != null && photo.getPictureUrl().length() > 0){
				ISUAsyncImage asyncPhoto = new ISUAsyncImage(context, holder.photo, photo.getPictureUrl());
				asyncPhoto.execute();
			}
			
		} else {
			holder.extraLayout.setOnClickListener(null);
			holder.extraLayout.setVisibility(View.GONE);
			holder.linkLayout.setVisibility(View.GONE);
			holder.photoLayout.setVisibility(View.GONE);
		}
		
		holder.fullname.setText(status.getFrom());
		holder.createdAt.setText(sdf.format(status.getCreatedAt()));
		holder.message.setText(status.getMessage());
		
		int likes = status.getLikes();
		// The labels are read from resources on every bind; the leading newline puts the label on
		// its own line under the number.
		String singularLike = "\n"+context.getText(R.string.like_this_singular);
		String pluralLike   = "\n"+context.getText(R.string.like_this_plural);
		// A count of 0 or 1 picks the singular label and 2 or more picks the plural, so 3 likes
		// gives "3 ", a newline, then the plural text.
		holder.likes.setText(String.valueOf(likes) + " " + (likes <= 1 ? singularLike : pluralLike) );
			
		int comments = status.getCommentsCount();
		String singularComment = "\n"+context.getText(R.string.comment_singular);
		String pluralComment   = "\n"+context.getText(R.string.comment_plural);
		holder.commentsCount.setText(String.valueOf(comments) + " " + (comments <= 1 ? singularComment : pluralComment) );

		// notify that we have to open the comment activity
		status.setOnOpenCommentsListener((Status.OnOpenCommentListener) context);
		// The Context cast above throws ClassCastException on the first bind if the host does not
		// implement Status.OnOpenCommentListener; a tap calls that listener back with this row's
		// status.
		holder.commentsCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status.getOpenCommentsClickListener().onOpenCommentsClick(status);
			}
		});
		
		// Cleared first so a recycled row does not show the previous author's picture while the
		// new one loads.
		holder.profilePicture.setImageBitmap(null);
		ISUAsyncImage asyncProfilePicture = new ISUAsyncImage(context, holder.profilePicture, "http://graph.facebook.com/"+status.getFromId()+"/picture?type=normal");
		asyncProfilePicture.execute();

		return convertView;
	}

	private class ViewHolder {
		
		TextView fullname, createdAt, message;
		ImageView profilePicture;
		
		RelativeLayout extraLayout, linkLayout, photoLayout;
		ImageView linkPicture, photo;
		TextView linkTitle, linkCaption, linkDescription;
		TextView commentsCount, likes;

	}

}
