/*
 * Creates cash-payment charges on a remote payment API and checks their status, using an HTTP
 * client that sends basic-auth credentials. Create(String) records the chosen store in mStore,
 * looks up the package JSON from MembershipPackagesManager and hands it to Create(JSONObject).
 * That overload posts the JSON while a spinner dialog is shown. On success it passes the response
 * to the caller's RunnableParam, closes the dialog and sends a record from CreateJsonForBackend to
 * the backend as ADD_PAY. Validate fetches one charge by id and passes the JSON to its callback.
 */
package com.garvavia.gamebershipapp.server;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;

import com.garvavia.gamebershipapp.Constants;
import com.garvavia.gamebershipapp.managers.MembershipPackagesManager;
import com.garvavia.gamebershipapp.managers.ProfileManager;
import com.garvavia.gamebershipapp.popups.MySpinnerDialog;
import com.garvavia.gamebershipapp.utils.LOG;
import com.garvavia.gamebershipapp.utils.RunnableParam;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class ComproPago 
{
	String TAG = "ComproPago";
	/**
	 * Read in the constructor, where it picks the test key over the live key whenever
	 * Constants.IsRelease is false.
	 */
	public static Boolean TEST = !Constants.IsRelease;
	/**
	 * Can be overridden by the gamebership.compropago system property; Validate appends "/" plus
	 * the payment id to it.
	 */
	String BASE_URL = System.getProperty("gamebership.compropago", "https://api.compropago.com/v1/charges");
	String PASSWORD = "";
	String USER;
	private AsyncHttpClient m_client;
	Context m_context;
	/**
	 * Set only by Create(String), so it stays null in payment_place if Create(JSONObject) is
	 * called directly.
	 */
	String mStore = null;
	String mItemId = null;

	public ComproPago(Context context)
	{
		m_client = new AsyncHttpClient();
		if (TEST)
			USER = "YOUR_TEST_API_KEY";
		else
			USER = "YOUR_LIVE_API_KEY";
		// Attached to the client, so both the POST in Create and the GET in Validate carry these
		// credentials.
		m_client.setBasicAuth(USER, PASSWORD);
		m_context = context;

	}
	
	public void Create(String payment_type, final RunnableParam run )
	{
		mStore = payment_type;
		Create(MembershipPackagesManager.getInstance().GetJson(payment_type),run);
	}

	public void Create(JSONObject json, final RunnableParam runOnSuccess)
	{
		// This is for logging only; a failure here is printed and the request still goes ahead.
		try {
			LOG.i(TAG,json.toString(1));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		StringEntity entity = null;
		try 
		{
			// If the encoding is rejected, the method returns before the spinner is shown, so no
			// dialog is left open.
			entity = new StringEntity(json.toString(), "application/json", "UTF-8");
			
			entity.setContentType(new BasicHeader("Content-Type", 
					"application/json"));

		} catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			return;
		}

		final DialogFragment newFragment = new MySpinnerDialog();
        // The context must be an Activity, or this cast throws before the request is sent.
        newFragment.show(((Activity) m_context).getFragmentManager(), "dialog");

		
		m_client.post(m_context, BASE_URL, entity, null,  new JsonHttpResponseHandler() {
			 
		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) 
		    {
		    	// The toast comes before the try, so the user sees it even if dismissing or
		    	// logging throws.
		    	LOG.ToastL(m_context,"Error con la conexion por favor tratar despues");
		    	try
		    	{
		    		newFragment.dismiss();
		    		LOG.i(TAG,"FAilure" + statusCode+" "+errorResponse.toString());
		    	} catch (Exception e) {
					e.printStackTrace();
		    	}
		        
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) 
		    {
		    	LOG.i(TAG,"FAilure" + statusCode+" 2");
		    	newFragment.dismiss();
		    	LOG.ToastL(m_context,"Error con la conexion por favor tratar despues");
		    }
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		    	try 
		    	{
		    		// If payment_id is missing, the JSONException skips the callback, the dismiss
		    		// and the backend record, and the spinner stays up.
		    		String payment_id = response.getString("payment_id");

					LOG.i(TAG,"onSuccess" + statusCode+" "+payment_id);
					LOG.i(TAG,response.toString(1));

			        // The callback runs before the dialog is closed and before the backend call is
			        // made.
			        runOnSuccess.SetParams(response);
			        runOnSuccess.run();

					newFragment.dismiss();

					ServerWrapper sw = new ServerWrapper(m_context);
					sw.ServerRequest(ServerWrapper.ServerCall.ADD_PAY,
							CreateJsonForBackend(response));

				} catch (JSONException e) 
				{
					e.printStackTrace();
				}
		        
		    }
		});

		
	}
	
	public void Validate(String payment_id, final RunnableParam runOnSuccess)
	{

		// Unlike Create, no spinner is shown here, and a failure is only logged without running
		// the callback.
		m_client.get(getAbsoluteUrl("/"+payment_id), new JsonHttpResponseHandler() {
			
		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject response) 
		    {
		    	try
		    	{
		    		LOG.i(TAG,"FAilure" + statusCode+" "+response.toString());
		    	} catch (Exception e) {
					e.printStackTrace();
		    	}
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) 
		    {
		    	try
		    	{
		    		LOG.i(TAG,"FAilure" + statusCode);
		    	} catch (Exception e) {
					e.printStackTrace();
		    	}
		    }
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
		    {
		    	try 
		    	{
					LOG.i(TAG,"onSuccess" + statusCode+" "+response.toString(1));

			        runOnSuccess.SetParams(response);
			        runOnSuccess.run();

				} catch (JSONException e) 
				{
					e.printStackTrace();
				}
		        
		    }
		});

	}
	
	private String getAbsoluteUrl(String relativeUrl) {
        LOG.i(TAG,BASE_URL + relativeUrl);
	    return BASE_URL + relativeUrl;
	}

	public JSONObject CreateJsonForBackend(JSONObject response)
	{
		JSONObject json = new JSONObject();

		try {

			// Every record is marked CASH with an empty card, so only the membership and store
			// vary.
			json.put("userId", ProfileManager.mIdentifier);
			json.put("chargeType", "CASH");
			json.put("card", "");
			json.put("membershipId",MembershipPackagesManager.getInstance().GetProductId() );
			json.put("payment_place", mStore);
			// The whole charge response is nested under this key, including its payment_id.
			json.put("cmpp_response", response);


		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;


	}








}
