/*
 * Looks for an icon in three places in turn: a process-wide map of soft references, a file in the
 * app's cache folder, then the image server. The server address is requested with CONF while it is
 * still unknown. A downloaded bitmap is saved as PNG, and any bitmap found is put in the map.
 * onPostExecute sets it on the ImageView if that view still exists.
 */
package com.garvavia.gamebershipapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.garvavia.gamebershipapp.server.ServerWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Sets an icon's bitmap on an ImageView: from memory, from the cache folder, or downloaded from
 * the image server (asked with CONF while it is unknown) and then kept in both.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	private static final String TAG = "DownloadImageTask";
	/**
	 * Shared by all tasks and used from background threads, so every access is synchronized on the
	 * map. Soft references let the system reclaim bitmaps when memory runs short.
	 */
	private static final Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private Context m_context;
	/**
	 * Weak, so a pending task does not keep a closed screen's view in memory.
	 */
	private WeakReference<ImageView> m_imageView;
	private String m_iconId;
	private String m_name;

	public DownloadImageTask(Context context, ImageView imageView, String iconId) {
		m_context = context;
		m_imageView = new WeakReference<ImageView>(imageView);
		m_iconId = iconId;
		// Cache key is the id with every non-word character removed, e.g. "img/a-1.png" gives
		// "imga1png". A null id gives "", and doInBackground then returns null at once.
		m_name = iconId == null ? "" : iconId.replaceAll("\\W", "");
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		if (m_name.isEmpty())
			return null;
		SoftReference<Bitmap> cached;
		synchronized (cache) {
			cached = cache.get(m_name);
		}
		Bitmap bitmap = cached == null ? null : cached.get();
		if (bitmap != null)
			return bitmap;
		File file = new File(m_context.getCacheDir(), m_name);
		// A missing or undecodable file falls through to a download.
		bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap == null) {
			// After the CONF request the address is checked again; if it is still null, the task
			// ends with no image.
			if (ServerWrapper.m_imageServer == null) {
				LOG.i(TAG, "Server null");
				new ServerWrapper(m_context).ServerRequest(ServerWrapper.ServerCall.CONF);
			}
			if (ServerWrapper.m_imageServer == null)
				return null;
			// An id that contains "http" is used as a full address; any other id is appended to
			// the image server address.
			String urldisplay = m_iconId.contains("http") ? m_iconId : ServerWrapper.m_imageServer + m_iconId;
			try {
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				// Returns before a file is written when the data can't be decoded, so no
				// unreadable file is cached.
				if (bitmap == null)
					return null;
				FileOutputStream out = new FileOutputStream(file);
				// PNG is lossless, so the quality argument of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				LOG.e(TAG, e.toString());
				// a downloaded bitmap that could not be saved is still shown
				return bitmap;
			}
		}
		synchronized (cache) {
			cache.put(m_name, new SoftReference<Bitmap>(bitmap));
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Skips a null bitmap and a view that has already been collected.
		ImageView imageView = m_imageView.get();
		if (bitmap != null && imageView != null)
			imageView.setImageBitmap(bitmap);
	}
}
