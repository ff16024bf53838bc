/*
 * Telemetry action that carries a caller-supplied message and logging flags, always reported under
 * the fixed category video_streaming.
 */
package com.renlarix.sdk.telemetry

data class VideoStreamingEvent(
    override val message: String,

    override val logExtraMessage: String,
    override val enabledBreadcrumbSending: Boolean,
    override val includeInLogsPrinting: Boolean,
    override val includeImplicitParamsInLogs: Boolean
) : TelemetryActionType {
    override val category: String
        get() = "video_streaming"
}
