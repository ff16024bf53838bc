/*
 * Checks the two home-screen widgets: a list widget is configured through its activity and its
 * rows are built by WidgetService from the lists ListsRepository stores, and the quick-add
 * widget's plus button starts MainActivity with an action that opens the add dialog. Data is
 * seeded straight into the repositories and widgets are created through Robolectric's
 * ShadowAppWidgetManager.
 */
package com.torlerio.supersimpleshoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AppWidgetManager, used to create widget ids and read back their views.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    @Test
    public void configuredListWidgetShowsTheStoredItemsOfItsList() {
        ListsRepository lists = new ListsRepository(context, new SettingsRepository(context));
        lists.setLabels(new String[]{"Food", "Tools"});
        // addItems returns the new keys joined by |;|, which split needs escaped as a regex;
        // keys[2] is bread, the third name given.
        String[] keys = lists.addItems(new String[]{"milk", "eggs 3", "bread"}, 1, "1000").split("\\|;\\|");
        lists.addItems(new String[]{"nails"}, 2, "2000");
        // Marking bread bought is what the strikethrough checked at the end covers.
        lists.toggleBought(new ShoppingListItem(keys[2], "bread", null, false, 1));
        int widgetId = widgets.createWidget(ShoppingListWidget.class, R.layout.shopping_list_widget);

        Activity configure = Robolectric.buildActivity(ShoppingListWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        ((Spinner) configure.findViewById(R.id.widgetColorSpinner)).setSelection(1);
        ((Spinner) configure.findViewById(R.id.widgetFontsizeSpinner)).setSelection(4);
        ((CheckBox) configure.findViewById(R.id.widget_show_checked_box)).setChecked(true);
        // Colour position 1, font-size position 4 and show-checked are saved; position 4 reads
        // back as size 20, and the result intent carries the widget id.
        configure.findViewById(R.id.widget_save_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(1, ShoppingListWidgetConfigureActivity.getWidgetColor(context, widgetId));
        assertEquals(20, ShoppingListWidgetConfigureActivity.getWidgetFontSize(context, widgetId));
        assertTrue(ShoppingListWidgetConfigureActivity.getWidgetShowChecked(context, widgetId));

        // The list view's rows come from the widget's service; only the chosen list is shown.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // A single row although list 2 also holds nails, because the widget was set to list 1.
        assertEquals(1, rows.getCount());
        // apply builds the RemoteViews into a real view so its text can be read.
        View row = rows.getViewAt(0).apply(context, new FrameLayout(context));
        assertEquals("Food", ((TextView) row.findViewById(R.id.labelWidgetTextView)).getText().toString());
        // Quantity 2 with three items stored, one of them bought.
        assertEquals("2", ((TextView) row.findViewById(R.id.quantityWidgetTextView)).getText().toString());
        CharSequence items = ((TextView) row.findViewById(R.id.itemsWidgetTextView)).getText();
        // eggs 3 is shown as eggs (3), names are joined by comma and space, and the text ends with
        // a space.
        assertEquals("milk, eggs (3), bread ", items.toString());
        StrikethroughSpan struck = ((Spanned) items).getSpans(0, items.length(), StrikethroughSpan.class)[0];
        // The strike runs from the space before bread to the end, so only the bought item is
        // crossed out.
        assertEquals(" bread ", items.subSequence(((Spanned) items).getSpanStart(struck), items.length()).toString());
    }

    @Test
    public void quickAddPlusOpensTheAddDialogOfMainActivity() {
        int widgetId = widgets.createWidget(ShoppingListQuickAddWidget.class, R.layout.widget_plus);

        // Clicking the plus in the widget's view starts an activity, which is captured next.
        widgets.getViewFor(widgetId).findViewById(R.id.new_widget_fab).performClick();

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.torlerio.action.ACTION_PLUS", started.getAction());
        // TestDevice.setUp runs before MainActivity is built from the captured intent, so the
        // activity starts with an ANDROID_ID and an accelerometer.
        TestDevice.setUp(context);
        Robolectric.buildActivity(MainActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Passes if any showing dialog contains chipsView, the add dialog opened for the plus
        // action.
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog.isShowing() && dialog.findViewById(R.id.chipsView) != null));
    }
}
