/*
 * Robolectric tests that start MainActivity and call the WidgetData plugin through the bridge's
 * message interface. Each test checks the JSON reply and what was stored under "cards" in the
 * widget shared preferences. Calling set with key dueCards, or calling saveCards, stores the card
 * array string unchanged. Missing values, unsupported keys and input that is not a JSON array give
 * errors and leave the stored list as it was. The call helper gives each message a fresh callback
 * id and waits for the matching reply, so calls run strictly one after another.
 */
package com.sydarex.enen.widgetdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sydarex.enen.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calls the plugin as the web side does: a message to the started bridge's "androidBridge". */
@RunWith(RobolectricTestRunner.class)
public class WidgetDataPluginTest {
    /**
     * The tests compare the stored string to this one exactly, so the plugin must store the array
     * text unchanged.
     */
    private static final String CARDS = "[{\"term\":\"cat\",\"definition\":\"a small animal\"}]";

    private WebView webView;
    private SharedPreferences prefs;
    /**
     * Incremented before each call so that every message has its own id.
     */
    private int callbackId;

    @Before
    public void startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // The same preferences file and key that the widget provider reads cards from.
        prefs = activity.getSharedPreferences("com.sydarex.enen.widget", Context.MODE_PRIVATE);
    }

    @Test
    public void setStoresDueCardsAndKeepsThemOnBadJson() throws Exception {
        assertSuccess(call("set", "key", "dueCards", "value", CARDS));
        assertEquals(CARDS, prefs.getString("cards", null));

        // A JSON object instead of an array must be rejected without overwriting the list saved
        // just before.
        assertError(call("set", "key", "dueCards", "value", "{\"term\":\"dog\"}"), "Failed to save data: ");
        assertEquals(CARDS, prefs.getString("cards", null));
    }

    @Test
    public void setRejectsMissingValueAndOtherKeys() throws Exception {
        assertError(call("set", "key", "dueCards"), "Key and value are required");
        assertError(call("set", "key", "lastSeen", "value", CARDS), "Unsupported key: lastSeen");
        // Null shows that neither rejected call stored anything.
        assertEquals(null, prefs.getString("cards", null));
    }

    @Test
    public void saveCardsStoresCardsAndRejectsMissingOrBadData() throws Exception {
        assertSuccess(call("saveCards", "cards", CARDS));
        assertEquals(CARDS, prefs.getString("cards", null));

        assertError(call("saveCards"), "No cards data provided");
        // A missing option and an unparsable value give different messages.
        assertError(call("saveCards", "cards", "not json"), "Failed to save cards: ");
    }

    /** Posts the web side's message and returns the reply the bridge evaluates in the WebView. */
    private JSONObject call(String method, String... options) throws Exception {
        JSONObject values = new JSONObject();
        // Options come as name and value pairs, so their count must be even.
        for (int i = 0; i < options.length; i += 2) {
            values.put(options[i], options[i + 1]);
        }
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "WidgetData")
            .put("methodName", method).put("options", values).put("type", "message");
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The plugin runs on the bridge's worker thread; its reply arrives through the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Matching on the callback id keeps an earlier call's reply, which may still be the
            // last evaluated script, from being taken.
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                // The reply is a function call wrapping a JSON object, so the text between the
                // first '(' and the last ')' is the reply.
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        // fail throws, so the return after it is never reached; Java still requires it.
        fail("no reply to " + message);
        return null;
    }

    private static void assertSuccess(JSONObject reply) throws Exception {
        // Both the bridge-level success flag and the plugin's own data.success must be true.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertTrue(reply.getJSONObject("data").getBoolean("success"));
    }

    private static void assertError(JSONObject reply, String messageStart) throws Exception {
        String message = reply.getJSONObject("error").getString("message");
        // Only the start is compared, because messages that end in a colon are followed by further
        // error text.
        assertTrue(message, message.startsWith(messageStart));
    }
}
