/*
 * Defines the too-many-redirects failure, flagged both recoverable and reportable, which
 * fromDescription resolves from its description string.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.renderer.errors

sealed class RedirectError(override val description: String) : NetworkError(errorCode = -9, description = description, recoverable = true, reportable = true) {
    data object ERR_TOO_MANY_REDIRECTS : RedirectError("net::ERR_TOO_MANY_REDIRECTS")
}
