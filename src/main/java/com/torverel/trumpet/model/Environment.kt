/*
 * Maps environment names to constants; getByValue returns null for unknown or differently cased
 * strings.
 */
package com.torverel.trumpet.model

enum class Environment(val value: String) {
    PRODUCTION("production"),
    STAGING("staging"),
    TEST("test");

    companion object {
        fun getByValue(value: String): Environment? = Environment.values().find { it.value == value }
    }
}
