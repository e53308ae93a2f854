/*
 * Loads a list of bitmaps for a cover-flow view on a background thread and hands them to the
 * activity in one batch. Each image is looked up in three places in turn: an in-memory
 * soft-reference cache, a file in the app cache directory, and finally the network. Downloaded
 * images are shrunk to fit the view, cached, and saved as PNG for later runs. The static running
 * flag is shared by every instance, so Terminate or a cancellation stops any running loop before
 * its next image.
 */
package com.garvavia.gamebershipapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.garvavia.gamebershipapp.GamePreviewActivity;
import com.garvavia.gamebershipapp.server.ServerWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import pl.polidea.coverflow.CoverFlow;

public class MultipleDownloadImageTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = "DownloadImage";
	/**
	 * Static and shared across instances; the constructor sets it back to true, which also lets an
	 * older task that was told to stop carry on.
	 */
	static Boolean running=true;
	Context m_context;
	/**
	 * Keyed by the sanitized name, not the URL. Soft references let the garbage collector drop
	 * bitmaps under memory pressure.
	 */
	private static final Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	String m_url[];
	String m_name[];
	
	GamePreviewActivity activity;
	WeakReference<CoverFlow> coverflow;
	Bitmap bmImage[];
	/**
	 * Set only after a successful network decode, so a bitmap that came from memory or disk is
	 * never written back to disk.
	 */
	Boolean needToSave=false;

	/**
	 * Non-word characters are stripped to build the cache key and file name, so "img/a-1.png"
	 * becomes "imga1png". The cast throws if the context is not a GamePreviewActivity.
	 */
	public MultipleDownloadImageTask(Context context, String iname[],CoverFlow cf) {
		coverflow=new WeakReference<CoverFlow>(cf);
		bmImage=new Bitmap[iname.length];
		m_context = context;
		activity=(GamePreviewActivity) context;
		m_url = iname;
		m_name=new String[iname.length];
		running=true;
		for (int i = 0; i < iname.length; i++)
			m_name[i] = iname[i].replaceAll("\\W", "");		
	}

	public static void Terminate() {
		running = false;
	}
	
	/**
	 * Returns null both when the key is absent and when the soft reference has been cleared.
	 */
	Bitmap getBitmapFromCache(String url) {
	    if (cache.containsKey(url))
	        return cache.get(url).get();
	    return null;
	}	

	void DownloadImage(int counter) {
		// If the name is empty and there is no cache hit, the slot stays null and nothing is read
		// or downloaded.
		bmImage[counter] = getBitmapFromCache(m_name[counter]);
		if (bmImage[counter] != null){
			LOG.i(TAG, "MultipleDownloadImageTask Load from cache");
		}else if (!m_name[counter].isEmpty()) {
			String completePath = m_context.getCacheDir() + "/"+m_name[counter];
			File file = new File(completePath);
			try {
				FileInputStream fis = new FileInputStream(file);
				bmImage[counter] = BitmapFactory.decodeStream(fis);
				fis.close();
				// throws if decoding failed, so the image gets downloaded instead
				bmImage[counter].getHeight();
				bmImage[counter] =ResizeBitmap(bmImage[counter]);				
				// The second check also throws when ResizeBitmap returned null because the view
				// was released, which sends control to the download path.
				bmImage[counter].getHeight();
			    cache.put(m_name[counter], new SoftReference<Bitmap>(bmImage[counter]));
				return;
			} catch (Exception e) {
				// Reached when the disk file is missing or could not be decoded. If the image
				// server base is unknown, a CONF request is made to fill it in.
				if (ServerWrapper.m_imageServer == null) {
					LOG.i(TAG, "Server null ");
					ServerWrapper ser = new ServerWrapper(m_context);
					ser.ServerRequest(ServerWrapper.ServerCall.CONF);
				}
				// Off the main thread CONF is answered before ServerRequest returns.
				if (ServerWrapper.m_imageServer != null) { // Bajamos la imagen.
					String urldisplay;
					// Values containing "http" are used as they are; any other value is treated as
					// a path and appended to the image server base.
					if (m_url[counter].contains("http"))
						urldisplay = m_url[counter];
					else
						urldisplay = ServerWrapper.m_imageServer
								+ m_url[counter];
					LOG.i(TAG, "MultipleDownloadImageTask Bajando " + urldisplay );
					needToSave = false;
					try {
						InputStream in = new URL(urldisplay)
								.openStream();
						bmImage[counter] = BitmapFactory.decodeStream(in);
						in.close();	
						bmImage[counter] =ResizeBitmap(bmImage[counter]);
					    cache.put(m_name[counter], new SoftReference<Bitmap>(bmImage[counter]));
						needToSave=true;
					} catch (Exception e1) {
						// The slot may be left null here, and onPostExecute still passes the array
						// on.
						LOG.e("Error", e1.toString());
						return;
					}
					// Image - >>> Save
					if (needToSave) {
						LOG.i(TAG, "Need to Save");
						File file2 = new File(completePath);
						try {
							Bitmap tmp = bmImage[counter];
							// This can be null when the cover flow was released during the resize.
							if (tmp!= null) {
								FileOutputStream out = new FileOutputStream(file2);
								tmp.compress(Bitmap.CompressFormat.PNG, 100, out);
								out.flush();
								out.close();
							}
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}

		}
		
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The result is false when the view is gone or the task was stopped, so the activity is
		// not updated.
		if (result )
			activity.setupImages(bmImage);
	}		
	
    @Override
    protected Boolean doInBackground(String... params) {

		for (int i = 0; i < m_name.length; i++) {
			// These checks run before each image, so an image already in progress always finishes.
			if (coverflow.get()==null)
				return false;
			if (isCancelled()||!running)
				return false;
			DownloadImage(i);			
		}
		return true;
    }
	@Override
	protected void onCancelled() {
		// Do cleanup 
		super.onCancelled();
		// Clearing the static flag also stops other instances.
		running=false;
	}
	
	/**
	 * Picks the ratio from the bitmap's orientation: landscape uses the view width, portrait or
	 * square uses the view height. For example, a 480x800 view and a 960x600 bitmap give 480/960 =
	 * 0.5, so the result is 480x300. A ratio of 1 or more returns the original, so images are
	 * never enlarged. Returns null once the view is gone.
	 */
	private Bitmap ResizeBitmap(Bitmap image){
		if (coverflow.get()==null)
			return null;
		int deviceWidth=coverflow.get().getWidth();
		int deviceHeigth=coverflow.get().getHeight();
	
	int bitmapWidth = image.getWidth();
	int bitmapHeight = image.getHeight();

	float proportion=0.0f;
	if (bitmapWidth > bitmapHeight) {
	  proportion = (float)deviceWidth/(float)bitmapWidth;
	} else {
	  proportion = (float)deviceHeigth/(float)bitmapHeight;
	}

	if (proportion >= 1)
		return image;
	// keep the Bitmap's aspect ratio
	int newBitmapWidth = (int)(bitmapWidth * proportion);
	int newBitmapHeight = (int)(bitmapHeight * proportion);

	// resize the Bitmap to the calculated image measures
	return Bitmap.createScaledBitmap(image, newBitmapWidth, newBitmapHeight,false);
	}

}
