/*
 * Shows a marketing promo as a non-cancelable dialog built from a JSON string stored in the
 * fragment arguments. The companion show() adds the fragment under a fixed tag, and only when no
 * fragment with that tag is already present. onCreate parses the JSON into a Modal and dismisses
 * at once on blank or unparsable input, so later callbacks check whether modal was set before
 * using it. onViewCreated styles each view part from the Modal, and taps on the buttons or close
 * icon run an optional URL or deeplink action and then close. onDismiss emits the modal's close
 * event unless the activity is only changing configuration.
 */
package io.torverel.marketing.promo.ui

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import io.torverel.commons.android.MM_UiUtils
import io.torverel.marketing.promo.MM_MarketingPromo
import io.torverel.marketing.promo.R
import io.torverel.marketing.promo.databinding.MmMarketingPromoModalDialogFragmentBinding
import io.torverel.marketing.promo.model.Image
import io.torverel.marketing.promo.model.Modal
import io.torverel.marketing.promo.model.ModalButton
import io.torverel.marketing.promo.util.openDeeplink
import io.torverel.marketing.promo.util.openInBrowser
import io.torverel.marketing.promo.util.setupMinHeightForImage
import io.torverel.marketing.promo.util.toColor
import kotlin.math.min

class MarketingModalDialogFragment : DialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * makes checkNotNull throw IllegalStateException.
     */
    private var _binding: MmMarketingPromoModalDialogFragmentBinding? = null
    private val binding get() = checkNotNull(_binding)

    /**
     * Assigned only when parsing succeeds in onCreate, so any reader that can run after an early
     * dismiss must test isInitialized first or it throws.
     */
    private lateinit var modal: Modal

    override fun getTheme(): Int {
        return R.style.mm_marketing_promo_modal_dialog_fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps cannot dismiss the dialog, so it closes only through the
        // close icon or a button.
        isCancelable = false
        val modalJson = modalJson
        // A missing or blank argument dismisses without parsing and leaves modal uninitialized.
        if (modalJson.isNullOrBlank()) {
            dismissAllowingStateLoss()
            return
        }
        val modal = Modal.fromJson(modalJson)
        if (modal != null) {
            this.modal = modal
        } else {
            // A null result from fromJson is handled like blank input.
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = MmMarketingPromoModalDialogFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding stops the fragment from holding the destroyed view hierarchy.
        _binding = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        val activity = activity
        // A rotation or other configuration change destroys and recreates the dialog, so without
        // the isChangingConfigurations check the close event would fire on every rotation;
        // isInitialized covers a dialog that dismissed itself in onCreate.
        if (activity != null && !activity.isChangingConfigurations && ::modal.isInitialized) {
            val event = modal.onCloseIvoryEvent
            if (event != null) {
                MM_MarketingPromo.emitEvent { it.emitIvoryEvent(event) }
            }
        }
        super.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()
        // The window exists by onStart, so its width can be set here: the smaller of the screen
        // width and dpToPx of 356, for example 720 on a 720-pixel-wide screen when dpToPx returns
        // more than that.
        val screenWidth = resources.displayMetrics.widthPixels
        val width = min(screenWidth, MM_UiUtils.dpToPx(requireContext(), 356f))
        val dialog = dialog
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view can still be created after onCreate dismissed, so setup is skipped when there
        // is no Modal.
        if (!::modal.isInitialized) return
        afterViews()
        // savedInstanceState is null only on first creation, so a restored dialog is not counted
        // as displayed again.
        if (savedInstanceState == null) {
            MM_MarketingPromo.analyticsWrapper?.trackModalDisplayed(modal.id, modal.campaignName)
        }
    }

    /**
     * Each step reads the Modal and writes its own views, except setupHeaderTitle, which also
     * changes the title's text size.
     */
    private fun afterViews() {
        setupRoundedCorners()
        setupBackground()
        setupCloseButton()
        setupHeaderImage()
        setupHeaderTitle()
        setupTitle()
        setupSubtitle()
        setupButtons()
        setupDisclaimer()
    }

    private fun close() {
        dismissAllowingStateLoss()
    }

    /**
     * Returns true only after opening a browser URL or deeplink and closing the dialog; a null
     * button, a blank action or URL, or an action matching neither value returns false so the
     * caller decides whether to close. For example, the deeplink action with a non-blank URL calls
     * openDeeplink, closes and returns true.
     */
    private fun maybeHandleButtonAction(viewModel: ModalButton?): Boolean {
        viewModel ?: return false

        val action = viewModel.action
        val url = viewModel.actionUrl?.url
        if (action.isNullOrBlank() || url.isNullOrBlank()) {
            return false
        }
        if (action == ModalButton.Companion.Action.OPEN_URL.value) {
            if (url.isBlank()) {
                return false
            }
            openInBrowser(requireContext(), url)
            close()
            return true
        }
        if (action == ModalButton.Companion.Action.OPEN_DEEPLINK.value) {
            if (url.isNullOrBlank()) {
                return false
            }
            requireContext().openDeeplink(url)
            close()
            return true
        }
        return false
    }

    /**
     * A null gradient or two blank colors leaves the layout's own background; two equal colors
     * give a solid fill, two different colors a top-to-bottom gradient, and a single color a solid
     * fill of that color.
     */
    private fun setupBackground() {
        val backgroundGradient = modal.backgroundGradient ?: return

        val topColor = backgroundGradient.topColor
        val bottomColor = backgroundGradient.bottomColor

        if (!topColor.isNullOrBlank() && !bottomColor.isNullOrBlank()) {
            if (topColor == bottomColor) {
                binding.root.setBackgroundColor(topColor.toColor())
                return
            }
            binding.root.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(topColor.toColor(), bottomColor.toColor())
            )
            return
        }

        if (!topColor.isNullOrBlank()) {
            binding.root.setBackgroundColor(topColor.toColor())
            return
        }

        if (!bottomColor.isNullOrBlank()) {
            binding.root.setBackgroundColor(bottomColor.toColor())
            return
        }
    }

    /**
     * isGradient compares the raw strings, so two colors written differently still produce a
     * GradientDrawable. A GradientDrawable is also used for a solid color when the radius is
     * nonzero, because only it carries corner rounding. A null color becomes 0, a fully
     * transparent ARGB int, so a top color with no bottom color fades to transparent.
     */
    private fun setupButton(
        buttonContainer: View,
        buttonTextView: TextView,
        gradientTopColor: String?,
        gradientBottomColor: String?,
        cornerRadiusDp: Int,
        textColor: String?,
        text: String?,
        onClick: View.OnClickListener
    ) {
        val isGradient = gradientTopColor != gradientBottomColor
        if (isGradient || cornerRadiusDp != 0) {
            val drawable = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(gradientTopColor?.toColor() ?: 0, gradientBottomColor?.toColor() ?: 0)
            )
            drawable.cornerRadius = MM_UiUtils.dpToPx(requireContext(), cornerRadiusDp.toFloat()).toFloat()
            buttonContainer.background = drawable
        } else {
            buttonContainer.setBackgroundColor(gradientTopColor?.toColor() ?: 0)
        }
        // Text defaults to black when no color is given.
        buttonTextView.setTextColor(textColor?.toColor() ?: Color.BLACK)
        buttonTextView.text = text
        buttonContainer.setOnClickListener(onClick)
    }

    /**
     * modal.button is read without null checks while button2 is optional. When button2 is missing
     * or its text is blank, only the left button shows, with side padding and a bottom padding
     * that depends on the disclaimer; otherwise padding is cleared and both buttons show. Each
     * gradient end falls back to backgroundColor, so a button with only a background color gets
     * equal strings and a solid fill unless rounded.
     */
    private fun setupButtons() {
        val button1 = modal.button
        val button2 = modal.button2
        if (button2?.text.isNullOrBlank()) {
            binding.buttonsContainer.setPaddingRelative(
                resources.getDimensionPixelSize(R.dimen.mm_marketing_promo_modal_content_padding_horizontal),
                0,
                resources.getDimensionPixelSize(R.dimen.mm_marketing_promo_modal_content_padding_horizontal),
                if (modal.getHasDisclaimer()) {
                    resources.getDimensionPixelSize(R.dimen.mm_marketing_promo_modal_single_button_mode_padding_bottom_with_disclaimer)
                } else {
                    resources.getDimensionPixelSize(R.dimen.mm_marketing_promo_modal_single_button_mode_padding_bottom)
                }
            )
            binding.rightButton.visibility = View.GONE

            binding.leftButton.visibility = View.VISIBLE
            setupButton(
                binding.leftButton,
                binding.leftButtonText,
                button1.backgroundGradient?.topColor ?: button1.backgroundColor,
                button1.backgroundGradient?.bottomColor ?: button1.backgroundColor,
                button1.cornerRadius ?: 0,
                button1.textColor,
                button1.text
            ) {
                // The click is tracked before any action runs, so it is recorded even when the
                // action does nothing.
                MM_MarketingPromo.analyticsWrapper?.trackModalButtonClicked(
                    modal.id,
                    modal.campaignName,
                    button1.actionUrl?.url
                )
                // With no action handled the tap simply closes the dialog.
                if (!maybeHandleButtonAction(button1)) {
                    close()
                }
            }
            return
        }

        binding.buttonsContainer.setPaddingRelative(
            0,
            0,
            0,
            0
        )

        binding.leftButton.visibility = View.VISIBLE
        setupButton(
            binding.leftButton,
            binding.leftButtonText,
            button1.backgroundGradient?.topColor ?: button1.backgroundColor,
            button1.backgroundGradient?.bottomColor ?: button1.backgroundColor,
            button1.cornerRadius ?: 0,
            button1.textColor,
            button1.text
        ) {
            MM_MarketingPromo.analyticsWrapper?.trackModalButtonClicked(
                modal.id,
                modal.campaignName,
                button1.actionUrl?.url
            )
            if (!maybeHandleButtonAction(button1)) {
                close()
            }
        }

        binding.rightButton.visibility = View.VISIBLE
        setupButton(
            binding.rightButton,
            binding.rightButtonText,
            button2?.backgroundGradient?.topColor ?: button2?.backgroundColor,
            button2?.backgroundGradient?.bottomColor ?: button2?.backgroundColor,
            button2?.cornerRadius ?: 0,
            button2?.textColor,
            button2?.text
        ) {
            // The second button reports through its own tracking call so the two buttons can be
            // told apart.
            MM_MarketingPromo.analyticsWrapper?.trackModalButton2Clicked(
                modal.id,
                modal.campaignName,
                button2?.actionUrl?.url
            )
            if (!maybeHandleButtonAction(button2)) {
                close()
            }
        }
    }

    /**
     * The close icon is hidden when the Modal has no close entry, and it is tinted only when a
     * text color is given.
     */
    private fun setupCloseButton() {
        val close = modal.close
        if (close == null) {
            binding.closeButton.visibility = View.GONE
            return
        }

        if (close.textColor != null) {
            binding.closeButton.imageTintList = ColorStateList.valueOf(close.textColor.toColor())
        }
        binding.closeButton.setOnClickListener {
            // The close entry is a ModalButton, so it may open a URL or deeplink instead;
            // trackModalClosed fires only when no action was handled.
            if (!maybeHandleButtonAction(modal.close)) {
                MM_MarketingPromo.analyticsWrapper?.trackModalClosed(modal.id, modal.campaignName)
                close()
            }
        }
    }

    /**
     * A null text is not blank by this check, so the disclaimer then shows with empty text; only a
     * null disclaimer or blank text hides it.
     */
    private fun setupDisclaimer() {
        val disclaimer = modal.disclaimer
        if (disclaimer == null || disclaimer.text?.isBlank() == true) {
            binding.disclaimerText.visibility = View.GONE
            return
        }

        binding.disclaimerText.setTextColor(disclaimer.color?.toColor() ?: Color.BLACK)
        binding.disclaimerText.text = disclaimer.text
        binding.disclaimerText.visibility = View.VISIBLE
    }

    /**
     * Without an image the header view keeps its layout defaults; an image type matching neither
     * value leaves its padding unchanged.
     */
    private fun setupHeaderImage() {
        val image = modal.image ?: return

        when (image.type) {
            Image.Companion.Type.PADDING.value -> {
                binding.headerImage.setPaddingRelative(
                    resources.getDimensionPixelSize(R.dimen.mm_marketing_promo_modal_content_padding_horizontal),
                    resources.getDimensionPixelSize(R.dimen.mm_marketing_promo_modal_image_padding_top),
                    resources.getDimensionPixelSize(R.dimen.mm_marketing_promo_modal_content_padding_horizontal),
                    0,
                )
            }

            Image.Companion.Type.FULL_BLEED.value -> {
                binding.headerImage.setPaddingRelative(0, 0, 0, 0)
            }
        }

        binding.headerImage.setupMinHeightForImage(image.image)

        // Glide.with(this) ties the load to this fragment's lifecycle, so it is cancelled when the
        // fragment is destroyed.
        Glide.with(this)
            .load(image.image.url)
            .fitCenter()
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(binding.headerImage)
    }

    private fun setupHeaderTitle() {
        val header = modal.header
        if (header == null) {
            binding.headerTitleText.visibility = View.GONE
            return
        }

        binding.headerTitleText.visibility = View.VISIBLE
        binding.headerTitleText.setTextColor(header.color?.toColor() ?: Color.BLACK)
        binding.headerTitleText.text = header.text

        // A header shrinks the main title to 20sp; without one the title keeps the layout's size.
        binding.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
    }

    private fun setupRoundedCorners() {
        val materialConstraintLayout = binding.root
        // clipToOutline makes children such as a full-bleed header image follow the rounded
        // corners.
        materialConstraintLayout.clipToOutline = true
        // Clips the dialog content to a rounded rectangle
        materialConstraintLayout.outlineProvider = object : ViewOutlineProvider() {
            // Called when the outline is needed, so it reads the view's current size rather than
            // one captured at setup; the corner radius is dpToPx of 16.
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(
                    0,
                    0,
                    materialConstraintLayout.width,
                    materialConstraintLayout.height,
                    MM_UiUtils.dpToPx(materialConstraintLayout.context, 16f).toFloat()
                )
            }
        }
    }

    private fun setupSubtitle() {
        val subtitle = modal.subtitle
        // A null subtitle hides its view; otherwise the view keeps the visibility set in the
        // layout.
        if (subtitle == null) {
            binding.subtitleText.visibility = View.GONE
            return
        }

        binding.subtitleText.setTextColor(subtitle.color?.toColor() ?: Color.BLACK)
        binding.subtitleText.text = subtitle.text
    }

    private fun setupTitle() {
        // The title is required by the model, so it is read without null checks and falls back to
        // black text.
        binding.titleText.setTextColor(modal.title.color?.toColor() ?: Color.BLACK)
        binding.titleText.text = modal.title.text
    }

    /**
     * Null when no arguments were set or the key is absent.
     */
    private val modalJson: String?
        get() = arguments?.getString(ARG_MODAL_JSON, null)

    companion object {
        private const val TAG = "MarketingModalDialogFragment"
        private const val ARG_MODAL_JSON = "ARG_MODAL_JSON"

        // Does nothing for a finishing or destroyed activity, or when a fragment with this tag is
        // already in the manager, so at most one promo is shown per activity at a time.
        fun show(activity: FragmentActivity, modalJson: String) {
            if (activity.isFinishing || activity.isDestroyed) {
                return
            }
            val fragmentManager = activity.supportFragmentManager
            if (fragmentManager.findFragmentByTag(TAG) != null) {
                return
            }
            val fragment = MarketingModalDialogFragment().apply {
                arguments = bundleOf(
                    ARG_MODAL_JSON to modalJson
                )
            }
            // The synchronous commit adds the fragment at once, so a second show call right after
            // sees it by tag; allowing state loss lets it be added after the activity saved its
            // state.
            fragmentManager.beginTransaction()
                .add(fragment, TAG)
                .commitNowAllowingStateLoss()
        }
    }

}
