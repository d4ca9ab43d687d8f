/*
 * Adds or removes an "AndroidDarkMode" marker on the web view's user-agent string so the web
 * content can tell whether the system is in night mode. The check runs again on start, on resume
 * and on configuration changes. On creation the activity also registers the widget data plugin.
 */
package com.sydarex.enen;

import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;
import com.sydarex.enen.widgetdata.WidgetDataPlugin;

public class MainActivity extends BridgeActivity {

    private void updateDarkMode() {
        // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits, so the comparison
        // ignores the other mode bits.
        int currentNightMode =
            getResources().getConfiguration().uiMode &
            Configuration.UI_MODE_NIGHT_MASK;

        WebSettings settings = this.bridge.getWebView().getSettings();
        String userAgent = settings.getUserAgentString();

        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            // The contains check stops repeated calls from appending the marker twice.
            if (!userAgent.contains("AndroidDarkMode")) {
                userAgent = userAgent + " AndroidDarkMode";
            }
        } else {
            // Only the space-prefixed form that the night branch appends is removed.
            userAgent = userAgent.replace(" AndroidDarkMode", "");
        }

        settings.setUserAgentString(userAgent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate because the bridge is built there from
        // the plugins registered so far.
        registerPlugin(WidgetDataPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDarkMode();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateDarkMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDarkMode();
    }
}
