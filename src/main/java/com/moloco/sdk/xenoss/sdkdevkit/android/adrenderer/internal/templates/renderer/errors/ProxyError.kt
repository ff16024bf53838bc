/*
 * Defines the proxy connection failure as a non-recoverable, reportable network error, resolved by
 * fromDescription from its description string.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.renderer.errors

sealed class ProxyError(override val description: String) : NetworkError(errorCode = -5, description = description, recoverable = false, reportable = true) {
    data object ERR_PROXY_CONNECTION_FAILED : ProxyError("net::ERR_PROXY_CONNECTION_FAILED")
}
