/*
 * Checks whether a newer build is published and offers to install it. Update reads the auth token
 * and the installed versionCode, then, when a network is up, starts HttpAsyncTask to GET the
 * version URL with the token appended. The response body is parsed on the main thread as JSON
 * holding versionCode and versionName. If the server's code is higher, a dialog is shown on
 * MainActivity.aParent, and its OK button starts DownloadAPKTask. Both version numbers are static,
 * so they are shared between instances.
 */
package com.garvavia.gamebershipapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.garvavia.gamebershipapp.MainActivity;
import com.garvavia.gamebershipapp.R;
import com.garvavia.gamebershipapp.server.ServerWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class VersionUpdater {

	private static final String TAG = "VersionUpdater";
	private ServerWrapper mWrapper = null;
	private Context context;
	private String user_token = null;
	private String version_name = null;
	/**
	 * The base can be overridden by a system property, and the token is concatenated directly onto
	 * its end.
	 */
	static final String URL = System.getProperty("gamebership.version", "http://version-server.example/app/version/CURRENT?authToken=");
	
	/**
	 * If the package lookup fails, this keeps its earlier value, which starts at 0.
	 */
	private static int app_version = 0;
	private static int server_version = 0;
	
	public VersionUpdater(Context context) {
		this.context = context;
		mWrapper = new ServerWrapper(this.context);
	}
	
	public void Update(){
		user_token = mWrapper.GetToken();
		
		try
		{
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    app_version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		
		if(isConnected()){
			LOG.i(TAG, "Connection available");	
						
			// String concatenation turns a null token into the text "null".
			new HttpAsyncTask().execute(URL+user_token);
		}
	}	
	
	private boolean isConnected(){
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		
		// getActiveNetworkInfo returns null when there is no active network.
		if (networkInfo != null && networkInfo.isConnected())
			return true;
		else
			return false;
	}
	
	/**
	 * Returns "" after any exception and "FAIL" when there is no content; both make JSON parsing
	 * fail in onPostExecute, so no dialog appears.
	 */
	private String getServerVersion(String url){
		String result = "";
		InputStream inputStream = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

			inputStream = httpResponse.getEntity().getContent();

			if(inputStream != null)
				result = convertInputStreamToString(inputStream);
			else
				result = "FAIL";

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Lines are joined without separators, which is harmless for JSON. The stream is closed in
	 * finally even if reading fails.
	 */
	private String convertInputStreamToString(InputStream inputStream) throws IOException{
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		try {
			while((line = bufferedReader.readLine()) != null)
				result += line;
		} finally {
			inputStream.close();
		}
		return result;

	}
	
	private class HttpAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return getServerVersion(params[0]);
		}
		
		@Override
		protected void onPostExecute(String result){
			try {
				// Any parse or missing-key error is caught below and only printed.
				JSONObject response = new JSONObject(result);	
				
				server_version = response.getInt("versionCode");	
				version_name = response.getString("versionName");
				
				LOG.i(TAG,"App version: " + app_version+" Server version: "+ server_version);
				
				// Only a strictly higher server code prompts; an equal code does nothing.
				if(app_version<server_version)
				{
					
					// The dialog uses the static activity reference rather than the context passed
					// in.
					Activity Ac = MainActivity.aParent;
					AlertDialog.Builder builderAlert = new AlertDialog.Builder(Ac);
					builderAlert.setMessage(context.getResources().getString(R.string.common_update_message) + System.getProperty("line.separator") + "ver. " + version_name);
					builderAlert.setCancelable(true);
					builderAlert.setPositiveButton(R.string.common_ok_message,
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							LOG.e(TAG,"Start Install.");
							// server_version is read when the button is clicked, not when the
							// dialog was built.
							new DownloadAPKTask(	context, server_version).Install();
							dialog.cancel();						
						}
					});
				
					builderAlert.setNegativeButton(R.string.common_cancel_message, 
											new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
					});
			                
					AlertDialog alert = builderAlert.create();
					alert.show();
				}		

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
