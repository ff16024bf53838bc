package io.torverel.marketing.promo.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.ImageView
import androidx.core.net.toUri
import io.torverel.marketing.promo.model.ImageInfo

/** Parses a hex colour such as "#RRGGBB" or "#AARRGGBB". */
internal fun String.toColor(): Int = Color.parseColor(this)

internal fun openInBrowser(context: Context, url: String) = startView(context, url, null)

/** Opens a link handled by this app (its own deeplink scheme). */
internal fun Context.openDeeplink(url: String) = startView(this, url, packageName)

private fun startView(context: Context, url: String, targetPackage: String?) {
    val intent = Intent(Intent.ACTION_VIEW, url.toUri()).setPackage(targetPackage)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
    }
}

/** Reserves the image's height at the view's width, from the size given in the promo JSON. */
internal fun ImageView.setupMinHeightForImage(image: ImageInfo) {
    val imageWidth = image.width ?: return
    val imageHeight = image.height ?: return
    if (imageWidth <= 0 || imageHeight <= 0) return
    post { minimumHeight = width * imageHeight / imageWidth }
}
