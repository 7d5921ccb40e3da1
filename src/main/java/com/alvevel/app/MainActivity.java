package com.alvevel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: Capacitor's bridge with the Alarm plugin registered for the web layer.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(AlarmPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
