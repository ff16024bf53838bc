/*
 * Turns an error description string into one of a fixed set of network error objects, each holding
 * an error code plus recoverable and reportable flags. Callers use fromDescription, which reads a
 * map built lazily on first access from the listed subclass objects. Any string not in that map
 * resolves to UndocumentedTemplateError.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.renderer.errors

sealed class NetworkError(val errorCode: Int, open val description: String, val recoverable: Boolean, val reportable: Boolean) {
    companion object {
        /**
         * Keyed by each object's description; if two objects shared a description, associateBy
         * keeps the later one, and an object left out of this list is never returned by a lookup.
         */
        val descriptionMap by lazy {
            listOf(
                CertificateError.ERR_CERT_AUTHORITY_INVALID,
                ConnectionError.Closed,
                ConnectionError.Reset,
                ConnectionError.Refused,
                ConnectionError.Aborted,
                ConnectionError.Failed,
                ConnectionError.TimedOut,
                ConnectionError.NotConnected,
                AddressError.NameNotResolved,
                AddressError.AddressUnreachable,
                AddressError.AddressInvalid,
                ProxyError.ERR_PROXY_CONNECTION_FAILED,
                ResponseError.EmptyResponse,
                ResponseError.InvalidResponse,
                ResponseError.InvalidHttpResponse,
                ResponseError.ContentDecodingFailed,
                ResponseError.ResponseHeadersTooBig,
                FileError.FileNotFound,
                FileError.AccessDenied,
                RedirectError.ERR_TOO_MANY_REDIRECTS,
                UrlSchemeError.ERR_UNKNOWN_URL_SCHEME,
                BlockedError.BlockedByClient,
                BlockedError.BlockedByResponse,
                BlockedError.BlockedByAdministrator
            ).associateBy { it.description }
        }

        fun fromDescription(description: String): NetworkError = descriptionMap[description]
            ?: UndocumentedTemplateError // Descriptions without a known mapping fall back to the undocumented error
    }

    /**
     * Returned by fromDescription only when the map has no entry for the given string, so an
     * unrecognized description still yields a non-recoverable, reportable error.
     */
    data object UndocumentedTemplateError : NetworkError(
        errorCode = Int.MIN_VALUE,
        description = "UNKNOWN",
        recoverable = false,
        reportable = true
    )
}
