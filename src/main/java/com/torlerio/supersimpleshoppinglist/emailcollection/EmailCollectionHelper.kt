/*
 * Shows the email-collection prompt from the MM_EmailCollection library at two points: a
 * full-screen onboarding on the first app launch, and a session dialog gated by remote flags and
 * the launch count. initialize must run first, because every other path calls requireInstance on
 * the library. Each show call registers a listener that passes a submitted email to storeUserEmail
 * and removes itself when the screen closes. storeUserEmail writes the email and consent flags to
 * the Ivory user profile. Both prompts take their look and links from createConfig.
 */
package com.torlerio.supersimpleshoppinglist.emailcollection

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.torlerio.supersimpleshoppinglist.R
import com.torlerio.supersimpleshoppinglist.ads.AdsManager
import com.torlerio.supersimpleshoppinglist.ads.RemoteConfig
import com.torlerio.supersimpleshoppinglist.utils.Analytics
import com.torverel.ivorysdk.core.Ivory_Java
import io.torverel.email.collection.MM_EmailCollection
import io.torverel.email.collection.analytics.AnalyticsProvider
import io.torverel.email.collection.model.MM_EmailCollectionConfig

object EmailCollectionHelper {

    // Launch count at which the onboarding prompt was last shown
    private var lastPromptLaunchCount = -1L

    @JvmStatic
    fun initialize(context: Context) {
        // instantiate has to come before the requireInstance call on the next line. The library's
        // analytics events are forwarded unchanged to the app's Analytics.
        MM_EmailCollection.instantiate(context)
        MM_EmailCollection.requireInstance().initAnalytics(object : AnalyticsProvider {
            override fun trackEvent(event: String, params: Bundle?) {
                Analytics.logEvent(event = event, params = params)
            }
        })
    }

    @JvmStatic
    fun showIfEligible(activity: FragmentActivity) {
        // Both guards return silently, so no dialog is attached to an activity that is being torn
        // down.
        if (!RemoteConfig.isSessionEmailEnabled()) return
        if (activity.isDestroyed || activity.isFinishing) return

        // Without a launch count there is nothing to compare against, so nothing is shown.
        val currentLaunchCount =
            Ivory_Java.Instance.Metrics.GetValueLong(Ivory_Java.SystemMetrics.APPLICATION_LaunchCount) ?: return
        val showFrequency = RemoteConfig.getEmailCollectionAppSessions()

        // The library decides from the remote session frequency, the current launch count and the
        // purchase state whether this session qualifies.
        if (MM_EmailCollection.requireInstance().shouldShowAtSession(
                showFrequency,
                currentLaunchCount,
                AdsManager.isPurchased(activity)
            )
        ) {
            val listener =
                object : MM_EmailCollection.EventsListener {
                    override fun onEmailSubmitted(email: String, optedInToPersonalization: Boolean, viaDiscountOffer: Boolean) {
                        storeUserEmail(email, optedInToPersonalization)
                    }
                    override fun onClosed() {
                        // Removing the listener on close matters: otherwise a later showIfEligible
                        // call would add a second listener, and one submission would then store
                        // the email twice.
                        MM_EmailCollection.requireInstance().removeListener(this)
                    }
                }
            MM_EmailCollection.requireInstance().addListener(listener)
            // Whether the keyboard starts open, and whether the popup layout is used, both come
            // from remote flags.
            MM_EmailCollection.requireInstance().showDialog(activity, createConfig(RemoteConfig.isSessionEmailKeyboardOpen()), RemoteConfig.isSessionPopupUi())
        }
    }

    @JvmStatic
    fun showOnFirstLaunch(activity: FragmentActivity, onFinished: (() -> Unit)?) {
        // Every early exit still calls onFinished, so a caller waiting on it can carry on with its
        // own flow.
        if (!RemoteConfig.isEmailCollectionOnboardingEnabled()) {
            onFinished?.invoke()
            return
        }
        if (activity.isDestroyed || activity.isFinishing) {
            onFinished?.invoke()
            return
        }

        val currentLaunchCount =
            Ivory_Java.Instance.Metrics.GetValueLong(Ivory_Java.SystemMetrics.APPLICATION_LaunchCount)
        // Example: on the first call with a count of 1, isFirstLaunch is true.
        // alreadyPromptedThisLaunch is false because lastPromptLaunchCount starts at -1, so the
        // prompt goes ahead. A second call in the same launch finds lastPromptLaunchCount already
        // at 1 and stops. A null count is treated as not the first launch.
        val isFirstLaunch = currentLaunchCount != null && currentLaunchCount == 1L
        val alreadyPromptedThisLaunch =
            currentLaunchCount != null && lastPromptLaunchCount == currentLaunchCount

        // Both inner branches return; onFinished runs only when a callback was given.
        if (!isFirstLaunch || alreadyPromptedThisLaunch) {
            if (onFinished != null) {
                onFinished()
            } else {
                return
            }
            return
        }

        // The library can still refuse, based on the purchase state.
        if (!MM_EmailCollection.requireInstance().canShowOnboarding(AdsManager.isPurchased(activity))) {
            onFinished?.invoke()
            return
        }

        // The count is recorded before the screen is shown, so a repeat call during this launch is
        // turned away even while the screen is still open.
        lastPromptLaunchCount = currentLaunchCount

        val listener =
            object : MM_EmailCollection.EventsListener {
                override fun onEmailSubmitted(email: String, optedInToPersonalization: Boolean, viaDiscountOffer: Boolean) {
                    storeUserEmail(email, optedInToPersonalization)
                }

                override fun onClosed() {
                    MM_EmailCollection.requireInstance().removeListener(this)
                    // Unlike the early exits above, onFinished here waits until the user closes
                    // the onboarding screen.
                    onFinished?.invoke()
                }
            }

        MM_EmailCollection.requireInstance().addListener(listener)
        // Onboarding always starts with the keyboard open.
        MM_EmailCollection.requireInstance().showFullScreen(activity, createConfig(true))
    }

    private fun storeUserEmail(email: String, optedInToPersonalization: Boolean) {
        Ivory_Java.Instance.UserProfile.SetUserEmail(email)
        Ivory_Java.Instance.UserProfile.SetUserEmailConsent(optedInToPersonalization)
        // Personalization consent follows the user's choice, while send consent is always set to
        // true. The refresh runs after all three profile writes.
        Ivory_Java.Instance.UserProfile.SetUserEmailSendConsent(true)
        Ivory_Java.Instance.SURUS.RefreshUserInformation()
    }

    /**
     * Both prompts get the same fixed colors, image and links; only the keyboard flag varies, and
     * the discount tier is always off.
     */
    private fun createConfig(startWithKeyboardOpened: Boolean): MM_EmailCollectionConfig {
        val starColor = Color.parseColor("#9A9A9A")
        val buttonColor = Color.parseColor("#5B9FEA")
        val backgroundColor = Color.parseColor("#FF3F84")
        val checkBoxColor = Color.parseColor("#C2C2C2")

        val iconId = R.drawable.email_collection_gift
        val style =
            MM_EmailCollectionConfig.EmailCollectionStyle(
                secondaryTextColor = Color.WHITE,
                primaryTextColor = Color.BLACK,
                featureCheckmarkColor = starColor,
                submitButtonEnabledColor = buttonColor,
                backgroundColor = backgroundColor,
                checkBoxColor = checkBoxColor,
                mainImageDrawableRes = iconId,
                startWithKeyboardOpened = startWithKeyboardOpened
            )
        val content =
            MM_EmailCollectionConfig.EmailCollectionContent(
                termsOfServiceUrl = "https://publisher.example/terms-of-service/",
                privacyPolicy = Ivory_Java.ConsentHelper.GetPrivacyPolicyURL(),
                inDiscountTier = false
            )
        return MM_EmailCollectionConfig(
            style = style,
            content = content
        )
    }
}
