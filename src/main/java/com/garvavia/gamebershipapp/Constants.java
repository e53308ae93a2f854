/*
 * App-wide analytics key and flags for release mode and the membership offer.
 */
package com.garvavia.gamebershipapp;

public class Constants {
	public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
	public static final Boolean IsRelease = true;
	public static final Boolean showBuyMembership = true;

}
