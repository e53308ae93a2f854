/*
 * Holds the signed-in user's profile in static fields shared across the app. Start restores the
 * premium flag that an earlier Init saved, so the flag is set before the server replies. Init then
 * fills the fields from a profile JSON object and decides premium status by comparing the
 * membership expiry with the server's clock. It saves that flag, sets the ad switch and sends
 * identity and premium attributes to Appboy.
 */
package com.garvavia.gamebershipapp.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.appboy.Appboy;
import com.garvavia.gamebershipapp.Constants;
import com.garvavia.gamebershipapp.GamePreviewActivity;
import com.garvavia.gamebershipapp.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileManager {
    static String TAG = "ProfileManager";

    public static String mName = null;
    public static String mIdentifier = null;
    public static String mMail = null;
    public static String mCardToken = null;
    public static Date mExpirationDate = null;
    /**
     * Defaults to premium whenever Constants.IsRelease is false, until Start or Init overwrites
     * it.
     */
    public static Boolean mPremium = !Constants.IsRelease;
    public static String mPhone = null;
    public static String mCompany = null;
    public static Boolean mShowReferral = false;

    public static void Start(Context pContext){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(pContext);
        // Reads the flag that Init writes under the same key, and gives false when Init has never
        // stored one.
        mPremium = pref.getBoolean("started",false);
    }

    public static void Init (Context pContext, JSONObject pJSON){
        try {
            mName = pJSON.getString("fullname");
            mMail = pJSON.getString("email");
            mPhone = pJSON.getString("contactInfo.mobile");
            mIdentifier = pJSON.getString("identifier");
            String mMemberDate = pJSON.getString("membershipExpiration");
            String mSystemDate = pJSON.getString("systemDateTime");
            String mCreated = pJSON.getString("creationDateTime");

            // Switching the Appboy user first makes every later getCurrentUser call here update
            // this identifier's profile.
            Appboy.getInstance(pContext).changeUser(mIdentifier);
            Date systemDate = Utils.GetDate(mSystemDate);
            if (!mMemberDate.isEmpty()) {
                mExpirationDate = Utils.GetDate(mMemberDate);
                if (mExpirationDate != null && systemDate.before(mExpirationDate))
                    mPremium = true;
            }else{
                mPremium = false;
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(pContext);
            SharedPreferences.Editor edt = pref.edit();
            edt.putBoolean("started", mPremium);
            edt.apply();

            Date createdDate = Utils.GetDate(mCreated);

            // Account age in milliseconds. The integer division below turns it into whole seconds,
            // so 14999 ms gives 14 and counts as a new account, while 15000 ms gives 15 and does
            // not.
            long diff2 = systemDate.getTime() - createdDate.getTime();

            if ((diff2 / 1000) < 15){
                mShowReferral = true;
                Appboy.getInstance(pContext).getCurrentUser().setEmail(mMail);
                Appboy.getInstance(pContext).getCurrentUser().setFirstName(pJSON.getString("firstname"));
                Appboy.getInstance(pContext).getCurrentUser().setLastName(pJSON.getString("lastname"));
            }

			GamePreviewActivity.USE_ADS = !mPremium;

            if (mPhone.isEmpty()){
                TelephonyManager tMgr =(TelephonyManager)pContext.getSystemService(Context.TELEPHONY_SERVICE);
                // Falls back to the line number the device reports when the profile has an empty
                // mobile number.
                mPhone = tMgr.getLine1Number();
            }

            Appboy.getInstance(pContext).getCurrentUser().setCustomUserAttribute("isPremium",mPremium);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
