/*
 * Holds the app's settings as public in-memory fields backed by one private SharedPreferences
 * file. loadSettings copies stored values into the fields, falling back to each field's current
 * value or to a literal. saveSettings writes most of them back in one apply batch, so field
 * changes are lost unless it runs. placalBarve1 and placalBarve2 write through their setters,
 * colorsOrder reads and writes the store directly, and autocompleteItems keeps no field at all.
 * The key strings must match exactly between loading and saving.
 */
package com.torlerio.supersimpleshoppinglist.data

import android.content.Context
import android.content.SharedPreferences
import com.torlerio.supersimpleshoppinglist.utils.Utils
import java.util.LinkedList

/**
 * Repository for interaction with SharedPreferences.
 */
class SettingsRepository(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "com.torlerio.simplestshoppinglist.SETTINGS_FILE_KEY",
        Context.MODE_PRIVATE
    )

    /**
     * textSize, theme and the first six flags pass their current values as defaults to
     * loadSettings, so these initial values apply when the keys are missing, provided loadSettings
     * runs before they change.
     */
    var textSize: Int = 24
    var theme: Int = 2

    var isCheckedFirst = false
    var isCheckedLastNew = true
    var isCheckedMerge = false
    var isSortAZ = false
    var isSortHand = false
    var isNewItemsFirst = false
    var isShakeDelete = true
    var isShakeExpandCollapse = false
    var isSwipeDelete = true
    var isCapitalItems = false
    var isSmallPlus = false
    var isAnimateTouch = true
    var isShowComments = true
    var isShowUnboughtPrice = true
    var isShowAllPrice = false
    var isIndividualPrices = false
    var isShowGrandTotal = false
    var isShowSendAll = false
    var isShowDelCheckedCat = false
    var isShowSuggestions = true
    var isOldCounter = false

    var currencyCode: String = ""
    var inputCode: String = "00"

    val firstDefaultValue: String = "jzOwM8grno"

    // Only persisted; the in-memory value is not updated
    var placalBarve1: String = "00"
        set(value) {
            preferences.edit().putString("placalBarve1", value).apply()
        }

    val secondDefaultValue: String = "mHBd5D5QNx"

    var placalBarve2: String = "00"
        set(value) {
            field = value
            preferences.edit().putString("placalBarve2", value).apply()
        }

    /**
     * The getter always reads the stored string, so the backing field set below is never read
     * back, and a missing key yields "".
     */
    var colorsOrder: String = ""
        get() = preferences.getString("colorsOrder", "") ?: ""
        set(value) {
            field = value
            preferences.edit().putString("colorsOrder", value).apply()
        }

    /**
     * The list is rebuilt from the store on each read, so mutating the result saves nothing. Only
     * assigning a list through the setter persists it.
     */
    var autocompleteItems: LinkedList<String>
        get() = Utils.splitToList(
                preferences.getString("autocompleteItems", null),
                "\\|;\\|"
        )
        set(value) {
            // Items are joined with the same "|;|" separator the getter splits on, and 100 is
            // passed to Utils.joinItems along with them.
            preferences.edit()
                    .putString(
                            "autocompleteItems",
                            Utils.joinItems(value, "|;|", 100)
                    )
                    .apply()
        }

    fun loadSettings() {
        textSize = (preferences.getInt("textSize", textSize))
        theme = (preferences.getInt("theme", theme))
        isCheckedFirst = (preferences.getBoolean("checkedFirst", isCheckedFirst))
        isCheckedLastNew = (preferences.getBoolean("checkedLastNew", isCheckedLastNew))
        isCheckedMerge = (preferences.getBoolean("checkedMerge", isCheckedMerge))
        isSortAZ = (preferences.getBoolean("sortAZ", isSortAZ))
        isSortHand = (preferences.getBoolean("sortHand", isSortHand))
        isNewItemsFirst = (preferences.getBoolean("newItemsFirst", isNewItemsFirst))
        // From here on the defaults are literals that repeat the declared initial values, so
        // changing only a declaration does not change what loadSettings yields.
        isShakeDelete = (preferences.getBoolean("shakeDelete", true))
        isShakeExpandCollapse = (preferences.getBoolean("shakeExpandCollapse", false))
        isSwipeDelete = (preferences.getBoolean("swipeDelete", true))
        isCapitalItems = (preferences.getBoolean("capitalItems", false))
        isSmallPlus = (preferences.getBoolean("smallPlus", false))
        isAnimateTouch = (preferences.getBoolean("animateTouch", true))
        isShowComments = (preferences.getBoolean("showComments", true))
        isShowUnboughtPrice = (preferences.getBoolean("showUnboughtPrice", true))
        isShowAllPrice = (preferences.getBoolean("showAllPrice", false))
        isIndividualPrices = (preferences.getBoolean("individualPrices", false))
        isShowGrandTotal = (preferences.getBoolean("showGrandTotal", false))
        isShowSendAll = (preferences.getBoolean("showSendAll", false))
        isShowDelCheckedCat = (preferences.getBoolean("showDelCheckedCat", false))
        isShowSuggestions = (preferences.getBoolean("showSuggestions", true))
        isOldCounter = (preferences.getBoolean("oldCounter", false))

        // getString returns a nullable String in Kotlin, so each value is read into a local and
        // the fallback is applied with ?: before the field is assigned.
        val currencyCode = preferences.getString("currencyCode", "")
        val inputCode = preferences.getString("inputCode", inputCode)
        val placalBarve1 = preferences.getString("placalBarve1", placalBarve1)
        val placalBarve2 = preferences.getString("placalBarve2", placalBarve2)

        this.currencyCode = currencyCode ?: ""
        this.inputCode = inputCode ?: this.inputCode
        // Assigning placalBarve1 and placalBarve2 here runs their setters, which write the values
        // just read straight back into the store.
        this.placalBarve1 = placalBarve1 ?: this.placalBarve1
        this.placalBarve2 = placalBarve2 ?: this.placalBarve2
    }

    fun saveSettings() {
        // inputCode, placalBarve1, placalBarve2, colorsOrder and autocompleteItems are not in this
        // batch, and the last four persist only through their own setters.
        preferences.edit()
                .putInt("textSize", textSize)
                .putInt("theme", theme)
                .putBoolean("checkedFirst", isCheckedFirst)
                .putBoolean("checkedLastNew", isCheckedLastNew)
                .putBoolean("checkedMerge", isCheckedMerge)
                .putBoolean("sortAZ", isSortAZ)
                .putBoolean("sortHand", isSortHand)
                .putBoolean("newItemsFirst", isNewItemsFirst)
                .putBoolean("shakeDelete", isShakeDelete)
                .putBoolean("shakeExpandCollapse", isShakeExpandCollapse)
                .putBoolean("swipeDelete", isSwipeDelete)
                .putBoolean("capitalItems", isCapitalItems)
                .putBoolean("smallPlus", isSmallPlus)
                .putBoolean("animateTouch", isAnimateTouch)
                .putBoolean("showComments", isShowComments)
                .putBoolean("showUnboughtPrice", isShowUnboughtPrice)
                .putBoolean("showAllPrice", isShowAllPrice)
                .putBoolean("showSendAll", isShowSendAll)
                .putBoolean("showDelCheckedCat", isShowDelCheckedCat)
                .putString("currencyCode", currencyCode)
                .putBoolean("individualPrices", isIndividualPrices)
                .putBoolean("showGrandTotal", isShowGrandTotal)
                .putBoolean("showSuggestions", isShowSuggestions)
                .putBoolean("oldCounter", isOldCounter)
                .apply()
    }

    companion object
}
