/*
 * Robolectric tests that run MainActivity through its lifecycle and check the bridge it builds,
 * including the WebView and the WidgetData plugin. In night mode, the WebView's user agent must
 * carry the dark-mode marker exactly once, and a later switch to day mode must remove it.
 */
package com.sydarex.enen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesBridgeAndWebView() {
        // setup() drives create, start and resume, so the bridge must already exist when get()
        // returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getWebView());
        assertNotNull(activity.getBridge().getPlugin("WidgetData"));
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeMarksUserAgentOnceAndDayModeClearsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A second pause and resume runs the resume path again; the checks below expect that this
        // does not append the marker a second time.
        controller.pause().resume();
        WebSettings settings = controller.get().getBridge().getWebView().getSettings();
        String userAgent = settings.getUserAgentString();
        assertTrue(userAgent.endsWith(" AndroidDarkMode"));
        // The first and last positions are equal only when the marker occurs once, and the line
        // above rules out zero.
        assertEquals(userAgent.indexOf("AndroidDarkMode"), userAgent.lastIndexOf("AndroidDarkMode"));

        Configuration day = new Configuration(controller.get().getResources().getConfiguration());
        // Only the night bits are replaced with NIGHT_NO; the other uiMode bits, such as the
        // device type, are kept as they were.
        day.uiMode = (day.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
        controller.configurationChange(day);
        // The same WebView: the activity handles the change instead of being recreated.
        assertFalse(settings.getUserAgentString().contains("AndroidDarkMode"));
    }
}
