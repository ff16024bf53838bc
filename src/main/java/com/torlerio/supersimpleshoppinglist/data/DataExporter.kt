/*
 * Exports every list to a CSV document and imports one back, doing the file work on
 * AppExecutors.threadPool and reporting each outcome to a Listener through
 * AppExecutors.mainThreadExecutor. Both directions share one layout: a row of list labels, a
 * header row, then one row per item with key, name, color, checked and pinned.
 * userDataRepository.hasEncodedEmail() picks the store for both directions, listsRepository when
 * false and firebaseRepository when true. Import passes the raw rows to ImportHelper, whose first
 * returned row becomes the labels and whose remaining rows become items.
 */
package com.torlerio.supersimpleshoppinglist.data

import android.content.Context
import android.net.Uri
import au.com.bytecode.opencsv.CSVReader
import au.com.bytecode.opencsv.CSVWriter
import com.torlerio.supersimpleshoppinglist.ImportHelper
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem
import com.torlerio.supersimpleshoppinglist.utils.AppExecutors
import com.torlerio.supersimpleshoppinglist.utils.Utils
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.Date

/**
 * Export and import all lists to/from a CSV file.
 */
class DataExporter(
    private val context: Context,
    private val userDataRepository: UserDataRepository,
    private val listsRepository: ListsRepository,
    private val firebaseRepository: FirebaseRepository,
    private val settingsRepository: SettingsRepository) {

    interface Listener {
        fun onSuccess()
        fun onError(e: Exception)
    }

    fun exportTo(uri: Uri, listener: Listener) {
        AppExecutors.threadPool.execute {
            writeCsv(uri, listener)
        }
    }

    fun importFrom(uri: Uri, listener: Listener) {
        AppExecutors.threadPool.execute {
            readCsv(uri, listener)
        }
    }

    private fun writeCsv(uri: Uri, listener: Listener){
        try {
            context.contentResolver.openOutputStream(uri)!!.use {
                val csvWriter = CSVWriter(OutputStreamWriter(it))

                // Rows are gathered in memory and written by one writeAll call, so the labels row
                // always comes before the header and the item rows.
                val rows = mutableListOf<Array<String>>()
                rows.add(listsRepository.getLabels().values.toTypedArray())
                rows.add(arrayOf("key", "item", "color", "checked", "pinned"))
                if (!userDataRepository.hasEncodedEmail()) {
                    for (value in listsRepository.getAllItemStrings()) {
                        // Local items are stored as one string with fields joined by "|;|", and
                        // the pipes are escaped because split takes a pattern here. Trailing empty
                        // parts are dropped, and the indexing below needs at least five parts to
                        // remain.
                        val items = value.split("\\|;\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        rows.add(arrayOf(items[0], items[1], items[2], items[3], items[4]))
                    }
                } else {
                    // Signed-in users export from Firebase, and each item's itemKey and itemName
                    // must be non-null or the !! throws.
                    for (item in firebaseRepository.getAllItems()) {
                        rows.add(arrayOf(
                                item.itemKey!!,
                                item.itemName!!,
                                item.color.toString(),
                                item.isBought.toString(),
                                item.isPinned.toString()
                        ))
                    }
                }
                csvWriter.writeAll(rows)

                // Closing the CSVWriter flushes the buffered OutputStreamWriter into the stream
                // before use closes it, so the output is not left short.
                csvWriter.close()
            }
        } catch (e: IOException){
            println("Error writing to file: $e")

            // Only export passes the actual IOException to onError, while every import failure
            // gives a generic "Unknown error".
            AppExecutors.mainThreadExecutor.execute {
                notifyWriteError(listener, e)
            }
            return
        }

        AppExecutors.mainThreadExecutor.execute {
            notifyWriteSuccess(listener)
        }
    }

    private fun notifyWriteError(listener: Listener, e: IOException){
        listener.onError(e)
    }

    private fun notifyWriteSuccess(listener: Listener) {
        listener.onSuccess()
    }

    private fun readCsv(uri: Uri, listener: Listener) {
        var result: List<Array<String>> = listOf()

        try {
            context.contentResolver.openInputStream(uri)!!.use {
                val csvReader = CSVReader(InputStreamReader(it, StandardCharsets.UTF_8))
                result = csvReader.readAll()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()

            Utils.log("Error reading from file: $Unit")
            AppExecutors.mainThreadExecutor.execute {
                notifyFileNotFound(listener)
            }
            return
        } catch (e: IOException) {
            e.printStackTrace()

            Utils.log("Error reading from file: $Unit")
            AppExecutors.mainThreadExecutor.execute {
                notifyReadFailed(listener)
            }
            return
        }

        if (result.isEmpty()) {
            AppExecutors.mainThreadExecutor.execute {
                notifyEmptyFile(listener)
            }
            return
        }


        val importHelper = if (!userDataRepository.hasEncodedEmail()) {
            ImportHelper(listsRepository)
        } else {
            ImportHelper(firebaseRepository)
        }

        // The first merged row holds the labels. Each remaining row is read by index, with 1 as
        // name, 2 as color, 3 as checked and 4 as pinned, so it needs at least five fields.
        val importedItems = importHelper.mergeImportedItems(result)

        var success = false
        if (importedItems.size > 0) {
            val items = importedItems.removeAt(0)
            listsRepository.setLabels(items)

            if (userDataRepository.hasEncodedEmail()) {
                // Firebase lists are renamed from the labels read back after setLabels, not from
                // the raw first row.
                firebaseRepository.renameLists(listsRepository.getLabels())

                var noOfNewItems = 0
                val itemsList = mutableListOf<ShoppingListItem>()
                for (part in importedItems) {
                    // The counter rises before the color check, so at most 800 rows are looked at,
                    // skipped ones included. Given 1,000 rows, rows 801 onward are dropped.
                    if (++noOfNewItems > 800) break

                    val itemName = part[1]
                    // A row with a non-numeric color is skipped. toBoolean is true
                    // only for "true", ignoring case.
                    val color = part[2].toIntOrNull() ?: continue
                    val isBought = part[3].toBoolean()
                    val isPinned = part[4].toBoolean()

                    val newItem = ShoppingListItem(
                        itemName,
                        userDataRepository.encodedEmail,
                        isBought,
                        color)
                    newItem.isPinned = isPinned

                    itemsList.add(newItem)
                }
                firebaseRepository.addItems(itemsList)
            } else {
                // Local keys come from the clock. At a time of 5,000 ms the first key is (5,000 -
                // 1,000) * 100 = 400,000, and the next rows get 400,001, 400,002 and so on, in
                // import order.
                var milliseconds = (Date().time - 1000) * 100
                for (part in importedItems) {
                    val itemKey = milliseconds.toString()
                    val itemName = part[1]
                    val color = part[2]
                    val isBought = part[3]
                    val isPinned = part[4].toBoolean()

                    // Color and checked are stored as read, without parsing, while pinned goes
                    // through setItemPinned rather than into the joined string.
                    val value = itemName + "|;|" + color + "|;|" + isBought
                    listsRepository.saveItem(itemKey, value)
                    listsRepository.setItemPinned(itemKey, isPinned)
                    ++milliseconds

                }
            }

            // success stays false only when ImportHelper returns no rows at all, and the listener
            // then gets an error.
            success = true
        }

        AppExecutors.mainThreadExecutor.execute {
            notifyReadResult(success, listener)
        }
    }

    /**
     * The not-found, read-failed, empty-file and failed-import cases all pass the same "Unknown
     * error" message, so the listener cannot tell them apart.
     */
    private fun notifyFileNotFound(listener: Listener) {
        listener.onError(Exception("Unknown error"))
    }

    private fun notifyReadFailed(listener: Listener) {
        listener.onError(Exception("Unknown error"))
    }

    private fun notifyEmptyFile(listener: Listener) {
        listener.onError(Exception("Unknown error"))
    }

    private fun notifyReadResult(success: Boolean, listener: Listener) {
        if (success) {
            listener.onSuccess()
        } else {
            listener.onError(Exception("Unknown error"))
        }
    }

}
