/*
 * Shows a consent banner built for D-pad and TV navigation, and wires where focus moves between
 * its parts. onCreateView inflates the layout, using a TV theme in TV mode, and binds the views.
 * It then parses the banner UI properties, and applyUIProperties styles the texts, buttons, close
 * controls, logo and QR code. applyUIProperties also posts configureFocusOrder so that it runs
 * after layout, when view heights are known. Focus is steered through nextFocus ids and three
 * invisible redirector views, whose focus listeners send focus on to the detail pane, the last
 * focused button or the close controls. The class keeps shared state: isBottomLayout picks the
 * layout and the focus rules, contentOverflows is measured after layout, and focusableViews holds
 * the detail-pane views in order. onFocusChange records lastFocusedButtonIndex, and onKey turns
 * D-pad left on the action buttons into numeric codes for listener.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Helper.DebugLogger
import com.lansano.otpublishers.headless.Internal.Helper.ErrorHelper
import com.lansano.otpublishers.headless.Internal.Helper.NetworkLogHelper
import com.lansano.otpublishers.headless.Internal.Helper.ProfileFlagHelper
import com.lansano.otpublishers.headless.Internal.Helper.ProfileLogHelper
import com.lansano.otpublishers.headless.Internal.Network.NetworkHelper
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.SharedPreferencesProvider
import com.lansano.otpublishers.headless.Internal.StringBoolParser
import com.lansano.otpublishers.headless.Internal.CommonUtils
import com.lansano.otpublishers.headless.Internal.profile.ProfileManager
import com.lansano.otpublishers.headless.UI.Helper.TextHelper
import com.lansano.otpublishers.headless.UI.Helper.TvUtils
import com.lansano.otpublishers.headless.UI.UIProperty.BannerUIProperty
import com.lansano.otpublishers.headless.UI.UIProperty.ButtonUIProperty
import com.lansano.otpublishers.headless.UI.UIProperty.CloseButtonProperty
import com.lansano.otpublishers.headless.UI.UIProperty.ConsentLabelProperty
import com.lansano.otpublishers.headless.UI.UIProperty.PolicyLinkProperty
import com.lansano.otpublishers.headless.UI.mobiledatautils.MobileDataUtils
import com.lansano.otpublishers.headless.UI.extensions.ImageLoader
import com.lansano.otpublishers.headless.accessibility.AccessibilityHelper
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.CmpVendorParser
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.DataModel.OTProxyType
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.qrcode.OTQRCodeUtils
import java.net.MalformedURLException
import java.net.URL

/**
 * Fragment that acts as its own key and focus listener for the action buttons and close controls;
 * the redirector views get separate lambdas that call the private forwarding methods.
 */
class BannerTVFragment : Fragment(), View.OnKeyListener, View.OnFocusChangeListener {

    lateinit var tvBannerTitle: TextView
    lateinit var tvBannerDesc: TextView
    lateinit var btnAcceptTV: Button
    lateinit var btnRejectTV: Button
    lateinit var btnManagePrefTV: Button
    lateinit var bannerBGLayout: RelativeLayout
    lateinit var buttonLayoutBottom: LinearLayout
    lateinit var linearLayoutButtonRight: LinearLayout
    lateinit var closeLayout: LinearLayout
    lateinit var iabTitle: TextView
    lateinit var iabDesc: TextView
    lateinit var bannerClose: ImageButton
    lateinit var bannerLogo: ImageView
    lateinit var bannerDescriptionTextAfterTitle: TextView
    lateinit var bannerDescriptionTextAfterDesc: TextView
    lateinit var bannerDescriptionTextAfterDPD: TextView
    lateinit var closeIconText: TextView
    lateinit var btnVendorListLinkTV: Button
    lateinit var btnCloseText: Button
    lateinit var qrCode: ImageView
    lateinit var qrCodeLyt: LinearLayout
    lateinit var qrCodeText: TextView
    lateinit var nestedScrollView: NestedScrollView
    lateinit var downButtonRedirectorView: View
    lateinit var rightFocusRedirectorView: View
    lateinit var movingFocusFromButtonView: View

    /**
     * Cached in onCreate and refreshed in onAttach. Most code reads this field rather than getActivity().
     */
    private var activity: FragmentActivity? = null
    /**
     * Receives the numeric action codes that onKey sends; when it is null, key presses still move
     * focus but trigger no action.
     */
    var listener: TVActionListener? = null
    /**
     * Read from the "OT_TV_FOCUSED_BTN" argument. 0 sends initial focus through focusCloseButton
     * and triggers the spoken title announcement. 1 focuses manage preferences and arms
     * shouldFocusDetail, and 2 focuses the vendor list button.
     */
    var focusedButtonArg = 0
    /**
     * Written by configureFocusOrder from close-control visibility and by focusCloseButton; when
     * false, together with no overflow and no links, it makes the detail pane non-focusable.
     */
    var isScrollable = false
    var otConfiguration: OTConfiguration? = null
    /**
     * Starts true so that focus logic treats content as scrollable until configureFocusOrder
     * measures the real heights after layout.
     */
    var contentOverflows = true
    /**
     * Set only in applyUIProperties when the button layout position is "bottom"; the focus wiring
     * in onCreateView, onViewCreated and the redirectors branches on it.
     */
    var isBottomLayout = false
    /**
     * Set in onViewCreated to the first visible TextView of the detail pane and updated whenever a
     * detail item gains focus; as a lateinit property it throws if it is read before either
     * assignment.
     */
    lateinit var firstFocusedDetailViewItem: TextView
    /**
     * Uses the same numbering as focusButton (1 accept, 2 reject, 3 manage preferences, 4 vendor
     * list); the default 0 routes through focusCloseButton.
     */
    var lastFocusedButtonIndex = 0
    lateinit var progressBar: LinearLayout
    /**
     * Ordered detail-pane views: the scroll view first, then the text views in layout order. The
     * backward and forward scans in onViewCreated rely on this order.
     */
    val focusableViews: ArrayList<View> = ArrayList()

    var accessibilityHelper: AccessibilityHelper? = null

    /**
     * One-shot flag set by focusDefaultButton for argument 1; the next move out of the buttons
     * clears it and focuses the scroll pane itself instead of its first item.
     */
    var shouldFocusDetail = false

    /**
     * Model class containing all the UI properties and texts.
     */
    var otBannerUIProperty: BannerUIProperty? = BannerUIProperty()

    /**
     * Returns primary when it is visible, after pinning its right focus to itself. Its left focus
     * goes to the out-of-button redirector when setAsFirst is true, or stays on itself otherwise.
     * A hidden primary returns fallback untouched, so chained calls yield the last visible button.
     * Example: vendor list GONE and manage preferences visible gives manage preferences.
     */
    fun pickFocusableButton(
        primary: Button,
        fallback: Button,
        setAsFirst: Boolean
    ): Button {
        return if (primary.visibility == View.VISIBLE){
            if (setAsFirst) {
                primary.nextFocusLeftId = R.id.banner_accessibility_out_of_button
            } else {
                primary.nextFocusLeftId = primary.id
            }
            primary.nextFocusRightId = primary.id
            primary
        }
        else{ fallback}
    }

    /**
     * Sending TYPE_VIEW_FOCUSED after requestFocus makes accessibility services announce the item
     * even when the focus change itself is not reported.
     */
    private fun focusFirstDetailItem(fragment: BannerTVFragment) {
        fragment.firstFocusedDetailViewItem.requestFocus()
        fragment.firstFocusedDetailViewItem.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    /**
     * Runs when the out-of-button redirector gains focus, which is where left or up from the
     * buttons is routed. The bottom layout delegates to restoreFocus. Otherwise the one-shot
     * shouldFocusDetail picks the pane, or the first detail item is focused.
     */
    private fun onMovingFocusFromButton(
        fragment: BannerTVFragment,
        v: View,
        hasFocus: Boolean
    ) {
        if (hasFocus){
            OTLogger.log("OTBannerTVFragment", Log.DEBUG, "Moving focus from outside the button view")
            if (fragment.isBottomLayout){
                fragment.restoreFocus()
                return
            }

            if (fragment.shouldFocusDetail) {
                fragment.shouldFocusDetail = false
                fragment.nestedScrollView.requestFocus()
                return
            }
            // Posting defers the focus request until the current focus transition into the
            // redirector has finished, so the redirector does not keep focus.
            fragment.nestedScrollView.post { focusFirstDetailItem(fragment) }

        }
    }

    /**
     * For a visible button, up goes to the out-of-button redirector, and down and forward stay on
     * the button. When firstInChain is false, left is pinned to itself and true is returned. Trace
     * from false: a visible accept is pinned left and returns true, so later visible buttons keep
     * their default left. Hidden buttons pass the flag through unchanged.
     */
    fun linkButtonFocus(
        b: Button,
        firstInChain: Boolean
    ): Boolean{
        if(b.visibility == View.VISIBLE){
            b.nextFocusUpId = R.id.banner_accessibility_out_of_button
            b.nextFocusDownId = b.id
            b.nextFocusForwardId = b.id

            if (!firstInChain) {
                b.nextFocusLeftId = b.id
                return true
            }
        }
        return firstInChain
    }

    /**
     * Must run after layout, which is why applyUIProperties posts it, because it reads
     * measuredHeight and height. It first decides whether the detail text overflows the pane. It
     * then wires focus for the close controls, QR code, title and buttons according to layout and
     * accessibility, and finally sets isScrollable and whether the pane can take focus.
     */
    private fun configureFocusOrder(fragment: BannerTVFragment) {

        val baseHeight = listOf(
            fragment.tvBannerDesc.measuredHeight,
            fragment.tvBannerTitle.measuredHeight,
            fragment.iabDesc.measuredHeight,
            fragment.iabTitle.measuredHeight,
            fragment.bannerDescriptionTextAfterDesc.measuredHeight,
            fragment.bannerDescriptionTextAfterDPD.measuredHeight,
            fragment.bannerDescriptionTextAfterTitle.measuredHeight
        ).sumOf { it.toDouble() }
        // Sum of the text heights, which already reflect fontScale, compared with the scroll pane
        // height. Example: 200 + 60 + 40 = 300 px is less than a 350 px pane, so contentOverflows
        // becomes false.
        fragment.contentOverflows = baseHeight > fragment.nestedScrollView.height

        fragment.activity?.let { ctx ->
            val otBannerUIProperty = fragment.otBannerUIProperty

            // A description containing "href" has inline links, so the pane must be reachable by
            // focus even when nothing overflows.
            val containsHref: Boolean =
                otBannerUIProperty?.descriptionProperty?.text?.contains("href") == true

            // True only when a helper exists and an accessibility manager can be obtained. In that
            // case the detail pane is treated as navigable for screen-reader users.
            val hasA11yAndMgr: Boolean =
                fragment.accessibilityHelper != null &&
                        AccessibilityHelper.getAccessibilityManager(ctx) != null

            // Any of the three conditions means focus must be able to enter the detail pane from
            // the buttons and close controls.
            val needsNestedScroll: Boolean =
                fragment.contentOverflows ||
                        containsHref ||
                        hasA11yAndMgr

            // The result depends only on whether an accessibility manager can be obtained; the
            // helper inside let is dereferenced but not used in the check.
            val hasA11y: Boolean = fragment.accessibilityHelper!!.let {
                AccessibilityHelper.getAccessibilityManager(ctx) != null
            }

            // Without accessibility, when the pane has overflow or links, left from the close
            // controls goes to the redirector, which then moves focus into the detail pane.
            if (!hasA11y && (fragment.contentOverflows || containsHref)) {
                fragment.btnCloseText.nextFocusLeftId = R.id.banner_accessibility_out_of_button
                fragment.bannerClose.nextFocusLeftId = R.id.banner_accessibility_out_of_button
            }

            // With nothing to scroll or follow, left from the close controls stays where it is, so
            // focus cannot wander into an inert pane.
            if (!hasA11y && !fragment.contentOverflows && !containsHref) {
                fragment.btnCloseText.nextFocusLeftId = fragment.btnCloseText.id
                fragment.bannerClose.nextFocusLeftId = fragment.bannerClose.id
            }

            // With a screen reader, left from the close controls moves to the title heading, and
            // up is pinned so focus does not leave the top of the banner.
            if (hasA11yAndMgr) {
                val qrRequested: Boolean = fragment.isQrCodeVisible()

                fragment.btnCloseText.nextFocusLeftId = R.id.banner_title_tv
                fragment.bannerClose.nextFocusLeftId = R.id.banner_title_tv
                fragment.btnCloseText.nextFocusUpId = fragment.btnCloseText.id
                fragment.bannerClose.nextFocusUpId = fragment.bannerClose.id

                // A visible QR code is pinned on the right, and its left leads into the pane only
                // when the pane needs focus.
                if (qrRequested) {
                    if (needsNestedScroll) {
                        fragment.qrCodeLyt.nextFocusLeftId = R.id.banner_accessibility_out_of_button
                    }
                    fragment.qrCodeLyt.nextFocusRightId = fragment.qrCodeLyt.id
                }

                // From the title, down and forward go through the redirector, so screen-reader
                // users move from the heading into the scrollable detail items.
                if (needsNestedScroll) {
                    fragment.tvBannerTitle.nextFocusForwardId = R.id.banner_accessibility_out_of_button
                    fragment.tvBannerTitle.nextFocusDownId = R.id.banner_accessibility_out_of_button
                }
            }

            // Bottom layout: the buttons sit in one row, so each visible button routes up to the
            // redirector, and only the first visible one is pinned on the left.
            if (fragment.isBottomLayout) {

                var hasLeft: Boolean = false
                hasLeft = linkButtonFocus(fragment.btnAcceptTV, hasLeft)
                hasLeft = linkButtonFocus(fragment.btnRejectTV, hasLeft)
                hasLeft = linkButtonFocus(fragment.btnManagePrefTV, hasLeft)
                linkButtonFocus(fragment.btnVendorListLinkTV, hasLeft)

                // Pins right focus on the last visible button, checking from the vendor list
                // backward. Example: vendor list GONE and manage preferences visible pins manage
                // preferences.
                when {
                    fragment.btnVendorListLinkTV.visibility == View.VISIBLE ->
                        fragment.btnVendorListLinkTV.nextFocusRightId =
                            fragment.btnVendorListLinkTV.id

                    fragment.btnManagePrefTV.visibility == View.VISIBLE ->
                        fragment.btnManagePrefTV.nextFocusRightId =
                            fragment.btnManagePrefTV.id

                    fragment.btnRejectTV.visibility == View.VISIBLE ->
                        fragment.btnRejectTV.nextFocusRightId =
                            fragment.btnRejectTV.id

                    fragment.btnAcceptTV.visibility == View.VISIBLE ->
                        fragment.btnAcceptTV.nextFocusRightId =
                            fragment.btnAcceptTV.id
                }

                // Down and forward from the close controls lead into the detail pane when it needs
                // focus and no QR code is shown. Otherwise they go to the down redirector, which
                // moves on to the last focused button.
                if (needsNestedScroll && !fragment.isQrCodeVisible()) {
                    fragment.closeIconText.nextFocusDownId = R.id.banner_accessibility_out_of_button
                    fragment.btnCloseText.nextFocusDownId = R.id.banner_accessibility_out_of_button
                    fragment.bannerClose.nextFocusDownId = R.id.banner_accessibility_out_of_button
                    fragment.btnCloseText.nextFocusForwardId = R.id.banner_accessibility_out_of_button
                    fragment.bannerClose.nextFocusForwardId = R.id.banner_accessibility_out_of_button
                    fragment.closeIconText.nextFocusForwardId = R.id.banner_accessibility_out_of_button
                } else if (!hasA11y) {
                    fragment.btnCloseText.nextFocusDownId = R.id.banner_detail_down_focus_redirector
                    fragment.bannerClose.nextFocusDownId = R.id.banner_detail_down_focus_redirector
                    fragment.btnCloseText.nextFocusForwardId = R.id.banner_detail_down_focus_redirector
                    fragment.bannerClose.nextFocusForwardId = R.id.banner_detail_down_focus_redirector
                } else if (hasA11yAndMgr && !fragment.isQrCodeVisible()) {
                    fragment.closeIconText.nextFocusDownId = R.id.banner_detail_down_focus_redirector
                    fragment.btnCloseText.nextFocusDownId = R.id.banner_detail_down_focus_redirector
                    fragment.bannerClose.nextFocusDownId = R.id.banner_detail_down_focus_redirector
                    fragment.btnCloseText.nextFocusForwardId = R.id.banner_detail_down_focus_redirector
                    fragment.bannerClose.nextFocusForwardId = R.id.banner_detail_down_focus_redirector
                    fragment.closeIconText.nextFocusForwardId = R.id.banner_detail_down_focus_redirector
                }

                // With a screen reader and a QR code, down from the QR code goes to the button row
                // through the down redirector.
                if (hasA11yAndMgr && fragment.isQrCodeVisible()) {
                    fragment.qrCodeLyt.nextFocusDownId = R.id.banner_detail_down_focus_redirector
                }

            } else {

                // Side layout: accept is its own fallback, so the chain starts from accept even
                // when it is hidden. Example: accept visible, reject GONE, manage visible and
                // vendor GONE give primaryOrFallback4 = manage preferences.
                val primaryOrFallback1 = pickFocusableButton(
                    fragment.btnAcceptTV,
                    fragment.btnAcceptTV,
                    needsNestedScroll
                )
                val primaryOrFallback2 = pickFocusableButton(
                    fragment.btnRejectTV,
                    primaryOrFallback1,
                    needsNestedScroll
                )
                val primaryOrFallback3 = pickFocusableButton(
                    fragment.btnManagePrefTV,
                    primaryOrFallback2,
                    needsNestedScroll
                )
                val primaryOrFallback4 = pickFocusableButton(
                    fragment.btnVendorListLinkTV,
                    primaryOrFallback3,
                    needsNestedScroll
                )

                // The bottom end of the button column is pinned so down does not leave it. With a
                // screen reader and a visible QR code, the QR code is pinned instead and the last
                // button keeps its default down route.
                if (fragment.isQrCodeVisible()) {
                    if (hasA11y) {
                        fragment.qrCodeLyt.nextFocusDownId = fragment.qrCodeLyt.id
                    } else {
                        primaryOrFallback4.nextFocusForwardId = primaryOrFallback4.id
                        primaryOrFallback4.nextFocusDownId = primaryOrFallback4.id
                    }
                } else {
                    primaryOrFallback4.nextFocusForwardId = primaryOrFallback4.id
                    primaryOrFallback4.nextFocusDownId = primaryOrFallback4.id
                }
            }
        }
        // A visible close icon, a visible close text or a true isVisibleFlag makes a small close
        // control navigable, and that result becomes isScrollable.
        var isSmallCloseNavigable = true
        if (fragment.otBannerUIProperty?.closeButtonProperty?.visibility == View.VISIBLE){
            isSmallCloseNavigable = true 
          } else isSmallCloseNavigable = fragment.otBannerUIProperty?.closeButtonProperty?.closeTextProperty?.visibility() == View.VISIBLE ||
                java.lang.Boolean.parseBoolean(fragment.otBannerUIProperty?.closeButtonProperty?.closeTextProperty?.isVisibleFlag)
        fragment.isScrollable = isSmallCloseNavigable

        // Uses the same "href" check as containsHref, but it is evaluated even when activity is
        // null.
        val isDescriptionNavigable = fragment.otBannerUIProperty?.descriptionProperty?.let {
            it.text != null && it.text!!.contains("href")
        } ?: false

        // False when activity is null, so the pane focusability decision below then depends only
        // on overflow and links.
        val isTalkBackEnabled = fragment.activity?.let { context ->
            fragment.accessibilityHelper != null &&
                    AccessibilityHelper.getAccessibilityManager(context) != null
        } ?: false

        // When no close control, overflow or link exists, the pane is made non-focusable and D-pad
        // focus stays on the buttons. When overflow, links or a screen reader are present, the
        // pane and every detail view become focusable. In any other case focusability is left as
        // it is.
        when {
            !fragment.isScrollable &&
                    !fragment.contentOverflows &&
                    !isDescriptionNavigable -> {
                OTLogger.log(
                    "OTTVBanner",
                    Log.DEBUG,
                    "Banner content is not scrollable, setting focus to button layout ${fragment.isScrollable}"
                )
                fragment.nestedScrollView.isFocusable = false
                fragment.nestedScrollView.isFocusableInTouchMode = false
            }

            fragment.contentOverflows ||
                    isDescriptionNavigable ||
                    isTalkBackEnabled -> {

                fragment.nestedScrollView.apply {
                    isFocusable = true
                    isFocusableInTouchMode = true
                }

                fragment.makeItemsFocusable(fragment.focusableViews)
            }

            else -> return
        }
    }

    /**
     * Down redirector handler: when the redirector gains focus, it sends focus straight back to
     * the button that last held it, using the index kept by onFocusChange.
     */
    private fun forwardFocusFromDownButton(fragment: BannerTVFragment,
                                           v: View,
                                           hasFocus: Boolean) {
        if (hasFocus) {
            OTLogger.log("OTBannerTVFragment", Log.DEBUG,"Forwarding focus from Banner detail page.")
            fragment.focusButton(fragment.lastFocusedButtonIndex)
        }
    }

    /**
     * Performs the same focus-and-announce step as focusFirstDetailItem; restoreFocus posts it
     * when focus should land on the pane's first item.
     */
    private fun focusFirstDetailItemOnOpen(fragment: BannerTVFragment) {
        fragment.firstFocusedDetailViewItem.requestFocus()
        fragment.firstFocusedDetailViewItem.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)

    }

    /**
     * Right redirector handler, reached by pressing right from detail items. In the bottom layout,
     * focus goes first to the QR code when a screen reader is active and the QR code is shown, and
     * otherwise to a visible close control. In all remaining cases it returns to the last focused
     * button.
     */
    private fun forwardFocusFromRightSide(fragment: BannerTVFragment,
                                          v: View,
                                          hasFocus: Boolean) {
        if (hasFocus) {
            OTLogger.log("OTBannerTVFragment", Log.DEBUG,"Forwarding focus to right side of banner view.")
            if (fragment.isBottomLayout) {
                val ctx = fragment.activity
                if (ctx != null && fragment.accessibilityHelper != null &&
                    AccessibilityHelper.getAccessibilityManager(ctx) != null &&
                    fragment.isQrCodeVisible()
                ) {
                    fragment.qrCodeLyt.requestFocus()
                    return
                }
            }

            if (fragment.isBottomLayout && fragment.isCloseVisible()) {
                when {
                    fragment.btnCloseText.visibility == View.VISIBLE ->
                        fragment.btnCloseText.requestFocus()

                    fragment.bannerClose.visibility == View.VISIBLE ->
                        fragment.bannerClose.requestFocus()
                }
                return
            }

            fragment.focusButton(fragment.lastFocusedButtonIndex)
        }
    }

    /**
     * Listener on every detail view: remembers the one that gained focus so later moves back into
     * the pane land on the same item.
     */
    private fun onDetailItemFocus(fragment: BannerTVFragment,
                                      v: View,
                                      hasFocus: Boolean) {
        if (hasFocus) {
            fragment.firstFocusedDetailViewItem = v as TextView
        }
    }
    /**
     * Maps an index from lastFocusedButtonIndex to a view. 0 goes through focusCloseButton, which
     * itself prefers action buttons, and values outside 0 to 4 do nothing.
     */
    fun focusButton(buttonIndex: Int) {
        when (buttonIndex) {
            0 -> {
                // Close button
                otBannerUIProperty?.closeButtonProperty?.let { closeButtonProperty ->
                    focusCloseButton(closeButtonProperty)
                }
            }
            1 -> {
                // Accept
                btnAcceptTV.requestFocus()
            }
            2 -> {
                // Reject
                btnRejectTV.requestFocus()
            }
            3 -> {
                // Manage Preferences
                btnManagePrefTV.requestFocus()
            }
            4 -> {
                // Vendor List
                btnVendorListLinkTV.requestFocus()
            }
        }
    }
    /**
     * A null property leaves the view untouched, and empty text hides it. Otherwise the view is
     * shown, coloured with gray as the fallback, and given link-aware text, but only while
     * activity is set.
     */
    fun applyTextProperty(
        textView: TextView?,
        property: ConsentLabelProperty?
    ) {
        if (property == null) {
            return
        }

        if (property.text.isNullOrEmpty()) {
            textView?.visibility = View.GONE
            return
        }

        textView?.visibility = View.VISIBLE
        textView?.setTextColor(
            ColorParser.getColorOrDefault(Color.GRAY, property.textColor)
        )

        activity?.let { ctx ->
            textView?.let { tv ->
                TextHelper.applyTextWithLinks(ctx, tv, property.text)
            }
        }
    }
    /**
     * Despite its name, it focuses the first visible of accept, reject and manage preferences
     * before any close control. Only when none of those is visible does it fall back to the close
     * icon, then the close text, updating isScrollable to match. Visibility is taken from the
     * parsed properties, not from the views.
     */
    fun focusCloseButton(closeButtonProperty: CloseButtonProperty) {
        if (otBannerUIProperty?.acceptAllButtonProperty?.visibility() == View.VISIBLE) {
            btnAcceptTV.requestFocus()
            return
        }
        when {
            otBannerUIProperty?.rejectAllButtonProperty?.visibility() == View.VISIBLE -> {
                btnRejectTV.requestFocus()
            }

            otBannerUIProperty?.showPreferencesButtonProperty?.visibility() == View.VISIBLE -> {
                btnManagePrefTV.requestFocus()
            }

            closeButtonProperty.visibility == View.VISIBLE -> {
                isScrollable = true
                bannerClose.requestFocus()
            }

            closeButtonProperty.closeTextProperty.visibility() == View.VISIBLE -> {
                isScrollable = true
                btnCloseText.requestFocus()
            }

            else -> {
                isScrollable = false
                return
            }
        }

    }
    /**
     * Walks the list from the end to the start, making each view focusable in both modes and
     * attaching the detail-item listener; the order does not affect the result.
     */
    fun makeItemsFocusable(focusableViews: ArrayList<View>) {
        var i = focusableViews.size
        while (i > 0) {
            focusableViews[i - 1].apply {
                isFocusable = true
                isFocusableInTouchMode = true
                onFocusChangeListener =
                    View.OnFocusChangeListener { v, hasFocus ->
                        onDetailItemFocus(this@BannerTVFragment, v, hasFocus)
                    }
            }
            i -= 1
        }
    }
    /**
     * On focus, the icon is restyled only when both the icon colour and the focus colour are set.
     * On blur it is restored every time, and the icon's text label takes the description text
     * colour.
     */
    fun updateCloseIcon(
        hasFocus: Boolean,
        buttonProperty: ButtonUIProperty
    ) {
        val textColor = otBannerUIProperty?.descriptionProperty?.textColor

        if (hasFocus) {
            val iconsAvailable = !CommonUtils.isEmpty(buttonProperty.iconColor) &&
                    !CommonUtils.isEmpty(buttonProperty.iconFocusColor)

            if (iconsAvailable) {
                TvUtils.setCloseIconProperties(
                    true,
                    buttonProperty,
                    bannerClose,
                    textColor
                )
            }
        } else {
            TvUtils.setCloseIconProperties(
                false,
                buttonProperty,
                bannerClose,
                textColor
            )
            closeIconText.setTextColor(Color.parseColor(textColor))
        }
    }
    /**
     * Must run after every view is bound in onCreateView, because all of these properties are
     * lateinit. Action buttons and close controls get this fragment as key and focus listener, and
     * the three redirectors get lambdas.
     */
    fun setKeyListeners() {
        btnAcceptTV.setOnKeyListener(this)
        btnRejectTV.setOnKeyListener(this)
        btnManagePrefTV.setOnKeyListener(this)
        bannerClose.setOnKeyListener(this)
        btnVendorListLinkTV.setOnKeyListener(this)
        btnCloseText.setOnKeyListener(this)
        qrCode.setOnKeyListener(this)
        qrCodeText.setOnKeyListener(this)
        nestedScrollView.setOnKeyListener(this)
        closeLayout.setOnKeyListener(this)

        closeLayout.onFocusChangeListener = this
        btnAcceptTV.onFocusChangeListener = this
        btnRejectTV.onFocusChangeListener = this
        btnManagePrefTV.onFocusChangeListener = this
        btnVendorListLinkTV.onFocusChangeListener = this
        btnCloseText.onFocusChangeListener = this
        bannerClose.onFocusChangeListener = this
        downButtonRedirectorView.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            forwardFocusFromDownButton(this@BannerTVFragment, v, hasFocus)
        }
        rightFocusRedirectorView.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                forwardFocusFromRightSide(this@BannerTVFragment, v, hasFocus)
            }
        movingFocusFromButtonView.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                onMovingFocusFromButton(this@BannerTVFragment, v, hasFocus)
            }
    }


    /**
     * retainInstance keeps this fragment object across configuration changes, so fields such as
     * focusableViews outlive a recreated view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        activity = getActivity()
    }

    /**
     * Refreshes the cached activity on every attach, so a retained instance attached to a new host
     * refers to the new activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = getActivity()
    }


    /**
     * Binds the views, parses properties, styles the banner through applyUIProperties and then
     * wires the left and right focus of the detail views; that wiring needs isBottomLayout and
     * close visibility, which applyUIProperties sets.
     */
    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Relies on activity already being cached by onCreate or onAttach; the non-null assertion
        // throws otherwise.
        val context = activity!!
        val layoutRes = R.layout.fragment_ot_tv_banner
        // In TV mode the inflater is cloned with the TV theme, so the layout picks up TV styles
        // without changing the host's theme.
        val themedInflater = if (CommonUtils.isTvMode(context)) {
            val themeRes = R.style.OTTVTheme
            layoutInflater.cloneInContext(ContextThemeWrapper(context, themeRes))
        } else {
            layoutInflater
        }

        val root = themedInflater.inflate(layoutRes, viewGroup, false)

        // Replaces the default-constructed property model with parsed data before any view is
        // styled.
        otBannerUIProperty = CmpVendorParser(22, activity!!).parse(false)

        // Cleared because a retained instance can run onCreateView again; without this the list
        // would keep views from the previous hierarchy.
        focusableViews.clear()
        nestedScrollView = root.findViewById(R.id.banner_detail_pane_tv)
        // Add order defines the order in focusableViews: the pane first, then the text views from
        // top to bottom.
        focusableViews.add(nestedScrollView)
        bannerDescriptionTextAfterTitle = root.findViewById(R.id.banner_ad_after_title_tv)
        focusableViews.add(bannerDescriptionTextAfterTitle)
        tvBannerDesc = root.findViewById(R.id.banner_desc_tv)
        focusableViews.add(tvBannerDesc)
        bannerDescriptionTextAfterDesc = root.findViewById(R.id.banner_ad_after_desc_tv)
        focusableViews.add(bannerDescriptionTextAfterDesc)
        iabTitle = root.findViewById(R.id.banner_iab_title_tv)
        focusableViews.add(iabTitle)
        iabDesc = root.findViewById(R.id.banner_iab_desc_tv)
        focusableViews.add(iabDesc)
        bannerDescriptionTextAfterDPD = root.findViewById(R.id.banner_ad_after_dpd_tv)
        focusableViews.add(bannerDescriptionTextAfterDPD)
        btnAcceptTV = root.findViewById(R.id.btn_accept_TV)
        btnRejectTV = root.findViewById(R.id.btn_reject_TV)
        btnManagePrefTV = root.findViewById(R.id.btn_mp_TV)
        tvBannerTitle = root.findViewById(R.id.banner_title_tv)
        bannerBGLayout = root.findViewById(R.id.ot_banner_main)
        bannerClose = root.findViewById(R.id.tv_close_banner)
        bannerLogo = root.findViewById(R.id.ot_tv_banner_logo)
        btnVendorListLinkTV = root.findViewById(R.id.btn_VL_link_TV)
        btnCloseText = root.findViewById(R.id.tv_close_banner_text)
        buttonLayoutBottom = root.findViewById(R.id.button_layout_bottom)
        linearLayoutButtonRight = root.findViewById(R.id.button_layout)
        qrCodeLyt = root.findViewById(R.id.tv_qr_code_banner)
        qrCode = root.findViewById(R.id.qrcode_img_tv_banner)
        qrCodeText = root.findViewById(R.id.tv_qr_code_text_banner)
        closeLayout = root.findViewById(R.id.tv_close_frame)
        closeIconText = root.findViewById(R.id.ot_tv_close_icon_text)
        downButtonRedirectorView = root.findViewById(R.id.banner_detail_down_focus_redirector)
        rightFocusRedirectorView = root.findViewById(R.id.banner_accessibility_focus_bridge_right)
        movingFocusFromButtonView = root.findViewById(R.id.banner_accessibility_out_of_button)
        progressBar = root.findViewById(R.id.ot_progress_banner)
        setKeyListeners()

        // The argument may be absent, and then focusedButtonArg keeps its current value, which
        // starts at 0.
        if (arguments != null && requireArguments().containsKey("OT_TV_FOCUSED_BTN")) {
            focusedButtonArg = requireArguments().getInt("OT_TV_FOCUSED_BTN")
        }
        // Created before applyUIProperties because the accessibility checks there treat a null
        // helper as no screen reader.
        accessibilityHelper = AccessibilityHelper()
        applyUIProperties()

        // The title never hands focus left, and hands it right only when a close control is
        // visible.
        tvBannerTitle.nextFocusLeftId = tvBannerTitle.id
        if (!isCloseVisible()) {
            tvBannerTitle.nextFocusRightId = tvBannerTitle.id
        }

        // Side layout, or a visible close control in the bottom layout: right goes to the right
        // redirector. Bottom layout without close controls: right is pinned on each view, unless a
        // screen reader is active and a QR code is shown.
        for (view in focusableViews) {
            if (!isBottomLayout) {
                view.nextFocusRightId = R.id.banner_accessibility_focus_bridge_right
                continue
            }

            if (isCloseVisible()) {
                view.nextFocusRightId = R.id.banner_accessibility_focus_bridge_right
                continue
            }

            val manager: AccessibilityManager? = if (accessibilityHelper != null) {
                AccessibilityHelper.getAccessibilityManager(activity!!)
            } else {
                null
            }

            if (manager == null || !isQrCodeVisible()) {
                view.nextFocusRightId = view.id
            } else {
                view.nextFocusRightId = R.id.banner_accessibility_focus_bridge_right
            }
        }

        // Left is pinned on every detail view, so the D-pad cannot move focus out of the pane to
        // the left.
        for (view in focusableViews) {
            view.nextFocusLeftId = view.id
        }
        root.accessibilityDelegate = BannerAccessibilityDelegate()
        return root
    }
    /**
     * For each action button, gaining focus records its index for the redirectors, and both
     * gaining and losing focus reapply the styling of its state.
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (view.id == R.id.btn_accept_TV) {
            if (hasFocus) {
                lastFocusedButtonIndex = 1
            }
            TvUtils.applyFocusState(hasFocus, btnAcceptTV, otBannerUIProperty?.acceptAllButtonProperty)
        }

        if (view.id == R.id.btn_reject_TV) {
            if (hasFocus) {
                lastFocusedButtonIndex = 2
            }
            TvUtils.applyFocusState(hasFocus, btnRejectTV, otBannerUIProperty?.rejectAllButtonProperty)
        }

        if (view.id == R.id.btn_mp_TV) {
            if (hasFocus) {
                lastFocusedButtonIndex = 3
            }
            TvUtils.applyFocusState(hasFocus, btnManagePrefTV, otBannerUIProperty?.showPreferencesButtonProperty)
        }

        if (view.id == R.id.btn_VL_link_TV) {
            if (hasFocus) {
                lastFocusedButtonIndex = 4
            }
            TvUtils.applyFocusState(hasFocus, btnVendorListLinkTV, otBannerUIProperty?.vendorListButtonProperty)
        }

        // A missing close text property ends the method early. When isVisibleFlag parses false the
        // close text is styled as a button; otherwise it gets link-style focus colours against the
        // banner background.
        if (view.id == R.id.tv_close_banner_text) {
            val uiProperty = otBannerUIProperty?.closeButtonProperty
            val closeProperty = uiProperty?.closeTextProperty

            if (closeProperty == null) {
                return
            }

            if (!java.lang.Boolean.parseBoolean(closeProperty.isVisibleFlag)) {
                TvUtils.applyFocusState(hasFocus, btnCloseText, closeProperty)
            } else {
                TvUtils.applyCloseButtonFocus(
                    hasFocus,
                    btnCloseText,
                    closeProperty,
                    otBannerUIProperty?.closeButtonProperty?.textColor,
                    otBannerUIProperty?.backgroundColor
                )
            }
        }

        // The close icon takes its focus colours from the accept-all button property, the same one
        // used for its first styling in applyUIProperties.
        if (view.id == R.id.tv_close_banner) {
            val closeIconProperty = otBannerUIProperty?.acceptAllButtonProperty
            closeIconProperty?.let {
                updateCloseIcon(hasFocus, it)
            }
        }
    }

    /**
     * Checks the views themselves, so the result is only meaningful after applyUIProperties has
     * set their visibility.
     */
    fun isCloseVisible(): Boolean {
        return (btnCloseText.visibility == View.VISIBLE ||
                bannerClose.visibility == View.VISIBLE)
    }

    fun isQrCodeVisible(): Boolean {
        return qrCodeLyt.visibility == View.VISIBLE
    }

    /**
     * D-pad left on an action button or close control reports a code to listener; codes 11 to 16
     * are fixed per view. Only the vendor list button consumes the event. For the others false is
     * returned, so the normal left focus move also happens.
     */
    override fun onKey(view: View, i: Int, event: KeyEvent): Boolean {
        if (view.id == R.id.btn_accept_TV &&
            TvUtils.getKeyAction(i, event) == KeyEvent.KEYCODE_DPAD_LEFT
        ) {
            listener?.onTvAction(11)
        }

        if (view.id == R.id.btn_reject_TV &&
            TvUtils.getKeyAction(i, event) == KeyEvent.KEYCODE_DPAD_LEFT
        ) {
            listener?.onTvAction(12)
        }

        if (view.id == R.id.btn_mp_TV &&
            TvUtils.getKeyAction(i, event) == KeyEvent.KEYCODE_DPAD_LEFT
        ) {
            listener?.onTvAction(14)
        }

        if (view.id == R.id.tv_close_banner &&
            TvUtils.getKeyAction(i, event) == KeyEvent.KEYCODE_DPAD_LEFT
        ) {
            listener?.onTvAction(13)
        }

        if (view.id == R.id.tv_close_banner_text &&
            TvUtils.getKeyAction(i, event) == KeyEvent.KEYCODE_DPAD_LEFT
        ) {
            listener?.onTvAction(16)
        }

        if (view.id == R.id.btn_VL_link_TV &&
            TvUtils.getKeyAction(i, event) == KeyEvent.KEYCODE_DPAD_LEFT
        ) {
            listener?.onTvAction(15)
            return true
        }

        return false
    }


    /**
     * Interrupting the accessibility manager stops speech that is still in progress when the
     * banner pauses; any exception is logged and not rethrown.
     */
    override fun onPause() {
        super.onPause()
        try {
            val context = activity
            if (context != null && accessibilityHelper != null) {
                val manager = AccessibilityHelper.getAccessibilityManager(context)
                if (manager != null && manager.isEnabled) {
                    manager.interrupt()
                }
            }
        } catch (e: Exception) {
            DebugLogger.log(
                e,
                StringBuilder("Error stopping accessibility reading: "),
                Log.ERROR,
                "OTBannerTVFragment"
            )
        }
    }

    /**
     * First, scanning from the end, it finds the last visible view whose parent is visible or is
     * not a ViewGroup. Down and forward from that view go to the down redirector in the bottom
     * layout, or stay on the view otherwise. A RecyclerView stops the scan with no change. Then
     * the forward scan picks the first visible TextView with a visible parent as the pane's entry
     * item.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var i = focusableViews.size
        while (true) {
            if (i <= 0) break
            val current: View? = focusableViews.get(i - 1)
            if (current!!.visibility == View.VISIBLE) {
                OTLogger.log(
                    "pcTvDownFocusLockedView",
                    Log.DEBUG, "OTBannerTVFragment" + "Locking the Focus to the last visible item " + i
                )
                OTLogger.log(
                    "pcTvDownFocusLockedView",
                    Log.DEBUG, "OTBannerTVFragment" + "Locking the Focus to the last visible item " + current::class.java.name
                )
                if (current is RecyclerView) {
                    break
                }

                // Example: if the text after DPD is GONE and iabDesc is visible inside a visible
                // parent, iabDesc receives the pinned down route.
                val parentView: ViewParent? = current.parent
                if (parentView !is ViewGroup || parentView.visibility == View.VISIBLE) {
                    OTLogger.log(
                        "pcTvDownFocusLockedView",
                        Log.DEBUG, "OTBannerTVFragment" + "Locked the Focus to the last visible item confirmed " + ", view : " + current::class.java.name
                    )
                    if (isBottomLayout) {
                        current.nextFocusDownId = R.id.banner_detail_down_focus_redirector
                        current.nextFocusForwardId = R.id.banner_detail_down_focus_redirector

                    } else {
                        current.nextFocusDownId = current.id
                        current.nextFocusForwardId = current.id
                    }
                    break
                }
            }
            i--
        }

        for (index in 0 until focusableViews.size) {
            val viewAtIndex = focusableViews[index]
            if (viewAtIndex!!.visibility == View.VISIBLE) {
                OTLogger.log(
                    "pcTvDownFocusLockedView",
                    Log.DEBUG, "OTBannerTVFragment" + "Checking the first visible item " + index
                )
                OTLogger.log(
                    "pcTvDownFocusLockedView",
                    Log.DEBUG, "OTBannerTVFragment" + "Checking the first visible item " + viewAtIndex::class.java.name
                )
                // The scroll pane at index 0 is not a TextView and is skipped. A TextView whose
                // ViewGroup parent is hidden is passed over even when the view itself is visible.
                if (viewAtIndex is TextView) {
                    val textViewAtIndex = viewAtIndex
                    val parentView = textViewAtIndex.parent
                    if (parentView is ViewGroup && parentView.visibility != View.VISIBLE) {
                        continue
                    }
                    OTLogger.log(
                        "pcTvDownFocusLockedView",
                        Log.DEBUG, "OTBannerTVFragment" + "First visible view "+ ", view : " + textViewAtIndex::class.java.name
                    )
                    firstFocusedDetailViewItem = textViewAtIndex
                    break
                }
            }
        }

        // Only the default entry announces the banner, as the title followed by ". " and the
        // accessibility description; entries with a focus argument skip it.
        if (focusedButtonArg == 0) {
            (activity)?.let {
                AccessibilityHelper.announce(
                    it,
                    StringBuilder()
                        .append(tvBannerTitle.text).append(". ")
                        .append(otBannerUIProperty?.accessibilityDescription)
                        .toString()
                )
            }
        }
    }

    /**
     * Values other than 1 and 2 leave focus unchanged. For 1, shouldFocusDetail makes the next
     * move out of the buttons land on the pane.
     */
    fun focusDefaultButton() {
        when (focusedButtonArg) {
            1 -> {
                shouldFocusDetail = true
                btnManagePrefTV.requestFocus()
            }
            2 -> {
                btnVendorListLinkTV.requestFocus()
            }
        }
    }

    /**
     * Focus goes to the close icon, or else the close text, only when nothing overflows, the
     * description has no link and no accessibility manager can be obtained. Otherwise the pane or
     * its first item takes focus, and without close controls nothing is focused.
     */
    fun restoreFocus() {
        var shouldFocusButtons = false

        if (!contentOverflows) {
            val desc = otBannerUIProperty?.descriptionProperty

            if (desc != null && desc.text?.contains("href") == true) {
                shouldFocusButtons = false
            } else {
                val manager: AccessibilityManager? = if (accessibilityHelper != null) {
                    AccessibilityHelper.getAccessibilityManager(activity!!)
                } else {
                    null
                }
                // A null manager means no screen reader, so with static text there is nothing in
                // the pane worth focusing.
                shouldFocusButtons = manager == null
            }
        }

        if (shouldFocusButtons) {
            val bannerClose = bannerClose
            if (bannerClose.visibility == View.VISIBLE) {
                bannerClose.requestFocus()
                return
            }

            val btnCloseText = btnCloseText
            if (btnCloseText.visibility == View.VISIBLE) {
                btnCloseText.requestFocus()
            }
            return
        }
        // Consumes the one-shot flag; otherwise posting waits for pending layout before the first
        // detail item is focused and announced.
        if (shouldFocusDetail) {
            shouldFocusDetail = false
            nestedScrollView.requestFocus()
        } else {
            nestedScrollView.post {
               focusFirstDetailItemOnOpen(this)
            }
        }
    }

    /**
     * Sets isBottomLayout and moves the buttons before any focus decision, styles every part from
     * otBannerUIProperty, chooses the initial focus, posts configureFocusOrder and installs
     * accessibility delegates. onCreateView calls it after all views are bound.
     */
    fun applyUIProperties() {
        if (otBannerUIProperty?.buttonLayoutPosition.equals("bottom", ignoreCase = true)) {
            isBottomLayout = true
            buttonLayoutBottom.visibility = View.VISIBLE

            // Button layout params for bottom layout (full width)
            val buttonParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                weight = 1f
                // Each of the first three buttons gets a 12 px right margin as a gap, and the
                // vendor list link uses zero margins because it is last in the row. All four share
                // weight 1 across the width.
                setMargins(0, 0, 12, 0)
                gravity = Gravity.CENTER_VERTICAL
            }
            val buttonParamsLinks = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                weight = 1f
                setMargins(0, 0, 0, 0)
                gravity = Gravity.CENTER_VERTICAL
            }
            // Each button is removed from the side container before being added to the bottom row,
            // because addView throws when the child still has a parent.
            linearLayoutButtonRight.removeView(btnAcceptTV)
            linearLayoutButtonRight.removeView(btnRejectTV)
            linearLayoutButtonRight.removeView(btnManagePrefTV)
            linearLayoutButtonRight.removeView(btnVendorListLinkTV)
            buttonLayoutBottom.addView(btnAcceptTV, buttonParams)
            buttonLayoutBottom.addView(btnRejectTV, buttonParams)
            buttonLayoutBottom.addView(btnManagePrefTV, buttonParams)
            buttonLayoutBottom.addView(btnVendorListLinkTV, buttonParamsLinks)
        } else {
            buttonLayoutBottom.visibility = View.GONE
            linearLayoutButtonRight.visibility = View.VISIBLE
        }

        applyTextProperty(tvBannerTitle, otBannerUIProperty?.titleProperty)
        applyTextProperty(tvBannerDesc, otBannerUIProperty?.descriptionProperty)
        applyTextProperty(iabTitle, otBannerUIProperty?.iabTitleProperty)
        applyTextProperty(iabDesc, otBannerUIProperty?.iabDescriptionProperty)

        // The additional description is shown only when its text is non-empty and showFlag is
        // "true", ignoring case. "AfterTitle" and "AfterDPD" choose their slots, and any other
        // position, including null, uses the slot after the description.
        val basePosition = otBannerUIProperty?.additionalDescriptionPosition
        otBannerUIProperty?.additionalDescriptionProperty?.run {
            if (!CommonUtils.isEmpty(text) && "true".equals(showFlag, true)) {
                val targetTextView = when (basePosition) {
                    "AfterTitle" -> bannerDescriptionTextAfterTitle
                    "AfterDPD" -> bannerDescriptionTextAfterDPD
                    else -> bannerDescriptionTextAfterDesc
                }
                targetTextView.visibility = View.VISIBLE
                targetTextView.setTextColor(Color.parseColor(textColor))
                activity?.let { ctx ->
                    TextHelper.applyTextWithLinks(ctx, targetTextView, text)
                }
            }
        }


        otBannerUIProperty?.let { uiProp ->

            if (uiProp.logoProperty.isEnabled) {
                // Reads the offline-data flag from the preferences of the active profile
                val context: Context? = activity
                // With the CMP flow, the offline flag comes from CmpConfig. Otherwise it is read
                // from whichever preferences the multi-profile flags select.
                val loadOfflineDataOn: Boolean = if (CmpConfig.isCmpEnabled) {
                    CmpConfig.isOfflineDataLoaded(context)
                } else {
                    val sharedPreferences = context!!.getSharedPreferences(
                        "com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER",
                        0
                    )
                    OTLogger.log("OTCMP", Log.ERROR, "OTT_DEFAULT_USER called with cmp flow, check the flow")
                    val cmpEnabled = CmpConfig.isCmpEnabled
                    val isMultiProfile: Boolean
                    val cmpProfilePreferences: SharedPreferences?
                    val profilePreferences: SharedPreferences?
                    if (cmpEnabled && ProfileFlagHelper.readBoolean(
                            false,
                            SharedPreferencesProvider(
                                context,
                                if (cmpEnabled) ".OT_CMP_DEFAULT_USER" else "OTT_DEFAULT_USER",
                                0
                            ).getPreferences(),
                            "OT_ENABLE_MULTI_PROFILE"
                        )
                    ) {
                        // In multi-profile mode the active profile id is read from the
                        // default-user preferences, with an empty string as the default when none
                        // is stored.
                        val activeProfileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                        OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
                        cmpProfilePreferences = MultiProfilePreferences(context, sharedPreferences, activeProfileId)
                        profilePreferences = null
                        isMultiProfile = true
                    } else if (ProfileFlagHelper.readBoolean(
                            false,
                            SharedPreferencesProvider(
                                context,
                                if (CmpConfig.isCmpEnabled) ".OT_CMP_DEFAULT_USER" else "OTT_DEFAULT_USER",
                                0
                            ).getPreferences(),
                            "OT_ENABLE_MULTI_PROFILE"
                        )
                    ) {
                        val activeProfileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                        profilePreferences = ProfilePreferences(context, sharedPreferences, activeProfileId)
                        cmpProfilePreferences = null
                        isMultiProfile = true
                    } else {
                        cmpProfilePreferences = null
                        profilePreferences = null
                        isMultiProfile = false
                    }

                    // This block resolves the profile storage name, where a null name falls back
                    // to the default storage name. It then opens editors on both preference files
                    // without writing any values.
                    val cmpSharedPreferences = context.getSharedPreferences(
                        "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                        0
                    )
                    val cmpEnabledForProfile = CmpConfig.isCmpEnabled
                    if (cmpEnabledForProfile && ProfileFlagHelper.readBoolean(
                            false,
                            SharedPreferencesProvider(
                                context,
                                if (cmpEnabledForProfile) ".OT_CMP_DEFAULT_USER" else "OTT_DEFAULT_USER",
                                0
                            ).getPreferences(),
                            "OT_ENABLE_MULTI_PROFILE"
                        )
                    ) {
                        val activeProfileId = cmpSharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                        val builder = ProfileLogHelper.logAndBuild(
                            "activeprofileId = ",
                            activeProfileId,
                            Log.DEBUG,
                            "OTCMP",
                            "com.lansano.otpublishers.headless.preference.OT_CMP_USER."
                        )
                        val profileManager = ProfileManager(context)
                        val storageName = profileManager.getStorageName(activeProfileId)
                        val profileSharedPreferences = context.getSharedPreferences(
                            builder.append(storageName ?: profileManager.getDefaultStorageName()).toString(),
                            0
                        )
                        cmpSharedPreferences.edit()
                        profileSharedPreferences.edit()
                    } else if (ProfileFlagHelper.readBoolean(
                            false,
                            SharedPreferencesProvider(
                                context,
                                if (CmpConfig.isCmpEnabled) ".OT_CMP_DEFAULT_USER" else "OTT_DEFAULT_USER",
                                0
                            ).getPreferences(),
                            "OT_ENABLE_MULTI_PROFILE"
                        )
                    ) {
                        val activeProfileId = cmpSharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                        val builder = StringBuilder("com.lansano.otpublishers.headless.preference.OTT_USER_")
                        val profileManager = ProfileManager(context)
                        val storageName = profileManager.getStorageName(activeProfileId)
                        val profileSharedPreferences = context.getSharedPreferences(
                            builder.append(storageName ?: profileManager.getDefaultStorageName()).toString(),
                            0
                        )
                        cmpSharedPreferences.edit()
                        profileSharedPreferences.edit()
                    }

                    (if (CmpConfig.isCmpEnabled && isMultiProfile) cmpProfilePreferences
                    else if (isMultiProfile) profilePreferences
                    else sharedPreferences)!!.getBoolean("OTT_LOAD_OFFLINE_DATA", false)
                }
                // Offline data uses the logo drawable supplied through otConfiguration, and
                // nothing is set when it has none.
                if (loadOfflineDataOn) { // Load static image offline
                    otConfiguration?.let { config ->
                        if(config.pcLogo != null){
                        bannerLogo.setImageDrawable(otConfiguration?.pcLogo)
                            }
                    }
                } else {
                    // isConnected turns false only when NetworkHelper reports a network and the
                    // active NetworkInfo is missing or not connecting; otherwise the remote logo
                    // is loaded.
                    var isConnected = true
                    if (NetworkHelper.isNetworkAvailable(activity)) {
                        val activeNetworkInfo: NetworkInfo? =
                            (activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                                .activeNetworkInfo
                        isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
                        NetworkLogHelper.log("isConnected = ", isConnected, Log.INFO, "NWUtils")
                    }
                    if (!isConnected) {
                        otConfiguration?.let { config ->
                            if(config.pcLogo != null){
                              bannerLogo.setImageDrawable(otConfiguration!!.pcLogo)
                             }

                        }
                    } else {

                        val imageUrl = uiProp.logoProperty.url()

                        // A malformed logo URL is logged and gives a null proxy URL, and the
                        // loader still receives the original imageUrl.
                        val proxyUrl = try {
                            OTCustomConfigurator.getProxyDomainURLString(
                                OTProxyType.BannerLogo(URL(imageUrl))
                            )
                        } catch (e: MalformedURLException) {
                            OTLogger.log("TV_BANNER", Log.ERROR, "Error while fetching Banner Logo using proxy" + e.message)
                            null
                        }
                        ImageLoader.loadImage(
                            R.drawable.ot_banner_logo_placeholder,
                            10000,
                            bannerLogo,
                            proxyUrl,
                            imageUrl,
                            "Banner"
                        )
                    }
                }
            }

            // Applying background color
            bannerBGLayout.setBackgroundColor(Color.parseColor(uiProp.backgroundColor))

            // Changing the buttonLayout background color
            buttonLayoutBottom.setBackgroundColor(Color.parseColor(uiProp.backgroundColor))

            // Applying button properties
            TvUtils.applyButtonProperties(uiProp.acceptAllButtonProperty, btnAcceptTV)
            TvUtils.applyButtonProperties(uiProp.rejectAllButtonProperty, btnRejectTV)
            TvUtils.applyButtonProperties(uiProp.showPreferencesButtonProperty, btnManagePrefTV)
            uiProp.vendorListButtonProperty?.let { vlButtonProperty ->
                TvUtils.applyButtonProperties(vlButtonProperty, btnVendorListLinkTV)
            }

            val closeButtonProperty = uiProp.closeButtonProperty
            // Gives the close icon its unfocused styling up front, before it ever receives focus.
            updateCloseIcon(false, uiProp.acceptAllButtonProperty)
            // The close frame is shown when close text is visible, the close is shown as a link,
            // or the icon is visible; the icon and its text label follow the icon property
            // separately.
            if (closeButtonProperty.closeTextProperty?.visibility() == View.VISIBLE ||
                closeButtonProperty.showAsLink ||
                closeButtonProperty.closeIconProperty.visibility == View.VISIBLE
            ) {
                closeLayout.visibility = View.VISIBLE
            } else{
                closeLayout.visibility = View.GONE
            }
            closeIconText.text = closeButtonProperty.closeIconProperty.text()
            bannerClose.visibility = closeButtonProperty.closeIconProperty.visibility
            closeIconText.visibility = closeButtonProperty.closeIconProperty.visibility
            bannerClose.contentDescription = closeButtonProperty.closeIconProperty.text()
            // Close text is shown only when non-empty. It is styled as a full button, or when
            // showAsLink is set only its label colour is applied against the banner background.
            if (!CommonUtils.isEmpty(closeButtonProperty.closeTextProperty.text())) {
                btnCloseText.text = closeButtonProperty.closeTextProperty.text()
                btnCloseText.visibility = View.VISIBLE
                if (!closeButtonProperty.showAsLink) {
                    TvUtils.applyButtonProperties(closeButtonProperty.closeTextProperty, btnCloseText)
                } else {
                    val labelColor = closeButtonProperty.closeTextProperty.labelColor()
                    TvUtils.applyButtonLabel(btnCloseText, labelColor, uiProp.backgroundColor)
                }
            }


            // Any exception while building the QR code is logged, and the rest of the method still
            // runs.
            try {
                val property: PolicyLinkProperty = uiProp.policyLinkProperty

                val url = property.url
                // The QR code needs an enabled flag, a non-empty URL and permission from
                // MobileDataUtils for "OT_BANNER"; otherwise the QR block is hidden.
                val shouldShowQr = StringBoolParser.parse(property.enabledFlag) &&
                        !CommonUtils.isEmpty(url) &&
                        MobileDataUtils.isAllowed(getActivity(), "OT_BANNER")

                qrCodeLyt.visibility = if (shouldShowQr) View.VISIBLE else View.GONE
                if (shouldShowQr) {
                    val ctx = activity
                    if (ctx != null && accessibilityHelper != null &&
                        AccessibilityHelper.getAccessibilityManager(ctx) != null
                    ) {
                        // With a screen reader, the QR block becomes focusable and reported to
                        // accessibility so it can be read aloud.
                        qrCodeLyt.isFocusable = true
                        qrCodeLyt.isFocusableInTouchMode = true
                        qrCodeLyt.importantForAccessibility =
                            View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    }

                    // The side button container is made visible as well, so the QR code can show
                    // even in the bottom layout.
                    linearLayoutButtonRight.visibility = View.VISIBLE
                    getActivity()?.let { hostActivity ->
                        OTQRCodeUtils.generate(
                            url,
                            hostActivity,
                            uiProp.backgroundColor,
                            uiProp.descriptionProperty.textColor,
                            qrCode
                        )
                    }

                    property.labelProperty.text?.takeUnless { CommonUtils.isEmpty(it) }?.let {
                        qrCodeText.text = it // Set label if Available
                    }

                    uiProp.descriptionProperty.textColor?.takeUnless { CommonUtils.isEmpty(it) }?.let {
                        qrCodeText.setTextColor(Color.parseColor(it))
                    }

                    // The accessibility label replaces "<X>", ignoring case, with the QR caption.
                    // Example: "Scan <X>" with caption "privacy" gives "Scan privacy".
                    qrCodeText.text?.toString()?.let { label ->
                        qrCodeLyt.contentDescription =
                            uiProp.qrCodeAriaLabel.replace("<X>", label, ignoreCase = true)
                    }
                }
            } catch (e: Exception) {
                ErrorHelper.logError("setQRCodeIfConfigured() : ", e, Log.ERROR, "TV_BANNER")
            }

            // Sets the first focus from the argument: 0 uses the focusCloseButton preference
            // order, and other values use focusDefaultButton.
            if (focusedButtonArg == 0) {
                focusCloseButton(closeButtonProperty)
            } else {
                focusDefaultButton()
            }
        }

        // Posted so it runs after the pane and texts are measured; configureFocusOrder depends on
        // those heights.
        nestedScrollView.post {
            configureFocusOrder(this@BannerTVFragment)
        }

        // When a screen reader is active, initial focus is requested again, and the title texts
        // are marked as headings so screen readers can move between them.
        val ctx = activity
        if (ctx != null && accessibilityHelper != null &&
            AccessibilityHelper.getAccessibilityManager(ctx) != null
        ) {
            // Attempting to focus on the close button property depending on the
            // Initial focus arg.
            if (focusedButtonArg == 0) {
                otBannerUIProperty?.let { uiProp ->
                        uiProp.closeButtonProperty?.let { initialCloseProp ->
                        focusCloseButton(initialCloseProp)
                    }
                }
            } else {
                focusDefaultButton()
            }
            ViewCompat.setAccessibilityHeading(iabTitle, true)
            ViewCompat.setAccessibilityHeading(tvBannerTitle, true)
            if (tvBannerTitle.visibility == View.VISIBLE) {
                tvBannerTitle.isFocusableInTouchMode = true;
                tvBannerTitle.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            }
        }

        // Each action button and close control gets its own delegate, built with this fragment, to
        // customise what accessibility services receive.
        btnManagePrefTV.accessibilityDelegate =
            ManagePrefAccessibilityDelegate(this)
        btnAcceptTV.accessibilityDelegate =
            AcceptAccessibilityDelegate(this)
        btnRejectTV.accessibilityDelegate =
            RejectAccessibilityDelegate(this)
        btnVendorListLinkTV.accessibilityDelegate =
            VendorListAccessibilityDelegate(this)
        btnCloseText.accessibilityDelegate =
            CloseTextAccessibilityDelegate(this)
        bannerClose.accessibilityDelegate =
            BannerCloseAccessibilityDelegate(this)
    }

    /**
     * Hiding the progress indicator can run before onCreateView binds it; the lateinit access then
     * throws, and the exception is logged instead of crashing.
     */
    fun hideProgressBar() {
        try {
            progressBar.visibility = View.GONE
        } catch (e: Exception) {
            DebugLogger.log(
                e,
                StringBuilder("Error hiding progress bar: "),
                Log.ERROR,
                "OTBannerTVFragment"
            )
        }
    }
}
