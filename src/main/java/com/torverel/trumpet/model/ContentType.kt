/*
 * Content categories, read by Gson from the strings promotion and evergreen.
 */
package com.torverel.trumpet.model

import com.google.gson.annotations.SerializedName

enum class ContentType {
    @SerializedName("promotion") PROMOTION,
    @SerializedName("evergreen") EVERGREEN,
}
