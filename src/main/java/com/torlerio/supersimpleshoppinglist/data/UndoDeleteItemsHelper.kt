package com.torlerio.supersimpleshoppinglist.data

import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem

/**
 * Wrapper class for storing the undo items
 * Singleton.
 */
object UndoDeleteItemsHelper {

    /**
     * One list shared by every caller for the life of the process.
     */
    @JvmStatic
    val undoItems = mutableListOf<ShoppingListItem>()
}
