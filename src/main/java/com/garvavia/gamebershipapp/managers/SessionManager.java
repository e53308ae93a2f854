/*
 * Keeps login credentials and the server token in default shared preferences and in one lazily
 * created instance. SetInformation and SetToken record a login, and SetToken also marks the
 * session as logged in. On a later launch, Start restores the stored values and hands the token to
 * ServerWrapper. EndSession blanks the stored keys, and GetJson builds the login body from the
 * user and password held in memory.
 */
package com.garvavia.gamebershipapp.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.garvavia.gamebershipapp.server.ServerWrapper;
import com.garvavia.gamebershipapp.utils.Encrypter;
import com.garvavia.gamebershipapp.utils.LOG;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public class SessionManager {
	private static final String TAG = "SessionManager";
	public static final String PREFERENCES = "PrefFile";

	private static SessionManager instance = null;
	public static SessionManager getInstance(){
		if (instance == null)
			instance = new SessionManager();

		return instance;
	}

	String user;
	String password;
	String facebookToken;
	String token;
	Boolean isLogged;

	public Boolean Start(Context pContext){
		LOG.e(TAG, pContext.getPackageName());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(pContext);
		// Start returns this stored flag, and within this class only SetToken sets it to true.
		Boolean isLogged = pref.getBoolean("Logged", false);

		if (isLogged) {
			ServerWrapper.SetToken(pref.getString("Token", ""));
			user = pref.getString("User", "");
			password = pref.getString("Password", "");
			token = pref.getString("Token", "");
            try {
				// Takes the Facebook SDK's current token rather than the encoded value saved under
				// Face. With no current token the call throws, the catch logs it, and
				// facebookToken keeps its previous value.
				facebookToken = AccessToken.getCurrentAccessToken().getToken();
			}catch (Exception e){
				e.printStackTrace();
				LOG.e(TAG, "Exception occurred with FB token");
            }
			ServerWrapper.SetToken(token);
		}
		LOG.i(TAG, "Start login " + isLogged);
		return isLogged;
	}

	/**
	 * True only when the held Facebook token is neither null nor empty.
	 */
	public Boolean useFacebook(){
		if (facebookToken == null)
			return false;

		if (facebookToken.isEmpty())
			return false;
		return true;
	}

	public void EndSession(Context m_context){
		LOG.i(TAG, "End session");

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
		SharedPreferences.Editor edt = pref.edit();
		edt.putBoolean("Logged", false);
		edt.putString("User", "");
		edt.putString("Password", "");
		edt.putString("Token", "");
		edt.putString("Face", "");
		edt.apply();
	}

	public void SetInformation(Context pContext, String pUser, String pPassword){
		user = pUser;
		password = pPassword;
		LOG.i(TAG, "SetInformation");

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(pContext);
		SharedPreferences.Editor edt = pref.edit();
		edt.putString("User", pUser);
		edt.putString("Password", pPassword);
		edt.apply();
	}

	public void SetToken(Context pContext, String pToken){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(pContext);
		SharedPreferences.Editor edt = pref.edit();
		edt.putString("Token", pToken);
		edt.putBoolean("Logged", true);
		// commit writes synchronously, so Logged and Token are on disk before this returns, unlike
		// the apply calls elsewhere, which write in the background.
		edt.commit();
	}

	public void SetFacebookToken(Context pContext, String pToken){
		facebookToken = pToken;
			LOG.i(TAG, "SetLogin");
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(pContext);
			SharedPreferences.Editor edt = pref.edit();
			edt.putString("Face", Encrypter.encode(pToken));
			edt.apply();
	}

	public JSONObject GetJson(){
		JSONObject mJson = new JSONObject();
		try {
			// org.json drops a key whose value is null, so the object comes back empty until Start
			// or SetInformation has filled user and password.
			mJson.put("identifier", user);
			mJson.put("password",password);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mJson;
	}
	
	
}
