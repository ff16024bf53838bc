/*
 * Configuration screen shown when a widget is placed. onCreate fills the static label-color
 * tables, binds a color spinner backed by labels and settings read from preferences, and takes the
 * widget id from the launching intent. Pressing save stores the chosen color index, font size and
 * show-checked flag under per-widget keys. It then rebuilds the widget through
 * ShoppingListWidget.updateWidget and returns RESULT_OK with the id; backing out leaves the preset
 * RESULT_CANCELED. The static get, save and remove helpers all use one preferences file with keys
 * suffixed by the widget id, and ShoppingListWidget.onDeleted calls the remove pair.
 */
package com.torlerio.supersimpleshoppinglist;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The configuration screen for the {@link ShoppingListWidget ShoppingListWidget} AppWidget.
 */
public class ShoppingListWidgetConfigureActivity extends Activity {

    /**
     * Stays INVALID_APPWIDGET_ID unless the launch intent carries an id, in which case onCreate
     * finishes the activity.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Built in the constructor but attached to the save button only in onCreate, so its
     * findViewById calls run after setContentView.
     */
    View.OnClickListener confirmClickListener;
    private Context context = null;
    /**
     * Static tables filled in onCreate; SpinnerAdapter.getView reads itemColors, so the adapter
     * must be built after they are set.
     */
    private static int[] itemColors = new int[16];
    private static int[] itemDarkColors = new int[16];

    public ShoppingListWidgetConfigureActivity() {
        super();
        confirmClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                final Context context = ShoppingListWidgetConfigureActivity.this;

                Spinner spinner = findViewById(R.id.widgetColorSpinner);
                // The stored color value is the spinner position, not a color; position 0 is the
                // none row in SpinnerAdapter.
                int colorResID = spinner.getSelectedItemPosition();

                saveWidgetColor(context, mAppWidgetId, colorResID);
                spinner = findViewById(R.id.widgetFontsizeSpinner);
                // The font size is picked by position in the widget_fontsize_names array and
                // parsed as an integer; a non-numeric entry would throw NumberFormatException.
                String fontsizeNo = (String) getResources().getStringArray(R.array.widget_fontsize_names)[spinner.getSelectedItemPosition()];
                int fontsizeValue = Integer.valueOf(fontsizeNo);
                saveWidgetFontSize(context, mAppWidgetId, fontsizeValue);

                CheckBox showChecked = findViewById(R.id.widget_show_checked_box);
                // All three settings are committed synchronously before the widget is rebuilt.
                saveWidgetShowChecked(context, mAppWidgetId, showChecked.isChecked());
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ShoppingListWidget.updateWidget(context, appWidgetManager, mAppWidgetId);



                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // Replaces the RESULT_CANCELED set in onCreate, so the host keeps the widget.
                setResult(RESULT_OK, resultValue);
                finish();

            }
        };
    }

    /**
     * Mode 0 is MODE_PRIVATE. The file name and widgetColor_ prefix must match getWidgetColor and
     * saveWidgetColor.
     */
    static void removeWidgetColor(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "com.torlerio.supersimpleshoppinglist.ShoppingListWidget", 0).edit();
        prefs.remove("widgetColor_" + appWidgetId);
        // commit writes synchronously; its boolean result is ignored.
        prefs.commit();
    }

    static void removeWidgetFontSize(Context context, int appWidgetId){
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "com.torlerio.supersimpleshoppinglist.ShoppingListWidget", 0).edit();
        prefs.remove("widgetFontsize_" + appWidgetId);
        prefs.commit();
    }

    /**
     * Truncates rather than rounds: 42 dp at density 2.75 gives 115.5, returned as 115.
     */
    public static int dpToPx(int dp, Context context){
        float density = context.getResources().getDisplayMetrics().density;
        int px = (int)(dp * density);
        return px;
    }

    /**
     * Reads one label per color slot, keyed "0" to "15", from a preferences file opened through a
     * package context for the app's package name. Missing keys give empty strings. If the package
     * context can't be created, the exception is printed and every entry stays null.
     */
    private String[] loadLabels(Context context){
        int numOfColors = itemColors.length;
        String[] labels= new String[numOfColors];
        Context otherappcontext;
        String labelSharedPrefsFile = "com.torlerio.simplestshoppinglist.LABELS_FILE_KEY";
        try {
            otherappcontext = context.createPackageContext("com.torlerio.supersimpleshoppinglist",
                    Context.CONTEXT_INCLUDE_CODE);
            SharedPreferences sp = otherappcontext.getSharedPreferences(labelSharedPrefsFile, Context.MODE_PRIVATE);
            for (int i = 0; i < numOfColors; i++) {
                labels[i] = sp.getString(Integer.toString(i), "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            System.out.println(e);
        }
        return labels;
    }

    // Read the widget color from SharedPreferences.
    static int getWidgetColor(Context context, int appWidgetId){
        // Returns the spinner position stored by saveWidgetColor, or 0 when nothing is stored.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.torlerio.supersimpleshoppinglist.ShoppingListWidget", 0);
        return prefs.getInt("widgetColor_" + appWidgetId, 0);
    }

    static int getWidgetFontSize(Context context, int appWidgetId){
        SharedPreferences prefs = context.getSharedPreferences(
                "com.torlerio.supersimpleshoppinglist.ShoppingListWidget", 0);
        // Defaults to 16 when unset, and a stored 0 is also mapped to 16, so callers never receive
        // zero.
        int fontSize = prefs.getInt("widgetFontsize_" + appWidgetId, 16);
        if(fontSize==0) fontSize = 16;
        return fontSize;
    }

    static boolean getWidgetShowChecked(Context context, int appWidgetId){
        SharedPreferences prefs = context.getSharedPreferences(
                "com.torlerio.supersimpleshoppinglist.ShoppingListWidget", 0);
        // An unset key reads as false.
        return prefs.getBoolean("widgetShowChecked_" + appWidgetId,false);
    }

    static void saveWidgetColor(Context context, int appWidgetId, int colorResId){
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "com.torlerio.supersimpleshoppinglist.ShoppingListWidget", 0).edit();
        prefs.putInt("widgetColor_" + appWidgetId, colorResId);
        prefs.commit();
    }

    static void saveWidgetFontSize(Context context, int appWidgetId, int fontSize){
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "com.torlerio.supersimpleshoppinglist.ShoppingListWidget", 0).edit();
        prefs.putInt("widgetFontsize_" + appWidgetId, fontSize);
        prefs.commit();
    }

    static void saveWidgetShowChecked(Context context, int appWidgetId, boolean checked){
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "com.torlerio.supersimpleshoppinglist.ShoppingListWidget", 0).edit();
        prefs.putBoolean("widgetShowChecked_" + appWidgetId, checked);
        prefs.commit();
    }

    /**
     * Feeds the color spinner. Row 0 is a fixed none entry, and row n shows labels[n-1] on
     * itemColors[n-1]. Settings read through a package context decide how many rows are offered.
     */
    public class SpinnerAdapter extends BaseAdapter {

        SharedPreferences settings;
        Context context;
        /**
         * getCount compares against this same "00" reference, which stays in place when the
         * settings can't be read or the key is absent.
         */
        String color1 = "00";
        String color2 = "00";
        String[] labels;
        Context packageContext;

        public SpinnerAdapter(Context context) {
            super();
            this.context = context;
            labels = loadLabels(context);
            try {
                packageContext = context.createPackageContext("com.torlerio.supersimpleshoppinglist", Context.CONTEXT_INCLUDE_CODE);
                settings = packageContext.getSharedPreferences("com.torlerio.simplestshoppinglist.SETTINGS_FILE_KEY", Context.MODE_PRIVATE);
                color1 = settings.getString("placalBarve1", color1);
                color2 = settings.getString("placalBarve2", color2);
            } catch (PackageManager.NameNotFoundException e) {
                System.out.println(e);
            }
        }

        @Override
        public int getCount() {
            int numColors = labels.length;
            // With 16 labels, this gives 9 rows while color1 keeps its initial value, 13 while
            // only color2 does, and otherwise 17; the extra row is the none entry at position 0.
            if(color1 == "00") return numColors - 7;
            else if(color2 == "00") return numColors - 3;
            return numColors + 1;
        }

        @Override
        public Object getItem(int position) {
            return labels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh view on every call instead of reusing convertView.
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_warehouse_spinner_dropdown_item, parent, false);
            ((TextView) convertView).setGravity(Gravity.CENTER);
            TextView textLabel = convertView.findViewById(R.id.labelBG);
            ViewGroup.LayoutParams params = textLabel.getLayoutParams();
            // Row height is fixed at 42 dp, converted to pixels for the current density.
            params.height = dpToPx(42, context);
            textLabel.setLayoutParams(params);
            if(position == 0){
                textLabel.setBackgroundColor(context.getResources().getColor(R.color.white));
                textLabel.setTextSize(12);
                textLabel.setText(R.string.label_none);
                return convertView;
            }
            // Positions from 1 upward map to label index position - 1.
            String labelText = labels[position - 1];
            // Labels over 20 characters become 17 characters plus "...", and anything over 10 is
            // then broken after the tenth character. Example: "Weekly groceries list" (21
            // characters) becomes "Weekly groceries ..." and shows as "Weekly gro" over "ceries
            // ...".
            if (labelText.length() > 20) {
                labelText = labelText.substring(0, 17) + "...";
            }
            if (labelText.length() > 10) {
                labelText = labelText.substring(0, 10) + "\n" + labelText.substring(10, labelText.length());
            }
            textLabel.setBackgroundColor(itemColors[position - 1]);
            textLabel.setTextSize(12);
            textLabel.setText(labelText);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // BaseAdapter's default drop-down view comes from getView, so dropdown rows match the
            // closed spinner and are centered again here.
            convertView = super.getDropDownView(position, convertView, parent);
            ((TextView) convertView).setGravity(Gravity.CENTER);
            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);
        context = this;
        // Index 0 uses widgetColor0 and indexes 1 to 15 use the tag colors; both static tables are
        // filled before the adapter reads them.
        itemColors[0] = getResources().getColor(R.color.widgetColor0);
        itemColors[1] = context.getResources().getColor(R.color.tag_1);
        itemColors[2] = context.getResources().getColor(R.color.tag_2);
        itemColors[3] = context.getResources().getColor(R.color.tag_3);
        itemColors[4] = context.getResources().getColor(R.color.tag_4);
        itemColors[5] = context.getResources().getColor(R.color.tag_5);
        itemColors[6] = context.getResources().getColor(R.color.tag_6);
        itemColors[7] = context.getResources().getColor(R.color.tag_7);
        itemColors[8] = context.getResources().getColor(R.color.tag_8);
        itemColors[9] = context.getResources().getColor(R.color.tag_9);
        itemColors[10] = context.getResources().getColor(R.color.tag_10);
        itemColors[11] = context.getResources().getColor(R.color.tag_11);
        itemColors[12] = context.getResources().getColor(R.color.tag_12);
        itemColors[13] = context.getResources().getColor(R.color.tag_13);
        itemColors[14] = context.getResources().getColor(R.color.tag_14);
        itemColors[15] = context.getResources().getColor(R.color.tag_15);

        // Dark variants follow the same index order as itemColors.
        itemDarkColors[0] = context.getResources().getColor(R.color.widgetColor1);
        itemDarkColors[1] = context.getResources().getColor(R.color.tag_d_1);
        itemDarkColors[2] = context.getResources().getColor(R.color.tag_d_2);
        itemDarkColors[3] = context.getResources().getColor(R.color.tag_d_3);
        itemDarkColors[4] = context.getResources().getColor(R.color.tag_d_4);
        itemDarkColors[5] = context.getResources().getColor(R.color.tag_d_5);
        itemDarkColors[6] = context.getResources().getColor(R.color.tag_d_6);
        itemDarkColors[7] = context.getResources().getColor(R.color.tag_d_7);
        itemDarkColors[8] = context.getResources().getColor(R.color.tag_d_8);
        itemDarkColors[9] = context.getResources().getColor(R.color.tag_d_9);
        itemDarkColors[10] = context.getResources().getColor(R.color.tag_d_10);
        itemDarkColors[11] = context.getResources().getColor(R.color.tag_d_11);
        itemDarkColors[12] = context.getResources().getColor(R.color.tag_d_12);
        itemDarkColors[13] = context.getResources().getColor(R.color.tag_d_13);
        itemDarkColors[14] = context.getResources().getColor(R.color.tag_d_14);
        itemDarkColors[15] = context.getResources().getColor(R.color.tag_d_15);

        setContentView(R.layout.shopping_list_widget_configure);
        Spinner spinner = findViewById(R.id.widgetColorSpinner);
        // The adapter is created only after the color tables are filled, because getView indexes
        // itemColors.
        SpinnerAdapter adapter = new SpinnerAdapter(context);
        spinner.setAdapter(adapter);

        spinner = findViewById(R.id.widgetFontsizeSpinner);
        // The font size spinner starts at the second entry.
        spinner.setSelection(1);

        findViewById(R.id.widget_save_button).setOnClickListener(confirmClickListener);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // With no widget id there is nothing to configure, so the result stays
            // RESULT_CANCELED.
            finish();
        }



    }
}
