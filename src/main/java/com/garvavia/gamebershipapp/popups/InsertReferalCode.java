/*
 * Shows an alert dialog with one text field for a referral code. Pressing OK copies the text into
 * the static mreferalcode, sends it with an empty source as an ACCEPT_REFERRAL request through
 * ServerWrapper, and closes the dialog. Closing by any route clears ProfileManager.mShowReferral.
 * Both show overloads swallow IllegalStateException from the base class, so a show that cannot be
 * committed does nothing instead of throwing.
 */
package com.garvavia.gamebershipapp.popups;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvavia.gamebershipapp.R;
import com.garvavia.gamebershipapp.managers.ProfileManager;
import com.garvavia.gamebershipapp.server.ServerWrapper;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams") public class InsertReferalCode  extends DialogFragment {
	
	static String TAG = "DeDondeVienes";
	public static String mreferalcode = "";

	LinearLayout m_currentLinearLayoutSelected;
	
	Drawable m_saveDrawable = null;
	
	private View v;
	private Button m_ok; 
	private EditText 	m_referral;
	
    public int show(FragmentTransaction transaction, String tag)  
    {  
    	 // Stays -1 when the base show throws; otherwise it holds the id returned by committing
    	 // the transaction.
    	 int bResult = -1;  
         try {  
             bResult = super.show(transaction, tag);  
         } catch (IllegalStateException e) {  
         }  
         return bResult;  
    }
    
    public void show(FragmentManager manager, String tag)  
    {  
         try {  
             super.show(manager, tag);  
         } catch (IllegalStateException e) {  
         }  
    } 
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Inflates the popup_adduser layout with no parent, then replaces its title below so it
		// reads as a referral prompt.
		v = getActivity().getLayoutInflater().inflate(R.layout.popup_adduser, null);
		builder.setView(v);
		
		TextView title = (TextView) v.findViewById(R.id.TextView01);
		title.setText(R.string.s_popup_ref_code_title);
	        
		m_ok = (Button) v.findViewById(R.id.btnOk);
		m_ok.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Track();
			}
		});
		
		m_referral = (EditText) v.findViewById(R.id.txtReferral);
		
		return builder.create();
	}
	
	void Track()
	{
		// Static, so the last entered code stays readable from other classes after the dialog is
		// gone; an empty field is sent as "".
		mreferalcode = m_referral.getText().toString();
		
		ServerWrapper sw = new ServerWrapper(getActivity());
		JSONObject json = new JSONObject();
		try {
			json.put("source", "");
			json.put("referralCode", mreferalcode);

			sw.ServerRequest(ServerWrapper.ServerCall.ACCEPT_REFERRAL, json);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		// Reached even when building the JSON fails, so the dialog closes without sending
		// anything.
		dismiss();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs on every dismissal, including back press, not only after OK.
		ProfileManager.mShowReferral = false;
	}

}
