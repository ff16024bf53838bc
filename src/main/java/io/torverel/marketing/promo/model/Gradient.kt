/*
 * Two optional colour strings for the top and bottom ends of a gradient.
 */
package io.torverel.marketing.promo.model

data class Gradient(
    val topColor: String?,
    val bottomColor: String?,
)
