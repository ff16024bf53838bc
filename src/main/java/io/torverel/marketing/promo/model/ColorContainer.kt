/*
 * Wraps a single non-null colour string, kept exactly as given.
 */
package io.torverel.marketing.promo.model

data class ColorContainer(
    val color: String,
)
