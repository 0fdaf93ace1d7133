package com.talnedex.simbion.trainingtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches MainActivity; Robolectric has no WebView package, so one is set first. */
    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsTheBridgeWithVideoTrim() {
        MainActivity activity = launch();
        assertNotNull(activity.getBridge().getPlugin("VideoTrim"));
        assertEquals("Simbion Training Tools", activity.getString(R.string.app_name));
    }
}
