/*
 * Gson maps the JSON strings "template_1" and "template_2" onto these two constants.
 */
package com.torverel.trumpet.model

import com.google.gson.annotations.SerializedName

enum class Template {
    @SerializedName("template_1")
    TEMPLATE_1,

    @SerializedName("template_2")
    TEMPLATE_2,
}
