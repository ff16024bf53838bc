/*
 * Validates an email: null, empty or whitespace-only text is rejected, otherwise the AndroidX
 * email pattern must match the whole text.
 */
package io.torverel.commons.android

import androidx.core.util.PatternsCompat

object MM_EmailHelper {

    fun isValidEmail(email: CharSequence?): Boolean {
        return if (email.isNullOrBlank()) false
        else PatternsCompat.EMAIL_ADDRESS.matcher(email).matches()
    }
}
