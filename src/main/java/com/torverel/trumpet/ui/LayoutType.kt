/*
 * Maps layout names to enum constants.
 */
package com.torverel.trumpet.ui

enum class LayoutType(val value: String) {
    CAROUSEL("carousel"),

    NEWSFEED("newsfeed");

    companion object {
        /**
         * Returns the constant whose value matches exactly, or null for null or unknown input;
         * "carousel" gives CAROUSEL.
         */
        fun fromValue(value: String?): LayoutType? {
            if (value == null) {
                return null
            }

            for (type in LayoutType.entries) {
                if (type.value == value) {
                    return type
                }
            }
            return null
        }
    }
}
