/*
 * Shows a fixed-width rating prompt dialog whose icon, texts and colors come from optional entries
 * in the fragment's argument bundle, keyed by the names of a private enum. onCreate copies only
 * the entries that are present into nullable fields. onStart sizes and tints the window, and
 * onViewCreated applies texts and colors through fallback chains and then wires the three buttons.
 * The close button only dismisses the dialog; the rate and contact-support buttons first invoke
 * their callback if one is set, then dismiss. The nested Builder keeps a matching set of nullable
 * options with value-based equality, and the two callback interfaces are single-method types
 * called through an operator invoke.
 */
package io.torverel.app.review

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import io.torverel.app.review.databinding.MmRatingPromptBinding
import io.torverel.commons.android.MM_UiUtils

/**
 * Every option field is nullable, and null means "not supplied": null texts leave the layout's own
 * text in place, and null colors fall through to the next color in their fallback chain.
 */
class MM_RatingPrompt : DialogFragment() {

    companion object {

        /**
         * The constant names double as Bundle keys through key, so renaming a constant changes its
         * key and stops an entry written under the old name from being read.
         */
        private enum class Arguments {
            APP_NAME,
            APP_ICON,
            TITLE_TEXT,
            MESSAGE_TEXT,
            RATE_BUTTON_TEXT,
            CONTACT_SUPPORT_BUTTON_TEXT,
            BACKGROUND_COLOR,
            PRIMARY_TEXT_COLOR,
            TITLE_TEXT_COLOR,
            MESSAGE_TEXT_COLOR,
            CLOSE_BUTTON_COLOR,
            RATE_BUTTON_BACKGROUND_COLOR,
            RATE_BUTTON_BACKGROUND_RESOURCE,
            RATE_BUTTON_TEXT_COLOR,
            CONTACT_SUPPORT_BUTTON_TEXT_COLOR,
            ;

            /**
             * Returns the constant's name, for example TITLE_TEXT.key is "TITLE_TEXT".
             */
            val key: String
                get() = this.name
        }

    }

    /**
     * Text options are applied only when they are neither null nor empty, so an empty string
     * behaves like an absent one.
     */
    private var appName: String? = null
    /**
     * Drawable resource id passed to setImageResource on the first image view.
     */
    private var appIcon: Int? = null
    private var titleText: String? = null
    private var messageText: String? = null
    private var rateButtonText: String? = null
    private var contactSupportButtonText: String? = null

    /**
     * Used twice: onStart tints the window background with it, and it is the second fallback for
     * the rate button background.
     */
    private var backgroundColor: Int? = null
    /**
     * Shared fallback for the close-button tint and for the title and message text colors when
     * their specific colors are null.
     */
    private var primaryTextColor: Int? = null
    private var titleTextColor: Int? = null
    private var messageTextColor: Int? = null
    private var closeButtonColor: Int? = null

    private var rateButtonBackgroundColor: Int? = null
    /**
     * When set, this takes priority over every color option for the rate button background.
     */
    private var rateButtonBackgroundResource: Int? = null
    private var rateButtonTextColor: Int? = null
    private var contactSupportButtonTextColor: Int? = null

    /**
     * Invoked only when non-null; onCreate does not read these from the arguments.
     */
    private var rateAppButtonCallback: RateAppButtonCallback? = null
    private var contactSupportButtonCallback: ContactSupportButtonCallback? = null

    /**
     * Holds views only between onCreateView and onDestroyView; outside that window it is null, and
     * the safe calls on it do nothing.
     */
    private var viewBinding: MmRatingPromptBinding? = null

    /**
     * dismissAllowingStateLoss does not throw when the host state has already been saved, so a
     * click that arrives late still closes the dialog.
     */
    private fun close() {
        dismissAllowingStateLoss()
    }

    private fun onCloseClicked(view: View) {
        close()
    }

    /**
     * The callback runs first and then the dialog is dismissed; with no callback the button only
     * closes the dialog.
     */
    private fun onRateClicked(view: View) {
        rateAppButtonCallback?.invoke()
        close()
    }

    private fun onContactSupportClicked(view: View) {
        contactSupportButtonCallback?.invoke()
        close()
    }

    /**
     * Each key is checked with containsKey because getInt returns 0 for a missing key, and 0 is a
     * real color (fully transparent). Example: with no CLOSE_BUTTON_COLOR entry, closeButtonColor
     * stays null and its fallback chain applies, instead of the tint becoming 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments bundle, every field stays null and only defaults and fallbacks are
        // used.
        arguments?.apply {
            if (containsKey(Arguments.APP_NAME.key)) {
                appName = getString(Arguments.APP_NAME.key)
            }
            if (containsKey(Arguments.APP_ICON.key)) {
                appIcon = getInt(Arguments.APP_ICON.key)
            }
            if (containsKey(Arguments.TITLE_TEXT.key)) {
                titleText = getString(Arguments.TITLE_TEXT.key)
            }
            if (containsKey(Arguments.MESSAGE_TEXT.key)) {
                messageText = getString(Arguments.MESSAGE_TEXT.key)
            }
            if (containsKey(Arguments.RATE_BUTTON_TEXT.key)) {
                rateButtonText = getString(Arguments.RATE_BUTTON_TEXT.key)
            }
            if (containsKey(Arguments.CONTACT_SUPPORT_BUTTON_TEXT.key)) {
                contactSupportButtonText = getString(Arguments.CONTACT_SUPPORT_BUTTON_TEXT.key)
            }
            if (containsKey(Arguments.BACKGROUND_COLOR.key)) {
                backgroundColor = getInt(Arguments.BACKGROUND_COLOR.key)
            }
            if (containsKey(Arguments.PRIMARY_TEXT_COLOR.key)) {
                primaryTextColor = getInt(Arguments.PRIMARY_TEXT_COLOR.key)
            }
            if (containsKey(Arguments.TITLE_TEXT_COLOR.key)) {
                titleTextColor = getInt(Arguments.TITLE_TEXT_COLOR.key)
            }
            if (containsKey(Arguments.MESSAGE_TEXT_COLOR.key)) {
                messageTextColor = getInt(Arguments.MESSAGE_TEXT_COLOR.key)
            }
            if (containsKey(Arguments.CLOSE_BUTTON_COLOR.key)) {
                closeButtonColor = getInt(Arguments.CLOSE_BUTTON_COLOR.key)
            }
            if (containsKey(Arguments.RATE_BUTTON_BACKGROUND_COLOR.key)) {
                rateButtonBackgroundColor = getInt(Arguments.RATE_BUTTON_BACKGROUND_COLOR.key)
            }
            if (containsKey(Arguments.RATE_BUTTON_BACKGROUND_RESOURCE.key)) {
                rateButtonBackgroundResource =
                    getInt(Arguments.RATE_BUTTON_BACKGROUND_RESOURCE.key)
            }
            if (containsKey(Arguments.RATE_BUTTON_TEXT_COLOR.key)) {
                rateButtonTextColor = getInt(Arguments.RATE_BUTTON_TEXT_COLOR.key)
            }
            if (containsKey(Arguments.CONTACT_SUPPORT_BUTTON_TEXT_COLOR.key)) {
                contactSupportButtonTextColor =
                    getInt(Arguments.CONTACT_SUPPORT_BUTTON_TEXT_COLOR.key)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // The title feature is requested on the freshly created dialog, before the fragment's view
        // becomes its content, because requestFeature must come before content is set.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToParent is false because the dialog attaches the returned root view itself.
        viewBinding = MmRatingPromptBinding.inflate(
            inflater,
            container,
            false,
        )
        return viewBinding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view references once the view is gone, so the fragment holds no destroyed
        // views.
        viewBinding = null
    }

    /**
     * The window exists by onStart, so it is sized here: 340 dp is converted to pixels for the
     * width, and the height wraps the content. The background drawable is tinted with
     * backgroundColor, or white if that is null.
     */
    override fun onStart() {
        super.onStart()

        dialog?.window?.apply {
            setLayout(MM_UiUtils.dpToPx(requireContext(), 340f), ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(
                MM_UiUtils.tintDrawable(
                    requireContext(),
                    R.drawable.rating_prompt_background,
                    backgroundColor ?: Color.WHITE
                )
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // For the title and message, appName first fills both with formatted string resources, and
        // titleText and messageText then override them. Example: with appName "X" and titleText
        // "Hi", the title shows "Hi", and the message is rating_prompt_message formatted with "X".
        viewBinding?.apply {
            appIcon?.let {
                firstImage.setImageResource(it)
            }
            if (!appName.isNullOrEmpty()) {
                negativeText.text = getString(R.string.rating_prompt_title, appName)
                positiveText.text = getString(R.string.rating_prompt_message, appName)
            }
            if (!titleText.isNullOrEmpty()) {
                negativeText.text = titleText
            }
            if (!messageText.isNullOrEmpty()) {
                positiveText.text = messageText
            }
            if (!rateButtonText.isNullOrEmpty()) {
                buttonRate.text = rateButtonText
            }
            if (!contactSupportButtonText.isNullOrEmpty()) {
                buttonContactSupport.text = contactSupportButtonText
            }

            // Color parameters fallback.
            val fallbackColor = resources.getColor(R.color.rating_prompt_text_color)
            MM_UiUtils.setTint(buttonClose, closeButtonColor ?: primaryTextColor ?: fallbackColor)
            negativeText.setTextColor(titleTextColor ?: primaryTextColor ?: fallbackColor)
            positiveText.setTextColor(
                messageTextColor ?: primaryTextColor ?: fallbackColor
            )

            // Without this option the rate button keeps the text color from the layout.
            rateButtonTextColor?.let {
                buttonRate.setTextColor(it)
            }

            // The resource wins; otherwise the shared button drawable is tinted with
            // rateButtonBackgroundColor, then backgroundColor, then black. Example: if only
            // backgroundColor is given, the button takes the same tint as the window background.
            if (rateButtonBackgroundResource != null) {
                buttonRate.setBackgroundResource(rateButtonBackgroundResource!!)
            } else {
                buttonRate.background = MM_UiUtils.tintDrawable(
                    buttonRate.context,
                    R.drawable.rating_prompt_button_background,
                    rateButtonBackgroundColor ?: backgroundColor ?: Color.BLACK
                )
            }

            // Without this option the contact-support button keeps the text color from the layout.
            contactSupportButtonTextColor?.let {
                buttonContactSupport.setTextColor(it)
            }

            // Click listeners.
            buttonClose.setOnClickListener { onCloseClicked(it) }
            // Listeners are attached after all styling; each one calls the private handler, which
            // may invoke a callback and then dismiss the dialog.
            buttonRate.setOnClickListener { onRateClicked(it) }
            buttonContactSupport.setOnClickListener { onContactSupportClicked(it) }
        }
    }

    /**
     * Builder
     */

    class Builder {

        /**
         * These mirror the fragment's options under partly different names; null means the option
         * was not set.
         */
        private var appName: String? = null
        private var appIcon: Int? = null
        private var title: String? = null
        private var message: String? = null
        private var rateButtonLabel: String? = null
        private var contactSupportButtonLabel: String? = null

        private var backgroundColor: Int? = null
        private var primaryTextColor: Int? = null
        private var titleTextColor: Int? = null
        private var messageTextColor: Int? = null
        private var closeButtonColor: Int? = null

        private var rateButtonBackgroundColor: Int? = null
        private var rateButtonBackgroundResource: Int? = null
        private var rateButtonTextColor: Int? = null
        private var contactSupportTextColor: Int? = null

        private var rateAppButtonCallback: RateAppButtonCallback? = null
        private var contactSupportButtonCallback: ContactSupportButtonCallback? = null

        /**
         * Two builders are equal only when all 17 fields match. The callbacks are compared with
         * their own equals, which is identity unless an implementation overrides it.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other)
                return true
            if (other !is Builder)
                return false

            if (appName != other.appName)
                return false
            if (appIcon != other.appIcon)
                return false
            if (title != other.title)
                return false
            if (message != other.message)
                return false
            if (rateButtonLabel != other.rateButtonLabel)
                return false
            if (contactSupportButtonLabel != other.contactSupportButtonLabel)
                return false
            if (backgroundColor != other.backgroundColor)
                return false
            if (primaryTextColor != other.primaryTextColor)
                return false
            if (titleTextColor != other.titleTextColor)
                return false
            if (messageTextColor != other.messageTextColor)
                return false
            if (closeButtonColor != other.closeButtonColor)
                return false
            if (rateButtonBackgroundColor != other.rateButtonBackgroundColor)
                return false
            if (rateButtonBackgroundResource != other.rateButtonBackgroundResource)
                return false
            if (rateButtonTextColor != other.rateButtonTextColor)
                return false
            if (contactSupportTextColor != other.contactSupportTextColor)
                return false
            if (rateAppButtonCallback != other.rateAppButtonCallback)
                return false
            if (contactSupportButtonCallback != other.contactSupportButtonCallback)
                return false

            return true
        }

        /**
         * Hashes the same 17 fields in the same order as equals, counting null as 0 and
         * multiplying by 31 at each step, with Int overflow wrapping. Example: a builder with
         * every field null hashes to 0.
         */
        override fun hashCode(): Int {
            var result = appName?.hashCode() ?: 0
            result = 31 * result + (appIcon?.hashCode() ?: 0)
            result = 31 * result + (title?.hashCode() ?: 0)
            result = 31 * result + (message?.hashCode() ?: 0)
            result = 31 * result + (rateButtonLabel?.hashCode() ?: 0)
            result = 31 * result + (contactSupportButtonLabel?.hashCode() ?: 0)
            result = 31 * result + (backgroundColor?.hashCode() ?: 0)
            result = 31 * result + (primaryTextColor?.hashCode() ?: 0)
            result = 31 * result + (titleTextColor?.hashCode() ?: 0)
            result = 31 * result + (messageTextColor?.hashCode() ?: 0)
            result = 31 * result + (closeButtonColor?.hashCode() ?: 0)
            result = 31 * result + (rateButtonBackgroundColor?.hashCode() ?: 0)
            result = 31 * result + (rateButtonBackgroundResource?.hashCode() ?: 0)
            result = 31 * result + (rateButtonTextColor?.hashCode() ?: 0)
            result = 31 * result + (contactSupportTextColor?.hashCode() ?: 0)
            result = 31 * result + (rateAppButtonCallback?.hashCode() ?: 0)
            result = 31 * result + (contactSupportButtonCallback?.hashCode() ?: 0)
            return result
        }

        /**
         * Lists every field by name; a callback is printed through its own toString.
         */
        override fun toString() = "Builder(appName=$appName, appIcon=$appIcon, title=$title, message=$message, rateButtonLabel=$rateButtonLabel, contactSupportButtonLabel=$contactSupportButtonLabel, backgroundColor=$backgroundColor, primaryTextColor=$primaryTextColor, titleTextColor=$titleTextColor, messageTextColor=$messageTextColor, closeButtonColor=$closeButtonColor, rateButtonBackgroundColor=$rateButtonBackgroundColor, rateButtonBackgroundResource=$rateButtonBackgroundResource, rateButtonTextColor=$rateButtonTextColor, contactSupportTextColor=$contactSupportTextColor, rateAppButtonCallback=$rateAppButtonCallback, contactSupportButtonCallback=$contactSupportButtonCallback)"

    }

    /**
     * Callbacks
     */

    interface RateAppButtonCallback {
        /**
         * The operator modifier lets callers write callback() or callback?.invoke(), as the click
         * handlers do.
         */
        operator fun invoke()
    }

    interface ContactSupportButtonCallback {
        /**
         * Called by the contact-support click handler just before the dialog is dismissed, only
         * when a callback is set.
         */
        operator fun invoke()
    }

}
