package com.garvavia.gamebershipapp.popups;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * The wait spinner shown while a request is on its way.
 */
public class MySpinnerDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		// No progress value is known, so the spinner turns until the dialog is dismissed.
		dialog.setIndeterminate(true);
		dialog.setMessage("Un momento por favor...");
		return dialog;
	}
}
