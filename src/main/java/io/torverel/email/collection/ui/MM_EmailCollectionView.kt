/*
 * Shows an email sign-up screen inside a FrameLayout and turns its taps and typing into analytics
 * calls, stored flags and events posted through the MM_EmailCollection instance. A host calls
 * configure once with a UI type and a config; that runs the setup chain, which lays out the
 * type-specific variant, applies colours and fonts from the style, prefills the email and then
 * attaches listeners. As the user types, the email is checked on every change, and the result is
 * cached in emailValid to switch both submit buttons between active and inactive looks. Submit,
 * skip and "don't show again" each log an event for the current UI type, then hide the keyboard
 * and post onClosed. Attaching to and detaching from a window registers and removes a keyboard
 * listener that resizes parts of the layout while the keyboard is shown.
 */
package io.torverel.email.collection.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.widget.TextViewCompat

import io.torverel.commons.android.MM_EmailHelper
import io.torverel.commons.android.MM_KeyboardHelper
import io.torverel.email.collection.MM_EmailCollection
import io.torverel.email.collection.R
import io.torverel.email.collection.analytics.AnalyticsWrapper
import io.torverel.email.collection.databinding.MmEmailCollectionViewBinding
import io.torverel.email.collection.model.MM_EmailCollectionConfig
import io.torverel.email.collection.model.MM_EmailCollectionUiType
import io.torverel.email.collection.util.Prefs
import io.torverel.email.collection.util.applyStyledTokens
import io.torverel.email.collection.util.findActivity

class MM_EmailCollectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Inflates the layout with this view as its parent, so all child views exist before init and
     * configure run.
     */
    private val binding = MmEmailCollectionViewBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Null until configure is called; when it is null, every per-type `when` below does nothing
     * and isSkipVisible is true.
     */
    private var uiType: MM_EmailCollectionUiType? = null
    private var config: MM_EmailCollectionConfig? = null
    /**
     * The six tint fields start from resource colours set in init and are replaced by the config
     * style in applyStyle; the submit buttons and the email field's underline read them later,
     * whenever validation state changes.
     */
    private var normalTint: Int = 0
    private var errorTint: Int = 0
    private var activeButtonTint: Int = 0
    private var activeTextTint: Int = 0
    private var inactiveButtonTint: Int = 0
    private var inactiveTextTint: Int = 0
    /**
     * Read on first use from a boolean resource, so the value follows the resource qualifiers of
     * the current configuration.
     */
    private val isSmallScreenLazy: Boolean by lazy { resources.getBoolean(R.bool.a) }
    private val keyboardHelperLazy: MM_KeyboardHelper by lazy { MM_KeyboardHelper() }
    /**
     * The shared instance is looked up on the first analytics call, not when the view is built, so
     * the view can be inflated before that instance is reached.
     */
    private val analyticsWrapperLazy: AnalyticsWrapper by lazy {
        MM_EmailCollection.requireInstance().analyticsWrapper
    }
    /**
     * Set when a keyboard open is requested before the view has a window; onAttachedToWindow uses
     * it and clears it.
     */
    private var keyboardShowPending = false

    /**
     * Three states: null before any check, then true or false. Because null equals neither, the
     * first validateEmail call always applies a button state.
     */
    private var emailValid: Boolean? = null

    init {
        normalTint = resolveColor(R.color.b)
        errorTint = resolveColor(R.color.a)
        activeButtonTint = resolveColor(R.color.d)
        activeTextTint = resolveColor(R.color.e)
        inactiveButtonTint = resolveColor(R.color.c)
        inactiveTextTint = resolveColor(R.color.e)
    }

    /**
     * Must run before the view is usable: until it does, no listeners are attached, no style is
     * applied, and uiType and config are null.
     */
    fun configure(
        uiType: MM_EmailCollectionUiType,
        config: MM_EmailCollectionConfig,
        handleShowKeyboardWhenStarted: Boolean,
    ) {
        this.uiType = uiType
        this.config = config
        setupView(handleShowKeyboardWhenStarted)
    }

    private fun resolveColor(colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /**
     * Order matters here. applyUiStyle sets leadingImage visibility before applyStyle reads it to
     * pick the icon tint. applyPrefilledEmail runs before setupListeners, which is why it calls
     * validateEmail itself rather than relying on the text watcher.
     */
    private fun setupView(handleShowKeyboardWhenStarted: Boolean) {
        // Lets the error text shrink between the min and max pixel sizes, in the given step size,
        // so a long message fits its bounds.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            binding.errorText,
            resources.getDimensionPixelSize(R.dimen.u),
            resources.getDimensionPixelSize(R.dimen.t),
            resources.getDimensionPixelSize(R.dimen.v),
            TypedValue.COMPLEX_UNIT_PX,
        )
        setupPrivacyText()
        applyUiStyle()
        applyStyle(handleShowKeyboardWhenStarted)
        applyPrefilledEmail()
        setupListeners()
    }

    /**
     * Without a style, the resource colours from init stay in place and no keyboard request is
     * made.
     */
    private fun applyStyle(handleShowKeyboardWhenStarted: Boolean) {
        val style = config?.style ?: return

        normalTint = style.secondaryTextColor
        errorTint = style.errorColor
        activeButtonTint = style.submitButtonEnabledColor
        activeTextTint = style.submitButtonEnabledTextColor
        inactiveButtonTint = style.submitButtonDisabledColor
        inactiveTextTint = style.submitButtonDisabledTextColor

        binding.contentFrame.setBackgroundColor(style.backgroundColor)

        // A drawable resource wins over the plain colour. The tint is cleared first so the
        // drawable shows its own colours.
        if (style.preDiscountTopArchBackgroundRes != null) {
            binding.leadingImage.imageTintList = null
            binding.leadingImage.setImageResource(style.preDiscountTopArchBackgroundRes!!)
        } else {
            binding.leadingImage.tintImage(style.preDiscountTopArchColor)
        }

        binding.optInLabel.apply {
            applyTypeface(this, style.fontRegular)
            setTextColor(style.secondaryTextColor)
            // Only START or END move the label, and they are combined with TOP; any other gravity
            // leaves the layout's gravity as it is.
            if (style.skipButtonGravity == Gravity.START || style.skipButtonGravity == Gravity.END) {
                (layoutParams as FrameLayout.LayoutParams).gravity = Gravity.TOP or style.skipButtonGravity
            }
        }

        // Reads the visibility that applyUiStyle has just set, so the icon is white when
        // leadingImage shows and uses the primary text colour otherwise.
        binding.iconImage.tintImage(
            if (binding.leadingImage.isVisible) Color.WHITE else style.primaryTextColor,
        )
        binding.mainImage.setImageResource(style.mainImageDrawableRes)

        binding.title.apply {
            applyTypeface(this, style.fontBold)
            setTextColor(style.primaryTextColor)
        }

        binding.footerText.setTextColor(style.primaryTextColor)

        binding.clearImage.tintBackground(style.featureCheckmarkColor)

        binding.hintText.apply {
            applyTypeface(this, style.fontRegular)
            setTextColor(style.primaryTextColor)
        }

        binding.infoImage.tintBackground(style.featureCheckmarkColor)

        binding.subtitleText.apply {
            applyTypeface(this, style.fontRegular)
            setTextColor(style.primaryTextColor)
        }

        binding.emailEditText.apply {
            applyTypeface(this, style.fontRegular)
            tintBackground(normalTint)
            setTextColor(style.primaryTextColor)
            setHintTextColor(style.secondaryTextColor)
        }

        // At configure time emailValid is still null, so both buttons start inactive unless the
        // prefilled email is checked later and is valid.
        styleSubmitButton(binding.submitButton, style)
        styleSubmitButton(binding.submitButton2, style)

        binding.errorText.apply {
            applyTypeface(this, style.fontRegular)
            setTextColor(style.errorColor)
        }

        binding.optInCheckbox.apply {
            applyTypeface(this, style.fontRegular)
            setTextColor(style.secondaryTextColor)
            setLinkTextColor(style.secondaryTextColor)
            buttonTintList = ColorStateList.valueOf(style.checkBoxColor)
        }

        binding.titleText.apply {
            applyTypeface(this, style.fontRegular)
            setTextColor(style.secondaryTextColor)
        }

        // The flag is reset on the shared style object, so a second configure with the same config
        // does not open the keyboard again. If there is no window yet, the open is deferred until
        // attach.
        if (style.keyboardOpenOnStart && handleShowKeyboardWhenStarted) {
            style.keyboardOpenOnStart = false
            if (isAttachedToWindow) {
                scheduleKeyboardShow()
            } else {
                keyboardShowPending = true
            }
        }
    }

    private fun styleSubmitButton(
        submitButton: AppCompatTextView,
        style: MM_EmailCollectionConfig.EmailCollectionStyle,
    ) {
        applyTypeface(submitButton, style.fontRegular)
        // Only a confirmed valid email counts as active; both null and false give the inactive
        // look.
        val active = emailValid == true
        submitButton.setTextColor(if (active) activeTextTint else inactiveTextTint)
        // Updates both buttons, not only the one passed in, so the second call from applyStyle
        // repeats the same work.
        applySubmitButtonsState(active)
    }

    private fun applyUiStyle() {
        // The underlined titleText works as the "don't show again" link; its click goes to
        // dismiss.
        binding.titleText.isVisible = isSkipVisible
        binding.titleText.paintFlags = binding.titleText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        when (uiType) {
            MM_EmailCollectionUiType.PRE_DISCOUNT -> applyPreDiscountUi()
            MM_EmailCollectionUiType.IN_APP_DIALOG -> applyInAppDialogUi()
            else -> {
                // no-op
            }
        }
    }

    /**
     * Bottom-sheet look: the card hugs its content at the bottom of the screen and only its top
     * corners are rounded.
     */
    private fun applyPreDiscountUi() {
        val container = binding.contentFrame
        container.updateLayoutParams<FrameLayout.LayoutParams> {
            height = FrameLayout.LayoutParams.WRAP_CONTENT
            gravity = Gravity.BOTTOM
        }
        container.clipToOutline = true
        container.outlineProvider = object : ViewOutlineProvider() {
            // The rectangle reaches one radius below the view, so its rounded bottom corners fall
            // outside the clip and only the top corners show curves. For example, with a height of
            // 400 and a radius of 24, the outline ends at 424.
            override fun getOutline(view: View?, outline: Outline?) {
                if (view == null || outline == null) return
                val radius =
                    container.resources.getDimensionPixelSize(R.dimen.a)
                outline.setRoundRect(
                    /* left = */ 0,
                    /* top = */ 0,
                    /* right = */ view.width,
                    /* bottom = */ view.height + radius,
                    /* radius = */ radius.toFloat(),
                )
            }
        }
        container.setPaddingRelative(
            /* start = */ container.paddingStart,
            /* top = */ container.paddingTop,
            /* end = */ container.paddingEnd,
            /* bottom = */ container.resources.getDimensionPixelSize(R.dimen.i),
        )
        // On small screens the artwork and its spacer are hidden and the title gets its own top
        // margin to make up for the missing image.
        if (isSmallScreen) {
            binding.leadingImage.isVisible = false
            binding.mainImage.isVisible = false
            binding.spacerMainImageTitle.isVisible = false
            binding.title.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = resources.getDimensionPixelSize(R.dimen.o)
            }
        } else {
            binding.leadingImage.isVisible = true
        }
        binding.optInLabel.isVisible = false
        binding.iconImage.isVisible = true
        binding.optionsLayout.isVisible = false
        binding.spacerTitleFeatures.isVisible = false
        binding.mainImage.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            height = resources.getDimensionPixelSize(R.dimen.k)
            topMargin = resources.getDimensionPixelSize(R.dimen.l)
        }
        binding.title.setText(R.string.e)
        val bottomSpaceHeight = resources.getDimensionPixelSize(R.dimen.n)
        binding.spacerMainImageTitle.updateLayoutParams { height = bottomSpaceHeight }
        binding.spacerFeaturesEmailContainer.updateLayoutParams { height = bottomSpaceHeight }

        binding.optInCheckbox.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin = resources.getDimensionPixelSize(R.dimen.m)
        }

        binding.titleText.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin = binding.titleText.resources.getDimensionPixelSize(R.dimen.j)
        }

        binding.titleText.setText(R.string.a)
    }

    /**
     * Centred card with side margins and all four corners rounded; it uses the second submit
     * button and shows the footer text in place of the main image.
     */
    private fun applyInAppDialogUi() {
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.c)
        val secondaryMargin = resources.getDimensionPixelSize(R.dimen.f)
        val container = binding.contentFrame
        container.updateLayoutParams<FrameLayout.LayoutParams> {
            height = FrameLayout.LayoutParams.WRAP_CONTENT
            gravity = Gravity.CENTER
            marginStart = horizontalMargin
            marginEnd = horizontalMargin
        }
        container.clipToOutline = true
        container.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline?) {
                if (view == null || outline == null) return

                val radius =
                    container.resources.getDimensionPixelSize(R.dimen.b)
                outline.setRoundRect(
                    /* left = */ 0,
                    /* top = */ 0,
                    /* right = */ view.width,
                    /* bottom = */ view.height,
                    /* radius = */ radius.toFloat(),
                )
            }
        }
        container.setPaddingRelative(
            /* start = */ container.paddingStart,
            /* top = */ container.paddingTop,
            /* end = */ container.paddingEnd,
            /* bottom = */ container.resources.getDimensionPixelSize(R.dimen.d),
        )
        binding.optInLabel.isVisible = false
        binding.iconImage.isVisible = true
        binding.mainImage.isGone = true
        binding.footerText.isVisible = true
        binding.submitButton.isGone = true
        binding.submitButton2.isVisible = true
        binding.optionsLayout.isVisible = false
        binding.topSpace.isVisible = true
        // isSkipVisible is already false for this type, so this only repeats what applyUiStyle
        // did.
        binding.titleText.isVisible = false

        val middleSpaceHeight = resources.getDimensionPixelSize(R.dimen.g)
        binding.spacerMainImageTitle.updateLayoutParams { height = middleSpaceHeight }
        binding.title.setText(R.string.f)
        val bottomSpaceHeight = resources.getDimensionPixelSize(R.dimen.h)
        binding.spacerTitleFeatures.updateLayoutParams { height = bottomSpaceHeight }
        binding.spacerFeaturesEmailContainer.updateLayoutParams { height = bottomSpaceHeight }

        binding.emailEditText.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            marginStart = secondaryMargin
            marginEnd = secondaryMargin
        }
        binding.optInCheckbox.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            marginStart = resources.getDimensionPixelSize(R.dimen.e)
            marginEnd = secondaryMargin
        }
    }

    /**
     * A prefill is used only if it is not blank and the field is still empty, so text already
     * typed is never replaced.
     */
    private fun applyPrefilledEmail() {
        val prefilledEmail = config?.content?.prefilledEmail ?: return
        if (prefilledEmail.isBlank()) return
        val emailInput = binding.emailEditText
        if (emailInput.text.isNullOrBlank()) {
            emailInput.setText(prefilledEmail)
            // Puts the cursor after the prefilled text so typing appends to it.
            emailInput.setSelection(emailInput.text.length)
            // Called directly because the text watcher is attached later in setupListeners and
            // misses this setText.
            validateEmail(emailInput.text)
        }
    }

    /**
     * Wraps each link label in a pair of the same marker. applyStyledTokens then gets the markers
     * and their spans in matching order, so privacy gets index 0 and terms gets index 1.
     */
    private fun setupPrivacyText() {
        val privacyLinkTokenFmt = "[token-privacy-link]%s[token-privacy-link]"
        val termsLinkTokenFmt = "[token-terms-link]%s[token-terms-link]"
        val privacyLink =
            privacyLinkTokenFmt.format(resources.getString(R.string.d))
        val termsLink =
            termsLinkTokenFmt.format(resources.getString(R.string.g))

        val privacyText = resources.getString(R.string.c, privacyLink, termsLink)
        val privacySpan = getClickableSpan(true)
        val termsSpan = getClickableSpan(false)

        // Without LinkMovementMethod, the ClickableSpans in the checkbox text would not receive
        // taps.
        binding.optInCheckbox.movementMethod = LinkMovementMethod.getInstance()
        binding.optInCheckbox.setText(
            privacyText.applyStyledTokens(
                arrayOf(
                    "[token-privacy-link]", "[token-terms-link]",
                ),
                arrayOf(
                    arrayOf<CharacterStyle>(privacySpan),
                    arrayOf<CharacterStyle>(termsSpan),
                ),
            ),
            TextView.BufferType.SPANNABLE,
        )
    }

    private fun getClickableSpan(isPrivacyPolicy: Boolean): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Drops input events already queued for the checkbox, so the tap that hit a link
                // is not also handled by the checkbox.
                widget.cancelPendingInputEvents()
                if (isPrivacyPolicy) {
                    onPrivacyLinkClick()
                } else {
                    onTermsLinkClick()
                }
            }
        }
    }

    private fun onPrivacyLinkClick() {
        openPrivacyPolicy()
    }

    private fun onTermsLinkClick() {
        openTermsOfService()
    }

    /**
     * Does nothing when detached, since the listener can still fire during teardown.
     */
    private fun adjustLayoutForKeyboard(isKeyboardVisible: Boolean) {
        if (isAttachedToWindow.not()) return
        // Only the variants other than PRE_DISCOUNT and IN_APP_DIALOG resize; those two keep the
        // sizes set in their own apply methods.
        if (uiType != MM_EmailCollectionUiType.PRE_DISCOUNT &&
            uiType != MM_EmailCollectionUiType.IN_APP_DIALOG
        ) {
            // Picks the image height in three steps: 0 on a small screen with the keyboard shown,
            // a reduced size with the keyboard on larger screens, and the full size when the
            // keyboard is hidden.
            val imageSize = when {
                isSmallScreen && isKeyboardVisible -> 0
                isKeyboardVisible -> resources.getDimensionPixelSize(R.dimen.q)
                else -> resources.getDimensionPixelSize(R.dimen.p)
            }
            binding.mainImage.updateLayoutParams {
                height = imageSize
            }
            val secondaryMargin =
                if (isKeyboardVisible) {
                    resources.getDimensionPixelSize(R.dimen.s)
                } else {
                    resources.getDimensionPixelSize(R.dimen.r)
                }
            binding.spacerMainImageTitle.updateLayoutParams { height = secondaryMargin }
            binding.spacerTitleFeatures.updateLayoutParams { height = secondaryMargin }
            binding.spacerFeaturesEmailContainer.updateLayoutParams { height = secondaryMargin }
        }

        // Hides the skip link while the keyboard is up and brings it back when the keyboard
        // closes, but only for types where the link is meant to show.
        if (isSkipVisible) {
            binding.titleText.isGone = isKeyboardVisible
        }
    }

    private fun setupListeners() {
        binding.optInLabel.setOnClickListener { onFirstButtonClick(it) }
        binding.iconImage.setOnClickListener { onSecondButtonClick(it) }
        binding.emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Checks on every edit, but validateEmail returns early unless validity flips, so the
            // buttons are restyled only on a change.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onEmailChanged(s)
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })
        binding.submitButton.setOnClickListener { onPrimarySubmitClick(it) }
        binding.submitButton2.setOnClickListener { onSecondarySubmitClick(it) }
        binding.titleText.setOnClickListener { onDismissClick(it) }
    }

    private fun onFirstButtonClick(view: View) {
        handleCtaClick()
    }

    private fun onSecondButtonClick(view: View) {
        handleCtaClick()
    }

    /**
     * Both CTA views log a skip event chosen by UI type and then close. Nothing is saved, unlike
     * dismiss.
     */
    private fun handleCtaClick() {
        when (uiType) {
            MM_EmailCollectionUiType.ONBOARDING ->
                analyticsWrapper.trackOnboardingSkip()

            MM_EmailCollectionUiType.IN_APP,
            MM_EmailCollectionUiType.IN_APP_DIALOG,
            ->
                analyticsWrapper.trackSessionSkip()

            MM_EmailCollectionUiType.PRE_DISCOUNT ->
                analyticsWrapper.trackSubscreenSkip()

            else -> {
                // no-op
            }
        }
        closeView()
    }

    private fun onEmailChanged(email: CharSequence?) {
        validateEmail(email)
    }

    private fun onPrimarySubmitClick(view: View) {
        submitEmail()
    }

    private fun onSecondarySubmitClick(view: View) {
        submitEmail()
    }

    private fun onDismissClick(view: View) {
        dismiss()
    }

    /**
     * Saves the do-not-show flag for this UI type before closing. ONBOARDING and a null type log
     * no event.
     */
    private fun dismiss() {
        uiType?.let { Prefs.setDoNotShowAgain(context, it, true) }
        when (uiType) {
            MM_EmailCollectionUiType.IN_APP,
            MM_EmailCollectionUiType.IN_APP_DIALOG,
            ->
                analyticsWrapper.trackSessionDontShowAgain()

            MM_EmailCollectionUiType.PRE_DISCOUNT ->
                analyticsWrapper.trackSubscreenDontShowAgain()

            else -> {
            }
        }
        closeView()
    }

    /**
     * An invalid email shows the error and returns without closing, so the user can correct it.
     * Only ONBOARDING logs the invalid attempt.
     */
    private fun submitEmail() {
        val email = binding.emailEditText.text?.toString()
        val isOptedIn = binding.optInCheckbox.isChecked
        if (!MM_EmailHelper.isValidEmail(email)) {
            showEmailError(true)
            if (uiType == MM_EmailCollectionUiType.ONBOARDING) {
                analyticsWrapper.trackOnboardingInvalid()
            }
            return
        }
        // Uses the application context, so the flag is stored the same way whatever context the
        // view was built with.
        Prefs.setEmailSubmitted(context.applicationContext, true)
        when (uiType) {
            MM_EmailCollectionUiType.ONBOARDING ->
                analyticsWrapper.trackOnboardingSubmit(isOptedIn)

            MM_EmailCollectionUiType.IN_APP,
            MM_EmailCollectionUiType.IN_APP_DIALOG,
            ->
                analyticsWrapper.trackSessionSubmit(isOptedIn)

            MM_EmailCollectionUiType.PRE_DISCOUNT ->
                analyticsWrapper.trackSubscreenSubmit(
                    inDiscountTier = config?.content?.inDiscountTier == true,
                    isPersonalizationOptedIn = isOptedIn,
                )

            else -> {
                // no-op
            }
        }
        val isFromPreDiscount = uiType == MM_EmailCollectionUiType.PRE_DISCOUNT
        // The submit event is posted through the shared instance before closeView posts onClosed.
        MM_EmailCollection.requireInstance().postEvent {
            onEmailSubmitted(email.toString(), isOptedIn, isFromPreDiscount)
        }
        // The toast is opt-in and is shown only when the style sets the flag to true.
        if (config?.style?.showSubmitConfirmationToast == true) {
            Toast.makeText(context, R.string.b, Toast.LENGTH_SHORT).show()
        }
        closeView()
    }

    private fun openPrivacyPolicy() {
        config?.content?.privacyPolicy?.let { openUrl(it) }
    }

    private fun openTermsOfService() {
        config?.content?.termsOfServiceUrl?.let { openUrl(it) }
    }

    /**
     * Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, so
     * the flag is added only in that case.
     */
    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // With no app to handle the link, the tap does nothing and the view stays open.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app can open the URL; ignore.
        }
    }

    /**
     * Hides the keyboard and posts onClosed; the view does not remove itself, so the listener of
     * that event must do so.
     */
    private fun closeView() {
        keyboardHelper.hideKeyboard(this)
        MM_EmailCollection.requireInstance().postEvent { onClosed() }
    }

    /**
     * A null typeface leaves the view's current font unchanged.
     */
    private fun applyTypeface(view: TextView?, typeface: Typeface?) {
        view?.takeIf { typeface != null }?.apply {
            setTypeface(typeface)
        }
    }

    private fun applySubmitButtonsState(isActive: Boolean) = binding.apply {
        applySubmitButtonBackground(submitButton, isActive)
        applySubmitButtonBackground(submitButton2, isActive)
        submitButton.setTextColor(if (isActive) activeTextTint else inactiveTextTint)
        submitButton2.setTextColor(if (isActive) activeTextTint else inactiveTextTint)
    }

    /**
     * A configured background drawable replaces the tint for that state, and the tint is cleared
     * so it does not tint the drawable. With no drawable, the state's tint colour is used.
     */
    private fun applySubmitButtonBackground(
        submitButton: AppCompatTextView,
        isActive: Boolean,
    ) {
        var isBackgroundSet = false
        if (isActive) {
            val activeBackgroundRes = config?.style?.submitButtonEnabledBackgroundRes
            if (activeBackgroundRes != null) {
                submitButton.backgroundTintList = null
                submitButton.setBackgroundResource(activeBackgroundRes)
                isBackgroundSet = true
            }
            if (isBackgroundSet.not()) submitButton.tintBackground(activeButtonTint)
        } else {
            val inactiveBackgroundRes = config?.style?.submitButtonDisabledBackgroundRes
            if (inactiveBackgroundRes != null) {
                submitButton.backgroundTintList = null
                submitButton.setBackgroundResource(inactiveBackgroundRes)
                isBackgroundSet = true
            }
            if (isBackgroundSet.not()) submitButton.tintBackground(inactiveButtonTint)
        }
    }

    /**
     * Returns early when validity has not changed. For example, typing "a", then "ab", gives false
     * and then another false, so only the first call restyles the buttons.
     */
    private fun validateEmail(email: CharSequence?) {
        val valid = MM_EmailHelper.isValidEmail(email)
        if (valid == emailValid) return
        emailValid = valid
        // The error is cleared only when the email becomes valid. Once submitEmail shows it, it
        // stays through further invalid edits.
        if (valid) {
            applySubmitButtonsState(true)
            showEmailError(false)
        } else {
            applySubmitButtonsState(false)
        }
    }

    private fun showEmailError(isError: Boolean) {
        binding.apply {
            emailEditText.tintBackground(if (isError) errorTint else normalTint)
            errorText.isVisible = isError
        }
    }

    /**
     * Public and separate from configure, so the caller decides when an appearance is logged.
     */
    fun trackView() {
        when (uiType) {
            MM_EmailCollectionUiType.ONBOARDING ->
                analyticsWrapper.trackOnboardingAppear()

            MM_EmailCollectionUiType.IN_APP,
            MM_EmailCollectionUiType.IN_APP_DIALOG,
            ->
                analyticsWrapper.trackSessionAppear()

            MM_EmailCollectionUiType.PRE_DISCOUNT ->
                analyticsWrapper.trackSubscreenAppear()

            else -> {
                // no-op
            }
        }
    }

    /**
     * Focuses the email field and asks the window's insets controller to show the IME; it can be
     * used instead of the delayed open in scheduleKeyboardShow.
     */
    fun requestImeFocus(window: Window) {
        binding.emailEditText.requestFocus()
        WindowCompat.getInsetsController(window, binding.emailEditText)
            ?.show(WindowInsetsCompat.Type.ime())
    }

    private fun scheduleKeyboardShow() {
        // Waits 200 ms before opening the keyboard; the attach check in showKeyboardIfAttached
        // covers a view removed during that wait.
        Handler(Looper.getMainLooper()).postDelayed({
            showKeyboardIfAttached()
        }, 200)
    }

    private fun showKeyboardIfAttached() {
        if (!isAttachedToWindow) return
        binding.emailEditText.let {
            it.requestFocus()
            keyboardHelper.showKeyboard(it)
        }
    }

    /**
     * True for IN_APP, PRE_DISCOUNT and a null type; false for ONBOARDING and IN_APP_DIALOG.
     */
    private val isSkipVisible: Boolean
        get() = uiType != MM_EmailCollectionUiType.ONBOARDING &&
            uiType != MM_EmailCollectionUiType.IN_APP_DIALOG

    private val isSmallScreen: Boolean
        get() = isSmallScreenLazy

    private val keyboardHelper: MM_KeyboardHelper
        get() = keyboardHelperLazy

    private val analyticsWrapper: AnalyticsWrapper
        get() = analyticsWrapperLazy

    private fun View.tintBackground(color: Int) {
        backgroundTintList = color.asColorStateList
    }

    private fun ImageView.tintImage(color: Int) {
        imageTintList = color.asColorStateList
    }

    private val Int.asColorStateList: ColorStateList
        get() = ColorStateList.valueOf(this)

    /**
     * Registers the keyboard listener only when the context resolves to an Activity, and then runs
     * any keyboard open that applyStyle deferred because the view had no window yet.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val activity = context.findActivity()
        if (activity != null) {
            keyboardHelper.addKeyboardVisibilityListener(activity) { isVisible ->
                onKeyboardVisibilityChanged(isVisible)
            }
        }
        if (keyboardShowPending) {
            keyboardShowPending = false
            scheduleKeyboardShow()
        }
    }

    private fun onKeyboardVisibilityChanged(isVisible: Boolean) {
        adjustLayoutForKeyboard(isVisible)
    }

    /**
     * Removes the listener before super so the activity does not keep calling into a detached
     * view.
     */
    override fun onDetachedFromWindow() {
        val activity = context.findActivity()
        if (activity != null) {
            keyboardHelper.removeKeyboardVisibilityListener(activity)
        }
        super.onDetachedFromWindow()
    }
}
