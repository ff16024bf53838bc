/*
 * Provides a home-screen widget with a single button that opens MainActivity with the ACTION_PLUS
 * action. Each update rebuilds the widget's layout and attaches the same launch intent to that
 * button.
 */
package com.torlerio.supersimpleshoppinglist;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.torlerio.supersimpleshoppinglist.utils.PendingIntentHelper;

public class ShoppingListQuickAddWidget extends AppWidgetProvider {
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.torlerio.action.ACTION_PLUS");
        // SINGLE_TOP combined with CLEAR_TOP brings an existing MainActivity to the front and
        // delivers the intent to it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int flags = PendingIntentHelper.getPendingIntentFlags(0, false);
        // Every widget uses request code 0 and an identical intent, so all widget instances share
        // one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_plus);

        views.setOnClickPendingIntent(R.id.new_widget_fab, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // An empty id array updates nothing.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
