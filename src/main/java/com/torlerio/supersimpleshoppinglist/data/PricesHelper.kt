package com.torlerio.supersimpleshoppinglist.data

/**
 * Manages the price values.
 * Singleton.
 */
object PricesHelper {

    /**
     * Map {0-based list index : total price of the list}
     */
    @JvmStatic
    val prices = mutableMapOf<Int, Float>()
    private val pricesBackup = mutableMapOf<String, Float>()
}
