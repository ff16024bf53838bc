package com.amazon.device.ads

import androidx.annotation.VisibleForTesting
import com.amazon.aps.ads.common.ApsExternalUserId
import com.amazon.aps.shared.APSAnalytics
import com.amazon.aps.shared.ApsMetrics
import com.amazon.aps.shared.analytics.APSEventSeverity
import com.amazon.aps.shared.analytics.APSEventType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ApsExternalUserIdPayload(
    private val externalIdsSource: ExternalIdsSource,
    private val blockListSource: BlockListSource
) {

    /**
    Functional interface allowing to retrieve list of user IDs
    */
    fun interface ExternalIdsSource {
        /**
         * Returns list of user IDs
         * @return list of user IDs if any, null otherwise
         */
        operator fun get(): List<ApsExternalUserId>?
    }

    /**
     * Functional interface allowing to retrieve block list definition
     * The blockList String should be in a form of JSON String Array:
     *  blockList="\["source1","source2"\]"
     */
    fun interface BlockListSource {
        /**
         * Returns blockList to check in it for externalID source(s)
         * @return a String in form
         *  blockList="\["source1","source2"\]"
         * null if no block list defined
         */
        fun getRawBlockList(): String?
    }

    /**
     * Builds the external user IDs payload
     * @return externalIdsPayload Map for future processing / serialisation
     */
    fun build(): Map<String, Any?> {
        // A null or empty ID list gives an empty map, so callers get no "user" entry at all.
        val externalUserIds = externalIdsSource.get() ?: return emptyMap<String, Any?>()
        if (externalUserIds.isEmpty()) {
            return emptyMap<String, Any?>()
        }
        try {
            val eids = JSONArray()
            for (externalUserId in externalUserIds) {
                // Each entry is skipped when null or when its source is on the block list;
                // isBlocked reads and parses the block list again for every entry.
                if (externalUserId == null || isBlocked(externalUserId.source)) {
                    continue
                }
                eids.put(externalUserId.toJson())
            }
            // When every entry was filtered out, nothing is forwarded and no metric is sent.
            if (eids.length() == 0) {
                return emptyMap<String, Any?>()
            }
            // Resulting shape: {"user": {"ext": {"eids": [...]}}}.
            val payload = JSONObject().put("ext", JSONObject().put("eids", eids))
            // The metric value is the number of forwarded IDs as text, e.g. "2" for two entries.
            ApsMetrics.customEvent(METRIC_FORWARDED_EVENT, eids.length().toString(), null)
            return mapOf<String, Any?>("user" to payload)
        } catch (e: JSONException) {
            // On a JSON failure the error is logged and an empty map is returned; entries built so
            // far are dropped.
            APSAnalytics.logEvent(APSEventSeverity.ERROR, APSEventType.EXCEPTION, ERROR_BUILD_PAYLOAD, e)
        }
        return emptyMap<String, Any?>()
    }

    /**
     * Checks whether a source is part of the block list
     * If block list cannot be identified it returns false by default
     * @param source the source to be checked against block list
     */
    @VisibleForTesting
    internal fun isBlocked(source: String?): Boolean {
        // By default, the source is not blocked
        if (source == null) {
            return false
        }
        val rawBlockList = blockListSource.getRawBlockList() ?: return false

        try {
            val blockList = JSONArray(rawBlockList)
            for (i in 0 until blockList.length()) {
                if (blockList.optString(i) == source) {
                    return true
                }
            }
        } catch (ignored: JSONException) {
        }
        return false
    }

    companion object {
        private const val ERROR_BUILD_PAYLOAD = "Failed to build external user IDs payload"
        private const val METRIC_FORWARDED_EVENT = "ForwardedUserExternalIdEvent"
    }

}
