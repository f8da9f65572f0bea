/*
 * Checks the activity's static helpers that the game calls: the engine view and screen flag set at
 * start, the channel and language codes, the device info string, key-value settings, and the share
 * and URL intents it starts.
 */
package com.renvevio.shuhanjap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvevio.shuhanjap", shadows = ShadowJniHelperMT.class)
public class ShuhanjapTest {
    private shuhanjap activity;

    @Before
    public void start() {
        // setup() runs onCreate, onStart and onResume.
        activity = Robolectric.buildActivity(shuhanjap.class).setup().get();
    }

    @Test
    public void startShowsEngineViewKeepsScreenOnAndReadsChannel() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The channel number read at start is expected to be 1.
        assertEquals(1, shuhanjap.getChaNo());
    }

    @Test
    public void languageCodeFollowsLocale() {
        // Each locale qualifier pairs with the code at the same index, so ja maps to 3, zh-CN to
        // 1, zh-TW to 2 and en to 0.
        String[] qualifiers = {"ja", "zh-rCN", "zh-rTW", "en"};
        int[] codes = {3, 1, 2, 0};
        for (int i = 0; i < qualifiers.length; i++) {
            RuntimeEnvironment.setQualifiers(qualifiers[i]);
            // A new activity is built after each locale change, before the code is read back.
            Robolectric.buildActivity(shuhanjap.class).setup();
            assertEquals(qualifiers[i], codes[i], shuhanjap.getLanguageCode());
        }
    }

    @Test
    public void deviceInfo() {
        assertEquals(0, shuhanjap.getGooglePlayFlag());
        // The limit -1 keeps trailing empty fields, so the count is exactly 14; underscores in
        // product and model become hyphens so they add no fields.
        String[] fields = shuhanjap.getPhoneInfo().split("_", -1);
        assertEquals(14, fields.length);
        assertEquals(Build.PRODUCT.replace("_", "-"), fields[0]);
        assertEquals("1", fields[2]);
        assertEquals(Build.MODEL.replace("_", "-"), fields[3]);
        assertEquals(shuhanjap.getSerialNo(), fields[13]);
    }

    @Test
    public void settingsRoundTripDefaultAndClear() {
        // Each setter returns 0 on success.
        assertEquals(0, shuhanjap.setStringForKeyMT("s", "text"));
        assertEquals(0, shuhanjap.setIntegerForKeyMT("i", 7));
        assertEquals(0, shuhanjap.setBoolForKeyMT("b", true));
        assertEquals(0, shuhanjap.setDoubleForKeyMT("d", 2.5));
        assertEquals("text", shuhanjap.getStringForKeyMT("s", "none"));
        assertEquals(7, shuhanjap.getIntegerForKeyMT("i", 0));
        assertTrue(shuhanjap.getBoolForKeyMT("b", false));
        assertEquals(2.5, shuhanjap.getDoubleForKeyMT("d", 0), 0);
        assertEquals("none", shuhanjap.getStringForKeyMT("missing", "none"));
        // Reading the string stored under "s" as an integer gives the default -3 rather than an
        // error.
        assertEquals(-3, shuhanjap.getIntegerForKeyMT("s", -3));

        // After clearing, every key reads as its default, as the -1 below shows.
        assertEquals(0, shuhanjap.clearAllKeyMT());
        assertEquals(-1, shuhanjap.getIntegerForKeyMT("i", -1));
    }

    @Test
    public void shareStartsChooserWithText() {
        shuhanjap.shareToSNS("hello");
        // The share text arrives wrapped in a chooser intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openUrlStartsView() {
        shuhanjap.openUrlMT("https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
    }
}
