/*
 * Drives the real main screen under Robolectric the way a user does, through touches, menu entries
 * and dialog buttons, then reads what is shown and what ListsRepository stored. Each test starts
 * from a fresh activity built after TestDevice setup. Helpers find list panels by their cv<n> tag
 * and items by their stored key. idle() advances the main looper so posted and delayed work
 * finishes before anything is asserted. Stored entries start with the name and |;|, and end in
 * |;|true or |;|false for the checked state; entry(), item() and the assertions rely on that
 * shape.
 */
package com.torlerio.supersimpleshoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.utils.ChipsView;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen's jobs, in local mode, started as Android starts the app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * Gives each test a fresh directory for the CSV file, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void start() {
        TestDevice.setUp(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start, resume and visible before the tests
        // touch it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
    }

    @Test
    public void startShowsTheLists() {
        // A second repository writes to the same storage; the activity is rebuilt below so it
        // reads this data at start.
        ListsRepository lists = new ListsRepository(activity, activity.settingsRepository);
        // The list number comes second, so this names list 2.
        lists.setLabel("Groceries", 2);
        lists.addItems(new String[]{"milk", "bread"}, 2, "1000");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);

        assertTrue(activity.findViewById(R.id.toolbar).isShown());
        assertEquals("Groceries", ((TextView) list(2).findViewById(R.id.catName)).getText().toString());
        assertEquals(Arrays.asList("milk", "bread"), shown(2));
        // The empty-state text is hidden once a list has items.
        assertFalse(activity.findViewById(R.id.text_no_list_yet).isShown());
    }

    @Test
    public void addSeveralItemsWithQuantityAndPriceToAChosenList() {
        activity.settingsRepository.setCurrencyCode("EUR");
        // One entry adds three items to list 3. Milk has quantity 2 at 1.5€, shown as €3.00, so
        // the price line is quantity times unit price. For eggs, the trailing 12 is the quantity.
        addItems(activity, "2 milk 1.5€, bread, eggs 12", 3);

        assertEquals(Arrays.asList("milk", "bread", "eggs"), shown(3));
        View milk = item(3, "milk");
        assertEquals("2", ((TextView) milk.findViewById(R.id.quantityText)).getText().toString());
        assertEquals("€3.00", ((TextView) milk.findViewById(R.id.priceText)).getText().toString());
        assertEquals("12", ((TextView) item(3, "eggs").findViewById(R.id.quantityText)).getText().toString());
        // List 1 stays hidden because nothing was added to it.
        assertTrue(list(1).getVisibility() != View.VISIBLE);
        // a lone pin mark names nothing to add
        addItems(activity, "^", 3);
        // A lone ^ leaves the list as it was.
        assertEquals(Arrays.asList("milk", "bread", "eggs"), shown(3));

        // a double tap on the screen opens the same dialog
        View screen = activity.findViewById(R.id.footer_layout);
        // Two down/up pairs 100 ms apart on the footer count as a double tap.
        touch(screen, MotionEvent.ACTION_DOWN);
        touch(screen, MotionEvent.ACTION_UP);
        idle(100);
        touch(screen, MotionEvent.ACTION_DOWN);
        touch(screen, MotionEvent.ACTION_UP);
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The chipsView marks the open dialog as the add dialog.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.chipsView) != null);
    }

    @Test
    public void checkUncheckAndCheckAll() {
        addItems(activity, "milk, bread", 1);
        tap(item(1, "milk"));
        // The counter shows how many items are left unchecked: 1 of 2 after checking milk, 2 again
        // after unchecking it.
        assertEquals("1", counter(1));
        assertTrue(entry("milk").endsWith("|;|true"));
        tap(item(1, "milk"));
        assertEquals("2", counter(1));
        assertTrue(entry("milk").endsWith("|;|false"));

        menu(1, R.id.action_check_items);
        // Once nothing is left unchecked, the counter shows ✓ instead of a number.
        assertEquals("✓", counter(1));
        assertTrue(entry("milk").endsWith("|;|true") && entry("bread").endsWith("|;|true"));
    }

    @Test
    public void editAnItem() {
        addItems(activity, "milk", 1);
        // A long press opens the item's edit dialog.
        Dialog dialog = longPress(item(1, "milk"));
        ((EditText) dialog.findViewById(R.id.txtDialogItemName)).setText("oat milk");
        ((EditText) dialog.findViewById(R.id.txtDialogItemComment)).setText("2 l");
        ((EditText) dialog.findViewById(R.id.txtDialogItemQuantity)).setText("3");
        ((EditText) dialog.findViewById(R.id.txtDialogItemPrice)).setText("1.25");
        dialog.findViewById(R.id.btnDialogEditItem).performClick();
        // 500 ms lets the edit be saved and the list redrawn.
        idle(500);

        View item = item(1, "oat milk");
        assertEquals("3", ((TextView) item.findViewById(R.id.quantityText)).getText().toString());
        assertEquals("2 l", ((TextView) item.findViewById(R.id.commentText)).getText().toString());
        // The stored price is the unit price as typed, 1.25, not multiplied by the quantity of 3.
        assertEquals(1.25f, activity.listsRepository.getItemPrice("oat milk", 1), 0f);

        // picking another list moves the item there at once
        ((Spinner) longPress(item(1, "oat milk")).findViewById(R.id.spinnerLabels)).setSelection(1);
        idle(500);
        assertTrue(shown(1).isEmpty());
        assertEquals(Arrays.asList("oat milk"), shown(2));
    }

    @Test
    public void deleteWithUndoDeleteCheckedDeleteAListAndDeleteAll() {
        // With no items, the main menu shows neither delete entry.
        assertFalse(menuShows(R.id.menu_clear_btn) || menuShows(R.id.menu_clear_ALL_btn));
        addItems(activity, "milk, bread, eggs", 1);
        addItems(activity, "soap", 2);
        longPress(item(1, "milk")).findViewById(R.id.btnDialogDeleteItem).performClick();
        // 1000 ms lets the removal finish and the Snackbar appear.
        idle(1000);
        assertEquals(Arrays.asList("bread", "eggs"), shown(1));
        // The Snackbar is found by walking the whole view tree from the window's root.
        Snackbar.SnackbarLayout bar = findSnackbar(activity.findViewById(R.id.bottomLayout).getRootView());
        bar.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle(500);
        // Undo puts milk back in its first place.
        assertEquals(Arrays.asList("milk", "bread", "eggs"), shown(1));

        // Only bread is checked, so deleting checked items removes just bread.
        tap(item(1, "bread"));
        menu(1, R.id.action_delete_checked_items);
        confirm();
        assertEquals(Arrays.asList("milk", "eggs"), shown(1));

        menu(2, R.id.action_delete_list);
        confirm();
        // Deleting list 2 leaves list 1 untouched.
        assertTrue(shown(2).isEmpty());
        assertEquals(Arrays.asList("milk", "eggs"), shown(1));

        // mainMenu also asserts that the clear-all entry is visible now that items exist.
        mainMenu(R.id.menu_clear_ALL_btn);
        confirm();
        assertTrue(activity.listsRepository.getItemsMap().isEmpty());
        assertTrue(activity.findViewById(R.id.text_no_list_yet).isShown());
        // Once everything is gone, both delete entries are hidden again.
        assertFalse(menuShows(R.id.menu_clear_btn) || menuShows(R.id.menu_clear_ALL_btn));
    }

    @Test
    public void reorderItemsByDrag() {
        addItems(activity, "milk, bread, eggs", 1);
        // The rearrange entry opens a dialog with a drag list of this list's items.
        menu(1, R.id.action_rearrange_items);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DragListView dragList = dialog.findViewById(R.id.drag_listView);
        // Dragging eggs from position 2 to 0 gives the order eggs, milk, bread.
        drag(dragList, 2, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);

        // Saving a hand-made order switches the sort setting to manual.
        assertTrue(activity.settingsRepository.isSortHand());
        assertEquals(Arrays.asList("eggs", "milk", "bread"), shown(1));
    }

    @Test
    public void renameAndReorderLists() {
        addItems(activity, "milk", 1);
        addItems(activity, "soap", 2);
        shadowOf(activity).clickMenuItem(R.id.menu_arrange_colors);
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DragListView dragList = dialog.findViewById(R.id.drag_listView);
        RecyclerView labels = dragList.getRecyclerView();
        // The arrange dialog lists all 8 lists, not just the two in use.
        assertEquals(8, labels.getAdapter().getItemCount());
        ((EditText) labels.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text)).setText("Drugstore");
        // Moving that row to the top puts list 2's panel before list 1's.
        drag(dragList, 1, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);

        assertEquals("Drugstore", ((TextView) list(2).findViewById(R.id.catName)).getText().toString());
        ViewGroup panels = activity.getListLayout();
        // The order of the lists is read from the panels' child indexes in the list layout.
        assertTrue(panels.indexOfChild(list(2)) < panels.indexOfChild(list(1)));
    }

    @Test
    public void collapseAndExpandAList() {
        addItems(activity, "milk", 1);
        // The view tagged fl1 holds list 1's items and is kept to check its visibility after
        // collapsing.
        View flow = activity.getListLayout().findViewWithTag("fl1");
        // Clicking the header's name and count toggles the collapse.
        list(1).findViewById(R.id.catNameCount).performClick();
        idle(500);
        assertEquals(View.INVISIBLE, flow.getVisibility());
        // Collapsing list 1 stores true under key 0, so the keys count lists from 0.
        assertTrue(collapsed().getBoolean("0", false));

        list(1).findViewById(R.id.catNameCount).performClick();
        idle(500);
        assertEquals(View.VISIBLE, activity.getListLayout().findViewWithTag("fl1").getVisibility());
        // A default of true means this passes only if false is actually stored, not if the key is
        // removed.
        assertFalse(collapsed().getBoolean("0", true));

        // Shake-to-delete is turned off so the shake below only collapses.
        activity.settingsRepository.setShakeDelete(false);
        activity.settingsRepository.setShakeExpandCollapse(true);
        shake();
        assertEquals(View.INVISIBLE, activity.getListLayout().findViewWithTag("fl1").getVisibility());
    }

    @Test
    public void changeThemeAPreferenceAndTheSuggestions() {
        addItems(activity, "pear, apple, banana", 1);
        shadowOf(activity).clickMenuItem(R.id.menu_appearance_btn);
        idle(100);
        AlertDialog appearance = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView themes = appearance.findViewById(R.id.grid_view_theme);
        // Picks theme 3 in the grid; the items must still show after the theme change.
        themes.performItemClick(null, 3, 3);
        idle(500);
        assertEquals(3, activity.settingsRepository.getTheme());
        assertEquals(shown(1).size(), 3);

        shadowOf(activity).clickMenuItem(R.id.menu_appearance_btn);
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinner_sort)).setSelection(2);
        idle(500);
        assertTrue(activity.settingsRepository.isSortAZ());
        assertEquals(Arrays.asList("apple", "banana", "pear"), shown(1));

        // the suggestions the add dialog offers: added names, one typed in, then cleared
        ShadowDialog.getLatestDialog().findViewById(R.id.description_text_view).performClick();
        idle(100);
        AlertDialog suggestions = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) suggestions.findViewById(R.id.input)).setText("tea");
        suggestions.findViewById(R.id.add).performClick();
        // The names of added items join the suggestions along with the typed one.
        assertTrue(activity.settingsRepository.getAutocompleteItems().containsAll(Arrays.asList("pear", "apple", "banana", "tea")));
        suggestions.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        assertFalse(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().endsWith("??"));
        confirm();
        // Confirming the clear empties the suggestions.
        assertTrue(activity.settingsRepository.getAutocompleteItems().isEmpty());
    }

    @Test
    public void totalsAndCurrency() {
        activity.settingsRepository.setShowGrandTotal(true);
        activity.settingsRepository.setCurrencyCode("EUR");
        // List 1 totals 2 × 1.5 + 2 = €5.00, and list 2 adds €0.50, giving a grand total of €5.50.
        addItems(activity, "2 milk 1.5€, bread 2€", 1);
        addItems(activity, "soap 0.5€", 2);
        assertEquals("(€5.00)", ((TextView) list(1).findViewById(R.id.boughtItemsPriceTV)).getText().toString());
        assertEquals("(€5.50)", ((TextView) activity.findViewById(R.id.totalPriceTV)).getText().toString());
        // a list's last priced item goes: the list counts nothing
        longPress(item(2, "soap")).findViewById(R.id.btnDialogDeleteItem).performClick();
        idle(1000);
        // With soap gone, the grand total is list 1's €5.00 alone.
        assertEquals("(€5.00)", ((TextView) activity.findViewById(R.id.totalPriceTV)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_appearance_btn);
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        Spinner currency = ShadowDialog.getLatestDialog().findViewById(R.id.spinner_currency);
        // The spinner index is looked up by code, so the test holds if the order of the array
        // changes.
        currency.setSelection(Arrays.asList(activity.getResources().getStringArray(R.array.currency_codes)).indexOf("USD"));
        idle(500);
        // Switching to USD changes only the symbol; amounts are not converted, so 2 × 1.5 still
        // shows 3.00.
        assertEquals("$3.00", ((TextView) item(1, "milk").findViewById(R.id.priceText)).getText().toString());
        assertEquals("($5.00)", ((TextView) activity.findViewById(R.id.totalPriceTV)).getText().toString());
        // the prices entry named for checked items totals them
        tap(item(1, "bread"));
        // The dialog with the spinners is still the latest one after the tap.
        Spinner prices = ShadowDialog.getLatestDialog().findViewById(R.id.spinner_price);
        prices.setSelection(Arrays.asList(activity.getResources().getStringArray(R.array.pref_price_entries)).indexOf("Checked items"));
        idle(500);
        // Only bread (2) is checked, so the checked-items total is $2.00.
        assertEquals("($2.00)", ((TextView) activity.findViewById(R.id.totalPriceTV)).getText().toString());
    }

    @Test
    public void shareAListOrAllListsAsText() {
        activity.settingsRepository.setCurrencyCode("EUR");
        addItems(activity, "milk, 3 eggs", 1);
        // The label is set through a separate repository after adding, and the share text uses it
        // as its prefix.
        new ListsRepository(activity, activity.settingsRepository).setLabel("Food", 1);
        menu(1, R.id.action_share_list);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Milk, with quantity 1, has no count, while eggs shows (3).
        assertEquals("Food: milk, eggs (3)", send.getStringExtra(Intent.EXTRA_TEXT));

        addItems(activity, "soap, salt", 2);
        tap(item(2, "salt"));
        // This setting makes the share-all entry send every list.
        activity.settingsRepository.setShowSendAll(true);
        shadowOf(activity).clickMenuItem(R.id.menu_share_database);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // List 2 has no label, so its items stand without a prefix, the checked salt is left out,
        // and each list ends with a newline.
        assertEquals("Food: milk, eggs (3)\nsoap\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void csvExportThenImportRestoresTheLists() throws Exception {
        addItems(activity, "milk, bread", 1);
        addItems(activity, "soap", 2);
        tap(item(1, "bread"));
        // The picker's answer is this file URI in the temporary folder.
        Uri file = Uri.fromFile(new File(folder.getRoot(), "backup.csv"));

        shadowOf(activity).clickMenuItem(R.id.menu_sync_btn);
        idle(100);
        // replace_drive writes the CSV export to the file the picker returns.
        ShadowDialog.getLatestDialog().findViewById(R.id.replace_drive).performClick();
        answerPicker(file);
        // A non-empty file shows that the export was written.
        assertTrue(new File(folder.getRoot(), "backup.csv").length() > 0);

        shadowOf(activity).clickMenuItem(R.id.menu_clear_ALL_btn);
        idle(100);
        confirm();
        assertTrue(shown(1).isEmpty());

        shadowOf(activity).clickMenuItem(R.id.menu_sync_btn);
        idle(100);
        // sync_drive reads the CSV back into the lists.
        ShadowDialog.getLatestDialog().findViewById(R.id.sync_drive).performClick();
        answerPicker(file);

        assertEquals(Arrays.asList("milk", "bread"), shown(1));
        assertEquals(Arrays.asList("soap"), shown(2));
        // The checked state of bread survives the round trip.
        assertTrue(entry("bread").endsWith("|;|true"));
    }

    // --- the rules the jobs rest on ---

    @Test
    public void namesAreSplitOnCommasDoubleDotsOrCjkCommas() {
        // Two dots split like a comma, so milk..bread gives two names.
        addItems(activity, "milk..bread, eggs", 1);
        // The ideographic comma splits names too.
        addItems(activity, "tea、rice", 2);
        // The fullwidth comma splits names too.
        addItems(activity, "soy，rice", 3);
        assertEquals(Arrays.asList("milk", "bread", "eggs"), shown(1));
        assertEquals(Arrays.asList("tea", "rice"), shown(2));
        assertEquals(Arrays.asList("soy", "rice"), shown(3));
    }

    @Test
    public void aLongSwipeDeletesAShortOneSpringsBackAndTheSettingTurnsItOff() {
        addItems(activity, "milk, bread", 1);
        // A 30 px move springs back, while a 200 px move deletes.
        swipe(item(1, "milk"), 30);
        assertEquals(Arrays.asList("milk", "bread"), shown(1));
        swipe(item(1, "milk"), 200);
        assertEquals(Arrays.asList("bread"), shown(1));
        // With swipe-delete off, the same 200 px swipe changes nothing.
        activity.settingsRepository.setSwipeDelete(false);
        swipe(item(1, "bread"), 200);
        assertEquals(Arrays.asList("bread"), shown(1));
    }

    @Test
    public void checkedItemsOfAllListsGoByMenuOrShakeAndPinnedOnesStay() {
        // soap carries the ^ pin mark, so clearing checked items keeps it even though it is
        // checked too.
        addItems(activity, "milk, soap^", 1);
        addItems(activity, "bread", 2);
        menu(1, R.id.action_check_items);
        // This entry removes checked items from every list; bread in list 2 was unchecked, so it
        // stays.
        mainMenu(R.id.menu_clear_btn);
        confirm();
        assertEquals(Arrays.asList("soap"), shown(1));
        assertEquals(Arrays.asList("bread"), shown(2));

        tap(item(2, "bread"));
        // With the default settings, a shake asks to delete checked items, and the next line
        // confirms.
        shake();
        confirm();
        assertTrue(shown(2).isEmpty());
    }

    @Test
    public void theOldCounterShowsCheckedOfAll() {
        // The old counter shows checked items out of all items instead of the number left.
        activity.settingsRepository.setOldCounter(true);
        addItems(activity, "milk, bread", 1);
        assertEquals("0/2", counter(1));
        tap(item(1, "milk"));
        assertEquals("1/2", counter(1));
    }

    // --- driving the screen ---

    private void idle(long ms) {
        // Moves the main looper's clock forward, running everything posted or delayed within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Adds items through the add dialog that + opens (SyncAndSharingTest adds with it too). */
    static void addItems(MainActivity activity, String text, int list) {
        // + opens the add dialog. The text goes into its chips field, and the colour button looked
        // up by the list number both picks the list and adds.
        activity.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ChipsView) dialog.findViewById(R.id.chipsView)).getEditText().setText(text);
        dialog.findViewById(activity.getResources().getIdentifier("buttonColor" + list, "id", activity.getPackageName())).performClick();
        // One second lets the dialog close and the lists redraw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private View list(int list) {
        // Each list's panel is tagged cv followed by its number.
        return activity.getListLayout().findViewWithTag("cv" + list);
    }

    private List<String> shown(int list) {
        List<String> names = new ArrayList<>();
        View panel = list(list);
        // A missing or hidden panel counts as empty.
        if (panel != null && panel.getVisibility() == View.VISIBLE) collectNames(panel, names);
        return names;
    }

    /** The names of the items shown under a view (SyncAndSharingTest reads its lists with it too). */
    static void collectNames(View view, List<String> out) {
        // A name view counts only while its grandparent is visible; the recursion walks children
        // in child order.
        if (view.getId() == R.id.fieldText && ((View) view.getParent().getParent()).getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectNames(((ViewGroup) view).getChildAt(i), out);
    }

    private View item(int list, String name) {
        // Finds the key whose stored entry starts with the name, then the view tagged with that
        // key inside the given list; the first matching entry wins.
        for (String key : activity.listsRepository.getItemsMap().keySet()) {
            if (activity.listsRepository.getItemEntry(key).startsWith(name + "|;|")) return list(list).findViewWithTag(key);
        }
        throw new AssertionError(name + " is not in list " + list);
    }

    private String entry(String name) {
        for (Object value : activity.listsRepository.getItemsMap().values()) {
            if (value.toString().startsWith(name + "|;|")) return value.toString();
        }
        throw new AssertionError(name + " is not stored");
    }

    private String counter(int list) {
        return ((TextView) list(list).findViewById(R.id.counterText)).getText().toString();
    }

    private void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        // 3 seconds lets the delayed handling of a tap finish before anything is read.
        idle(3000);
    }

    private void swipe(View view, float distance) {
        long now = SystemClock.uptimeMillis();
        // The finger goes down at (10, 10), moves right in two steps over 150 ms and lifts at the
        // end point; the distance decides between delete and spring-back.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10 + distance / 2, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10 + distance, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 10 + distance, 10, 0));
        idle(1500);
    }

    /** Six strong side-to-side swings, as the accelerometer reports them. */
    private void shake() {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
        // Seven readings alternate +12 and −12 on x with gravity on z, giving the six reversals
        // the detector counts as swings.
        for (int swing = 0; swing < 7; swing++) {
            shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{swing % 2 == 0 ? 12f : -12f, 0f, 9.8f}).build());
            idle(100);
            try {
                Thread.sleep(100); // the detector times swings by the wall clock
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The final second lets the shake's action run.
        idle(1000);
    }

    private Dialog longPress(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        // Holding 1000 ms of looper time between down and up makes this a long press.
        idle(1000);
        touch(view, MotionEvent.ACTION_UP);
        idle(100);
        return ShadowDialog.getLatestDialog();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Every touch lands at (10, 10) in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private void menu(int list, int itemId) {
        ((Toolbar) list(list).findViewById(R.id.myToolbar)).getMenu().performIdentifierAction(itemId, 0);
        idle(100);
    }

    /** Whether the main menu shows an entry. */
    private boolean menuShows(int itemId) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId).isVisible();
    }

    /** Picks an entry of the main menu as a user can: only while it is shown. */
    private void mainMenu(int itemId) {
        assertTrue(menuShows(itemId));
        shadowOf(activity).clickMenuItem(itemId);
        idle(100);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2000);
    }

    private android.content.SharedPreferences collapsed() {
        // The collapse states live in this preferences file, one boolean per list index.
        return activity.getSharedPreferences("com.torlerio.simplestshoppinglist.COLLAPSED_FILE_KEY", 0);
    }

    private void answerPicker(Uri file) throws InterruptedException {
        // The app asks for a document with startActivityForResult, and the reply hands it the file
        // URI.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(file));
        // Waits while the latest dialog is still shown, for up to 50 rounds of 100 ms.
        for (int i = 0; i < 50 && !ShadowDialog.getShownDialogs().isEmpty() && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(100);
            idle(100);
        }
        idle(1000);
    }

    private static Snackbar.SnackbarLayout findSnackbar(View view) {
        if (view instanceof Snackbar.SnackbarLayout) return (Snackbar.SnackbarLayout) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Snackbar.SnackbarLayout found = findSnackbar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Drags a row by its handle, as a finger does, from one position to another. */
    private void drag(DragListView dragList, int from, int to) {
        RecyclerView rows = dragList.getRecyclerView();
        // mGrabView is the row's drag handle, and the drag must start on it.
        View grab = ((DragItemAdapter.ViewHolder) rows.findViewHolderForAdapterPosition(from)).mGrabView;
        View target = rows.findViewHolderForAdapterPosition(to).itemView;
        int[] list = new int[2], handle = new int[2];
        dragList.getLocationInWindow(list);
        grab.getLocationInWindow(handle);
        // The start point is the handle's centre relative to the drag list, because the events are
        // dispatched to the list.
        float x = handle[0] - list[0] + grab.getWidth() / 2f, y = handle[1] - list[1] + grab.getHeight() / 2f;
        // Aims just inside the target row: 1 px below its top when moving up and 1 px above its
        // bottom when moving down. From 2 to 0, the finger stops 1 px below row 0's top.
        float toY = target.getTop() + (to < from ? 1 : target.getHeight() - 1);
        long now = SystemClock.uptimeMillis();
        dragList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 20 ms apart, go evenly from the handle to toY.
        for (int step = 1; step <= 10; step++) {
            dragList.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, y + (toY - y) * step / 10, 0));
            idle(20);
        }
        // The finger lifts at 300 ms, and the following second of idling lets the drop finish.
        dragList.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x, toY, 0));
        idle(1000);
    }
}
