/*
 * Buffers log lines and appends them to a text file in the app's internal storage, working on a
 * lowest-priority background thread. log() timestamps each item, adds the app version to the tag
 * and queues it as MSG_LOG. A later MSG_FLUSH writes all buffered items in one pass, trims the
 * file when it passes a size cap, and adds blank lines to mark gaps in time. Because messages run
 * in order on one looper, a flush sees every item queued before it. One instance, bound to the
 * application context, is kept in the companion, and exportLogFile copies the file to the app's
 * external storage.
 */
package io.torverel.commons.android.logs

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class LogsHandler(private val context: Context) :
        Handler(createWorkerLooper()) {

    companion object {

        private const val MSG_FLUSH = 1
        private const val MSG_LOG = 2
        private const val MSG_DELETE = 3

        private var instance: LogsHandler? = null

        /**
         * Synchronized so that two threads calling this first at once cannot each build a handler.
         * The application context is stored, not the caller's context.
         */
        @Synchronized
        fun getOrCreate(context: Context): LogsHandler {
            if (instance == null) {
                instance = LogsHandler(context.applicationContext)
            }
            return instance!!
        }

        /**
         * Called as the superclass constructor argument, before any field of this instance exists.
         * Each call starts one new thread.
         */
        fun createWorkerLooper(): Looper {
            val thread = HandlerThread("LogsWorkerThread", Process.THREAD_PRIORITY_LOWEST)
            thread.start()
            return thread.looper
        }
    }

    private val appVersion: String?
    private var lastItemTime: Long = 0
    /**
     * Together with lastItemTime, this is the time at which the current group and the current
     * block began. Both start at 0, which the first flush reads as nothing written yet by this
     * instance.
     */
    private var lastBlockTime: Long = 0
    /**
     * Added to only on the worker thread, by MSG_LOG.
     */
    private val pendingItems: MutableList<LogItem> = ArrayList()
    private val hasMailApp: Boolean
    /**
     * Both values are decided once, at construction, and choose the smaller file size cap.
     */
    private val isLowMemory: Boolean
    private val lock = Any()

    class LogItem(
            val createdAt: Long,
            private val tag: String,
            private val message: String,
            private val level: String) {

        // Produces one line, for example "03-05 14:03:07 ERROR/Tag 1.2: text" followed by a
        // newline. The time uses the default time zone.
        override fun toString(): String {
            return dateFormat.format(Date(createdAt)) + " " + level + "/" + tag + ": " + message + "\n"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LogItem) return false

            if (createdAt != other.createdAt) return false
            if (tag != other.tag) return false
            if (message != other.message) return false
            if (level != other.level) return false

            return true
        }

        override fun hashCode(): Int {
            var result = createdAt.hashCode()
            result = 31 * result + tag.hashCode()
            result = 31 * result + message.hashCode()
            result = 31 * result + level.hashCode()
            return result
        }

        companion object {
            /**
             * Shared by all items. Formatting happens only in writeLogsToFile, under the lock.
             */
            private val dateFormat = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
        }
    }

    init {
        this.hasMailApp = isMailAppInstalled()
        this.isLowMemory = isLowMemoryDevice
        this.appVersion = readAppVersion(context)
    }

    /**
     * True if any listed package is installed. A lookup failure counts as not installed.
     */
    private fun isMailAppInstalled(): Boolean{
        val pm = context.packageManager ?: return false
        val apps = arrayOf(
            "com.microsoft.office.outlook",
            "com.zoho.mail"
        )
        return apps.any { app ->
            try {
                pm.getPackageInfo(app, PackageManager.GET_ACTIVITIES)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }catch (e: NullPointerException){
                false
            }
        }
    }

    /**
     * Null when the lookup fails. log() then writes the text "null" into every tag.
     */
    private fun readAppVersion(context: Context): String? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) {
            null
        }
    }

    private fun clearLogFile() {
        synchronized(lock) {
            try {
                val deleteSuccess = logFile.delete()
                Log.d("LogsHandler", "clearLogsFile: DELETED? $deleteSuccess")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Total device RAM in GiB, recomputed on each read. For example, 1.5 GiB gives true and 3 GiB
     * gives false.
     */
    private val isLowMemoryDevice: Boolean
        get() {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            val mn = memoryInfo.totalMem / (1024f * 1024 * 1024)
            return mn < 2
        }

    private val logFile: File
        get() = File(context.filesDir, "CrashLogs.txt")

    private fun writeLogsToFile() {
        synchronized(lock) {
            if (pendingItems.isNotEmpty()) {
                try {
                    // about 9.5MB with a mail app installed or on low-memory devices, 18MB otherwise
                    var logsMaxSize = if (hasMailApp||isLowMemory) 9_500_000 else 18_000_000
                    val logFile = logFile
                    Log.d("LogsHandler", "saveLogsIntoFile: logsMaxSize: $logsMaxSize")
                    // The size is checked before appending, so the file can exceed the cap by one
                    // flush. trimFile drops about the first 1,000,000 bytes, so a 9,600,000-byte
                    // file shrinks to about 8,600,000.
                    if (logFile.length().toFloat() > logsMaxSize) {
                        FileUtils.trimFile(logFile)
                    }
                    // The writer appends. On the first flush of this instance, both markers are
                    // set to the first item's time, and two blank lines separate this run from
                    // earlier content.
                    BufferedWriter(FileWriter(logFile, true)).use { writer ->
                        if (lastItemTime == 0L) {
                            lastItemTime = pendingItems[0].createdAt

                            lastBlockTime = lastItemTime
                            writer.newLine()
                            writer.newLine()
                        }
                        for (item in pendingItems) {
                            val now = item.createdAt
                            // A new group starts when an item comes more than 5 s after the
                            // current group began, not after the previous item. For example, items
                            // at 0, 3 and 6 s put a blank line before the 6 s item, because 6 − 0
                            // > 5.
                            if (now - lastItemTime > 1000 * 5) {
                                lastItemTime = now
                                writer.newLine()
                            }
                            // A gap of more than 5 minutes also passes the 5 s test, so a block
                            // break gets 1 + 3 = 4 blank lines.
                            if (now - lastBlockTime > 1000 * 60 * 5) {
                                lastBlockTime = now
                                writer.newLine()
                                writer.newLine()
                                writer.newLine()
                            }
                            writer.write(item.toString())
                        }
                    }
                    // Reached only when the writer closes without throwing. On failure the items
                    // stay queued and are tried again by the next flush.
                    pendingItems.clear()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Runs on the worker thread, one message at a time, in the order the messages were sent.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MSG_FLUSH -> writeLogsToFile()
            MSG_LOG -> pendingItems.add(msg.obj as LogItem)
            MSG_DELETE -> clearLogFile()
        }
    }

    /**
     * Copies the internal file to the app's external files directory under the same name. It
     * returns that file even when the copy failed. The lock keeps a flush from writing mid-copy.
     */
    val exportLogFile: File
        get() {
            synchronized(lock) {
                val crashLogFile = logFile
                val exportFile = File(context.getExternalFilesDir(null), "CrashLogs.txt")
                try {
                    FileUtils.copyFile(crashLogFile, exportFile)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                return exportFile
            }
        }

    /**
     * Can be called from any thread. The item carries the caller's clock time and reaches the file
     * only after a later flushLogs.
     */
    fun log(TAG: String, level: String, messageText: String) {
        val msg = obtainMessage()
        msg.what = MSG_LOG
        msg.obj = LogItem(System.currentTimeMillis(), "$TAG $appVersion", messageText, level)
        sendMessage(msg)
    }

    /**
     * Queued behind any log messages already sent, so the flush includes them.
     */
    fun flushLogs() {
        val msg = Message()
        msg.what = MSG_FLUSH
        sendMessage(msg)
    }

}
