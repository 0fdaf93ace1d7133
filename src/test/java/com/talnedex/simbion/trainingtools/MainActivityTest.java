/*
 * Runs MainActivity under Robolectric and drives its VideoTrim plugin the way the page does. trim
 * posts a bridge message to the WebView's androidBridge interface, drains the loopers and parses
 * the reply from the last evaluated JavaScript. Media content never comes from the source file;
 * each test registers tracks for that path with ShadowMediaExtractor. launch runs before every
 * test and builds the shared uris fragment, which each call extends with its own start and end.
 */
package com.talnedex.simbion.trainingtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import media.ShadowMediaExtractor;
import media.ShadowMediaExtractor.Sample;
import media.ShadowMediaExtractor.Track;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private File source;
    private File dest;
    private String uris;

    @Before
    public void launch() throws Exception {
        // Robolectric has no WebView package; the bridge needs one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        source = new File(activity.getCacheDir(), "source.mp4");
        // Left empty because only its existence matters, as the extractor shadow serves samples by
        // path; the last test deletes it to reach the missing-file rejection.
        source.createNewFile();
        // The out folder is not created here, yet the first test still expects the trimmed file to
        // appear in it.
        dest = new File(activity.getCacheDir(), "out/trimmed.mp4");
        uris = "sourceUri: 'file://" + source + "', destUri: 'file://" + dest + "'";
    }

    @Test
    public void startsTheBridgeWithVideoTrim() {
        assertNotNull(activity.getBridge().getPlugin("VideoTrim"));
        assertEquals("Simbion Training Tools", activity.getString(R.string.app_name));
    }

    @Test
    public void trimCopiesEachTrackFromItsPreviousKeyFrameUpToTheEnd() throws Exception {
        // Worked case with start 0.3 s (300000 us) and end 0.4 s. Video's last key frame at or
        // before 300000 is V2, so it gives V2, V3, V4. Every audio sample is a key frame, so audio
        // starts at A2 (250000). Merged by time this is V2, A2, V3, A3, V4. The expected bytes
        // keep V4 at exactly 400000 and drop A4 at 450000, past the end.
        ShadowMediaExtractor.addSource(source.getPath(),
                track("video/avc", sample(0, "V0", true), sample(200_000, "V2", true), sample(300_000, "V3", false),
                        sample(400_000, "V4", false)),
                track("audio/mp4a-latm", sample(150_000, "A1", true), sample(250_000, "A2", true),
                        sample(350_000, "A3", true), sample(450_000, "A4", true)));

        JSONObject data = trim(uris + ", start: 0.3, end: 0.4").getJSONObject("data");

        assertEquals("V2A2V3A3V4", new String(Files.readAllBytes(dest.toPath())));
        assertEquals("true file://" + dest, data.get("ok") + " " + data.get("destUri"));
    }

    @Test
    public void trimRejectsWithItsOwnMessages() throws Exception {
        String whole = uris + ", start: 0, end: 1";
        // addSource replaces the earlier registration for the same path, so each call below sees
        // only the tracks just given; a lone text/vtt track offers no video or audio.
        ShadowMediaExtractor.addSource(source.getPath(), track("text/vtt"));
        assertRejected("Sečenje nije uspelo: Nema video/audio traka u izvoru.", whole);
        assertFalse(dest.exists());
        // These tracks have no samples, so nothing is found in the range.
        ShadowMediaExtractor.addSource(source.getPath(), track("video/avc"), track("audio/mp4a-latm"));
        assertRejected("Sečenje nije uspelo: Nijedan kadar nije pronađen u izabranom opsegu.", whole);

        assertRejected("Nedostaju parametri (sourceUri/destUri/start/end).", uris + ", start: 1");
        assertRejected("Kraj mora biti posle početka.", uris + ", start: 1, end: 1");
        assertRejected("Neispravna putanja fajla.", "sourceUri: 'mailto:a', destUri: 'mailto:b', start: 0, end: 1");
        source.delete();
        assertRejected("Izvorni fajl ne postoji: " + source, whole);
    }

    // Calls trim as the page's JavaScript does; returns the answer the bridge sends back.
    private JSONObject trim(String options) throws Exception {
        var webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
                "{callbackId: '1', pluginId: 'VideoTrim', methodName: 'trim', options: {" + options + "}}");
        // The plugin call runs on the CapacitorPlugins looper, so that looper is idled first; the
        // main looper is idled after it so the reply gets evaluated.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String js = webView.getLastEvaluatedJavascript();
        // The reply reads window.Capacitor.fromNative(json); dropping that prefix and the final
        // character leaves the JSON.
        return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
    }

    private void assertRejected(String message, String options) throws Exception {
        assertEquals(message, trim(options).getJSONObject("error").getString("message"));
    }

    private static Track track(String mime, Sample... samples) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        return new Track(format, samples);
    }

    private static Sample sample(long timeUs, String data, boolean sync) {
        return new Sample(timeUs, data.getBytes(), sync);
    }
}
