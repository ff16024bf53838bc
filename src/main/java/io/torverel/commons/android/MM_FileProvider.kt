/*
 * Subclasses the AndroidX FileProvider and builds its authority by appending a fixed suffix to the
 * calling app's package name, so each app gets its own authority.
 */
package io.torverel.commons.android

import android.content.Context
import androidx.core.content.FileProvider

class MM_FileProvider : FileProvider() {

    companion object {
        fun authority(context: Context) =
            "${context.packageName}.$AUTH_SUFFIX"

        private const val AUTH_SUFFIX = "io.torverel.commons.android.library.fileprovider"
    }
}
