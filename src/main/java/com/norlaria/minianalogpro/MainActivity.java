/*
 * Entry activity of the Cordova app: the base onCreate sets the activity up first, then the
 * configured launch page is loaded.
 */
package com.norlaria.minianalogpro;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    private static final String TAG = "MainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
