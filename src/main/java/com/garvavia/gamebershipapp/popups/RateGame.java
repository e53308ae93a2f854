/*
 * Shows an untitled dialog that the user cannot cancel, for rating a game with a star bar, one of
 * eight mood tiles and a place chosen from a spinner. Picking a spinner entry that contains "Otro"
 * reveals a free-text place field. The tile listener and SendToServer share
 * m_currentLinearLayoutSelected: the listener highlights a tile and records it, and SendToServer
 * reads that tile's label as the mood. SendToServer then logs a FlurryAgent "RateGame" event with
 * mood, rate and place and dismisses. It sends nothing to the app's own server. Each tile must
 * hold an ImageView at child 0 and a TextView at child 1.
 */
package com.garvavia.gamebershipapp.popups;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.garvavia.gamebershipapp.R;
import com.garvavia.gamebershipapp.utils.LOG;

import java.util.Hashtable;
import java.util.Map;

public class RateGame extends DialogFragment {

	static String TAG = "RateGamePopup";
	/**
	 * Tile currently highlighted; null until the first tap, which blocks submission.
	 */
	LinearLayout m_currentLinearLayoutSelected;

	LinearLayout m_llColera;
	LinearLayout m_llAlegria;
	LinearLayout m_llTristeza;
	LinearLayout m_llVerguenza;
	LinearLayout m_llSorpresa;
	LinearLayout m_llMiedo;
	LinearLayout m_llAmor;
	LinearLayout m_llAsco;

	Drawable m_saveDrawable = null;

	private View 		v;
	private Button 		m_rate;
	private RatingBar 	m_ratingBar;
	private Spinner 	m_spinner;
	private EditText 	m_place;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.popup_rate_game, container, false);
		// This runs before DialogFragment sets the dialog's content, which requestWindowFeature
		// requires.
		Dialog dialog = getDialog();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back press and outside touches cannot close it; only a valid Rate press dismisses.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		m_rate = (Button) v.findViewById(R.id.btnRate);
		m_ratingBar = (RatingBar) v.findViewById(R.id.ratingBar2);
		m_spinner = (Spinner) v.findViewById(R.id.spnMood);
		m_place = (EditText) v.findViewById(R.id.txtPlace);

		m_llColera   = (LinearLayout) 	v.findViewById(R.id.llColera);
		m_llAlegria  = (LinearLayout) 	v.findViewById(R.id.llAlegria);
		m_llTristeza = (LinearLayout) 	v.findViewById(R.id.llTristeza);
		m_llVerguenza= (LinearLayout) 	v.findViewById(R.id.llVerguenza);
		m_llSorpresa = (LinearLayout) 	v.findViewById(R.id.llSorpresa);
		m_llMiedo	 = (LinearLayout) 	v.findViewById(R.id.llMiedo);
		m_llAmor	 = (LinearLayout) 	v.findViewById(R.id.llAmor);
		m_llAsco	 = (LinearLayout) 	v.findViewById(R.id.llAsco);

		// All eight tiles share one listener, which tells them apart by the clicked view.
		m_llColera.setOnClickListener(buttonClickListener);
		m_llAlegria.setOnClickListener(buttonClickListener);
		m_llTristeza.setOnClickListener(buttonClickListener);
		m_llVerguenza.setOnClickListener(buttonClickListener);
		m_llSorpresa.setOnClickListener(buttonClickListener);
		m_llMiedo.setOnClickListener(buttonClickListener);
		m_llAmor.setOnClickListener(buttonClickListener);
		m_llAsco.setOnClickListener(buttonClickListener);

		m_rate.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				SendToServer();
			}
		});

		m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				
				// A substring match, so any entry whose text contains "Otro" shows the custom
				// place field.
				if(item.toString().contains("Otro"))
					m_place.setVisibility(View.VISIBLE);
				else
					m_place.setVisibility(View.GONE);
				
				LOG.i(TAG, "Selected + " + item.toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return v;
	}

	private void SendToServer() {

		// No mood picked: show a toast and leave the dialog open.
		if(m_currentLinearLayoutSelected == null) {
			LOG.ToastS(getActivity(), "Como te sentiste?");
		} else {

			// Float rating, e.g. 3.5 stars becomes the string "3.5" in the event map.
			float rate = m_ratingBar.getRating();
			String place = m_spinner.getSelectedItem().toString();
			// For an "Otro" entry the typed text replaces the spinner label as the place; an empty
			// field aborts with a toast and keeps the dialog open.
			if(place.contains("Otro")) {
				
				place = m_place.getText().toString();		
				if(place.isEmpty()) {
					LOG.ToastS(getActivity(), "En que otro lugar?");
					return;
				}
			}
			
			//get text
			TextView tv = (TextView) m_currentLinearLayoutSelected.getChildAt(1);
			// The mood value is the tile's displayed label, so changing the label text changes the
			// logged value.
			String mood = tv.getText().toString();
						
			LOG.i(TAG, rate + " " + place + "mood " + mood);

			Map<String, String> tmpMap = new Hashtable<String, String>();
			tmpMap.put("mood", mood);
			tmpMap.put("rate", ""+rate);
			tmpMap.put("place", place);
			FlurryAgent.logEvent("RateGame", tmpMap);
			
			dismiss();
		}

	}

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			// Restores the previous tile's untinted icon and gray text; tapping the same tile
			// again resets it and then highlights it again.
			if(m_currentLinearLayoutSelected != null) {
				ImageView img = (ImageView) m_currentLinearLayoutSelected.getChildAt(0);
				img.setColorFilter(null);
				TextView tv = (TextView) m_currentLinearLayoutSelected.getChildAt(1);
				tv.setTextColor(getResources().getColor(R.color.gmb_gray_rate));  

			}

			m_currentLinearLayoutSelected = (LinearLayout) v;
			
			//filter the current one
			ColorFilter filter = new LightingColorFilter( Color.YELLOW, getResources().getColor(R.color.gmb_gray_complement) );
			ImageView img = (ImageView) m_currentLinearLayoutSelected.getChildAt(0);
			img.setColorFilter(filter);
			
			TextView tv = (TextView) m_currentLinearLayoutSelected.getChildAt(1);
			tv.setTextColor(getResources().getColor(R.color.gmb_orange));  
			
		}
	};

	public int show(FragmentTransaction transaction, String tag)  
	{  
		// Stays -1 if the base show throws IllegalStateException, which is swallowed.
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


}
