package com.torlerio.supersimpleshoppinglist.data

/**
 * Manages the price values.
 * Singleton.
 */
object PricesHelper {

    /**
     * Map {itemKey : single item price}
     */
    @JvmStatic
    val prices = mutableMapOf<String, Float>()
    private val pricesBackup = mutableMapOf<String, Float>()
}
