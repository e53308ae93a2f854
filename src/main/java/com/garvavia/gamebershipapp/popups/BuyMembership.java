/*
 * Builds the membership dialog. Three fixed rows get their pack data from
 * MembershipPackagesManager, and a tap on a row stores its index in the manager's shared mPackId
 * and repaints the highlight. Buy creates a ComproPago charge for the store picked in the spinner.
 * The selection is reset to the first pack each time the dialog is built. The charge's short
 * payment id is written into the reference text when the callback runs.
 */
package com.garvavia.gamebershipapp.popups;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvavia.gamebershipapp.R;
import com.garvavia.gamebershipapp.managers.MembershipPackagesManager;
import com.garvavia.gamebershipapp.server.ComproPago;
import com.garvavia.gamebershipapp.utils.RunnableParam;

import org.json.JSONObject;

/**
 * The membership offer: the packs of GET_MEMBERSHIPS, one to pick, and a store where it is paid in
 * cash through ComproPago. The charge's payment reference is shown once it is created.
 */
@SuppressLint("InflateParams")
public class BuyMembership extends DialogFragment {

	static String TAG = "BuyMembership";
	/**
	 * Row i shows pack i, so the number of rows bounds the pack indexes that can be picked.
	 */
	private static final int[] ROWS = { R.id.pack1, R.id.pack2, R.id.pack3 };

	private View v;
	private Spinner m_store;
	private TextView m_reference;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		v = getActivity().getLayoutInflater().inflate(R.layout.popup_buy_membership, null);
		builder.setView(v);

		final MembershipPackagesManager packs = MembershipPackagesManager.getInstance();
		// Each opening starts on the first pack, whatever was picked before.
		packs.mPackId = 0;
		for (int i = 0; i < ROWS.length; i++) {
			// Copied to a final local so each listener keeps its own row's index.
			final int index = i;
			ViewGroup row = (ViewGroup) v.findViewById(ROWS[i]);
			packs.SetInformation(row, i);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					packs.mPackId = index;
					ShowSelected();
				}
			});
		}
		// Paints the starting highlight before any tap.
		ShowSelected();

		m_store = (Spinner) v.findViewById(R.id.spnStore);
		m_reference = (TextView) v.findViewById(R.id.txtReference);
		v.findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Buy();
			}
		});
		return builder.create();
	}

	/**
	 * Orange background on the selected row and none (resource 0) on the rest; with mPackId 1,
	 * only pack2 is highlighted.
	 */
	void ShowSelected() {
		for (int i = 0; i < ROWS.length; i++) {
			v.findViewById(ROWS[i]).setBackgroundResource(
					i == MembershipPackagesManager.getInstance().mPackId ? R.color.gmb_orange : 0);
		}
	}

	void Buy() {
		// The spinner's selected item text names the store. The callback receives the charge JSON
		// through SetParams, which must come before run because run reads the stored charge.
		new ComproPago(getActivity()).Create(m_store.getSelectedItem().toString(), new RunnableParam() {
			JSONObject charge;

			@Override
			public void SetParams(JSONObject json) {
				charge = json;
			}

			@Override
			public void run() {
				m_reference.setText("Referencia de pago: " + charge.optString("short_payment_id"));
			}
		});
	}
}
