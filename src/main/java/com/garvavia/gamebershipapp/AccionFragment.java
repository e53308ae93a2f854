/*
 * An empty Activity subclass that adds no behaviour of its own.
 */
package com.garvavia.gamebershipapp;

import android.app.Activity;

public class AccionFragment extends Activity {
}
