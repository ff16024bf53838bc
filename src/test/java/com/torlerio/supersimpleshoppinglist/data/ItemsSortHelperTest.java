/*
 * Checks how ItemsSortHelper orders the same three items as each sort setting is switched on in
 * turn. Settings stay on from step to step, so each step shows which setting wins over the earlier
 * ones.
 */
package com.torlerio.supersimpleshoppinglist.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ItemsSortHelperTest {

    private final SettingsRepository settings = new SettingsRepository(RuntimeEnvironment.getApplication());

    /**
     * Only key, name and manual order differ between items; the other constructor arguments are
     * the same for all three.
     */
    private static ShoppingListItem item(String key, String name, int order) {
        ShoppingListItem item = new ShoppingListItem(key, name, null, false, 1);
        item.setOrder(order);
        return item;
    }

    private List<String> sortedNames() {
        ShoppingListItem[] items = {item("2", "apple", 3), item("3", "Banana", 1), item("1", "cherry", 2)};
        List<String> names = new ArrayList<>();
        for (ShoppingListItem item : new ItemsSortHelper(settings).sortItems(items)) {
            names.add(item.getItemName());
        }
        return names;
    }

    @Test
    public void eachSettingGivesItsOrderAndAlphabeticalWins() {
        // With no setting on, items come in key order: key 1 cherry, 2 apple, 3 Banana.
        assertEquals("[cherry, apple, Banana]", sortedNames().toString());
        settings.setSortHand(true);
        // By hand follows the order field: 1 Banana, 2 cherry, 3 apple.
        assertEquals("[Banana, cherry, apple]", sortedNames().toString());
        settings.setNewItemsFirst(true);
        // Newest first overrides the hand order, giving keys descending: 3 Banana, 2 apple, 1
        // cherry.
        assertEquals("[Banana, apple, cherry]", sortedNames().toString());
        settings.setSortAZ(true);
        // A to Z overrides both and ignores case, so Banana sits between apple and cherry.
        assertEquals("[apple, Banana, cherry]", sortedNames().toString());
    }
}
