package com.garvavia.gamebershipapp.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Reversible encoding of the strings the app stores (cards, offline games, tokens).
 */
public class Encrypter {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encode(String text) {
		// NO_WRAP gives one line with no newlines, and decode uses the same flag.
		return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
	}

	/** Nothing stored yet decodes to null. */
	public static String decode(String coded) {
		if (coded == null)
			return null;
		// Text that is not Base64 makes Base64.decode throw IllegalArgumentException.
		return new String(Base64.decode(coded, Base64.NO_WRAP), UTF8);
	}
}
