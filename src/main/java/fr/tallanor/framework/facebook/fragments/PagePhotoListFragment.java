/*
 * Shows the photos of one album of a page as a vertical list and can open any photo full screen in
 * a zoomable view. It follows the same flow as PagePhotoGridFragment but has no column setup and
 * no zoom-state reset. onCreate reads pageId and albumId, makes sure the shared FacebookCache
 * exists and schedules one delayed load. onAlbumPhotosReceived turns the result of that load into
 * a list adapter. showPicture lays the expanded layout over the list and loads the full picture
 * into it.
 */
package fr.tallanor.framework.facebook.fragments;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;

import fr.tallanor.framework.facebook.R;
import fr.tallanor.framework.facebook.adapters.PagePhotosAdapter;
import fr.tallanor.framework.facebook.factories.FacebookCache;
import fr.tallanor.framework.facebook.factories.FacebookPageFactory;
import fr.tallanor.framework.facebook.models.Photo;
import fr.tallanor.framework.net.ISUAsyncImage;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PagePhotoListFragment extends SherlockFragment
implements FacebookPageFactory.GetAlbumPhotosListener
{
	static final String TAG = "PagePhotoListFragment";

	protected FacebookPageFactory pageFactory;
	Timer timer;
	ListView photoList;
	String albumId;
	RelativeLayout expandedPictureLayout;
	ImageViewTouch expandedImageView;
	Button closeExpandedPicture;

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	float scale = 0;
	float zoom = 1f;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.page_photo_list_fragment, null);

		photoList = (ListView)v.findViewById(R.id.photoList);

		photoList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		// The cast throws ClassCastException when the view is created if the hosting activity does
		// not implement OnItemClickListener.
		photoList.setOnItemClickListener((AdapterView.OnItemClickListener) getActivity());

		// Full screen layout
		expandedPictureLayout = (RelativeLayout) v.findViewById(R.id.expandedPictureLayout);

		expandedImageView = (ImageViewTouch)v.findViewById(R.id.expandedImage);

		closeExpandedPicture = (Button)v.findViewById(R.id.closeExpandedPictureButton);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		pageFactory = new FacebookPageFactory(arguments.getLong("pageId"));
		pageFactory.setGetAlbumPhotosListener(this);

		albumId = arguments.getString("albumId");

		// Only the first fragment to reach this creates the shared cache, sized from
		// fb_cache_max_item_count; later ones reuse it.
		if(FacebookCache.getInstance() == null)
			FacebookCache.createInstance(getActivity().getApplicationContext(), getResources().getInteger(R.integer.fb_cache_max_item_count));

		// One-shot task: 200 ms later, on the Timer's own thread, it posts refreshPhotos to the UI
		// thread, where the adapter change on photoList belongs.
		TimerTask refreshTask = new TimerTask()
		{
			@Override
			public void run() 
			{
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() 
					{
						refreshPhotos();
					}
				});
			}
		};

		timer = new Timer();
		timer.schedule(refreshTask, 200);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A load not started yet is dropped, and the timer's thread ends.
		timer.cancel();
	}

	/**
	 * The result arrives through onAlbumPhotosReceived or onAlbumPhotosReceptionFailed, not as a
	 * return value.
	 */
	public void refreshPhotos()
	{
		pageFactory.getPhotos(albumId);
	}

	/**
	 * Works only after onCreateView has assigned photoList, and replaces the activity's listener
	 * set there.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener l)
	{
		photoList.setOnItemClickListener(l);
	}

	public AdapterView.OnItemClickListener getOnItemClickListener()
	{
		return photoList.getOnItemClickListener();
	}

	public ImageViewTouch getExpandedImageView()
	{
		return expandedImageView;
	}
	
	@SuppressWarnings("deprecation")
	public void showPicture(Photo photo)
	{
		// No zoom state is reset here; each new bitmap still gets its own identity matrix in
		// onImageLoaded.
		expandedPictureLayout.bringToFront();
		expandedPictureLayout.setVisibility(View.VISIBLE);
		expandedImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

		// Set events
		closeExpandedPicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				expandedPictureLayout.setVisibility(View.GONE);
				closeExpandedPicture.setOnClickListener(null);
			}
		});

		final ISUAsyncImage asyncExpandedPicture = new ISUAsyncImage(getActivity(), photo.getPictureUrl());
		asyncExpandedPicture.setISUAsyncImageListener(new ISUAsyncImage.ISUAsyncImageListener() {

			@Override
			public void onImageLoaded(ISUAsyncImage image) 
			{
				// Zoom is limited to between 1x and 4x, and FIT_TO_SCREEN, set above, decides the
				// base fit.
				expandedImageView.setImageBitmap(image.getBitmap(), new Matrix(), 1, 4);

			}

			// A failed load changes nothing, so the overlay stays open with whatever the image
			// view already holds.
			@Override
			public void onImageFailed(ISUAsyncImage image) 
			{

			}
		});
		asyncExpandedPicture.preferCache(true);
		asyncExpandedPicture.execute();

	}

	@Override
	public void onAlbumPhotosReceived(ArrayList<Photo> newPhotos,boolean fromCache) 
	{
		// Every delivery, cached or fresh, replaces the list's adapter with a new one in list
		// layout.
		PagePhotosAdapter adapter = new PagePhotosAdapter(getActivity(), newPhotos, Photo.PhotoType.TYPE_LIST);
		photoList.setAdapter(adapter);
	}

	/**
	 * A failed load leaves the list as it was and shows no message.
	 */
	@Override
	public void onAlbumPhotosReceptionFailed(int errno, String message) {

	}

}
