package com.torlerio.supersimpleshoppinglist.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem
import com.torlerio.supersimpleshoppinglist.utils.Utils
import java.util.TreeMap

/**
 * The local store of the 16 lists, used while sync is off. It keeps the SharedPreferences files
 * that the home-screen widgets read: ITEMS_FILE_KEY maps each item key to
 * "name|;|color|;|bought" (1-based color), QUANTITY_FILE_KEY holds quantities above 1 and
 * LABELS_FILE_KEY the list names under the 0-based list index. Pins, comments and prices have
 * files of their own; prices are kept per list and name under "color_nameHash". Item keys are
 * times in ms times 100 plus a counter, so key order is the order of adding.
 */
class ListsRepository(context: Context, private val settingsRepository: SettingsRepository) {
    private val items = prefs(context, "ITEMS_FILE_KEY")
    private val quantities = prefs(context, "QUANTITY_FILE_KEY")
    private val labels = prefs(context, "LABELS_FILE_KEY")
    private val pins = prefs(context, "PINNED_FILE_KEY")
    private val comments = prefs(context, "COMMENTS_FILE_KEY")
    private val prices = prefs(context, "PRICES_FILE_KEY")

    // The widgets' palettes: list colors, and the light tones of checked items.
    private val colors = palette("#ff8B8EEA,#ff5b9feb,#ff44ce9c,#ffa7d378,#ffffb343,#ffff7d7d,#ffff77f9,#ffC16DDF," +
            "#ffc29df9,#ff86e5f3,#ff00f795,#ffa5ff11,#ffffea01,#ffff7301,#ffff0f66,#ffff06aa")
    private val lightColors = palette("#ffb7b7e7,#ffa9c3e5,#ff9fdfd1,#ffd2e8ba,#fffae0a8,#fffed4d4,#ffffb3fc,#ffDEA9F1," +
            "#ffdbc7fb,#ffb7eaf1,#ffa4f3d4,#ffd9f6a8,#fffbf5c4,#fffac8b2,#fff8bace,#fffdc4e9")

    /** Position in the screen -> 0-based list index; callers rewrite its entries in place. */
    private var colorOrder = IntArray(colors.size) { it }

    fun getColors(): IntArray = colors

    fun getHeaderColors(): IntArray = colors
    fun getAccentColors(): IntArray = colors
    fun getUnboughtColors(): IntArray = colors
    fun getBoughtColors(): IntArray = lightColors
    fun getHighlightColors(): IntArray = lightColors

    fun getColorOrder(): IntArray = colorOrder

    fun setColorOrder(order: IntArray) {
        colorOrder = order
    }

    /** List names by 0-based index, all 16 present ("" when unnamed). */
    fun getLabels(): MutableMap<Int, String> =
        colors.indices.associateWithTo(LinkedHashMap()) { labels.getString(it.toString(), "")!! }

    fun setLabels(names: Array<String>) {
        val editor = labels.edit()
        for (i in names.indices) editor.putString(i.toString(), names[i])
        editor.apply()
    }

    fun setLabel(name: String, color: Int) {
        labels.edit().putString((color - 1).toString(), name).apply()
    }

    /** Item key -> "name|;|color|;|bought", in key order. */
    fun getItemsMap(): Map<String, *> = TreeMap(items.all)

    fun getItemEntry(key: String): String = items.getString(key, "0")!!

    /** "name|;|color|;|bought|;|key" in key order, newest first when that setting is on. */
    fun getItems(): MutableList<String> {
        val rows = TreeMap(items.all).map { (key, value) -> "$value|;|$key" }.toMutableList()
        if (settingsRepository.isNewItemsFirst) rows.reverse()
        return rows
    }

    /** "key|;|name|;|color|;|bought|;|pinned", the rows of an export. */
    fun getAllItemStrings(): List<String> =
        TreeMap(items.all).map { (key, value) -> "$key|;|$value|;|${isItemPinned(key)}" }

    fun isItemPinned(key: String): Boolean = pins.getBoolean(key, false)

    fun getItemComment(key: String): String = comments.getString(key, "")!!

    fun getItemQuantity(key: String): Int = quantities.getInt(key, 1)

    fun getItemPrice(itemName: String, color: Int): Float = prices.getFloat(priceKey(itemName, color), 0f)

    fun getLocalPrices(): Map<String, *> = prices.all

    /**
     * Adds the names to the list of this 1-based color; each may carry a quantity and a price
     * (Utils.parseShoppingListItem) and a trailing "^" that pins it. Empty names are skipped.
     * Returns the new keys joined by "|;|".
     */
    fun addItems(itemNames: Array<String>, color: Int, timestamp: String): String {
        val keys = ArrayList<String>()
        var key = timestamp.toLong() * 100
        for (itemName in itemNames) {
            var text = itemName.trim()
            val pinAt = text.lastIndexOf("^")
            val isPinned = pinAt > -1 && pinAt == text.length - 1
            if (isPinned) text = text.substring(0, pinAt)
            if (text.isEmpty()) continue
            val item = Utils.parseShoppingListItem(text, Utils.getCurrencySymbol(settingsRepository.currencyCode))
            item.itemKey = (key++).toString()
            item.color = color
            item.isPinned = isPinned
            writeItem(item)
            if (item.price > 0) prices.edit().putFloat(priceKey(item.itemName, color), item.price).apply()
            if (settingsRepository.isShowSuggestions) {
                settingsRepository.autocompleteItems = Utils.addFirstUnique(settingsRepository.autocompleteItems, item.itemName)
            }
            keys.add(item.itemKey)
        }
        return keys.joinToString("|;|")
    }

    /** Writes the whole item, its price included (a price of 0 or less removes it). */
    fun saveItem(item: ShoppingListItem) {
        writeItem(item)
        val editor = prices.edit()
        if (item.price > 0) editor.putFloat(priceKey(item.itemName, item.color), item.price)
        else editor.remove(priceKey(item.itemName, item.color))
        editor.apply()
    }

    fun saveItem(key: String, value: String) {
        items.edit().putString(key, value).apply()
    }

    fun setItemPinned(key: String, pinned: Boolean) {
        pins.edit().putBoolean(key, pinned).apply()
    }

    fun toggleBought(item: ShoppingListItem) {
        items.edit().putString(item.itemKey, entry(item.itemName, item.color, !item.isBought)).apply()
    }

    /**
     * calculateNewPrice (the item moved to another list) takes the price known there; otherwise
     * the given price is stored.
     */
    fun updateItem(
        item: ShoppingListItem,
        itemName: String,
        color: Int,
        comment: String,
        quantity: Int,
        price: Float,
        calculateNewPrice: Boolean
    ) {
        item.itemName = itemName
        item.color = color
        item.comment = comment
        item.quantity = quantity
        if (calculateNewPrice) {
            item.price = getItemPrice(itemName, color)
            writeItem(item)
        } else {
            item.price = price
            saveItem(item)
        }
    }

    fun removeItem(key: String) {
        for (file in arrayOf(items, quantities, pins, comments)) file.edit().remove(key).apply()
    }

    fun restoreDeletedItems() {
        for (item in UndoDeleteItemsHelper.undoItems) writeItem(item)
    }

    /** The items of one list in their new order take that list's keys in ascending order. */
    fun saveItemsOrder(orderedItems: List<androidx.core.util.Pair<*, ShoppingListItem>>) {
        val keys = orderedItems.map { it.second.itemKey }.sorted()
        for (i in orderedItems.indices) {
            val item = orderedItems[i].second
            item.itemKey = keys[i]
            writeItem(item)
        }
    }

    /**
     * Sets bought = !markUnbought on the items of the 1-based color and reports each changed one
     * as (key, color, bought, pinned, has comment).
     */
    fun setAllBought(color: Int, markUnbought: Boolean, onItemChanged: (String, Int, Boolean, Boolean, Boolean) -> Any?) {
        for (item in storedItems()) {
            if (item.color != color || item.isBought != markUnbought) continue
            items.edit().putString(item.itemKey, entry(item.itemName, color, !markUnbought)).apply()
            onItemChanged(item.itemKey, color, !markUnbought, item.isPinned, item.comment.isNotEmpty())
        }
    }

    /** Deletes the checked, unpinned items of one list; returns their keys, each followed by "|;|". */
    fun deleteCheckedInList(color: Int): String =
        deleteWhere { it.color == color && it.isBought && !it.isPinned }.joinToString("") { it.itemKey + "|;|" }

    /** Deletes the checked, unpinned items of all lists; returns their keys and their colors. */
    fun deleteAllChecked(): Pair<String, String> {
        val deleted = deleteWhere { it.isBought && !it.isPinned }
        return deleted.joinToString("") { it.itemKey + "|;|" } to deleted.joinToString("") { "${it.color}|;|" }
    }

    fun deleteList(color: Int) {
        deleteWhere { it.color == color }
    }

    fun deleteAll() {
        deleteWhere { true }
    }

    /** Keeps the synced lists on the device: items by 0-based list index, names likewise. */
    fun importFromCloud(cloudItems: Map<Int, Map<String, ShoppingListItem>>, cloudLabels: Map<Int, String>) {
        for (list in cloudItems.values) for ((key, item) in list) {
            item.itemKey = key
            saveItem(item)
        }
        for ((index, name) in cloudLabels) setLabel(name, index + 1)
    }

    // Deleted items go to the undo list.
    private fun deleteWhere(predicate: (ShoppingListItem) -> Boolean): List<ShoppingListItem> {
        val deleted = storedItems().filter(predicate)
        for (item in deleted) {
            removeItem(item.itemKey)
            UndoDeleteItemsHelper.undoItems.add(item)
        }
        return deleted
    }

    private fun storedItems(): List<ShoppingListItem> = TreeMap(items.all).map { (key, value) ->
        val fields = value.toString().split("|;|")
        val color = fields[1].toInt()
        ShoppingListItem(key, fields[0], null, fields[2].toBoolean(), color).apply {
            isPinned = isItemPinned(key)
            comment = getItemComment(key)
            quantity = getItemQuantity(key)
            price = getItemPrice(fields[0], color)
        }
    }

    // Everything but the price, which belongs to the name and list rather than the key.
    private fun writeItem(item: ShoppingListItem) {
        val key = item.itemKey
        items.edit().putString(key, entry(item.itemName, item.color, item.isBought)).apply()
        pins.edit().putBoolean(key, item.isPinned).apply()
        val comment = item.comment ?: ""
        if (comment.isEmpty()) comments.edit().remove(key).apply() else comments.edit().putString(key, comment).apply()
        if (item.quantity > 1) quantities.edit().putInt(key, item.quantity).apply() else quantities.edit().remove(key).apply()
    }

    private fun entry(itemName: String, color: Int, bought: Boolean) = "$itemName|;|$color|;|$bought"

    private fun priceKey(itemName: String, color: Int) = color.toString() + "_" + itemName.hashCode()

    private fun prefs(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences("com.torlerio.simplestshoppinglist.$name", Context.MODE_PRIVATE)

    private fun palette(hexes: String): IntArray = hexes.split(",").map { Color.parseColor(it) }.toIntArray()
}
