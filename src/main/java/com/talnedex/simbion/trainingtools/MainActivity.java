/*
 * Registers the VideoTrim plugin before the Capacitor bridge starts, so web code can call it.
 */
package com.talnedex.simbion.trainingtools;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(VideoTrimPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
