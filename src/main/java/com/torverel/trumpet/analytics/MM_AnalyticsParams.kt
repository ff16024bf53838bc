/*
 * Bundle keys and fixed values shared by the analytics events, so every event names the same field
 * the same way.
 */
package com.torverel.trumpet.analytics

object MM_AnalyticsParams {
    // Exposed params
    const val PARAM_TEMPLATE_ID = "template_id"
    const val PARAM_CONTENT_ID = "content_id"
    const val PARAM_CONTENT_TYPE = "content_type"
    const val PARAM_TARGET_APP = "target_app"
    const val PARAM_PAGE_TYPE = "page_type"
    const val PARAM_PLACEMENT = "placement"
    const val PARAM_SOURCE_APP = "source_app"
    const val PARAM_SCROLL_DEPTH = "scroll_depth"
    const val PARAM_SECONDS_SPENT = "seconds_spent"

    /**
     * The page_type value used when no layout type is available.
     */
    const val PAGE_TYPE_DEEPLINK = "deeplink"
}
