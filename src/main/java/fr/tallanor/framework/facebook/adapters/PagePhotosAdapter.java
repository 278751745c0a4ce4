/*
 * Binds Photo models to grid or list rows, with the row layout chosen from the type passed at
 * construction. Every row gets its picture loaded asynchronously from the photo's picture URL.
 * List rows also show the name and a comment-count button whose tap reports the photo to the
 * hosting Context. getView reuses recycled rows through a ViewHolder stored as the view tag.
 */
package fr.tallanor.framework.facebook.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fr.tallanor.framework.facebook.R;
import fr.tallanor.framework.facebook.models.Photo;
import fr.tallanor.framework.net.ISUAsyncImage;
import fr.tallanor.framework.util.DateFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter used to display photos as a grid or a list
 */
public class PagePhotosAdapter extends BaseAdapter {
	
	ArrayList<Photo> photos;
	Context context;
	Photo.PhotoType type;
	
	LayoutInflater mInflater;
	SimpleDateFormat sdf;
	Animation flipAnimation;
	
	public PagePhotosAdapter(Context context, ArrayList<Photo> photos, Photo.PhotoType type){
		this.photos = photos;
		this.context = context;
		this.type = type;
		
		mInflater = LayoutInflater.from(context);
		// The pattern gives day, full month name and 24-hour time, with French month names.
		sdf = DateFactory.getSimpleDateFormatter("dd MMMM HH:mm", Locale.FRANCE);
		flipAnimation = AnimationUtils.loadAnimation(context, R.anim.flip);
	}
	
	@Override
	public int getCount() { return photos.size(); }
	@Override
	public Photo getItem(int position) { return photos.get(position); }
	@Override
	public long getItemId(int position) {return position;}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			if(type == Photo.PhotoType.TYPE_GRID){
				convertView = mInflater.inflate(R.layout.photo_grid_item, null);
			} else {
				convertView = mInflater.inflate(R.layout.photo_list_item, null);

			}
			
			holder.name = (TextView) convertView.findViewById(R.id.photoName);
			holder.picture = (ImageView) convertView.findViewById(R.id.photoPicture);
			holder.commentButton = (Button) convertView.findViewById(R.id.commentButton);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Photo photo = photos.get(position);
		// Only list rows bind the name and the comment button; grid rows never touch those holder
		// fields, so a grid layout without those views is not dereferenced here.
		if(type == Photo.PhotoType.TYPE_LIST){
			holder.name.setText(photo.getName());
			// A photo with 4 comments shows "Commentaires(4)".
			holder.commentButton.setText("Commentaires("+photo.getCommentsCount()+")");
			// In list mode the Context must implement Photo.OnOpenPhotoCommentsListener, or this
			// cast throws ClassCastException on the first bind.
			photo.setOnOpenPhotoCommentsListener((Photo.OnOpenPhotoCommentsListener) context);
			holder.commentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					photo.getOnOpenPhotoCommentsListener().onOpenPhotoCommentsClick(photo);
				}
			});
		}

		// A new load starts on every bind, recycled rows included, in both grid and list mode.
		ISUAsyncImage asyncPicture = new ISUAsyncImage(context, holder.picture, photos.get(position).getPictureUrl());
		asyncPicture.setAutomaticDividePixelCount(true);
		asyncPicture.execute();

		return convertView;
	}

	private class ViewHolder {
		
		public Button commentButton;
		public TextView name;
		public ImageView picture;
		
	}

}
