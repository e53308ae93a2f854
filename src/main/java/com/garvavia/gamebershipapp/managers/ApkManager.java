/*
 * Manages the game APK lifecycle: it downloads through a DownloadApkManager it owns, installs from
 * and deletes the APK file in a fixed external-storage folder, launches and uninstalls installed
 * games, and checks install state with the PackageManager. Each APK is expected at <external
 * storage>/Gamebership/<package>.apk. Install, RemoveApk, isAppDownloaded and
 * DownloadApkManager.Download each build this path the same way, so changing the folder or the
 * naming in one place breaks the others. Download ids are mapped to package names inside the
 * download manager. RemoteInstall takes a finished id out of that map and passes its package to
 * Install. Each install prompt, launch and uninstall prompt logs an analytics event carrying the
 * package name.
 */
package com.garvavia.gamebershipapp.managers;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.garvavia.gamebershipapp.services.GameTimeHandler;
import com.garvavia.gamebershipapp.utils.LOG;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

public class ApkManager
{
	/**
	 * Folder under the external storage root. It must match DownloadApkManager.INSTALATION_PATH,
	 * which decides where the system downloader writes the file.
	 */
	private final String INSTALATION_PATH = "Gamebership";
	private static final String TAG = "ApkManager";
	private Context m_context;
	private DownloadApkManager m_downloadManager;
	
	public ApkManager(Context context)
	{
		m_context = context;
		m_downloadManager = new DownloadApkManager(m_context);
	}
	
	public void SetProgressBar(ProgressBar progressBar)
	{
		m_downloadManager.SetProgressBar(progressBar);
	}
	
	public Boolean isAppDownloading(Long id)
	{
		return m_downloadManager.idIsDownloading(id);
	}
	
	public Long GetKey(String packName)
	{
		return m_downloadManager.GetKey(packName);
	}
	
	/**
	 * This overload takes a download id rather than a view. It starts the polling thread that
	 * feeds the bar passed to the other overload, so that bar must be set first.
	 */
	public void SetProgressBar(Long id)
	{
		m_downloadManager.DisplayProgress(id);
	}
	
	public void StopProgressBar()
	{
		m_downloadManager.StopDisplayProgress();
	}
	
	/**
	 * Returns false when the APK file is missing or the installer activity cannot be started. True
	 * only means the installer prompt was launched, not that the install finished.
	 */
	public Boolean Install(String packName)
	{
		Boolean success = true;
		String completePath = Environment.getExternalStorageDirectory() + "/"+INSTALATION_PATH+"/" + packName + ".apk";
		LOG.i(TAG, "Install File " + completePath);
		File toInstall = new File(completePath);
		if (!toInstall.isFile())
		{
			LOG.e(TAG, "Install File null");
			LOG.ToastS(m_context, "Please download the apk ^");
			success = false;
		}
		else
		{
			try
			{
				// The package-archive MIME type makes the system route the file URI to the package
				// installer.
				Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(toInstall), "application/vnd.android.package-archive");
	            // NEW_TASK is needed because m_context is not required to be an Activity.
	            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            m_context.startActivity(promptInstall);
	             
			    Map<String, String> tmpMap = new Hashtable<String, String>();
			    tmpMap.put("name", packName);
			    FlurryAgent.logEvent("InstallGame",tmpMap);
			}
			catch (Exception e)
			{
				LOG.e(TAG, e.toString());
				LOG.ToastL(m_context, e.toString());
				success = false;
			}
		}
		return success;
	}
	
	public void RemoveApk(String packName)
	{
		String completePath = Environment.getExternalStorageDirectory() + "/"+INSTALATION_PATH+"/" + packName + ".apk";
		File toDelete = new File(completePath);
		if (toDelete.exists())
		{
			toDelete.delete();
		}
	}
	
	/**
	 * Returns the system download id, or null when enqueueing failed. The id is also stored
	 * against packName for GetKey, isAppDownloading and RemoteInstall.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Long DownloadApk(String url, String packName, String name)
	{
		return m_downloadManager.Download(url, packName, name);
	}
	
	/**
	 * pointCut names the activity to launch inside packName, joined as "package/activity"; for
	 * example, package com.a.b with pointCut .Start gives com.a.b/.Start.
	 */
	public void StartGame(String packName, String pointCut)
	{
		if (isAppInstalled(packName))
		{
			// The downloaded APK is deleted once the game is confirmed installed, so launching it
			// frees that storage.
			RemoveApk(packName);
			try
			{
				GameTimeHandler.StartGame(packName);
				LOG.i(TAG, "StartGame " + packName + " point cut " + pointCut);
				Intent i = new Intent("android.intent.action.JUEGANET");
				i.setComponent(ComponentName.unflattenFromString(packName+"/"+pointCut));
				i.addCategory("android.intent.category.JUEGANET");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_context.startActivity(i);  
				
			    Map<String, String> tmpMap = new Hashtable<String, String>();
			    tmpMap.put("name", packName);
				FlurryAgent.logEvent("RunGame",tmpMap);
			}
			catch (Exception e)
			{
				LOG.ToastS(m_context, "Failed start game, Is it installed?");
				LOG.e(TAG,e.toString());
			}
		}
		else
		{
			LOG.ToastS(m_context, "Apk isnt installed");
		}
	}
	
	public void DeleteGame(String packName)
	{
		LOG.i(TAG, "DeleteGame " +packName);
		// An empty package name is ignored silently: no toast and no uninstall prompt.
		if (!packName.isEmpty())
		{
			if (isAppInstalled(packName))
			{
				RemoveApk(packName);
				try
				{
					// ACTION_DELETE with a package: URI opens the system uninstall prompt, and the
					// user still has to confirm it.
					Intent promptInstall = new Intent(Intent.ACTION_DELETE).setData(Uri.parse("package:" + packName));
					promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					m_context.startActivity(promptInstall);
					
				    Map<String, String> tmpMap = new Hashtable<String, String>();
				    tmpMap.put("name", packName);
				    FlurryAgent.logEvent("DeleteGame",tmpMap);
				}
				catch (Exception e)
				{
					LOG.e(TAG, e.toString());
				}
			}
			else
			{
				LOG.ToastS(m_context, "Apk isnt installed");
			}
		}
	}
	
	/**
	 * id is a system download id. pull removes it from the table whether or not Install then
	 * succeeds, so a second call with the same id only logs an error.
	 */
	public void RemoteInstall(Long id)
	{
		String packName =m_downloadManager.pull(id);
		if (packName != null) Install(packName);
		else LOG.e(TAG, "RemoteInstall id dont found " + id);
	}

	/**
	 * Static form for callers that have no ApkManager, such as OfflineGameManager.FilterList. It
	 * is true when getPackageInfo finds the package and false on NameNotFoundException.
	 */
	public static boolean isAppInstalled(Context context, String packagename) 
	{
	    PackageManager pm = context.getPackageManager();
	    boolean installed = false;
	    
	    try 
	    {
	       pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) 
	    {
	       installed = false;
	    }
	    
	    return installed;
	}
	
	public boolean isAppInstalled(String packagename) 
	{
	    PackageManager pm = m_context.getPackageManager();
	    boolean installed = false;
	    
	    try 
	    {
	       pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) 
	    {
	       installed = false;
	    }
	    
	    return installed;
	}
	
	/**
	 * Checks only that a file exists at the expected path; it says nothing about install state.
	 */
	public boolean isAppDownloaded(String packagename)
	{
		String completePath = Environment.getExternalStorageDirectory() + "/"+INSTALATION_PATH+"/" + packagename + ".apk";
		File file = new File(completePath);
		return file.exists();
	}
}
