/*
 * Holds the fields of one WebView metrics event and serializes them under the key "wv". Each
 * non-null field is added to the base class's JSON under a short key, and the event always asks
 * for device info to be sent.
 */
package com.amazon.aps.shared.metrics.model

import org.json.JSONObject

/**
 * Metrics model for WebView specific events.
 */
data class ApsMetricsWebViewModel(
    var sessionId: String? = null,
    var bidId: String? = null,
    var adFormat: String? = null,
    var placement: JSONObject? = null,
    var webViewSessionEventPayload: JSONObject? = null
) : ApsMetricsEventBase() {

    override val jsonKeyName: String
        get() = "wv"

    override fun toJsonObject(): JSONObject {
        // Null fields are skipped, so an event with only bidId set yields the base object plus a
        // single "bi" entry.
        val result = super.toJsonObject()
        sessionId?.let { result.put("sid", it) }
        bidId?.let { result.put("bi", it) }
        adFormat?.let { result.put("af", it) }
        placement?.let { result.put("pl", it) }
        webViewSessionEventPayload?.let { result.put("wvp", it) }

        return result
    }

    override fun isToSendDeviceInfo(): Boolean {
        return true
    }
}
