/*
 * Turns broadcasts that carry a JSON string extra into log entries. When the action field matches,
 * the tag and message are passed to MM_LogsHelper at info or error level, and MM_LogsHelper drops
 * them if logging is disabled.
 */
package io.torverel.commons.android.logs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONException
import org.json.JSONObject

class LogsBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val args = intent.getStringExtra("arguments")
            // A missing extra is ignored. If action, tag, message or log_level is missing,
            // JSONException is thrown and caught below, so nothing is logged.
            if (args != null) {
                val json = JSONObject(args)
                val action = json.getString("action")
                // Any other action or log level falls through without effect.
                when (action) {
                    "mm_commons_log-message" -> {
                        // levels 0 and 1 are logged as info, level 2 as error
                        when (json.getInt("log_level")) {
                            0, 1 -> {
                                val tag = json.getString("tag")
                                val message = json.getString("message")
                                MM_LogsHelper.logInfo(context, tag, message)
                            }
                            2 -> {
                                val tag = json.getString("tag")
                                val message = json.getString("message")
                                MM_LogsHelper.logError(context, tag, message)
                            }
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


}
