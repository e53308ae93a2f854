/*
 * Reads a whole asset file into a UTF-8 string.
 */
package com.garvavia.gamebershipapp.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsonUtil {

	/** The text of an asset, or null when it can't be read. */
	public static String loadJSONFromAsset(Context context, String path) {
		try {
			InputStream is = context.getAssets().open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// All bytes are collected before decoding, so a multibyte character split across two
			// 4096-byte reads still decodes correctly.
			while ((read = is.read(buffer)) != -1)
				out.write(buffer, 0, read);
			is.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			LOG.e("JsonUtil", e.toString());
			return null;
		}
	}
}
