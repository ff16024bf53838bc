/*
 * Checks how typed text becomes shopping items. Utils.parseShoppingListItem splits a line into
 * name, quantity and price for a given currency symbol. ListsRepository.addItems applies this to
 * several lines at once, storing names, quantities, prices, pins and autocomplete entries.
 */
package com.torlerio.supersimpleshoppinglist.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ItemNameParsingTest {

    /**
     * Parses with the currency symbol "EUR" and compares all three fields. The price is compared
     * within 0.001 because it is a float.
     */
    private static void assertParsed(String text, String name, int quantity, float price) {
        ShoppingListItem item = Utils.parseShoppingListItem(text, "EUR");
        assertEquals(name, item.getItemName());
        assertEquals(quantity, item.getQuantity());
        assertEquals(price, item.getPrice(), 0.001f);
    }

    @Test
    public void quantityComesFirstOrLastAndPriceEndsWithTheCurrency() {
        assertParsed("2 milk 1.5eur", "milk", 2, 1.5f);
        assertParsed("2 milk 1.5 EUR", "milk", 2, 1.5f);
        // A trailing number with no currency is read as the quantity, not as a price.
        assertParsed("eggs 12", "eggs", 12, 0f);
        // With no leading number, the quantity defaults to 1.
        assertParsed("cheese 3.5eur", "cheese", 1, 3.5f);
        assertParsed("sour cream", "sour cream", 1, 0f);
        // A last word that only holds the currency's letters stays in the name.
        assertParsed("2 orange liqueur", "orange liqueur", 2, 0f);
        assertParsed("orange liqueur", "orange liqueur", 1, 0f);
        // The symbol is matched as typed, "$" included.
        assertEquals(2.5f, Utils.parseShoppingListItem("2 milk 2.5$", "$").getPrice(), 0.001f);
    }

    @Test
    public void severalNamesAreAddedAtOnceWithQuantityPriceAndPin() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsRepository settings = new SettingsRepository(context);
        settings.setCurrencyCode("EUR");
        ListsRepository lists = new ListsRepository(context, settings);

        // The currency is set to EUR, yet the euro sign still marks 1.5 as milk's price. The blank
        // entry is skipped, so four inputs give three keys, and " bread^ " is trimmed and pinned.
        String keys = lists.addItems(new String[]{"2 milk 1.5\u20ac", " bread^ ", " ", "eggs 12"}, 3, "1000");

        assertEquals("100000|;|100001|;|100002", keys);
        SharedPreferences items = context.getSharedPreferences("com.torlerio.simplestshoppinglist.ITEMS_FILE_KEY", 0);
        assertEquals("milk|;|3|;|false", items.getString("100000", null));
        assertEquals("bread|;|3|;|false", items.getString("100001", null));
        assertEquals(2, lists.getItemQuantity("100000"));
        assertEquals(12, lists.getItemQuantity("100002"));
        // Prices are looked up by name and color, not by key.
        assertEquals(1.5f, lists.getItemPrice("milk", 3), 0.001f);
        assertEquals(true, lists.isItemPinned("100001"));
        assertEquals(false, lists.isItemPinned("100000"));
        // Autocomplete lists the added names newest first: eggs, bread, milk.
        assertEquals("[eggs, bread, milk]", settings.getAutocompleteItems().toString());
    }
}
