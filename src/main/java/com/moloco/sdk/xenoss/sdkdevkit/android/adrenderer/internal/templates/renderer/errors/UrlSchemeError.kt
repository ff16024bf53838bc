/*
 * Defines the unknown URL scheme failure as a non-recoverable, reportable network error, resolved
 * by fromDescription from its description string.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.renderer.errors

sealed class UrlSchemeError(override val description: String) : NetworkError(errorCode = -10, description = description, recoverable = false, reportable = true) {
    data object ERR_UNKNOWN_URL_SCHEME : UrlSchemeError("net::ERR_UNKNOWN_URL_SCHEME")
}
