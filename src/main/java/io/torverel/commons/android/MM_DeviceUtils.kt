/*
 * Declares a singleton object with no members.
 */
package io.torverel.commons.android

object MM_DeviceUtils
