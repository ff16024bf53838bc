/*
 * Kinds of call-to-action behaviour, mapped from JSON names by Gson's SerializedName.
 */
package com.torverel.trumpet.model

import com.google.gson.annotations.SerializedName

enum class ActionType {
    @SerializedName("openUrl") OPEN_URL,
    @SerializedName("openDeeplink") OPEN_DEEPLINK,
    @SerializedName("openExpanded") OPEN_EXPANDED,
}
