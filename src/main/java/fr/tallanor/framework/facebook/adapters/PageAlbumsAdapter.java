/*
 * Binds a list of Album models to rows of a list or grid, using the grid or list row layout chosen
 * by the type given at construction. getView inflates a row only when no recycled view is
 * supplied, and it caches the row's views in a ViewHolder kept as the view tag. It then fills in
 * the name and a photo count, and starts an asynchronous load of the cover picture from a Graph
 * API URL built from the album's cover photo id. The caller's list is stored by reference, not
 * copied.
 */
package fr.tallanor.framework.facebook.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.tallanor.framework.facebook.R;
import fr.tallanor.framework.facebook.models.Album;
import fr.tallanor.framework.net.ISUAsyncImage;

import java.util.ArrayList;

/**
 * Adapter used to fill albums ListView
 */
public class PageAlbumsAdapter extends BaseAdapter {
	
	ArrayList<Album> albums;
	Context context;
	
	boolean canAnimate;
	
	Album.AlbumType type;
	
	LayoutInflater mInflater;
	
	public PageAlbumsAdapter(Context context, ArrayList<Album> albums, Album.AlbumType type){
		this.albums = albums;
		this.context = context;
		this.type = type;	
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() { return albums.size(); }
	@Override
	public Album getItem(int position) { return albums.get(position); }
	@Override
	public long getItemId(int position) { return position;}
	
	public void setCanAnimate(boolean can){  canAnimate = can; }


	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		ViewHolder holder;
		
		// A recycled view keeps the layout it was inflated with; type is only assigned in this
		// class's constructor, so recycled rows match the current layout choice.
		if (convertView == null) {
			holder = new ViewHolder();
			if(type == Album.AlbumType.TYPE_GRID){
				convertView = mInflater.inflate(R.layout.album_grid_item, null);
			} else {
				convertView = mInflater.inflate(R.layout.album_list_item, null);
			}
			holder.name = (TextView) convertView.findViewById(R.id.albumName);
			holder.coverPicture = (ImageView) convertView.findViewById(R.id.albumCoverPicture);
			holder.photoCount = (TextView) convertView.findViewById(R.id.albumPhotoCount);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// display the correct information
		holder.name.setText(albums.get(position).getName());
		// An album with 12 photos shows "12 photos".
		holder.photoCount.setText(albums.get(position).getPhotoCount()+" photos");
		
		// A new load starts on every bind, rebinds of recycled rows included, and the row position
		// is passed as the load's id.
		ISUAsyncImage asyncCoverPicture = new ISUAsyncImage(context, holder.coverPicture, "http://graph.facebook.com/"+albums.get(position).getCoverPhotoId()+"/picture?type=normal");
		asyncCoverPicture.setAutomaticDividePixelCount(true);
		asyncCoverPicture.setId(position);
		asyncCoverPicture.execute();

		return convertView;
	}

	private class ViewHolder {
		
		public TextView name, photoCount;
		public ImageView coverPicture;
		
	}

}
