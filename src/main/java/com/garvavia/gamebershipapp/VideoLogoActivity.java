/*
 * Declares an empty Activity subclass that adds no behavior of its own.
 */
package com.garvavia.gamebershipapp;

import android.app.Activity;

public class VideoLogoActivity extends Activity
{
}
