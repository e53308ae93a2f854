package com.garvavia.gamebershipapp.listeners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity that receives the click intent after the user taps a push notification.
 */
public class GizmosActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // The click intent must carry extras, because getExtras returns null otherwise.
        Bundle extras = intent.getExtras();
        extras.getString("game");

        intent.getAction();
        intent.getData();
    }
}
