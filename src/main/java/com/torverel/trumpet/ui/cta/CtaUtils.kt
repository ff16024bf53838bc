package com.torverel.trumpet.ui.cta

import android.content.Context
import com.torverel.mm_trumpet.R
import com.torverel.trumpet.MM_Trumpet
import com.torverel.trumpet.model.ActionType
import com.torverel.trumpet.model.CTAAction
import com.torverel.trumpet.model.ContentType
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.util.openExternalUrl

internal object CtaUtils {
  /**
   * Text from the promo's own expanded CTA button wins; the global config and the string resource
   * are used only when it is null.
   */
  fun getExpandedCtaText(context: Context, promo: Promo): String {
    promo.expanded.ctaButton?.text?.also { return it }

    // A null target package never equals a non-null app package, so promos without an Android
    // target take the cross-promo branch.
    val isIntraApk = promo.targetAppAndroid?.packageName ==
        MM_Trumpet.getOrCreate(context).app.packageName

    val userType = promo.contentType
    val isSubscriber = MM_Trumpet.getOrCreate(context).app.isSubscriber
    val ctaTextConfig = MM_Trumpet.getOrCreate(context).getGlobalConfig().expanded.ctaButton.text
    return when {
      isIntraApk -> {
        when (userType) {
          ContentType.EVERGREEN ->
            if (isSubscriber)
              ctaTextConfig.appInAppEvergreenSubscriber
            else
              ctaTextConfig.appInAppEvergreenFreeUser

          ContentType.PROMOTION ->
            ctaTextConfig.appInAppPromotionFreeUser

          else -> context.getString(R.string.expanded_cta_default_text)
        }
      }

      else -> {
        // Content types other than EVERGREEN and PROMOTION fall back to the bundled default string
        // in both branches.
        when (userType) {
          ContentType.EVERGREEN ->
            if (isSubscriber)
              ctaTextConfig.crossPromoEvergreenSubscriber
            else
              ctaTextConfig.crossPromoEvergreenFreeUser

          ContentType.PROMOTION ->
            if (isSubscriber)
              ctaTextConfig.crossPromoPromotionSubscriber
            else
              ctaTextConfig.crossPromoPromotionFreeUser

          else -> context.getString(R.string.expanded_cta_default_text)
        }
      }
    }
  }

  /**
   * Returns CTA button text for a promo.
   */
  fun getCtaText(context: Context, promo: Promo): String {
    // Same selection as getExpandedCtaText, but it reads the non-expanded button and
    // globalConfig.ctaButton and has a different default string.
    promo.ctaButton?.text?.also { return it }

    val isIntraApk = promo.targetAppAndroid?.packageName ==
        MM_Trumpet.getOrCreate(context).app.packageName

    val userType = promo.contentType
    val isSubscriber = MM_Trumpet.getOrCreate(context).app.isSubscriber
    val ctaTextConfig = MM_Trumpet.getOrCreate(context).getGlobalConfig().ctaButton.text

    return when {
      isIntraApk -> {
        when (userType) {
          ContentType.EVERGREEN ->
            if (isSubscriber)
              ctaTextConfig.appInAppEvergreenSubscriber
            else
              ctaTextConfig.appInAppEvergreenFreeUser

          ContentType.PROMOTION ->
            ctaTextConfig.appInAppPromotionFreeUser

          else -> context.getString(R.string.cta_default_text)
        }
      }

      else -> {
        when (userType) {
          ContentType.EVERGREEN ->
            if (isSubscriber)
              ctaTextConfig.crossPromoEvergreenSubscriber
            else
              ctaTextConfig.crossPromoEvergreenFreeUser

          ContentType.PROMOTION ->
            if (isSubscriber)
              ctaTextConfig.crossPromoPromotionSubscriber
            else
              ctaTextConfig.crossPromoPromotionFreeUser

          else -> context.getString(R.string.cta_default_text)
        }
      }
    }
  }

  /**
   * Handles the CTA action from the promo.
   */
  fun handleAction(context: Context, action: CTAAction) {
    // Action types other than URL and deeplink are ignored.
    when (action.type) {
      ActionType.OPEN_URL -> context.openExternalUrl(action.url)
      ActionType.OPEN_DEEPLINK -> openDeeplink(context, action)
      else -> {}
    }
  }

  private fun openDeeplink(context: Context, action: CTAAction) {
    // Any Throwable from opening the deeplink falls back to the action's web URL, so a click still
    // goes somewhere.
    try {
      context.openExternalUrl(action.deeplink, true)
    } catch (e: Throwable) {
      e.printStackTrace()
      context.openExternalUrl(action.url)
    }
  }

  /**
   * Controls whether the store CTA (e.g., Google Play button) should be shown for a promo.
   *
   * Rules:
   * - If a custom CTA text is provided in the promo (expanded.ctaButton.text), do not show store CTA.
   * - If the promo targets the same app (intra-APK), do not show store CTA.
   * - In all other cases, defer to the global configuration flag for showing the store button.
   */
  fun isGooglePlayCtaEnabled(context: Context, promo: Promo): Boolean {
    // If custom CTA text exists, do not show Google Play button
    if (promo.expanded.ctaButton?.text != null) return false

    // If the promo is intra-APK (same package), do not show the store CTA
    val isIntraApk = promo.targetAppAndroid?.packageName ==
        MM_Trumpet.getOrCreate(context).app.packageName
    if (isIntraApk) return false

    // Otherwise, defer to the global config
    return MM_Trumpet.getOrCreate(context)
      .getGlobalConfig().expanded.ctaButton.text.googlePlayButtonCta
  }
}
