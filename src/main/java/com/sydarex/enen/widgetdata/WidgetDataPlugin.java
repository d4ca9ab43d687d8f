/*
 * Exposes two Capacitor methods that let the web app store the due-card list under the same
 * preferences file and key that the widget provider reads. Both methods require a non-null string
 * and check that it parses as a JSON array. They then save it with apply and resolve with success
 * true. Any parse or other exception rejects the call with its message.
 */
package com.sydarex.enen.widgetdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

@CapacitorPlugin(name = "WidgetData")
public class WidgetDataPlugin extends Plugin {
    /**
     * These two constants must match the provider's PREFS_NAME and CARDS_KEY, or the widget reads
     * "[]" and shows no cards.
     */
    private static final String PREFS_NAME = "com.sydarex.enen.widget";
    private static final String CARDS_KEY = "cards";

    @PluginMethod
    public void set(PluginCall call) {
        try {
            String key = call.getString("key");
            String value = call.getString("value");
            
            // The call is rejected before storage is touched, and the return keeps resolve from
            // also running.
            if (key == null || value == null) {
                call.reject("Key and value are required");
                return;
            }
            
            // Only "dueCards" is accepted, and it writes the same key as saveCards.
            if ("dueCards".equals(key)) {
                // Validate JSON
                new JSONArray(value);
                
                // Store in SharedPreferences
                SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(CARDS_KEY, value);
                // apply writes asynchronously without reporting failure, so success means the edit
                // was committed to memory, not that the disk write finished.
                editor.apply();
                
                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } else {
                call.reject("Unsupported key: " + key);
            }
        } catch (Exception e) {
            // A JSONException from an invalid array lands here, so nothing is stored.
            call.reject("Failed to save data: " + e.getMessage());
        }
    }

    @PluginMethod
    public void saveCards(PluginCall call) {
        try {
            String cardsData = call.getString("cards");
            
            if (cardsData == null) {
                call.reject("No cards data provided");
                return;
            }
            
            // Validate JSON
            new JSONArray(cardsData);
            
            // Store in SharedPreferences
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(CARDS_KEY, cardsData);
            editor.apply();
            
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            // Both missing-field and parse failures end as rejections, so a bad value leaves the
            // previous stored list unchanged.
            call.reject("Failed to save cards: " + e.getMessage());
        }
    }
}
