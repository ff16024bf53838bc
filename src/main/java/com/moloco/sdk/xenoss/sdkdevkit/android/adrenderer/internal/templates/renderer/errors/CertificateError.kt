/*
 * Defines the certificate-authority failure as a non-recoverable but reportable network error that
 * fromDescription resolves by its description string.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.renderer.errors

sealed class CertificateError(override val description: String) : NetworkError(errorCode = 0, description = description, recoverable = false, reportable = true) {
    data object ERR_CERT_AUTHORITY_INVALID : CertificateError("net::ERR_CERT_AUTHORITY_INVALID")
}
