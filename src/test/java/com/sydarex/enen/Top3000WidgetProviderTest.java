/*
 * Robolectric tests for Top3000WidgetProvider, driven through the shadow AppWidgetManager. Each
 * test writes a JSON card list to the widget shared preferences, creates widgets, and reads back
 * the term and definition TextViews the provider rendered. The tests expect consecutive widgets to
 * take consecutive cards from one shared index that wraps around the list. Empty or unreadable
 * lists must show messages. Enabling must start a redraw every minute on the main looper,
 * disabling must stop it, and the auto-update broadcast must redraw once.
 */
package com.sydarex.enen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Top3000WidgetProviderTest {
    private Context context;
    /**
     * Creates widgets and returns the view inflated for each widget's RemoteViews.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void freshProcess() {
        // The provider's index, handler and runnable are static; each test starts as a new process.
        ReflectionHelpers.setStaticField(Top3000WidgetProvider.class, "currentCardIndex", 0);
        ReflectionHelpers.setStaticField(Top3000WidgetProvider.class, "updateHandler", null);
        ReflectionHelpers.setStaticField(Top3000WidgetProvider.class, "updateRunnable", null);
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @Test
    public void widgetsShowConsecutiveCardsAndWrap() {
        storeCards("[" + card("a") + "," + card("b") + "]");
        int[] ids = widgets.createWidgets(Top3000WidgetProvider.class, R.layout.top3000_widget, 3);
        // With two cards, the three widgets take indexes 0, 1 and 2, and 2 wraps back to card a.
        assertShows(ids, "a", "b", "a");

        // The list shrank below the index: the index is brought back in range.
        storeCards("[" + card("c") + "]");
        assertShows(new int[] {widgets.createWidget(Top3000WidgetProvider.class, R.layout.top3000_widget)}, "c");
    }

    @Test
    public void emptyOrBrokenCardListsShowMessages() {
        storeCards("[]");
        // An empty array is not an error: the definition view shows the message and the term view
        // is blanked.
        int empty = widgets.createWidget(Top3000WidgetProvider.class, R.layout.top3000_widget);
        assertEquals("No cards due", text(empty, R.id.widget_definition));
        assertEquals("", text(empty, R.id.widget_term));

        // A card without a term counts as unreadable, and the term view is expected to keep some
        // non-empty text instead of being cleared.
        storeCards("[{\"definition\":\"no term\"}]");
        int broken = widgets.createWidget(Top3000WidgetProvider.class, R.layout.top3000_widget);
        assertEquals("Error loading cards", text(broken, R.id.widget_definition));
        assertFalse(text(broken, R.id.widget_term).isEmpty());
    }

    @Test
    public void enablingRedrawsEveryMinuteUntilDisabledAndBroadcastRedraws() {
        storeCards("[" + card("a") + "," + card("b") + "," + card("c") + "]");
        int[] ids = widgets.createWidgets(Top3000WidgetProvider.class, R.layout.top3000_widget, 2);
        assertShows(ids, "a", "b");
        // Idling runs the redraw already posted by enabling, which moves each widget on by the
        // widget count: index 2 of three cards gives c, then a.
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(ids, "c", "a");
        // One minute later the next redraw starts at index 4, which wraps to 1, giving b and c.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertShows(ids, "b", "c");

        widgets.getAppWidgetProviderFor(ids[0]).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // After disable, two minutes of looper time must leave the widgets unchanged, so the
        // repeating redraw has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertShows(ids, "b", "c");

        // The broadcast is limited to the app's package and still redraws after disable, moving on
        // from b and c to a and b.
        context.sendBroadcast(new Intent("com.sydarex.enen.ACTION_AUTO_UPDATE").setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(ids, "a", "b");
    }

    /** Stores the list as WidgetDataPlugin does. */
    private void storeCards(String json) {
        // commit() writes synchronously, so the provider sees the new list as soon as a widget is
        // created.
        context.getSharedPreferences("com.sydarex.enen.widget", Context.MODE_PRIVATE).edit().putString("cards", json).commit();
    }

    private static String card(String term) {
        // Builds a card whose definition is always "means " plus the term, which is what
        // assertShows checks.
        return "{\"term\":\"" + term + "\",\"definition\":\"means " + term + "\"}";
    }

    private void assertShows(int[] ids, String... terms) {
        // Walks only the ids, so terms beyond the number of widgets are ignored.
        for (int i = 0; i < ids.length; i++) {
            assertEquals(terms[i], text(ids[i], R.id.widget_term));
            assertEquals("means " + terms[i], text(ids[i], R.id.widget_definition));
        }
    }

    private String text(int widgetId, int viewId) {
        // Reads the text of one view inside the widget's inflated layout.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }
}
