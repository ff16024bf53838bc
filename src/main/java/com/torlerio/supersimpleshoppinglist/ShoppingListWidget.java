/*
 * Drives a home-screen list widget. The platform's update broadcast reaches onReceive, which loads
 * per-widget color and font-size resource arrays into static fields and tells the host to refresh
 * the list data. It then hands off to the base class, which calls onUpdate. onUpdate fills the
 * static hex palettes and rebuilds each widget's RemoteViews in updateWidget, binding the list to
 * WidgetService and wiring taps to MainActivity. loadWidgetEntries turns stored preferences into
 * an array of entry strings, and onDeleted clears a removed widget's saved color and font size.
 * The static arrays are shared process-wide state, so they hold data only after the methods that
 * fill them have run.
 */
package com.torlerio.supersimpleshoppinglist;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import com.torlerio.supersimpleshoppinglist.utils.PendingIntentHelper;

import java.util.Map;
import java.util.TreeMap;

/**
 * Implementation of App Widget functionality.
 */
public class ShoppingListWidget extends AppWidgetProvider {

    /**
     * Filled from resource arrays in onReceive, which replaces these 16-slot placeholders; their
     * lengths then follow the resources.
     */
    public static int[] widgetColorResIds = new int[16];
    public static int[] widgetFontSizeResIds = new int[16];
    /**
     * Hex color strings filled by initColorPalettes; a dark and a light entry share each index
     * from 0 to 15.
     */
    public static String[] darkColorHexes = new String[16];
    public static String[] lightColorHexes = new String[16];

    /**
     * Assigns fixed strings only, so the repeated calls from each onUpdate leave the same
     * contents.
     */
    public static void initColorPalettes(Context context){

        darkColorHexes[0] = "#ff8B8EEA";
        darkColorHexes[1] = "#ff5b9feb";
        darkColorHexes[2] = "#ff44ce9c";
        darkColorHexes[3] = "#ffa7d378";
        darkColorHexes[4] = "#ffffb343";
        darkColorHexes[5] = "#ffff7d7d";
        darkColorHexes[6] = "#ffff77f9";
        darkColorHexes[7] = "#ffC16DDF";
        darkColorHexes[8] = "#ffc29df9";
        darkColorHexes[9] = "#ff86e5f3";
        darkColorHexes[10] = "#ff00f795";
        darkColorHexes[11] = "#ffa5ff11";
        darkColorHexes[12] = "#ffffea01";
        darkColorHexes[13] = "#ffff7301";
        darkColorHexes[14] = "#ffff0f66";
        darkColorHexes[15] = "#ffff06aa";

        lightColorHexes[0] = "#ffb7b7e7";
        lightColorHexes[1] = "#ffa9c3e5";
        lightColorHexes[2] = "#ff9fdfd1";
        lightColorHexes[3] = "#ffd2e8ba";
        lightColorHexes[4] = "#fffae0a8";
        lightColorHexes[5] = "#fffed4d4";
        lightColorHexes[6] = "#ffffb3fc";
        lightColorHexes[7] = "#ffDEA9F1";
        lightColorHexes[8] = "#ffdbc7fb";
        lightColorHexes[9] = "#ffb7eaf1";
        lightColorHexes[10] = "#ffa4f3d4";
        lightColorHexes[11] = "#ffd9f6a8";
        lightColorHexes[12] = "#fffbf5c4";
        lightColorHexes[13] = "#fffac8b2";
        lightColorHexes[14] = "#fff8bace";
        lightColorHexes[15] = "#fffdc4e9";
    }

    /**
     * Picks the source by login state. With no ENCODED_EMAIL in sp, entries come from prefs and
     * get quantities from quantityPrefs; otherwise sp2 values are copied as they are. Copying into
     * a TreeMap orders the result by key, and every value must be a String or the cast throws
     * ClassCastException.
     */
    public static String[] loadWidgetEntries(SharedPreferences prefs, SharedPreferences sp, SharedPreferences quantityPrefs, SharedPreferences sp2){
        int index = 0;
        Map<String,?> keys;
        String encodedEmail = sp.getString("ENCODED_EMAIL", null);

        if(encodedEmail == null){
            keys = new TreeMap<>(prefs.getAll());
        }else{
            keys = new TreeMap<>(sp2.getAll());
        }

        // Sized to the key count; index advances once per entry, so each slot is filled in key
        // order.
        String[] entries = new String[keys.size()];
        for(Map.Entry<String,?> entry : keys.entrySet()){

            if(encodedEmail==null) {
                // The quantity is looked up under the entry's own key; an absent quantity counts
                // as 1 and adds nothing.
                int quantity = quantityPrefs.getInt(entry.getKey(), 1);

                if (quantity > 1) {
                    // The value must split on the literal |;| into at least three fields. Example:
                    // "Milk|;|x|;|y" with quantity 3 becomes "Milk (3)|;|x|;|y", and any fields
                    // past the third are dropped.
                    String[] value = ((String) entry.getValue()).split("\\|;\\|");
                    String s = value[0] + " (" + quantity + ")" + "|;|" + value[1] + "|;|" + value[2];
                    entries[index] = s;
                    index++;
                } else {
                    entries[index] = (String) entry.getValue();
                    index++;
                }
            }else{
                entries[index] = (String) entry.getValue();
                index++;
            }

        }
        return entries;
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // The same flags serve both launch PendingIntents below.
        int doesUpdateCurrent = PendingIntentHelper.getPendingIntentFlags(0, false);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, doesUpdateCurrent);

        Intent widgetAddItemIntent = new Intent(context, MainActivity.class);
        widgetAddItemIntent.setAction("com.torlerio.action.ACTION_PLUS");
        widgetAddItemIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 matches the first PendingIntent, but the ACTION_PLUS action makes the
        // intents differ, so the system keeps two separate PendingIntents instead of reusing one.
        PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, widgetAddItemIntent, doesUpdateCurrent);

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.shopping_list_widget);

        Intent svcIntent = new Intent(context, WidgetService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras, so the widget id is also encoded into the data URI;
        // without it every widget would share one adapter intent and one list factory.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

        views.setRemoteAdapter(R.id.widgetListView, svcIntent);

        // The empty view shows whenever the adapter reports no rows.
        views.setEmptyView(R.id.widgetListView, R.id.empty_widget_list);

        // List rows carry no PendingIntents of their own; a row tap fills in this template, which
        // opens MainActivity.
        views.setPendingIntentTemplate(R.id.widgetListView, pendingIntent);

        views.setOnClickPendingIntent(R.id.widgetPlusButton, pendingIntent2);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }



    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        initColorPalettes(context);

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        for (int appWidgetId : appWidgetIds) {
            // Each deleted widget id loses its stored color and font size; the keys are built from
            // the id in the same way as in the configure activity.
            ShoppingListWidgetConfigureActivity.removeWidgetColor(context, appWidgetId);
            ShoppingListWidgetConfigureActivity.removeWidgetFontSize(context, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only update broadcasts refresh the static resource arrays and the list data. Every
        // action still reaches super.onReceive, which dispatches onUpdate, onDeleted and the rest.
        if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
            widgetColorResIds = context.getResources().getIntArray(R.array.widget_color_resources);
            widgetFontSizeResIds = context.getResources().getIntArray(R.array.widget_fontsize_resources);

            // Broadcasts without target ids skip the data refresh.
            if(intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                // Makes the host ask the list's factory for fresh data, so changes appear without
                // rebuilding the RemoteViews.
                widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widgetListView);
            }
        }
        super.onReceive(context, intent);
    }
}
