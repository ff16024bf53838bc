/*
 * Backs a home-screen list widget with one row per colour group of shopping entries, read from the
 * app's shared preferences. The constructor fills the shared colour tables, reads the widget id
 * from the launching intent and calls loadItems. onDataSetChanged calls loadItems again, so both
 * paths rebuild the compacted items array. getCount and getViewAt then read that array: getCount
 * counts its non-null slots and getViewAt turns one slot into a row of label, unchecked count, and
 * comma-joined item text with the checked part struck through.
 */
package com.torlerio.supersimpleshoppinglist;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.lang.reflect.Array;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class ListProvider implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Only the length of this array is used here; it sets how many colour slots are grouped,
     * ordered and labelled.
     */
    private static int[] slotIds = ShoppingListWidget.widgetColorResIds;

    /**
     * Static tables indexed by the 0-based colour index stored in ListItem.listPosition; every
     * constructor rewrites them with the same values, so all instances share them.
     */
    private static String[] bgColors = new String[16];
    private static String[] lightColors = new String[16];

    private Context context;
    private ListItem[] items;
    private int widgetId;

    public ListProvider(Context context, Intent intent) {
        this.context = context;

        bgColors[0] = "#ff8B8EEA";
        bgColors[1] = "#ff5b9feb";
        bgColors[2] = "#ff44ce9c";
        bgColors[3] = "#ffa7d378";
        bgColors[4] = "#ffffb343";
        bgColors[5] = "#ffff7d7d";
        bgColors[6] = "#ffff77f9";
        bgColors[7] = "#ffC16DDF";
        bgColors[8] = "#ffc29df9";
        bgColors[9] = "#ff86e5f3";
        bgColors[10] = "#ff00f795";
        bgColors[11] = "#ffa5ff11";
        bgColors[12] = "#ffffea01";
        bgColors[13] = "#ffff7301";
        bgColors[14] = "#ffff0f66";
        bgColors[15] = "#ffff06aa";
        lightColors[0] = "#ffb7b7e7";
        lightColors[1] = "#ffa9c3e5";
        lightColors[2] = "#ff9fdfd1";
        lightColors[3] = "#ffd2e8ba";
        lightColors[4] = "#fffae0a8";
        lightColors[5] = "#fffed4d4";
        lightColors[6] = "#ffffb3fc";
        lightColors[7] = "#ffDEA9F1";
        lightColors[8] = "#ffdbc7fb";
        lightColors[9] = "#ffb7eaf1";
        lightColors[10] = "#ffa4f3d4";
        lightColors[11] = "#ffd9f6a8";
        lightColors[12] = "#fffbf5c4";
        lightColors[13] = "#fffac8b2";
        lightColors[14] = "#fff8bace";
        lightColors[15] = "#fffdc4e9";

        // Per-widget settings (colour filter, show-checked flag, font size) are looked up by this
        // id in loadItems and getViewAt.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        loadItems();
    }

    /**
     * The span is applied to a copy, and SPAN_EXCLUSIVE_EXCLUSIVE keeps it from growing over text
     * later inserted at either edge.
     */
    private CharSequence strikeThrough(CharSequence text, int start, int end) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.setSpan(new StrikethroughSpan(),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    private void loadItems() {
        int totalSlots = slotIds.length;

        // Default display order is the identity over the 16 colour indices; a saved order replaces
        // it.
        int[] itemsNumbers = new int[]
                {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        String colorOrder = "";

        String[] items2;
        boolean sortAZ = false;
        boolean newItemsFirst = false;
        boolean capitalItems = false;
        int widgetColor = 0;
        String[] labels = new String[totalSlots];
        String[][] items3;
        // Allocated before the try, so an early return or a missing package leaves every slot null
        // and getCount returns 0.
        items = new ListItem[totalSlots];

        try {
            // createPackageContext throws NameNotFoundException if the package cannot be found,
            // which the outer catch absorbs.
            Context context2 = context.createPackageContext(
                    "com.torlerio.supersimpleshoppinglist",
                    Context.CONTEXT_RESTRICTED
            );

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context2);
            // Local name shadows the items field; the field is reached below through this.items.
            SharedPreferences items = context2.getSharedPreferences("com.torlerio.simplestshoppinglist.ITEMS_FILE_KEY", Context.MODE_PRIVATE);
            SharedPreferences colorsTemp = context2.getSharedPreferences("com.torlerio.simplestshoppinglist.QUANTITY_FILE_KEY", Context.MODE_PRIVATE);
            SharedPreferences widgetItems = context2.getSharedPreferences("com.torlerio.simplestshoppinglist.ITEMSFB_WIDGET_FILE_KEY", Context.MODE_PRIVATE);
            SharedPreferences listTitles = context2.getSharedPreferences("com.torlerio.simplestshoppinglist.LABELS_FILE_KEY", Context.MODE_PRIVATE);
            SharedPreferences appSettings = context2.getSharedPreferences("com.torlerio.simplestshoppinglist.SETTINGS_FILE_KEY", Context.MODE_PRIVATE);

            items2 = ShoppingListWidget.loadWidgetEntries(items, settings, colorsTemp, widgetItems);

            colorOrder = appSettings.getString("colorsOrder", "");
            if (!colorOrder.equals(""))
                itemsNumbers = parseOrder(colorOrder);

            sortAZ = appSettings.getBoolean("sortAZ", false);
            newItemsFirst = appSettings.getBoolean("newItemsFirst", false);
            capitalItems = appSettings.getBoolean("capitalItems", false);

            // PRIMARY strength compares base letters only, so case and accents do not change the
            // A–Z order; sorting takes priority over newest-first.
            if (sortAZ) {
                Collator esCollator = Collator.getInstance(Locale.getDefault());
                esCollator.setStrength(Collator.PRIMARY);
                List<String> list2 = Arrays.asList(items2);
                Collections.sort(list2, esCollator);
                items2 = list2.toArray(new String[list2.size()]);
            } else if (newItemsFirst) {
                List<String> list2 = Arrays.asList(items2);
                // Reversing assumes the stored entries run oldest to newest, so the newest come
                // first.
                Collections.reverse(list2);
                items2 = list2.toArray(new String[list2.size()]);
            }

            for (int x = 0; x < totalSlots; x++) {
                // Titles are keyed by the 0-based slot index as a string, defaulting to an empty
                // label.
                labels[x] = listTitles.getString(Integer.toString(x), "");
            }

            if (items2 == null) return;

            // group the entries by their 1-based color index (second "|;|" field)
            items3 = new String[slotIds.length][items2.length];

            // Each entry keeps its original index x in its colour row, so rows are sparse and the
            // chosen order survives; an entry with a missing or non-numeric field, or an index out
            // of range, is skipped by the empty catch.
            for (int x = 0; x < items2.length; x++) {
                try {
                    String[] temp2 = items2[x].split("\\|;\\|");
                    items3[Integer.parseInt(temp2[1]) - 1][x] = items2[x];
                } catch (Exception e) {}
            }

            widgetColor = ShoppingListWidgetConfigureActivity.getWidgetColor(context, widgetId);
            boolean widgetShowChecked = ShoppingListWidgetConfigureActivity.getWidgetShowChecked(context, widgetId);

            int i2 = 0;

            for (int i = 0; i < slotIds.length; i++) {
                int mainIndex = itemsNumbers[i];
                // widgetColor 0 shows every colour; otherwise it is 1-based, so widgetColor 3
                // keeps only mainIndex 2.
                if (widgetColor == 0 || (mainIndex + 1 == widgetColor)) {
                    ListItem currentItem = new ListItem();

                    StringBuilder sb1 = new StringBuilder();
                    StringBuilder sb2 = new StringBuilder();

                    int c1 = 0, c2 = 0;

                    for (int y = 0; y < items3[mainIndex].length; y++) {
                        String itemValue = items3[mainIndex][y];
                        if (itemValue != null) {
                            String separatedItem[] = itemValue.split("\\|;\\|");
                            // Entries need text, colour and checked state; Boolean.valueOf yields
                            // true only for "true" in any case.
                            if (separatedItem.length >= 3) {
                                String item = separatedItem[0];
                                boolean isChecked = Boolean.valueOf(separatedItem[2]);
                                // Capitalisation applies only to items longer than one character.
                                if (capitalItems && (item.length() > 1))
                                    item = item.substring(0, 1).toUpperCase() + item.substring(1);
                                if (!isChecked) {
                                    sb1.append(item);
                                    sb1.append(", ");
                                    c1++;
                                } else if (widgetShowChecked) {
                                    sb2.append(item);
                                    sb2.append(", ");
                                    c2++;
                                }
                            }
                        }
                    }

                    String c = sb1.toString();
                    String checked = sb2.toString();

                    // Colours with nothing to show get no row; e.g. "milk|;|2|;|false" and
                    // "eggs|;|2|;|true" with show-checked on give colorName "milk, ", itemKey
                    // "eggs, " and sortOrder 1.
                    if ((c1 + c2) > 0) {
                        currentItem.colorName = c;
                        currentItem.itemKey = checked;
                        currentItem.itemName = labels[mainIndex];
                        currentItem.sortOrder = c1;
                        currentItem.listPosition = mainIndex;

                        // i2 fills the array from index 0 with no gaps, so positions 0 to
                        // getCount()-1 are exactly the non-null rows.
                        this.items[i2++] = currentItem;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {}
    }

    /**
     * Parses a comma-separated list of 0-based colour indices; "2,0,1" gives {2,0,1,0,…}, the
     * unlisted slots staying 0.
     */
    private int[] parseOrder(String colorOrder) {
        String[] split = colorOrder.split(",");
        int[] order = new int[slotIds.length];
        for (int x = 0; x < split.length; x++)
            order[x] = Integer.valueOf(split[x]);
        return order;
    }

    @Override
    public int getCount() {
        int realSize = 0;
        // Counts non-null slots, which are contiguous from index 0 because loadItems packs them.
        for (int x = 0; x < items.length; x++)
            if (items[x] != null) realSize++;
        return realSize;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.list_row);

        ListItem item = items[position];
        if (item == null) {
            rv.setTextViewText(R.id.itemsWidgetTextView, "?");
            return rv;
        }

        if (item.itemName == null) {
            rv.setTextViewText(R.id.labelWidgetTextView, "?");
            return rv;
        }


        // The quantity shown is the unchecked count held in sortOrder.
        rv.setTextViewText(R.id.labelWidgetTextView, item.itemName);
        rv.setTextViewText(R.id.quantityWidgetTextView, Integer.toString(item.sortOrder));

        String c = item.colorName;
        String checked = item.itemKey;
        // Dropping the last two characters removes the trailing ", " and one space is added;
        // "milk, " plus "eggs, " becomes "milk, eggs ". A row always has at least one appended
        // item, so the combined length is at least 2.
        String newC = (c + checked).substring(0, (c + checked).length() - 2) + " ";

        if (checked.length() > 0) {
            // strike through the checked part that follows the unchecked items
            int start;
            // For the example the span runs from index 5 to 11, covering " eggs "; with no
            // unchecked items the whole text is struck.
            if (c.length() > 0)
                start = c.length() - 1;
            else
                start = 0;
            int end = newC.length();
            SpannableStringBuilder ssb = new SpannableStringBuilder(newC);
            rv.setTextViewText(R.id.itemsWidgetTextView, strikeThrough(ssb, start, end));
        } else
            rv.setTextViewText(R.id.itemsWidgetTextView, newC);
        // Row colours come from the static tables by colour index, a strong shade for the swatch
        // and a light one behind the label and text.
        String lightColor = lightColors[item.listPosition];

        rv.setInt(R.id.colorWidgetBackground, "setBackgroundColor", Color.parseColor(bgColors[item.listPosition]));

        rv.setInt(R.id.itemsWidgetTextView, "setBackgroundColor", Color.parseColor(lightColor));
        rv.setInt(R.id.labelWidgetBackground, "setBackgroundColor", Color.parseColor(lightColor));

        float widgetFontSize = ShoppingListWidgetConfigureActivity.getWidgetFontSize(context, widgetId);
        rv.setFloat(R.id.itemsWidgetTextView, "setTextSize", (float)widgetFontSize);

        // Fill-in intents only take effect when merged with a pending-intent template set on the
        // collection view; both the swatch and the text open MainActivity.
        Intent intent = new Intent(context, MainActivity.class);
        rv.setOnClickFillInIntent(R.id.colorWidgetBackground, intent);
        rv.setOnClickFillInIntent(R.id.itemsWidgetTextView, intent);

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the platform show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row is inflated from the same list_row layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, reported as stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // The platform calls this on a data-change notification for the widget; rows are rebuilt
        // from the preferences before views are requested again.
        loadItems();
    }

    @Override
    public void onDestroy() {
    }
}
