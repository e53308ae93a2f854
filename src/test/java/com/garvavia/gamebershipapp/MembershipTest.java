/*
 * Runs the membership purchase against the backend test server. The offer dialog's rows follow the
 * number of packs the server serves, buying a pack creates a pending charge and records a pay for
 * the user, and a charge the payment service refuses changes neither charges nor pays. The helpers
 * share the static server from the base class, clear the packs manager singleton so a new pack
 * count is fetched, and collect asynchronous callback results through a one-slot array.
 */
package com.garvavia.gamebershipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvavia.gamebershipapp.managers.MembershipPackagesManager;
import com.garvavia.gamebershipapp.managers.ProfileManager;
import com.garvavia.gamebershipapp.popups.BuyMembership;
import com.garvavia.gamebershipapp.server.ComproPago;
import com.garvavia.gamebershipapp.utils.RunnableParam;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MembershipTest extends AppTestBase {
	/**
	 * Row views in pack order; row i is checked against the i-th price.
	 */
	static final int[] ROWS = { R.id.pack1, R.id.pack2, R.id.pack3 };

	@Test
	public void newUserBuysAPackAndTheChargeStaysPending() throws Exception {
		String mail = newMail();
		MainActivity main = signUpWithPacks(mail, 3);
		Dialog offer = openOffer(main);
		String[] prices = { "49.0MXN", "199.0MXN", "349.0MXN" };
		for (int i = 0; i < 3; i++)
			assertEquals(prices[i], cost(offer, ROWS[i]));
		assertEquals(View.GONE, offer.findViewById(ROWS[0]).findViewById(R.id.oferta).getVisibility());
		assertEquals(View.VISIBLE, offer.findViewById(ROWS[1]).findViewById(R.id.oferta).getVisibility());

		offer.findViewById(R.id.pack2).performClick();
		((Spinner) offer.findViewById(R.id.spnStore)).setSelection(1);
		// Counts taken before buying: the new pay is then read at index pays, and the profile
		// refresh shows up as a rise above refreshes.
		int pays = server.pays().size();
		long refreshes = membershipRequests();
		offer.findViewById(R.id.btnBuy).performClick();
		TextView reference = offer.findViewById(R.id.txtReference);
		waitFor(() -> reference.getText().length() > 0);
		// The reference text ends with ": " and the charge's short payment id, which is how the
		// matching server charge is picked; get() throws if none matches.
		Map<String, Object> charge = server.charges().values().stream()
				.filter(c -> reference.getText().toString().endsWith(": " + c.get("short_payment_id"))).findFirst().get();
		assertEquals("PENDING", charge.get("payment_status"));
		Map<?, ?> product = (Map<?, ?>) charge.get("product_information");
		assertEquals("GBS_6M", product.get("product_id"));
		assertEquals("Membresía de 6 meses", product.get("product_name"));

		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.s_thanks_for_purchase)));
		Map<String, Object> pay = server.pays().get(pays);
		assertEquals(mail, pay.get("_user"));
		assertEquals("GBS_6M", pay.get("membershipId"));
		assertEquals("SEVEN_ELEVEN", pay.get("payment_place"));
		// the profile refresh (GET_USER, then GET_MEMBERSHIPS) leaves the user without membership
		waitFor(() -> membershipRequests() > refreshes);
		assertFalse(ProfileManager.mPremium);

		// One-slot array so the callback, which runs later, can hand its JSON back; null means it
		// has not run yet.
		JSONObject[] read = new JSONObject[1];
		new ComproPago(main).Validate(charge.get("payment_id").toString(), runnable(read));
		waitFor(() -> read[0] != null);
		assertEquals("PENDING", read[0].getString("payment_status"));
	}

	@Test
	public void rowsWithoutAPackAreHidden() {
		Dialog offer = openOffer(signUpWithPacks(newMail(), 1));
		assertEquals(View.VISIBLE, offer.findViewById(R.id.pack1).getVisibility());
		assertEquals("49.0MXN", cost(offer, R.id.pack1));
		assertEquals(View.GONE, offer.findViewById(R.id.pack2).getVisibility());
		assertEquals(View.GONE, offer.findViewById(R.id.pack3).getVisibility());
	}

	@Test
	public void refusedChargeRunsNothingAndRecordsNoPay() throws Exception {
		MainActivity main = signUp(newMail());
		int pays = server.pays().size(), charges = server.charges().size();
		JSONObject[] got = new JSONObject[1];
		// no product: the payment service refuses it with HTTP 400
		new ComproPago(main).Create(new JSONObject().put("payment_type", "OXXO"), runnable(got));
		waitFor(() -> ShadowToast.showedToast("Error con la conexion por favor tratar despues"));
		// The callback never ran, so its slot is still null.
		assertNull(got[0]);
		assertEquals(charges, server.charges().size());
		assertEquals(pays, server.pays().size());
	}

	/** Signs up with the backend serving that many packs, and waits for them to load. */
	static MainActivity signUpWithPacks(String mail, int count) {
		server.setPackCount(count);
		try {
			// The packs manager is a static singleton; clearing its instance field keeps an
			// earlier test's instance, and the packs it holds, from being reused.
			setStatic(MembershipPackagesManager.class, "instance", null);
		} catch (Exception e) {
			// A reflection failure is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
		MainActivity main = signUp(mail);
		waitFor(() -> MembershipPackagesManager.getInstance().GetLenght() == count);
		return main;
	}

	static Dialog openOffer(MainActivity main) {
		main.findViewById(R.id.ll_free).performClick();
		// The dialog fragment is added asynchronously under the tag "dialog", so its Dialog is
		// taken only once the fragment is there.
		waitFor(() -> main.getFragmentManager().findFragmentByTag("dialog") instanceof BuyMembership);
		return ((BuyMembership) main.getFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	static String cost(Dialog offer, int row) {
		return ((TextView) offer.findViewById(row).findViewById(R.id.Cost)).getText().toString();
	}

	static long membershipRequests() {
		// Counts exact "GET /app/memberships" lines in the server's request log; a rise over an
		// earlier count shows that a profile refresh reached it.
		return server.requests().stream().filter("GET /app/memberships"::equals).count();
	}

	static RunnableParam runnable(JSONObject[] into) {
		// SetParams stores the JSON and run copies it into into[0]; a run without SetParams writes
		// null.
		return new RunnableParam() {
			JSONObject json;

			@Override
			public void SetParams(JSONObject j) {
				json = j;
			}

			@Override
			public void run() {
				into[0] = json;
			}
		};
	}
}
