/*
 * Shows a remote image in an optional ImageView, checking local copies before the network.
 * execute() first runs loadInCache on the calling thread, which looks for a bundled asset and then
 * a file in the app cache dir, and sets validUrl, imageIsCached, lastModified and connectedOnWifi.
 * Those flags decide whether execute stops there by calling onPostExecute at once, or starts the
 * background download. In the background, downloadPicture sends a conditional request and stores
 * the open connection and responseCode in fields. doInBackground then writes the body to the cache
 * dir and decodes it, and onPostExecute shows the bitmap and notifies the listener.
 */
package fr.tallanor.framework.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class ISUAsyncImage extends AsyncTask<Void, Void, Void> {

	
	ImageView uiImageView;
	String mUrl;
	String filename;
	String filenameWithoutHost;
	Bitmap mBmp;
	/**
	 * Set only by loadInCache when a local copy decodes; onPostExecute uses it to skip the fade-in
	 * for images that were already on screen.
	 */
	boolean imageIsCached = false;
	boolean preferCache = false;
	boolean validUrl = false;
	boolean connectedOnWifi = false;
	boolean simultaneousExecution = true;
	boolean automaticDPC = false;
	boolean canAnimate = true;
	/**
	 * Stays 0 when no request ran; a 304 makes onPostExecute leave the view as loadInCache set it.
	 */
	int responseCode = 0;
	/**
	 * Build date for a bundled asset or file mtime for a cached file; sent as If-Modified-Since
	 * and used by execute for a 60 second freshness window.
	 */
	long lastModified = 0;
	/**
	 * Passed as BitmapFactory inSampleSize, so 2 decodes at half width and half height, a quarter
	 * of the pixels.
	 */
	int dividePixelCount = 1;
	int maxDividePixelCount = 4;
	
	Context context;
	
	HttpURLConnection connect;

	Animation fadeIn;

	public interface ISUAsyncImageListener {
		void onImageLoaded(ISUAsyncImage asyncImage);

		void onImageFailed(ISUAsyncImage asyncImage);
	}

	ISUAsyncImageListener listener;
	
	int id;

	public ISUAsyncImage(Context context, ImageView pImageView, String pUrl) {
		this.context = context;
		uiImageView = pImageView;
		mUrl = pUrl;
		filename = transformUrl(mUrl);
	}
	
	public ISUAsyncImage(Context context, String pUrl) {
		this.context = context;
		uiImageView = null;
		mUrl = pUrl;
		filename = transformUrl(mUrl);
	}

	private void loadInCache() {
		
		if(automaticDPC) {
			// With automatic mode a getHeapMemory() of 40 picks 2, 20 picks 4 and 64 picks 1,
			// overriding any value set by hand.
			if(ISUTools.getHeapMemory() <= 48 && ISUTools.getHeapMemory() >= 32) setDividePixelCountBy(2);
			else if(ISUTools.getHeapMemory() < 32) setDividePixelCountBy(4);
			else setDividePixelCountBy(1);
		}
		
		// The cap applies after the automatic choice, so automatic 4 with a max of 2 decodes with
		// 2.
		if(dividePixelCount>maxDividePixelCount) dividePixelCount = maxDividePixelCount; 
		
		// A URL ending in the text "null" counts as invalid; doInBackground then does nothing and
		// onPostExecute reports onImageFailed.
		if ( mUrl==null || mUrl.endsWith("null")  ) {
			validUrl = false;
		}
		else {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = dividePixelCount;
			validUrl = true;
			InputStream is;
			try {
				
				is = context.getAssets().open(
						"image_cache/" + filename);
				mBmp = BitmapFactory.decodeStream(is, null, options);
				if (mBmp != null) {
					lastModified = ISUTools.getLastCompilationDate(context);
				}
				is.close();
			} catch (IOException e1) {
				// Not bundled under the full URL name, try the URL path only
				try {
					// Second try uses only the path, so "/img/x.png" is looked up as "_img_x.png";
					// a malformed URL or a missing asset is ignored here.
					URL url = new URL(mUrl);
					try {
						
						Log.d("ISUAsyncImage", "url path:" + url.getPath());
						is = context.getAssets().open(
								"image_cache/" + transformUrl(url.getPath()));
						mBmp = BitmapFactory.decodeStream(is, null, options);
						if (mBmp != null) {
							lastModified = ISUTools.getLastCompilationDate(context);
						}
						is.close();
					} catch (IOException e) {
					}
				} catch (MalformedURLException e2) {
				}
			}

			// The cache dir file has the same flattened name that doInBackground writes, so a
			// previous download is found here.
			if (mBmp == null) {
				File f = new File(context.getCacheDir().getAbsolutePath()
						+ "/" + filename); 
				if (f.isFile()) {
					lastModified = f.lastModified();
				}
				else Log.d("ISUAsyncImage","Not in cache dir");
				mBmp = BitmapFactory.decodeFile(
						context.getCacheDir().getAbsolutePath() + "/"
								+ filename, options);
			}
			
			if (mBmp != null) {
				imageIsCached = true;
	
				// Shows the local copy at once, before any network refresh.
				if (uiImageView!=null) uiImageView.setImageBitmap(mBmp);
				
			}
		}

		// Wifi state decides whether a cached image is refreshed
		ConnectivityManager connec = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo can return null on devices without wifi, hence the guard before reading
		// the state.
		if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
			if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING
					|| connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.getState() == NetworkInfo.State.CONNECTED) {
				connectedOnWifi = true;
			}
		}  		
	}


	/**
	 * Returns null on any failure, or on a 304 when a bitmap is already loaded; keeps the
	 * connection in connect so doInBackground can disconnect it.
	 */
	protected InputStream downloadPicture(String pictureUrl) {

		InputStream is = null;

		try {
			if (pictureUrl!=null) {
				final URL url = new URL(pictureUrl);
				
				connect = (HttpURLConnection) url.openConnection();
				connect.setDoInput(true);
				connect.setUseCaches(true);
				connect.setInstanceFollowRedirects(true);

				// With nothing cached lastModified is 0, which asks for the full image.
				connect.setIfModifiedSince(lastModified);
				connect.connect();

				responseCode = connect.getResponseCode();

				// A 304 with a bitmap already loaded keeps the cached copy
				if (responseCode != HttpURLConnection.HTTP_NOT_MODIFIED
						|| mBmp == null) {
					is = connect.getInputStream();
				}

			}
		} catch (MalformedURLException e) {
		} catch (IOException e2) {
		}
		return is;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (validUrl) {
			// Downloads when nothing is cached, or to refresh a cached copy on wifi unless the
			// cache is preferred; on mobile data a cached image is never refreshed.
			if (!imageIsCached || (connectedOnWifi && !preferCache)) {

				InputStream is = null;
				FileOutputStream out = null;
				
				is = downloadPicture(mUrl);

				Log.d("ISUAsyncImage", "response code : " + responseCode);
				
				Log.d("ISUAsyncImage", "last modified "+ ISUTools.formatDate(lastModified));

				try {
					// The body is written to the cache file first and decoded from there, so
					// sampling applies and the next run finds it in loadInCache.
					if (responseCode != HttpURLConnection.HTTP_NOT_MODIFIED
							&& is != null) {
						
						File f = new File(context.getCacheDir()
								.getAbsolutePath() + "/" + filename);
						out = new FileOutputStream(f);
						byte[] buffer = new byte[50 * 1024];
						int len;
						while ((len = is.read(buffer)) > 0) {
							out.write(buffer, 0, len);
						}
						out.flush();
						out.close();

						final BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = dividePixelCount;

						mBmp = BitmapFactory.decodeFile(context
								.getCacheDir().getAbsolutePath()
								+ "/" + filename, options);
						
					} else {
						Log.w("ISUAsyncImage",
								"stream is null");
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The cache file, the stream and the connection are released on every path.
					try {
						if (out != null)
							out.close();
						if (is != null)
							is.close();
					} catch (IOException e) {
					}
					if (connect != null)
						connect.disconnect();
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after the task, or synchronously from execute when the cached copy
		// is fresh enough.
		if (validUrl && mBmp != null) {
			if (uiImageView!=null && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
				
				uiImageView.setImageBitmap(mBmp);
				
				// Only freshly downloaded images fade in; fadeIn is loaded in execute, so the task
				// must be started through execute() rather than another AsyncTask entry point.
				if(canAnimate && !imageIsCached) {
					Log.d("ISUAsyncImage","animation fade in");
					uiImageView.startAnimation(fadeIn);	
				}
			}
				
			
			if (listener != null)
				listener.onImageLoaded(this);

		} else {

			if (listener != null)
				listener.onImageFailed(this);
		}
	}

	@SuppressLint("NewApi")
	public void execute() {
		loadInCache();
		fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		Date now = new Date();
		// Example: a cached file modified 30 seconds ago gives now < lastModified + 60000, so no
		// request is made and the listener is told directly.
		if (validUrl && imageIsCached
				&& (preferCache || now.getTime() < lastModified + 60000)) {
			onPostExecute(null);
		} else {
			// With simultaneous execution on Honeycomb or later, tasks run in parallel on the
			// pool; otherwise super.execute() is used.
			if (ISUTools.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB && simultaneousExecution) {
				executeOnExecutor(THREAD_POOL_EXECUTOR);
			} else {
				super.execute();
			}

		}
	}

	public ImageView getImageView() {
		return uiImageView;
	}

	public Bitmap getBitmap() {
		return mBmp;
	}
	
	public boolean isCachePreferred() {
		return preferCache;
	}

	public void preferCache(boolean prefer) {
		preferCache = prefer;
	}

	public void setISUAsyncImageListener(ISUAsyncImageListener listener) {
		this.listener = listener;
	}
	
	public ISUAsyncImageListener getISUAsyncImageListener() {
		return listener;
	}

	public String getOriginalUrl() {
		return mUrl;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
	
	public void canExecuteSimulteanously(boolean can) {
		simultaneousExecution = can;
	}
	
	public boolean canExecuteSimulteanously() {
		return simultaneousExecution;
	}

	public void setDividePixelCountBy(int div) {
		dividePixelCount = div;
	}
	
	public int getDividePixelCount() {
		return dividePixelCount;
	}
	
	public void setAutomaticDividePixelCount(boolean auto) {
		automaticDPC = auto;
	}

	public void setMaxDividePixelCount(int div) {
		maxDividePixelCount = div;
	}
	
	public int getMaxDividePixelCount() {
		return maxDividePixelCount;
	}
	
	public void setCanAnimate(boolean animate) {
		canAnimate = animate;
	}
	
	public boolean canAnimate() {
		return canAnimate;
	}
	
	public Animation getAnimation() {
		return fadeIn;
	}
	
	public boolean isImageCached() {
		return imageIsCached;
	}
	
	private String transformUrl(String url) {
		if (url == null) return null;

		// Five characters become underscores; dots are kept, so distinct URLs can map to the same
		// file name.
		return url.replace(":","_").replace("/", "_").replace("?", "_").replace("&", "_").replace("-", "_");
	}
}
