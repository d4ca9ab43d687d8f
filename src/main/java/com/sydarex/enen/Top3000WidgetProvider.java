/*
 * Rotates a home-screen widget through flashcards stored as a JSON array in shared preferences,
 * showing one card's definition and term per refresh. Refreshes come from three places: the
 * system's onUpdate, a broadcast carrying the auto-update action, and a main-looper Handler loop.
 * That loop starts when the first widget is enabled and is cancelled when the last one is removed.
 * Every path goes through updateAppWidget, which rereads the stored list each time, so newly saved
 * cards appear on the next refresh.
 */
package com.sydarex.enen;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class Top3000WidgetProvider extends AppWidgetProvider {

    private static final String PREFS_NAME = "com.sydarex.enen.widget";
    private static final String CARDS_KEY = "cards";
    private static final String ACTION_AUTO_UPDATE = "com.sydarex.enen.ACTION_AUTO_UPDATE";
    /**
     * This index is static and shared by every widget instance and every refresh path. Each
     * refresh that shows a card advances it, so two widgets refreshed together show consecutive
     * cards.
     */
    private static int currentCardIndex = 0;
    /**
     * The handler is static so that onDisabled can remove the callback posted in startUpdates,
     * even when it runs on a different provider instance.
     */
    private static Handler updateHandler;
    private static Runnable updateRunnable;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        startUpdates(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        stopUpdates();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Other actions are left to super.onReceive, which dispatches them to onUpdate, onEnabled
        // or onDisabled.
        if (ACTION_AUTO_UPDATE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisAppWidget = new ComponentName(context, Top3000WidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.top3000_widget);
        
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // If the key is missing, the default "[]" parses to an empty array and the widget
            // shows the no-cards text.
            String cardsJson = prefs.getString(CARDS_KEY, "[]");
            
            JSONArray cards = new JSONArray(cardsJson);
            // Worked example: with 3 cards and a leftover index of 5, 5 % 3 = 2 shows the third
            // card, and the index then wraps to 0.
            if (cards.length() > 0) {
                // Keep the index in range if the stored card list has shrunk
                currentCardIndex = currentCardIndex % cards.length();

                // Get the current card
                JSONObject currentCard = cards.getJSONObject(currentCardIndex);
                // getString throws when a card lacks "definition" or "term", and the catch turns
                // that into the error text.
                String definition = currentCard.getString("definition");
                String term = currentCard.getString("term");
                
                // Update widget views
                views.setTextViewText(R.id.widget_definition, definition);
                views.setTextViewText(R.id.widget_term, term);
                
                // Update index for next card
                currentCardIndex = (currentCardIndex + 1) % cards.length();
            } else {
                views.setTextViewText(R.id.widget_definition, "No cards due");
                views.setTextViewText(R.id.widget_term, "");
            }
        } catch (Exception e) {
            views.setTextViewText(R.id.widget_definition, "Error loading cards");
            // The exception message is shown in the term slot.
            views.setTextViewText(R.id.widget_term, e.getMessage());
        }
        
        // This runs after both the try and the catch, so the widget is pushed the fallback text as
        // well.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private void startUpdates(Context context) {
        if (updateHandler == null) {
            updateHandler = new Handler(Looper.getMainLooper());
        }
        if (updateRunnable == null) {
            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    // The context captured here is the one passed to onEnabled.
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName thisAppWidget = new ComponentName(context, Top3000WidgetProvider.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
                    
                    for (int appWidgetId : appWidgetIds) {
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                    }
                    
                    // Schedule next update in 1 minute
                    updateHandler.postDelayed(this, 60000);
                }
            };
        }
        // Start immediate update
        updateHandler.post(updateRunnable);
    }

    private void stopUpdates() {
        if (updateHandler != null && updateRunnable != null) {
            // Removing the pending delayed post ends the self-rescheduling chain.
            updateHandler.removeCallbacks(updateRunnable);
        }
    }
}
