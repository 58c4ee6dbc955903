package com.bradavik.radiomalayalam;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.UUID;

/**
 * The app's start. It hosts the navigation graph, whose start screen is the dashboard.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every request sends this key as the user's key, so it is made once and kept.
        LocalStore localStore = new LocalStore(this);
        // Only an empty key counts as missing, so a stored key is never replaced.
        if (localStore.getMyKey().isEmpty()) {
            localStore.storeMyKey(UUID.randomUUID().toString());
        }
        setContentView(R.layout.activity_main);
    }
}
