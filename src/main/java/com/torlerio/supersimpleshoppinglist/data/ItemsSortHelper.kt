package com.torlerio.supersimpleshoppinglist.data

import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem
import java.text.Collator
import java.util.Locale

/**
 * Sort the items depending upon the user preference
 */
class ItemsSortHelper(private val settingsRepository: SettingsRepository) {
    /**
     * Returns a new array and leaves the input unchanged. Only the first enabled option applies:
     * A-Z, then newest first, then by hand, otherwise key order.
     */
    fun sortItems(items: Array<ShoppingListItem>): Array<ShoppingListItem> {
        val itemsList = items.toMutableList()
        if (settingsRepository.isSortAZ) { // Priority: alphabetically > newest items first > by order
            val collator = Collator.getInstance(Locale.getDefault()).apply {
                // PRIMARY strength ignores case and accent differences when names are compared.
                strength = Collator.PRIMARY
            }
            itemsList.sortWith(compareBy(collator) { it?.itemName })

        } else if (settingsRepository.isNewItemsFirst) {
            itemsList.sortWith(compareByDescending { it?.itemKey ?: "" })

        } else if (settingsRepository.isSortHand) {
            // Items compare by order; items with order 0 (never rearranged) come after them. Items
            // with equal order compare by key.
            val order = { item: ShoppingListItem? -> (item?.order ?: 0).takeIf { it != 0 } ?: Int.MAX_VALUE }
            itemsList.sortWith(Comparator { item: ShoppingListItem?, item1: ShoppingListItem? ->
                        val byOrder = order(item).compareTo(order(item1))
                        if (byOrder == 0) {
                            // if 'order' is equal or wasn't manually specified, sort like default
                            (item?.itemKey ?: "").compareTo(item1?.itemKey ?: "")
                        } else {
                            byOrder
                        }
                    })
        } else {
            itemsList.sortWith(compareBy { it?.itemKey ?: "" })
        }

        return itemsList.toTypedArray()
    }
}
