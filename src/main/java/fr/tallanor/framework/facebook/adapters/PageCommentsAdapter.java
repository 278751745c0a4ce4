package fr.tallanor.framework.facebook.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.tallanor.framework.facebook.R;
import fr.tallanor.framework.facebook.models.Comment;
import fr.tallanor.framework.net.ISUAsyncImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter used to display the comments of a status or a photo: author, message, date and the
 * author's picture.
 */
public class PageCommentsAdapter extends BaseAdapter {
	
	ArrayList<Comment> comments;
	Context context;

	LayoutInflater mInflater;
	SimpleDateFormat sdf;
	
	public PageCommentsAdapter(Context context, ArrayList<Comment> comments){
		this.context = context;
		this.comments = comments;
		mInflater = LayoutInflater.from(context);
		sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);
	}
	
	@Override
	public int getCount() { return comments.size(); }
	@Override
	public Comment getItem(int position) { return comments.get(position); }
	@Override
	public long getItemId(int position) {return position;}


	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comment_item, null);
			holder = new ViewHolder();
			holder.fullname = (TextView) convertView.findViewById(R.id.name);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.createdAt = (TextView) convertView.findViewById(R.id.createdAt);
			holder.profilePicture = (ImageView) convertView.findViewById(R.id.profilePicture);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Comment comment = comments.get(position);
		
		holder.fullname.setText(comment.username);
		holder.message.setText(comment.message);
		// A comment whose date could not be read shows no date
		holder.createdAt.setText(comment.publicationDate != null ? sdf.format(comment.publicationDate) : "");
		
		// Cleared first so a recycled row does not show the previous author's picture
		holder.profilePicture.setImageBitmap(null);
		if (comment.userId != null) {
			ISUAsyncImage asyncProfilePicture = new ISUAsyncImage(context, holder.profilePicture, "http://graph.facebook.com/"+comment.userId+"/picture?type=normal");
			asyncProfilePicture.execute();
		}

		return convertView;
	}

	private class ViewHolder {
		
		TextView fullname, message, createdAt;
		ImageView profilePicture;

	}

}
