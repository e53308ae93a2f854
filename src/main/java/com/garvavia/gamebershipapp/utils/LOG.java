package com.garvavia.gamebershipapp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.garvavia.gamebershipapp.BuildConfig;

/**
 * Log and toast helpers. Logging is on only in debug builds; toasts are posted to the main
 * thread, so the background tasks that report through here can use them too.
 */
public class LOG {
	/**
	 * A compile-time constant, so release builds skip every log call.
	 */
	public static final boolean LOG_ENABLED = BuildConfig.DEBUG;

	public static void i(String tag, String msg) {
		if (LOG_ENABLED)
			Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (LOG_ENABLED)
			Log.e(tag, msg);
	}

	public static void ToastS(Context context, String msg) {
		Show(context, msg, Toast.LENGTH_SHORT);
	}

	public static void ToastL(Context context, String msg) {
		Show(context, msg, Toast.LENGTH_LONG);
	}

	/** Debug builds only. */
	public static void ToastD(Context context, String msg) {
		if (BuildConfig.DEBUG)
			Show(context, msg, Toast.LENGTH_SHORT);
	}

	private static void Show(final Context context, final String msg, final int length) {
		// A Handler on the main looper lets background threads show toasts, which would fail off a
		// looper thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, length).show();
			}
		});
	}
}
