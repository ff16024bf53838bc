/*
 * Checks, through ListsRepository, the raw SharedPreferences files behind the local lists. These
 * hold item strings by key, quantities by key and labels by color, and the tests also cover the
 * delete-and-undo path. Each test adds items with addItems; with "1000" the keys come out as
 * 100000, 100001 and so on. The test then changes the items through the repository and reads the
 * files directly to compare.
 */
package com.torlerio.supersimpleshoppinglist.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * The widgets read the local lists straight from these files (ShoppingListWidget.loadWidgetEntries,
 * ListProvider.loadItems): entries in key order, "name|;|color|;|checked", quantities, labels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListsRepositoryWidgetFormatTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ListsRepository lists = new ListsRepository(context, new SettingsRepository(context));

    /**
     * The TreeMap sorts the keys as strings, so same-length keys such as 100000 and 100001 come
     * out in number order.
     */
    private List<Object> widgetEntries() {
        SharedPreferences items = context.getSharedPreferences("com.torlerio.simplestshoppinglist.ITEMS_FILE_KEY", 0);
        return new ArrayList<>(new TreeMap<>(items.getAll()).values());
    }

    @Test
    public void addedCheckedAndRenamedListsShowInTheWidgetFiles() {
        // addItems returns the new keys joined by "|;|", and split takes a regex, so the pipes are
        // escaped. "milk 2" is stored as milk with quantity 2.
        String[] keys = lists.addItems(new String[]{"milk 2", "bread"}, 3, "1000").split("\\|;\\|");
        lists.toggleBought(new ShoppingListItem(keys[1], "bread", null, false, 3));
        // The labels array is indexed by color: the entry at index 2 is read back under key "2",
        // and the empty ones stand for colors 0 and 1.
        lists.setLabels(new String[]{"", "", "Home"});

        assertEquals(Arrays.asList("milk|;|3|;|false", "bread|;|3|;|true"), widgetEntries());
        SharedPreferences quantities = context.getSharedPreferences("com.torlerio.simplestshoppinglist.QUANTITY_FILE_KEY", 0);
        assertEquals(2, quantities.getInt(keys[0], 1));
        SharedPreferences labels = context.getSharedPreferences("com.torlerio.simplestshoppinglist.LABELS_FILE_KEY", 0);
        assertEquals("Home", labels.getString("2", ""));
        // the screen's rows end with the key, the export's rows begin with it and end with the pin
        assertEquals("milk|;|3|;|false|;|" + keys[0], lists.getItems().get(0));
        assertEquals(keys[1] + "|;|bread|;|3|;|true|;|false", lists.getAllItemStrings().get(1));
    }

    @Test
    public void checkAllThenDeleteCheckedKeepsPinnedItemsAndUndoRestores() {
        // The undo items are held statically across tests, so they are cleared before this test
        // deletes anything.
        UndoDeleteItemsHelper.getUndoItems().clear();
        lists.addItems(new String[]{"apples", "salt^"}, 1, "1000");
        lists.addItems(new String[]{"soap"}, 2, "2000");
        List<String> changed = new ArrayList<>();
        // Checks every item in color 1, so soap in color 2 is left alone. The callback records
        // key, bought and pinned for each changed item.
        lists.setAllBought(1, false, (key, color, bought, pinned, hasComment) -> changed.add(key + bought + pinned));

        // Only apples goes: the pair holds the deleted keys and their colors, each followed by the
        // separator.
        kotlin.Pair<String, String> deleted = lists.deleteAllChecked();

        assertEquals(Arrays.asList("100000truefalse", "100001truetrue"), changed);
        assertEquals("100000|;|", deleted.getFirst());
        assertEquals("1|;|", deleted.getSecond());
        // salt stays because its trailing ^ pinned it, and the ^ is not part of the stored name.
        assertEquals(Arrays.asList("salt|;|1|;|true", "soap|;|2|;|false"), widgetEntries());
        lists.restoreDeletedItems();
        // Restoring puts apples back under its old key, still checked.
        assertEquals("apples|;|1|;|true", widgetEntries().get(0));
    }

    @Test
    public void reorderedItemsTakeTheListsKeysInTheirNewOrder() {
        lists.addItems(new String[]{"tea", "3 lemons"}, 4, "1000");
        ShoppingListItem tea = new ShoppingListItem("100000", "tea", null, false, 4);
        ShoppingListItem lemons = new ShoppingListItem("100001", "lemons", null, false, 4);
        lemons.setQuantity(3);

        // The list puts lemons before tea, so lemons takes the first key, 100000, and tea the
        // second. The quantities move with the items: 3 for lemons and 1 for tea.
        lists.saveItemsOrder(Arrays.asList(new Pair<>(1L, lemons), new Pair<>(0L, tea)));

        assertEquals(Arrays.asList("lemons|;|4|;|false", "tea|;|4|;|false"), widgetEntries());
        assertEquals(3, lists.getItemQuantity("100000"));
        assertEquals(1, lists.getItemQuantity("100001"));
    }
}
