/*
 * Runs game APK downloads through the Android system DownloadManager and tracks which download id
 * belongs to which package. The id-to-package table is static, so all instances share it, and it
 * is written through SaveManager under "Gamebershipapks" after each change. Load restores the
 * table and drops ids the system no longer knows. Download deletes any older APK file, enqueues
 * the request into the public external folder, records the id and starts a background thread. That
 * thread copies the download's progress into the ProgressBar until the download finishes, fails or
 * disappears, or until StopDisplayProgress is called. Callers find ids by package with GetKey and
 * remove them with pull once the download completes.
 */
package com.garvavia.gamebershipapp.managers;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.garvavia.gamebershipapp.utils.LOG;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class DownloadApkManager 
{
	private static final String TAG = "DownloadApkManager";
	/**
	 * Public so that the path built here matches the folder the request writes into; ApkManager
	 * keeps its own copy of the same name.
	 */
	public final static String INSTALATION_PATH = "Gamebership";
	private Context m_context;
	/**
	 * Static, so shared across every instance. Put keeps at most one id per package.
	 */
	private static Map<Long,String> m_idApkTable = new HashMap<Long,String>();
	
	DownloadApkManager(Context context)
    {
		m_context = context;
    }
	
	private ProgressBar m_progressBar;
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		m_runProgressThread = false;
		LOG.e(TAG , "Finalize ");
	}
	
	public void SetProgressBar(ProgressBar progressBar)
	{
		m_progressBar = progressBar;
	}
	
	/**
	 * Linear scan over the values that returns the first id recorded for packName, or null when
	 * there is none.
	 */
	public Long GetKey(String packName)
	{
		LOG.i(TAG , "Get key " + packName);
		if (m_idApkTable != null) 
		{
			 Iterator<Map.Entry<Long, String>> iter = m_idApkTable.entrySet().iterator();
			 while(iter.hasNext())
			 {
		        Map.Entry<Long, String> pairs = iter.next();
		        if (pairs.getValue().equals(packName))
		        {
		        	LOG.i(TAG , "GetKey returning " + pairs.getKey());
		        	return pairs.getKey();
		        }
		     }
		}
		return null;
	}
	
	public Long Download(String url, String packName, String gameName)
	{
		Long id = null;
		try
		{
			LOG.i(TAG , "Download apk");
			// This is the same path ApkManager installs from. An older file is deleted first so
			// the new download can take the exact file name Install looks for.
			String completePath = Environment.getExternalStorageDirectory() + "/"+INSTALATION_PATH+"/" + packName + ".apk";
			File prefApk =  new File(completePath);
			if (prefApk.exists())
			{
				LOG.i(TAG , "Remove last apk");
				LOG.ToastD(m_context, "Removing last apk");
				prefApk.delete();
			}
			
			
			Uri uri=Uri.parse(url);
			DownloadManager.Request request=new DownloadManager.Request(uri);
			request.setDescription("Bajando super juego");
			request.setTitle(gameName);
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// Writes to <external storage>/Gamebership/<packName>.apk, the path checked above.
			request.setDestinationInExternalPublicDir("/"+INSTALATION_PATH,packName+".apk");
			DownloadManager manager=(DownloadManager)m_context.getSystemService(Context.DOWNLOAD_SERVICE);
			// enqueue returns the system id that every later status, progress and pull lookup
			// uses.
			id=manager.enqueue(request);
			Put(id, packName);
			Save(m_context);
			// Requires SetProgressBar to have been called. If this throws, the catch returns null
			// even though the request is already enqueued and recorded.
			DisplayProgress(id);
			
		    Map<String, String> tmpMap = new Hashtable<String, String>();
		    tmpMap.put("name", packName);
		    FlurryAgent.logEvent("DownloadGame",tmpMap);
			

		}
		catch (Exception e)
		{
			// Any failure, including a malformed url, yields null.
			LOG.e(TAG , "Download " + e.toString());
			id = null;
		}
		return id;
	}
	
	/**
	 * Removes every entry already mapped to packName before adding, so a re-download replaces the
	 * old id; for example, {5=a, 7=b} followed by Put(9, a) gives {7=b, 9=a}. Removal goes through
	 * the iterator because removing through the map during iteration would throw
	 * ConcurrentModificationException.
	 */
	public void Put(Long id, String packName)
	{
		if (m_idApkTable.containsValue(packName))
		{
			 Iterator<Map.Entry<Long, String>> iter = m_idApkTable.entrySet().iterator();
			 while(iter.hasNext())
			 {
				 Map.Entry<Long, String> pairs = iter.next();
			     if (pairs.getValue().equals(packName))
			     {
			    	 LOG.i(TAG , "Put update");
			    	 iter.remove();
			     }
			 }
		}
		LOG.i(TAG , "Put " + id + packName);
		m_idApkTable.put(id, packName);
		Save(m_context);
	}
	
	/**
	 * Returns and removes the package for id, then saves. An unknown id returns null and saves
	 * nothing.
	 */
	public String pull(Long id)
	{
		LOG.i(TAG , "Pull " + id);
		String packName = null;
		if (m_idApkTable.containsKey(id))
		{
			packName = m_idApkTable.get(id);
			m_idApkTable.remove(id);
			Save(m_context);
		}
		return packName;
	}
	

	public static void Save(Context context)
	{
		LOG.i(TAG , "Save");
		PrintList(context);
		SaveManager.Save(context, "Gamebershipapks", m_idApkTable);
	}
	
	public static void Load(Context context)
	{
		m_idApkTable.clear();
		// SaveManager must return the HashMap that Save stored, or the cast fails. A missing store
		// gives null, which is replaced by an empty map below.
		m_idApkTable = (HashMap<Long,String>) SaveManager.Load(context, "Gamebershipapks");
		if (m_idApkTable  == null ) 
		{
			m_idApkTable = new HashMap<Long,String>();
		}
		else
		{
			FilterList(context);
		}
		PrintList(context);
	}
	
	private static void PrintList(Context context)
	{
		LOG.i(TAG , "PrintList");
		if (m_idApkTable != null) 
		{
			Iterator<Map.Entry<Long, String>> iter = m_idApkTable.entrySet().iterator();
			
			while(iter.hasNext())
			{
				Map.Entry<Long, String> pairs = iter.next();
			    LOG.i(TAG, pairs.getKey() + " = " + pairs.getValue()); 
	
			}
			LOG.i(TAG , "End PrintList");
		 }
	}
	
	// Drops stored entries the system download manager no longer knows about
	private static void FilterList(Context context)
	{
		// Queries the system one id at a time. An entry is dropped when its cursor is null or
		// empty, and each cursor is closed before the next query.
		if (m_idApkTable != null) 
		{
			Long id = null;
			DownloadManager.Query q = new DownloadManager.Query();
			Cursor cursor = null;
			Iterator<Map.Entry<Long, String>> iter = m_idApkTable.entrySet().iterator();
			DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			while(iter.hasNext())
			{
				Map.Entry<Long, String> pairs = iter.next();
			    LOG.i(TAG, pairs.getKey() + " = " + pairs.getValue());
			    id = pairs.getKey();
				q.setFilterById(id);
				cursor = manager.query(q);
				if (cursor == null || cursor.getCount() == 0)
				{
					LOG.i(TAG, "FilterList removing value " + pairs.getValue());
					iter.remove();
				}
				if (cursor != null)
				{
					cursor.close();
				}
			}
		 }
	}
	
	
	/**
	 * True only while the system reports the download in a state other than successful or failed,
	 * such as pending, running or paused. A null id, an unknown id or any exception gives false.
	 */
	public Boolean idIsDownloading(Long id)
	{
		Boolean b = false;
		if (id == null) b = false;
		else 
		{
			try
			{
				DownloadManager manager = (DownloadManager)m_context.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Query q = new DownloadManager.Query();
				q.setFilterById(id);
				Cursor cursor = manager.query(q);
				if (!cursor.moveToFirst())
				{
					cursor.close();
					return false;
				}
				int status = cursor.getInt( cursor.getColumnIndex( DownloadManager.COLUMN_STATUS ) );
				if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED)
				{
					cursor.close();
					b = false;
				}
				else
				{
					cursor.close();
					b = true;
				}
			}
			catch (Exception e) 
			{
				b = false;
			}
			
		}
		return b;
	}
	
	/**
	 * A single flag read by every polling thread this instance starts. StopDisplayProgress clears
	 * it and each DisplayProgress call sets it again.
	 */
	private Boolean m_runProgressThread = true;
	public void StopDisplayProgress()
	{
		LOG.i(TAG , "StopDisplayProgress");
		m_runProgressThread = false;
	}
	
	/**
	 * Starts a new thread on every call, so calling again without stopping leaves more than one
	 * poller updating the same bar.
	 */
	public void DisplayProgress(final Long downloadId)
	{
		m_progressBar.setVisibility(View.VISIBLE);
		LOG.i(TAG , "DisplayProgress thread progress");
		Thread downloadThread;
		m_runProgressThread = true;
		downloadThread = new Thread(new Runnable()
		{
		    @Override
		    public void run()
		    {
		        boolean downloading = true;
		 
		        DownloadManager manager = (DownloadManager)m_context.getSystemService(Context.DOWNLOAD_SERVICE);
		        
		        while (downloading && m_runProgressThread) 
		        {
		        	
		                DownloadManager.Query q = new DownloadManager.Query();
		                q.setFilterById(downloadId);
		 
		                Cursor cursor = manager.query(q);
		                if (!cursor.moveToFirst())
		                {
		                    // The download was cancelled or removed
		                    cursor.close();
		                    break;
		                }
		                int bytes_downloaded = cursor.getInt(cursor
		                        .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		                int bytes_total = cursor.getInt(cursor
		                        .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		 
		                int status = cursor.getInt(cursor
		                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
		                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED)
		                {
		                    downloading = false;
		                }
		 
		                // Multiplying by 100L makes the product a long before the division, so
		                // large byte counts do not overflow; for example, 512000 of 2048000 bytes
		                // gives 25.
		                final int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);
		 
		                m_progressBar.setProgress(dl_progress);
		                cursor.close();
		        }
		        LOG.i(TAG , "DisplayProgress thread end");
		    }
		});
		downloadThread.start();
	}
	

	
}
