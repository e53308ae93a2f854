/*
 * Collects a name, email and password from a signup form, builds a JSON add-user request and sends
 * it through the ServerWrapper created in onCreate. It then stores the email and password in the
 * session and closes the screen. Signup takes a View so it can serve as a click handler, and it
 * stops at the first empty field, marking that field with an error. onStart and onStop report the
 * screen's visibility to the tracking manager.
 */
package com.garvavia.gamebershipapp;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garvavia.gamebershipapp.managers.SessionManager;
import com.garvavia.gamebershipapp.managers.TrackingManager;
import com.garvavia.gamebershipapp.server.ServerWrapper;
import com.garvavia.gamebershipapp.utils.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends Activity 
{
	private static final String TAG = "AddUserActivity";
	/**
	 * Created in onCreate, so Signup must not run before onCreate or it would call a null server.
	 */
	private ServerWrapper m_server = null;
	private String password01 = new String("");
	private String password02 = new String("");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		m_server = new ServerWrapper(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		TrackingManager.getInstance().OnStart(this);
	}

	@Override
	protected void onStop() {
		TrackingManager.getInstance().OnStop(this);
		super.onStop();
	}
	
	public void Signup (View v)
	{
		//Get resources
		String error = getResources().getString(R.string.s_field_error);
		
		//Check name input
		final EditText name = (EditText)findViewById(R.id.txtFirstName);
		// The checks run in order name, mail, password; only the first empty field gets the error,
		// and nothing is sent until all three are filled.
		if(TextUtils.isEmpty(name.getText().toString()))
		{
			name.setError(error);
			return;
		}
		//Check mail input
		final EditText mail = (EditText)findViewById(R.id.txtCorreo);
		if(TextUtils.isEmpty(mail.getText().toString()))
		{
			mail.setError(error);
			return;
		}
		//Check password input
		final EditText pass = (EditText)findViewById(R.id.txtPassword);
		if(TextUtils.isEmpty(pass.getText().toString()))
		{
			pass.setError(error);
			return;
		}
		
		password01 = pass.getText().toString();
		password01 = pass.getText().toString();
		password02 = pass.getText().toString();
		if(!password01.equals(password02))
		{
			LOG.ToastS(this, getResources().getString(R.string.s_password_different));
			return;
		}
		
		JSONObject securitySettings = new JSONObject();
		// A JSONException here is only printed, so the request is still built and sent with
		// whatever fields were added.
		try {
			securitySettings.put("password", password01);
			securitySettings.put("password2", password02);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		final JSONObject json = new JSONObject();
		try {
			// The email is used both as the account identifier and as the email field; lastname is
			// sent empty and the language is fixed.
			json.put("identifier", mail.getText().toString());
			json.put("email", mail.getText().toString());
			json.put("firstname", name.getText().toString());
			json.put("lastname", "");
			json.put("lang", "en_US");
			json.put("securitySettings", securitySettings);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The request holds the password, so only the identifier is logged
		LOG.i(TAG, "Signup request: " + json.optString("identifier"));
		m_server.ServerRequest(ServerWrapper.ServerCall.ADD_USER, json);

		// The session is stored right after the request call, without waiting for any server
		// answer, and finish then closes the screen.
		SessionManager.getInstance().SetInformation(this, mail.getText().toString(), password01);
		finish();
	}
}
