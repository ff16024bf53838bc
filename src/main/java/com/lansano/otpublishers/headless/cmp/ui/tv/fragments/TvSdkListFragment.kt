/*
 * Shows a full-screen TV bottom sheet that lists SDKs, with a detail pane that shows the chosen
 * SDK. onCreateView reads the vendor-list UI JSON and the stored vendor data from the active
 * profile's preferences. It then styles the controls from the shared static pcProperty, builds
 * SdkListAdapter and opens the first filtered entry in a TvSdkDetailFragment. D-pad input from the
 * back, filter, alphabet, action and close controls arrives in onKey, and onFocusChange restyles
 * those controls as focus moves. The alphabet ranges and selected purposes are kept in fields and
 * pushed into the adapter; each change re-filters the list and reopens the detail pane for the
 * first remaining row. Invisible bridge views forward focus between the list, the detail pane and
 * the buttons when AccessibilityHelper requires them.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lansano.otpublishers.headless.Internal.CommonUtils
import com.lansano.otpublishers.headless.Internal.Event.OTEventListener2
import com.lansano.otpublishers.headless.Internal.Helper.ExceptionLogger
import com.lansano.otpublishers.headless.Internal.Helper.ProfileFlagHelper
import com.lansano.otpublishers.headless.Internal.Helper.PurposeConsentHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.SharedPreferencesProvider
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.UI.Helper.DialogHelper
import com.lansano.otpublishers.headless.UI.Helper.TvUtils
import com.lansano.otpublishers.headless.UI.TVUI.datautils.TVDataHolder
import com.lansano.otpublishers.headless.UI.TVUI.datautils.TVDataUtils
import com.lansano.otpublishers.headless.UI.TVUI.datautils.TVUIDataManager
import com.lansano.otpublishers.headless.UI.UIProperty.ButtonUIProperty
import com.lansano.otpublishers.headless.UI.UIProperty.CloseButtonProperty
import com.lansano.otpublishers.headless.UI.UIProperty.MenuProperty
import com.lansano.otpublishers.headless.UI.UIProperty.PcUIProperty
import com.lansano.otpublishers.headless.UI.UIProperty.VendorListProperty
import com.lansano.otpublishers.headless.UI.mobiledatautils.MobileDataUtils
import com.lansano.otpublishers.headless.accessibility.AccessibilityHelper
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.CmpVendorParser
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.tv.TVDataHelper
import com.lansano.otpublishers.headless.cmp.ui.tv.adapters.SdkListAdapter
import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment is its own key and focus listener for every interactive control, so onKey and
 * onFocusChange choose their behaviour by the id of the view passed in rather than through
 * separate lambdas.
 */
class TvSdkListFragment : BottomSheetDialogFragment(),
    View.OnKeyListener,
    View.OnFocusChangeListener {

    lateinit var btnClose: Button
    lateinit var rightFocusRedirectorViewForDetailsPage: View
    lateinit var sdkList: RecyclerView
    lateinit var sdkMainLyt: RelativeLayout
    lateinit var sdkListBack: ImageButton
    lateinit var btnSdkListConfirm: Button
    lateinit var sdkCloseIconLabel: TextView
    lateinit var btnSdkListAccept: Button
    lateinit var btnSdkListReject: Button
    lateinit var sdkListFilter: ImageButton
    lateinit var filterAlphabetAF: Button
    lateinit var filterAlphabetGL: Button
    lateinit var filterAlphabetMR: Button
    lateinit var filterAlphabetSZ: Button
    lateinit var sdkCloseIcon: ImageButton
    lateinit var leftFocusRedirectorViewForDetailsPage: View
    lateinit var filterFocusRedirectorView: View
    lateinit var buttonDivider: View
    lateinit var pcButtonLyt: LinearLayout
    lateinit var focusRedirectorViewForRVItems: View
    lateinit var sdkListTitle: TextView
    /**
     * Letter ranges that are toggled on, kept in the order they were selected. toggleAlphabet
     * relies on that order to choose the most recently added range still present as
     * currentAlphabet. The list is created in onCreate and handed to the adapter after every
     * toggle.
     */
    var alphabetBrackets: ArrayList<String>? = null
    /**
     * Range key whose button focusSelectedFilter focuses. It is set to A_F in onCreate, and again
     * whenever alphabetBrackets becomes empty.
     */
    var currentAlphabet: String? = null
    /**
     * Captured in onCreate. When it is null, onCreateView returns the bare layout without binding
     * any lateinit view, and the accessibility and focus-bridge setup that needs a context is
     * skipped.
     */
    var fragmentActivity: FragmentActivity? = null
    var vendorListProperty: VendorListProperty? = null
    /**
     * When set, handleActionClick sends it the numeric action code and does not call
     * TvUtils.handleUIAction.
     */
    var actionListener: TVActionListener? = null
    var otPublishersHeadlessSDK: OTPublishersHeadlessSDK? = null
    var eventListener: OTEventListener2? = null
    /**
     * Adapter position that performLastFocusedItemClick scrolls to and focuses. This file only
     * reads it, so it stays 0 unless it is assigned from outside.
     */
    var lastFocusedPosition: Int = 0
    /**
     * Detail pane most recently built by showDetail. Both detail focus bridges call restoreFocus
     * on it.
     */
    var sdkDetailFragment: TvSdkDetailFragment? = null
    /**
     * Set to true when either detail bridge gains focus and never reset in this file. After that,
     * result 24 in onKey refreshes the detail pane's consent states instead of the whole list.
     */
    var isFocusForwardedToDetail: Boolean = false
    var sdkListAdapter: SdkListAdapter? = null

    /**
     * Purpose filter chosen through TvFilterFragment. It is passed to the adapter and to the
     * filter dialog, and a non-empty list marks the filter icon as active in isFilterActive.
     */
    var selectedPurposes: ArrayList<Any>? = ArrayList()

    /**
     * Runs before onCreateView, which needs fragmentActivity and alphabetBrackets to be set here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragmentActivity = activity
        alphabetBrackets = ArrayList()
        currentAlphabet = A_F
    }

    /**
     * The sheet is made full screen and not cancellable, so it closes only through the explicit
     * paths: the back key here, or the back, close and action handling in onKey.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            // The activity check comes before requireActivity, which throws if the fragment has no
            // activity when the show callback runs.
            if (MobileDataUtils.isActivityAvailable(
                    activity,
                    "OT_SDK_LISTonCreateDialog"
                )
            ) DialogHelper.setupFullScreen(
                requireActivity(),
                bottomSheetDialog
            )
            // Both cancel paths are switched off, so a touch outside the sheet does not close it
            // and the back key reaches the key listener below.
            bottomSheetDialog.setCancelable(false)
            bottomSheetDialog.setCanceledOnTouchOutside(false)
        }
        // Reacts to back only on key release. The down event and every other key return false, so
        // they go on to the focused view.
        dialog.setOnKeyListener { _, _, event: KeyEvent ->
            if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // The back button is taken out of the accessibility tree before the dialog is
                // dismissed, the same step the onKey back branch performs.
                sdkListBack.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                dismiss()
                return@setOnKeyListener true
            }
            false
        }
        return dialog
    }

    /**
     * Data is loaded before views are bound. The vendor-list UI JSON becomes vendorListProperty,
     * and the stored vendor data decides whether the filter icon is shown.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a captured activity the plain layout is returned early, and none of the lateinit
        // views are bound or styled.
        val context: Context = fragmentActivity
            ?: return inflater.inflate(R.layout.ot_sdk_list_tvfragment, container, false)
        // The inflater is wrapped in OTSDKTheme only when CommonUtils reports the theme should
        // apply; otherwise the activity's own theme styles the layout.
        val view: View = if (CommonUtils.shouldApplyOTTheme(context)) {
            val contextThemeWrapper = ContextThemeWrapper(
                context,
                R.style.OTSDKTheme
            )
            inflater.cloneInContext(contextThemeWrapper).inflate(
                R.layout.ot_sdk_list_tvfragment,
                container,
                false
            )
        } else {
            inflater.inflate(R.layout.ot_sdk_list_tvfragment, container, false)
        }

        // A missing UI JSON leaves listProperty null. vendorListProperty is then null, and the
        // title, background and filter-icon visibility that read from it get no values from the
        // vendor list.
        val jsonObject: JSONObject? = TVDataHelper.getVendorListUIJson(context)
        var listProperty: VendorListProperty? = null
        if (jsonObject != null) listProperty =
            CmpVendorParser(22, context).parse(jsonObject)

        // Starts from the default-user preferences file. The branches below may wrap this instance
        // in a profile-scoped wrapper, and the vendor data is then read through that wrapper.
        var sharedPreferences: SharedPreferences = context.getSharedPreferences(
            "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
            Context.MODE_PRIVATE
        )

        // The multi-profile flag is read from a different provider depending on
        // CmpConfig.isCmpEnabled. In both cases the active profile id comes from the default-user
        // file opened above.
        if (CmpConfig.isCmpEnabled) {
            val spfProvider = SharedPreferencesProvider(
                context,
                ".OT_CMP_DEFAULT_USER",
                Context.MODE_PRIVATE
            )
            val userPreferences: SharedPreferences = spfProvider.getPreferences()

            // Switch to the active profile's preferences when multi-profile is enabled.
            if (ProfileFlagHelper.getBoolean(
                    false,
                    userPreferences,
                    "OT_ENABLE_MULTI_PROFILE"
                )
            ) {
                val activeProfileId = sharedPreferences.getString(
                    "OT_ACTIVE_PROFILE_ID",
                    ""
                )
                OTLogger.log(
                    "OTCMP",
                    Log.DEBUG,
                    "activeprofileId = $activeProfileId"
                )
                // From here on, reads go through MultiProfilePreferences built from the base
                // preferences and the active profile id.
                sharedPreferences = MultiProfilePreferences(
                    context,
                    sharedPreferences,
                    activeProfileId
                )
            }
        } else {
            // The non-CMP path reads the flag from OTT_DEFAULT_USER and wraps the preferences in
            // ProfilePreferences instead of MultiProfilePreferences. The profile id is not logged
            // on this path.
            val spfProvider =
                SharedPreferencesProvider(
                    context,
                    "OTT_DEFAULT_USER",
                    Context.MODE_PRIVATE
                )
            val spfDefaultUser: SharedPreferences = spfProvider.getPreferences()

            if (ProfileFlagHelper.getBoolean(
                    false,
                    spfDefaultUser,
                    "OT_ENABLE_MULTI_PROFILE"
                )
            ) {
                val activeProfileId = sharedPreferences.getString(
                    "OT_ACTIVE_PROFILE_ID",
                    ""
                )
                sharedPreferences = ProfilePreferences(
                    context,
                    sharedPreferences,
                    activeProfileId
                )
            }
        }

        // The default "{}" makes a missing key parse to an empty object, and the null-or-empty
        // check skips parsing when the stored value is empty.
        val vendorGson: String? = sharedPreferences.getString(
            "OT_CMP_VENDOR_DATA",
            "{}"
        )
        var vendorJsonObject = JSONObject()
        if (!vendorGson.isNullOrEmpty()) {
            // Malformed stored JSON is logged and ignored, so vendorJsonObject stays empty,
            // general resolves to null and the filter icon stays visible.
            try {
                vendorJsonObject = JSONObject(vendorGson)
            } catch (jsEx: Exception) {
                OTLogger.log(
                    "OTCMP",
                    Log.ERROR,
                    "Error parsing Vendor json"
                )
            }
        }

        val vendorListUiData: JSONObject? =
            vendorJsonObject.optJSONObject("vendorListUIData")
        val general: JSONObject? = vendorListUiData?.optJSONObject("general")
        val showFilterIcon: Boolean? = general?.optBoolean("showFilterIcon")
        // JSONObject.optBoolean returns false when the key is absent, so a general section without
        // showFilterIcon also hides the icon. Only a missing general section, or missing or
        // unparsable data, yields null and keeps the icon visible. For example,
        // {"vendorListUIData":{"general":{}}} gives GONE.
        val visibility: Int = if (showFilterIcon == false) View.GONE else View.VISIBLE
        // Stored on the parsed property, which a later step reads to set sdkListFilter's
        // visibility. If the UI JSON was missing, listProperty is null and this assignment is
        // skipped.
        listProperty?.filterIconProperty?.visibility = visibility
        vendorListProperty = listProperty

        sdkList = view.findViewById(R.id.tv_sdk_list)
        // Fixed size tells RecyclerView that content changes do not change the list's own size, so
        // data refreshes do not re-measure the RecyclerView itself.
        sdkList.setHasFixedSize(true)
        sdkList.layoutManager = LinearLayoutManager(activity)
        sdkMainLyt = view.findViewById(R.id.tv_sdk_main_lyt)
        pcButtonLyt = view.findViewById(R.id.tv_btn_sdk_layout)

        sdkListBack = view.findViewById(R.id.ot_sdk_back)
        sdkListTitle = view.findViewById(R.id.tv_sdk_title)
        btnSdkListConfirm = view.findViewById(R.id.tv_btn_sdk_confirm)
        btnSdkListAccept = view.findViewById(R.id.tv_btn_sdk_accept)
        btnSdkListReject = view.findViewById(R.id.tv_btn_sdk_reject)
        sdkListFilter = view.findViewById(R.id.ot_sdk_tv_filter)
        filterAlphabetAF = view.findViewById(R.id.ot_tv_alphabet_a_f_sdk)
        filterAlphabetGL = view.findViewById(R.id.ot_tv_alphabet_g_l_sdk)
        filterAlphabetMR = view.findViewById(R.id.ot_tv_alphabet_m_r_sdk)
        filterAlphabetSZ = view.findViewById(R.id.ot_tv_alphabet_s_z_sdk)

        buttonDivider = view.findViewById(R.id.ot_sdk_button_div)
        btnClose = view.findViewById(R.id.ot_tv_sdk_close_button)
        sdkCloseIcon = view.findViewById(R.id.ot_tv_sdk_close)

        sdkCloseIconLabel = view.findViewById(R.id.ot_tv_close_icon_text)
        focusRedirectorViewForRVItems = view.findViewById(R.id.sdk_list_focus_redirector)
        rightFocusRedirectorViewForDetailsPage = view.findViewById(R.id.sdk_accessibility_focus_bridge_right)
        leftFocusRedirectorViewForDetailsPage = view.findViewById(R.id.sdk_accessibility_focus_bridge_left)
        filterFocusRedirectorView = view.findViewById(R.id.sdk_accessibility_focus_bridge)

        // Must run after every findViewById above, because it dereferences the lateinit views.
        setupFocusListeners()

        // pcProperty is the shared companion value. If it was not assigned before the view is
        // created, the styling block below is skipped and the later color calls get null colors.
        val bgColor: String? = vendorListProperty?.backgroundColor
        // The title text color is reused for the back and close icons, the divider and the close
        // label.
        val txtColor: String? = pcProperty?.titleTextProperty?.textColor
        pcProperty?.let { pcProp ->
            val confirmProperty: ButtonUIProperty = pcProp.confirmMyChoiceProperty
            val corner: String? = confirmProperty.backgroundColor
            val headerTxtColor: String? = confirmProperty.getTextColor()
            TvUtils.setButtonProperties(confirmProperty, btnSdkListConfirm)
            val acceptAllProperty: ButtonUIProperty = pcProp.acceptAllButtonProperty
            TvUtils.setButtonProperties(acceptAllProperty, btnSdkListAccept)
            val rejectAllProperty: ButtonUIProperty = pcProp.rejectAllButtonProperty
            TvUtils.setButtonProperties(rejectAllProperty, btnSdkListReject)

            val buttonFocusColor: ButtonUIProperty = pcProp.confirmMyChoiceProperty
            val buttonColor: MenuProperty = pcProp.menuProperty
            // A non-empty border color on the confirm button switches all five filter controls to
            // TvUtils' bordered style; otherwise they get plain tints through applyFilterTint. In
            // the bordered path only the filter icon can start in its active state, using
            // isFilterActive.
            val showFilter = !buttonFocusColor.borderColor.isNullOrEmpty()
            if (showFilter) {
                TvUtils.setFilterButtonStyle(false, filterAlphabetAF, false, buttonFocusColor, buttonColor)
                TvUtils.setFilterButtonStyle(false, filterAlphabetGL, false, buttonFocusColor, buttonColor)
                TvUtils.setFilterButtonStyle(false, filterAlphabetMR, false, buttonFocusColor, buttonColor)
                TvUtils.setFilterButtonStyle(false, filterAlphabetSZ, false, buttonFocusColor, buttonColor)
                TvUtils.setFilterButtonStyle(false, sdkListFilter, isFilterActive(sdkListFilter), buttonFocusColor, buttonColor)
            } else {
                // applyFilterTint changes nothing when either color is null, so a confirm button
                // without background or text color leaves the filter controls as inflated.
                applyFilterTint(corner, headerTxtColor, filterAlphabetAF, pcProp)
                applyFilterTint(corner, headerTxtColor, filterAlphabetGL, pcProp)
                applyFilterTint(corner, headerTxtColor, filterAlphabetMR, pcProp)
                applyFilterTint(corner, headerTxtColor, filterAlphabetSZ, pcProp)
                applyFilterTint(corner, headerTxtColor, sdkListFilter, pcProp)
            }

            TvUtils.setIconButtonStyle(false, confirmProperty, sdkListBack, txtColor)
            TvUtils.setIconButtonStyle(false, confirmProperty, sdkCloseIcon, txtColor)
        }
        sdkListBack.contentDescription = pcProperty?.backButtonProperty?.getText()
        sdkMainLyt.setBackgroundColor(ColorParser.parse(Color.BLACK, bgColor))
        pcButtonLyt.setBackgroundColor(ColorParser.parse(Color.BLACK, bgColor))
        sdkList.setBackgroundColor(ColorParser.parse(Color.BLACK, pcProperty?.menuProperty?.backgroundColor))
        sdkListTitle.setTextColor(ColorParser.parse(Color.GRAY, txtColor))
        buttonDivider.setBackgroundColor(ColorParser.parse(Color.GRAY, txtColor))
        val closeButtonProperty: CloseButtonProperty? = pcProperty?.closeButtonProperty
        // The close icon's visibility is copied from the configured close icon property. Without a
        // close property the icon is hidden, and the label below follows the icon.
        sdkCloseIcon.visibility =
            if (closeButtonProperty != null) closeButtonProperty.closeIconProperty.visibility else View.GONE

        sdkCloseIconLabel.visibility = sdkCloseIcon.visibility
        val closeLabel: String? =
            if (closeButtonProperty != null) closeButtonProperty.closeIconProperty.getText() else null
        // The description and label text are set only for a visible icon that has a non-empty
        // label; otherwise the layout's values stay.
        if (sdkCloseIcon.visibility == View.VISIBLE && !closeLabel.isNullOrEmpty()) {
            sdkCloseIcon.contentDescription = closeLabel
            sdkCloseIconLabel.text = closeLabel
        }

        sdkCloseIconLabel.setTextColor(ColorParser.parse(Color.GRAY, txtColor))
        val buttonText: String? = closeButtonProperty?.closeButton?.getText()
        // btnClose is made visible only when close-button text is configured; otherwise it keeps
        // the visibility from the layout.
        if (!CommonUtils.isNullOrEmpty(buttonText)) {
            btnClose.text = buttonText
            btnClose.visibility = View.VISIBLE

            // The bordered style uses the close button's text color as the border color against
            // the vendor-list background. Without useBorderStyle, the close button's regular
            // properties are applied.
            if (closeButtonProperty != null && closeButtonProperty.useBorderStyle) {
                val closeButtonColor: String? = closeButtonProperty.closeButton?.getTextColor()
                TvUtils.setBorderedButtonStyle(btnClose, closeButtonColor, bgColor)
            } else {
                closeButtonProperty?.closeButton?.let {
                    TvUtils.setButtonProperties(it, btnClose)
                }
            }
        }
        sdkListTitle.visibility = View.VISIBLE
        sdkListTitle.text = vendorListProperty?.title
        // Pointing up from the back button at its own id keeps focus on it when the user presses
        // up.
        sdkListBack.nextFocusUpId = R.id.ot_sdk_back

        val currentActivity: FragmentActivity? = fragmentActivity
        val propertyData: PcUIProperty? = pcProperty
        // The adapter needs both the activity and pcProperty. If either is missing, the list has
        // no adapter and no detail pane is opened.
        sdkListAdapter = if (currentActivity != null && propertyData != null) {
            SdkListAdapter(
                currentActivity,
                this@TvSdkListFragment,
                selectedPurposes,
                propertyData
            )
        } else null
        // The filtered list is read before the adapter is attached, and its first entry is opened
        // in the detail pane below, so the list and the detail start on the same SDK.
        val sdkDetails: List<*>? = sdkListAdapter?.getFilteredList()

        sdkList.adapter = sdkListAdapter

        // 8 is the value of View.GONE, so the filter icon is hidden exactly when the earlier step
        // stored GONE; a null vendorListProperty leaves it visible.
        if (8 == vendorListProperty?.filterIconProperty?.visibility) sdkListFilter.visibility =
            View.GONE else sdkListFilter.visibility = View.VISIBLE
        if (sdkDetails != null && sdkDetails.isNotEmpty()) {
            // The cast assumes every filtered entry is a JSONObject and throws otherwise.
            showDetail(sdkDetails[0] as JSONObject)
        }

        return view
    }

    /**
     * Registers this fragment as key and focus listener on each interactive control and wires the
     * four bridge views. The bridges are made visible, and the action buttons pointed at the right
     * bridge, only when AccessibilityHelper.isFocusBridgeRequired is true for the activity.
     */
    fun setupFocusListeners() {
        val context = fragmentActivity
        if (context != null && AccessibilityHelper.isFocusBridgeRequired(context)) {
            focusRedirectorViewForRVItems.visibility = View.VISIBLE
            rightFocusRedirectorViewForDetailsPage.visibility = View.VISIBLE
            leftFocusRedirectorViewForDetailsPage.visibility = View.VISIBLE
            filterFocusRedirectorView.visibility = View.VISIBLE
            // Moving left from any of the three action buttons lands on the right bridge, which
            // forwards focus into the detail pane.
            btnSdkListConfirm.nextFocusLeftId = R.id.sdk_accessibility_focus_bridge_right
            btnSdkListAccept.nextFocusLeftId = R.id.sdk_accessibility_focus_bridge_right
            btnSdkListReject.nextFocusLeftId = R.id.sdk_accessibility_focus_bridge_right
        }

        sdkListBack.setOnKeyListener(this)
        btnSdkListReject.setOnKeyListener(this)
        btnSdkListAccept.setOnKeyListener(this)
        btnSdkListConfirm.setOnKeyListener(this)
        sdkListFilter.setOnKeyListener(this)
        filterAlphabetAF.setOnKeyListener(this)
        filterAlphabetGL.setOnKeyListener(this)
        filterAlphabetMR.setOnKeyListener(this)
        filterAlphabetSZ.setOnKeyListener(this)

        sdkListBack.onFocusChangeListener = this
        btnSdkListReject.onFocusChangeListener = this
        btnSdkListAccept.onFocusChangeListener = this
        btnSdkListConfirm.onFocusChangeListener = this
        sdkListFilter.onFocusChangeListener = this
        filterAlphabetAF.onFocusChangeListener = this
        filterAlphabetGL.onFocusChangeListener = this
        filterAlphabetMR.onFocusChangeListener = this
        filterAlphabetSZ.onFocusChangeListener = this
        btnClose.onFocusChangeListener = this
        btnClose.setOnKeyListener(this)
        sdkCloseIcon.setOnKeyListener(this)
        sdkCloseIcon.onFocusChangeListener = this

        // Bridge for focus coming from detail and subgroup items. When it gains focus, focus is
        // sent back to the list row at lastFocusedPosition.
        focusRedirectorViewForRVItems.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus: Boolean ->
                if (hasFocus) {
                    // forward focus to last RV item, called from details and subgroup list items.
                    OTLogger.log(
                        TV_PC_CONTENT,
                        Log.DEBUG,
                        "Forwarding focus to last RV item, called from details and subgroup list items."
                    )
                    performLastFocusedItemClick()
                }
            }

        // Both detail bridges record the hand-off in isFocusForwardedToDetail before asking the
        // detail pane to restore its own focus. Nothing is restored while no detail pane exists.
        rightFocusRedirectorViewForDetailsPage.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus: Boolean ->
                if (hasFocus) {
                    OTLogger.log(
                        TV_PC_CONTENT,
                        Log.DEBUG,
                        "Forwarding focus to last focused item, called from Button section."
                    )
                    isFocusForwardedToDetail = true
                    sdkDetailFragment?.restoreFocus()
                }
            }

        leftFocusRedirectorViewForDetailsPage.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus: Boolean ->
                if (hasFocus) {
                    OTLogger.log(
                        TV_PC_CONTENT,
                        Log.DEBUG,
                        "Forwarding focus to last focused item, called from RV item section."
                    )
                    isFocusForwardedToDetail = true
                    sdkDetailFragment?.restoreFocus()
                }
            }

        // Forwards focus to the alphabet button that matches currentAlphabet.
        filterFocusRedirectorView.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                OTLogger.log(
                    TV_PC_CONTENT,
                    Log.DEBUG,
                    "Forwarding focus to last focused item in filter section."
                )
                focusSelectedFilter()
            }
        }
    }

    /**
     * Maps currentAlphabet to its button; any other value matches no button and nothing is
     * focused. Focus is requested 300 ms later instead of inside the bridge's focus callback, and
     * both focus events are sent by hand after requestFocus.
     */
    fun focusSelectedFilter() {
        val targetButton: View? = when (currentAlphabet) {
            A_F -> filterAlphabetAF
            G_L -> filterAlphabetGL
            M_R -> filterAlphabetMR
            S_Z -> filterAlphabetSZ
            else -> null
        }
        targetButton?.let {
            ViewCompat.setImportantForAccessibility(it, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES)
            it.postDelayed({
                it.requestFocus()
                it.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                it.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
            }, 300)
        }
    }

    /**
     * Scrolls first and then waits 500 ms for the row to be laid out. If the layout manager still
     * has no view for lastFocusedPosition, nothing gets focus.
     */
    fun performLastFocusedItemClick() {
        sdkList.scrollToPosition(lastFocusedPosition)
        sdkList.postDelayed({
            val itemView = sdkList.layoutManager?.findViewByPosition(lastFocusedPosition)
            if (itemView != null) {
                itemView.requestFocus()
                itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }
        }, 500)
    }

    /**
     * Pins the sheet window to the end edge at full width and height and applies the slide
     * animation. The decor view is painted only when pcProperty has a background color, after that
     * color is resolved through TvUtils.
     */
    override fun onStart() {
        super.onStart()

        dialog?.window?.apply {
            val windowParams = attributes
            windowParams.gravity = Gravity.END
            windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            attributes = windowParams
            setWindowAnimations(R.style.OTTVSlideAnimation)
            pcProperty?.backgroundColor?.let { color ->
                decorView.setBackgroundColor(
                    ColorParser.parse(Color.BLACK, TvUtils.resolveBackgroundColor(color))
                )
            }
        }
    }

    /**
     * Tints a filter control's background with corner and its text or icon with headerTxtColor,
     * and does nothing when either color is null. The filter icon, when a purpose filter is
     * active, uses the menu's selected background and selected text colors instead. A Button
     * always gets corner and headerTxtColor, whatever its range state.
     */
    fun applyFilterTint(
        corner: String?,
        headerTxtColor: String?,
        button: View,
        pcProperty: PcUIProperty
    ) {
        if (corner == null || headerTxtColor == null) return
        // background is dereferenced without a null check, so every control passed here needs a
        // background drawable.
        button.background.setTint(ColorParser.parse(Color.BLACK, corner))
        when (button) {
            is Button -> {
                button.setTextColor(ColorParser.parse(Color.GRAY, headerTxtColor))
            }

            is ImageButton -> {
                var iconTint: String? = headerTxtColor
                if (isFilterActive(button)) {
                    val menuProperty: MenuProperty = pcProperty.menuProperty
                    iconTint = menuProperty.selectedTextColor
                    button.background.setTint(
                        ColorParser.parse(Color.BLACK, menuProperty.selectedBackgroundColor)
                    )
                }
                val iconColorStateList =
                    ColorStateList.valueOf(ColorParser.parse(Color.GRAY, iconTint))
                ImageViewCompat.setImageTintList(button, iconColorStateList)
            }
        }
    }

    /**
     * Each branch runs only when TvUtils.propagateCustomKeyEvent maps the event to
     * KEYCODE_DPAD_LEFT or to 24. The checks are separate ifs, so the confirm button on a
     * DPAD_LEFT match runs both its consent update and handleActionClick. Only the 24 branch and
     * the two close branches return true; every other path ends in false.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (v.id == R.id.ot_sdk_back && TvUtils.propagateCustomKeyEvent(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Passes the purposes picked in the filter to
            // PurposeConsentHelper.updatePurposeConsents, or the full list from TVDataUtils when
            // none are picked, then closes the sheet. The update is skipped when no SDK instance
            // was supplied.
            val currentPurposes = selectedPurposes
            val purposesToUpdate =
                if (currentPurposes != null && currentPurposes.isNotEmpty()) currentPurposes
                else TVDataUtils.getInstance().getPurposeList(fragmentActivity)
            otPublishersHeadlessSDK?.let { sdk ->
                PurposeConsentHelper(requireContext())
                    .updatePurposeConsents(purposesToUpdate, sdk)
            }
            sdkListBack.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            dismiss()
        }

        if (v.id == R.id.tv_btn_sdk_confirm && TvUtils.propagateCustomKeyEvent(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Chooses purposes the same way as the back branch, then sends code 43 through
            // handleActionClick.
            val currentPurposes = selectedPurposes
            val purposesToUpdate =
                if (currentPurposes != null && currentPurposes.isNotEmpty()) currentPurposes
                else TVDataUtils.getInstance().getPurposeList(fragmentActivity)
            otPublishersHeadlessSDK?.let { sdk ->
                PurposeConsentHelper(requireContext())
                    .updatePurposeConsents(purposesToUpdate, sdk)
            }
            handleActionClick(43, "SDKList - Confirm")
        }

        // Result 24 on any of the three action buttons refreshes whichever view shows consent: the
        // detail pane once focus has been forwarded there, otherwise the whole list. Returning
        // true ends key handling here for that event.
        if ((v.id == R.id.tv_btn_sdk_accept || v.id == R.id.tv_btn_sdk_reject || v.id == R.id.tv_btn_sdk_confirm) &&
            TvUtils.propagateCustomKeyEvent(
                keyCode,
                event
            ) == 24
        ) {
            if (isFocusForwardedToDetail) sdkDetailFragment?.refreshConsentStates()
            else sdkListAdapter?.notifyDataSetChanged()
            return true
        }

        // Allow All and Reject All send only their codes to actionListener. Their tags are used
        // only when no listener is set.
        if (v.id == R.id.tv_btn_sdk_accept && TvUtils.propagateCustomKeyEvent(
                keyCode,
                event
            ) == KeyEvent.KEYCODE_DPAD_LEFT
        ) {
            handleActionClick(41, "SDKList - Allow All")
        }

        if (v.id == R.id.tv_btn_sdk_reject && TvUtils.propagateCustomKeyEvent(
                keyCode,
                event
            ) == KeyEvent.KEYCODE_DPAD_LEFT
        ) {
            handleActionClick(12, "SDKList - Reject All")
        }

        // Opens the purpose filter dialog.
        if (v.id == R.id.ot_sdk_tv_filter && TvUtils.propagateCustomKeyEvent(
                keyCode,
                event
            ) == KeyEvent.KEYCODE_DPAD_LEFT
        ) {
            showFilterFragment()
        }

        // Each alphabet button toggles its own range key; toggleAlphabet updates currentAlphabet,
        // the adapter and the detail pane.
        if (v.id == R.id.ot_tv_alphabet_a_f_sdk && TvUtils.propagateCustomKeyEvent(
                keyCode,
                event
            ) == KeyEvent.KEYCODE_DPAD_LEFT
        ) {
            toggleAlphabet(filterAlphabetAF, A_F)
        }

        if (v.id == R.id.ot_tv_alphabet_g_l_sdk && TvUtils.propagateCustomKeyEvent(
                keyCode,
                event
            ) == KeyEvent.KEYCODE_DPAD_LEFT
        ) {
            toggleAlphabet(filterAlphabetGL, G_L)
        }

        if (v.id == R.id.ot_tv_alphabet_m_r_sdk && TvUtils.propagateCustomKeyEvent(
                keyCode,
                event
            ) == KeyEvent.KEYCODE_DPAD_LEFT
        ) {
            toggleAlphabet(filterAlphabetMR, M_R)
        }

        if (v.id == R.id.ot_tv_alphabet_s_z_sdk && TvUtils.propagateCustomKeyEvent(
                keyCode,
                event
            ) == KeyEvent.KEYCODE_DPAD_LEFT
        ) {
            toggleAlphabet(filterAlphabetSZ, S_Z)
        }

        // The close button and the close icon skip actionListener and go straight to
        // TvUtils.handleUIAction, each with its own tag.
        if (v.id == R.id.ot_tv_sdk_close_button && TvUtils.propagateCustomKeyEvent(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            TvUtils.handleUIAction(
                activity,
                otPublishersHeadlessSDK,
                eventListener,
                "SDK_LIST_CONTINUE_WITHOUT_ACCEPTING",
                TVUIDataManager.getInstance()
            )
            return true
        }

        if (v.id == R.id.ot_tv_sdk_close && TvUtils.propagateCustomKeyEvent(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            TvUtils.handleUIAction(
                activity,
                otPublishersHeadlessSDK,
                eventListener,
                "SDK_LIST_CLOSE",
                TVUIDataManager.getInstance()
            )
            return true
        }

        return false
    }


    /**
     * Styling for every control except btnClose needs pcProperty.confirmMyChoiceProperty; without
     * it, focus changes leave them as they are. Action buttons get TvUtils' focus style, filter
     * controls get applyFocusStyle, and the back and close icons use the title text color.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        pcProperty?.confirmMyChoiceProperty?.let {
            if (v.id == R.id.tv_btn_sdk_confirm) TvUtils.setButtonFocusStyle(hasFocus, btnSdkListConfirm, it)
            if (v.id == R.id.tv_btn_sdk_reject) TvUtils.setButtonFocusStyle(hasFocus, btnSdkListReject, it)
            if (v.id == R.id.tv_btn_sdk_accept) TvUtils.setButtonFocusStyle(hasFocus, btnSdkListAccept, it)
            if (v.id == R.id.ot_tv_alphabet_a_f_sdk) applyFocusStyle(hasFocus, filterAlphabetAF, it)
            if (v.id == R.id.ot_tv_alphabet_g_l_sdk) applyFocusStyle(hasFocus, filterAlphabetGL, it)
            if (v.id == R.id.ot_tv_alphabet_m_r_sdk) applyFocusStyle(hasFocus, filterAlphabetMR, it)
            if (v.id == R.id.ot_tv_alphabet_s_z_sdk) applyFocusStyle(hasFocus, filterAlphabetSZ, it)
            if (v.id == R.id.ot_sdk_tv_filter) applyFocusStyle(hasFocus, sdkListFilter, it)
            if (v.id == R.id.ot_sdk_back) {
                val backTxtColor: String? = pcProperty?.titleTextProperty?.textColor
                TvUtils.setIconButtonStyle(hasFocus, it, sdkListBack, backTxtColor)
            }

            if (v.id == R.id.ot_tv_sdk_close) {
                val backTxtColor: String? = pcProperty?.titleTextProperty?.textColor
                TvUtils.setIconButtonStyle(hasFocus, it, sdkCloseIcon, backTxtColor)
            }
        }
        // btnClose is restyled even without pcProperty. It gets the bordered focus style only when
        // a close property with useBorderStyle exists; otherwise setButtonFocusStyle receives a
        // property that may be null.
        if (v.id == R.id.ot_tv_sdk_close_button) {
            val pc = pcProperty
            val buttonUIProperty: ButtonUIProperty? =
                pc?.closeButtonProperty?.closeButton
            val closeButtonProperty: CloseButtonProperty? = pc?.closeButtonProperty
            if (pc != null && closeButtonProperty != null && closeButtonProperty.useBorderStyle) {
                // With useBorderStyle set but no close-button property, a focus change leaves
                // btnClose unchanged.
                if (buttonUIProperty != null) {
                    val buttonFocusBorderColor: String? =
                        buttonUIProperty.getTextColor()
                    TvUtils.setBorderedButtonFocusStyle(
                        hasFocus,
                        btnClose,
                        buttonUIProperty,
                        buttonFocusBorderColor,
                        pcProperty?.backgroundColor
                    )
                }
            } else {
                TvUtils.setButtonFocusStyle(hasFocus, btnClose, buttonUIProperty)
            }
        }

    }

    /**
     * An attached actionListener takes priority and receives only the numeric code. The tag is
     * used only on the TvUtils fallback, which also receives the SDK instance and the event
     * listener.
     */
    fun handleActionClick(actionCode: Int, actionTag: String) {
        val listener = actionListener
        if (listener != null) {
            listener.onAction(actionCode)
            return
        }
        TvUtils.handleUIAction(
            activity,
            otPublishersHeadlessSDK,
            eventListener,
            actionTag,
            TVUIDataManager.getInstance()
        )
    }

    /**
     * State reaches TvFilterFragment partly through instance fields (selected purposes and
     * listener) and partly through its companion fields, which every TvFilterFragment instance
     * shares. The dialog is shown with childFragmentManager, so this fragment owns it.
     */
    fun showFilterFragment() {
        val filterDialog = TvFilterFragment()
        val filterBundle = Bundle()
        filterBundle.putString(
            TV_PC_CONTENT,
            "OT_SDK_FILTER"
        )
        filterDialog.arguments = filterBundle
        selectedPurposes?.let { filterDialog.selectedPurposes = it }
        filterDialog.listener = this
        TvFilterFragment.pcProperty = pcProperty
        TvFilterFragment.vendorListProperty = vendorListProperty
        filterDialog.show(
            childFragmentManager,
            "OT_VENDOR_FILTER"
        )
    }

    /**
     * Flips the button's selection, updates alphabetBrackets, re-filters the adapter and reopens
     * the detail pane for the first row. Example: selecting A_F then M_R gives [A_F, M_R] with
     * currentAlphabet M_R. Deselecting M_R leaves [A_F] and moves currentAlphabet to A_F.
     * Deselecting A_F as well leaves [] and currentAlphabet A_F as the default.
     */
    fun toggleAlphabet(button: Button, alphabet: String) {
        button.isSelected = !button.isSelected
        if (button.isSelected) {
            currentAlphabet = alphabet
            // Adds and removes stay paired because button.isSelected flips on every call, so a
            // range is added only when its button turns on.
            alphabetBrackets?.add(alphabet)
            applyButtonStyle(
                button,
                true,
                pcProperty?.menuProperty?.selectedBackgroundColor,
                pcProperty?.menuProperty?.selectedTextColor
            )
        } else {
            alphabetBrackets?.remove(alphabet)
            applyButtonStyle(
                button,
                false,
                pcProperty?.menuProperty?.selectedBackgroundColor,
                pcProperty?.menuProperty?.selectedTextColor
            )
            // Keeps currentAlphabet while it is still selected. Otherwise it takes the last
            // remaining range, or A_F when none remain. Example: selecting A_F and M_R, then
            // deselecting A_F, keeps M_R.
            currentAlphabet =
                if (alphabetBrackets!!.isEmpty()) A_F else if (!alphabetBrackets!!.contains(
                        currentAlphabet
                    )
                ) alphabetBrackets!![alphabetBrackets!!.size - 1] else currentAlphabet
        }
        // The brackets are pushed to the adapter before it is asked for its filtered list, so the
        // filtered list reflects this toggle.
        alphabetBrackets?.let { brackets ->
            sdkListAdapter?.alphabetBracket = brackets
        }
        val items = sdkListAdapter?.getFilteredList()
        // An empty result gets a placeholder row instead of a new detail pane, so the previous
        // detail fragment stays in its container.
        if (items != null && items.isEmpty()) {
            addEmptyFilterItem(items)
        } else {
            // The selection returns to the first row, which is also the row opened in the detail
            // pane.
            sdkListAdapter?.selectedPosition = 0
            sdkListAdapter?.notifyDataSetChanged()
            if (items != null && items.isNotEmpty()) showDetail(items[0] as JSONObject)
        }
    }

    /**
     * Uses the bordered filter style, passing isSelected through, when the confirm button has a
     * border color. Otherwise applyFilterTint applies the given colors; isSelected is not used on
     * that path, so the colors the caller passes decide the look.
     */
    fun applyButtonStyle(
        button: Button,
        isSelected: Boolean,
        solidCorner: String?,
        textColor: String?
    ) {
        val hasBorder = !pcProperty?.confirmMyChoiceProperty?.borderColor.isNullOrEmpty()
        if (hasBorder) {
            TvUtils.setFilterButtonStyle(
                false,
                button,
                isSelected,
                pcProperty?.confirmMyChoiceProperty,
                pcProperty?.menuProperty
            )
        } else pcProperty?.let { applyFilterTint(solidCorner, textColor, button, it) }
    }

    /**
     * Updates the spoken description first when accessibility is on, then picks colors for one of
     * three cases: focused, unfocused with an active filter, or unfocused and inactive. In each
     * case a border color on the confirm button selects TvUtils' bordered style; otherwise the
     * colors come from the focus, menu-selected or plain button properties.
     */
    fun applyFocusStyle(
        hasFocus: Boolean,
        button: View,
        color: ButtonUIProperty
    ) {
        val context = fragmentActivity
        var descriptionUpdate: String

        if (context != null && AccessibilityHelper.isAccessibilityEnabled(context)) {
            if (button is Button) {
                // Alphabet buttons are described by their own text and range state. The filter
                // icon's state is always taken from sdkListFilter, whichever ImageButton is
                // passed.
                descriptionUpdate = AccessibilityHelper.getAlphabetFilterDescription(
                    pcProperty?.alphabetFilterAriaLabel ?: "",
                    button.text.toString(),
                    true,
                    hasFocus,
                    isFilterActive(button),
                    pcProperty?.selectedAriaLabel ?: "Selected"
                )
                button.contentDescription = descriptionUpdate
            } else if (button is ImageButton) {
                descriptionUpdate = AccessibilityHelper.getFilterDescription(
                    pcProperty?.filterLabel ?: "",
                    true,
                    hasFocus,
                    isFilterActive(sdkListFilter),
                    pcProperty?.selectedAriaLabel ?: "Selected"
                )
                button.contentDescription = descriptionUpdate
            }
        }

        if (hasFocus) {
            // A focused control is passed to the bordered style as unselected, whatever its filter
            // state.
            if (!CommonUtils.isNullOrEmpty(color.borderColor)) TvUtils.setFilterButtonStyle(
                true,
                button,
                false,
                pcProperty?.confirmMyChoiceProperty,
                pcProperty?.menuProperty
            )
            else if (!CommonUtils.isNullOrEmpty(color.focusBackgroundColor) &&
                !CommonUtils.isNullOrEmpty(color.focusTextColor)
            ) {
                // Focus colors apply only when both are non-empty. They go through
                // Color.parseColor, which throws IllegalArgumentException on a malformed color
                // string, so both properties must hold valid colors.
                button.background?.setTint(Color.parseColor(color.focusBackgroundColor))
                when (button) {
                    is Button -> {
                        button.setTextColor(Color.parseColor(color.focusTextColor))
                    }
                    is ImageButton -> {
                        val imgColorStateList = ColorStateList.valueOf(
                            Color.parseColor(color.focusTextColor)
                        )
                        ImageViewCompat.setImageTintList(
                            button,
                            imgColorStateList
                        )
                    }
                }
            }
        } else {
            // On losing focus an active range or purpose filter gets its selected look back: the
            // bordered selected style, or the menu's selected colors.
            if (isFilterActive(button)) {
                if (!CommonUtils.isNullOrEmpty(color.borderColor)) TvUtils.setFilterButtonStyle(
                    false,
                    button,
                    true,
                    pcProperty?.confirmMyChoiceProperty,
                    pcProperty?.menuProperty
                )
                else {
                    button.background.setTint(
                        ColorParser.parse(Color.GREEN, pcProperty?.menuProperty?.selectedBackgroundColor)
                    )
                    when (button) {
                        is Button -> {
                            button.setTextColor(
                                ColorParser.parse(Color.GRAY, pcProperty?.menuProperty?.selectedTextColor)
                            )
                        }
                        is ImageButton -> {
                            ImageViewCompat.setImageTintList(
                                button,
                                ColorStateList.valueOf(
                                    ColorParser.parse(Color.GRAY, pcProperty?.menuProperty?.selectedTextColor)
                                )
                            )
                        }
                    }
                }
            } else if (!CommonUtils.isNullOrEmpty(color.borderColor)) {
                TvUtils.setFilterButtonStyle(
                    false,
                    button,
                    false,
                    pcProperty?.confirmMyChoiceProperty,
                    pcProperty?.menuProperty
                )
            } else {
                // An inactive control without a border gets the passed property's own background
                // and text colors. Every caller in this file passes confirmMyChoiceProperty.
                button.background.setTint(
                    ColorParser.parse(Color.GREEN, color.backgroundColor)
                )
                when (button) {
                    is Button -> {
                        button.setTextColor(
                            ColorParser.parse(Color.GRAY, color.getTextColor())
                        )
                    }
                    is ImageButton -> {
                        ImageViewCompat.setImageTintList(
                            button,
                            ColorStateList.valueOf(
                                ColorParser.parse(Color.GRAY, color.getTextColor())
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * A Button is active when its range is in alphabetBrackets and its text starts with that
     * range's first letter. Any other view, which here is the filter icon, is active when
     * selectedPurposes is non-empty. Example: with brackets [G_L], a button whose text starts with
     * G is active and one starting with A is not.
     */
    fun isFilterActive(button: View): Boolean {
        return when (button) {
            is Button -> {
                matchesAlphabet(button, A_F, "A") ||
                matchesAlphabet(button, G_L, "G") ||
                matchesAlphabet(button, M_R, "M") ||
                matchesAlphabet(button, S_Z, "S")
            }
            else -> {
                selectedPurposes?.isNotEmpty() ?: false
            }
        }
    }

    /**
     * Ties each button to its range through its label, so a button whose text does not begin with
     * the expected letter is never reported as active.
     */
    fun matchesAlphabet(button: Button, alphabet: String, prefix: String): Boolean {
        val hasAlphabet = alphabetBrackets?.contains(alphabet) ?: false
        return hasAlphabet && button.text.toString().startsWith(prefix)
    }

    /**
     * Replaces the detail container and adds a back-stack entry on every call, so each showDetail
     * adds one. When the new pane reaches ON_RESUME, focus is cleared from the three action
     * buttons.
     */
    fun showDetailFragment(detailFragment: TvSdkDetailFragment) {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(
            R.id.ot_sdk_detail_container,
            detailFragment
        ).addToBackStack(null).commit()

        detailFragment.lifecycle.addObserver(LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                btnSdkListReject.clearFocus()
                btnSdkListAccept.clearFocus()
                btnSdkListConfirm.clearFocus()
            }
        })
    }

    /**
     * Appends a placeholder JSON row flagged with IS_EMPTY_OBJECT and labelled with TVDataHolder's
     * empty-list label, then refreshes the adapter from position 0. A JSONException from put is
     * logged, and the row is still appended.
     */
    fun addEmptyFilterItem(sdkNamesList: MutableList<in JSONObject>) {

        val emptyFilterObject = JSONObject()

        try {
            emptyFilterObject.put("name", TVDataHolder.getInstance().emptyListLabel)
            emptyFilterObject.put("IS_EMPTY_OBJECT", true)
        } catch (e: JSONException) {
            ExceptionLogger.log("JSONException : ", e, Log.DEBUG, "TvSDKListFilter")
        }

        sdkNamesList.add(emptyFilterObject)
        sdkListAdapter?.selectedPosition = 0
        sdkListAdapter?.notifyDataSetChanged()
    }

    /**
     * Builds a new detail pane for one SDK entry on every call and gives it this fragment as
     * listener plus the event listener and SDK instance. It also sets the detail class's companion
     * properties. sdkDetailFragment points at the new pane before the transaction runs, so the
     * bridges target it at once.
     */
    fun showDetail(sdkDetail: JSONObject) {
        val sdkDetailBundle = Bundle()
        sdkDetailBundle.putString(
            FRAGMENT_TAG,
            "OT_SDK_DETAIL_FRAGMENT"
        )
        val detailFragment = TvSdkDetailFragment()
        detailFragment.arguments = sdkDetailBundle
        detailFragment.listener = this
        detailFragment.sdkDetails = sdkDetail
        detailFragment.eventListener = eventListener
        detailFragment.otPublishersHeadlessSDK = otPublishersHeadlessSDK
        sdkDetailFragment = detailFragment
        TvSdkDetailFragment.pcProperty = pcProperty
        TvSdkDetailFragment.vendorListProperty = vendorListProperty
        showDetailFragment(detailFragment)
    }

    /**
     * Applies a purpose filter result. It stores the list, gives it to the adapter as selectedMap,
     * and restyles the filter icon as unfocused. It then re-filters the list the same way
     * toggleAlphabet does and refreshes the icon's selected state and spoken description. An empty
     * list makes the filter icon inactive.
     */
    fun updateSelectedPurposes(
        updatedPurposes: ArrayList<Any>
    ) {
        selectedPurposes = updatedPurposes
        sdkListAdapter?.selectedMap = updatedPurposes
        pcProperty?.confirmMyChoiceProperty?.let { confirmProperty ->
            applyFocusStyle(false, sdkListFilter, confirmProperty)
        }
        val purposeSDKList = sdkListAdapter?.getFilteredList()
        if (purposeSDKList != null && purposeSDKList.isEmpty()) {
            addEmptyFilterItem(purposeSDKList)
        } else {
            sdkListAdapter?.selectedPosition = 0
            sdkListAdapter?.notifyDataSetChanged()
            if (purposeSDKList != null && purposeSDKList.isNotEmpty())
                showDetail(purposeSDKList[0] as JSONObject)
        }

        sdkListFilter.isSelected = isFilterActive(sdkListFilter)

        val context = fragmentActivity
        if (context != null && AccessibilityHelper.isAccessibilityEnabled(context)) {
            val description: String = AccessibilityHelper.getFilterDescription(
                pcProperty?.filterLabel ?: "",
                true,
                sdkListFilter.isFocused,
                isFilterActive(sdkListFilter),
                pcProperty?.selectedAriaLabel ?: "Selected"
            )
            sdkListFilter.contentDescription = description
        }

    }

    /**
     * Makes the back button reachable by screen readers and gives it a click action that dismisses
     * the sheet. importantForAccessibility is set in a posted task, on a later pass of the main
     * loop, while the description and delegate take effect at once.
     */
    fun setupBackButtonAccessibility() {
        sdkListBack.post {
            sdkListBack.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        sdkListBack.contentDescription = pcProperty?.backButtonProperty?.getText()
        sdkListBack.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.addAction(AccessibilityNodeInfo.ACTION_CLICK)
            }

            override fun performAccessibilityAction(
                host: View,
                action: Int,
                args: Bundle?
            ): Boolean {
                // Dismisses and still calls super, so the default handling for the click action
                // also runs.
                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                    dismiss()
                }
                return super.performAccessibilityAction(host, action, args)
            }
        }
    }

    /**
     * Result 24 refreshes the list rows and result 22 moves focus to the confirm button; any other
     * value is ignored.
     */
    fun handleResultCode(resultCode: Int) {
        if (resultCode == 24) {
            sdkListAdapter?.notifyDataSetChanged()
        }
        if (resultCode == 22) {
            btnSdkListConfirm.requestFocus()
        }
    }

    /**
     * Sets accessibility state once the views exist: the title heading, descriptions for each
     * filter control, the back-button delegate and one delegate per button. Everything below is
     * skipped when AccessibilityHelper returns no accessibility manager for the activity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = fragmentActivity
        val isScreenReaderEnabled: Boolean
        if (context != null) {
            if (AccessibilityHelper.getAccessibilityManager(context) == null) return
            isScreenReaderEnabled = AccessibilityHelper.isScreenReaderEnabled(context)
        } else {
            isScreenReaderEnabled = false
        }

        // Marks the title as a heading so screen readers can jump to it.
        ViewCompat.setAccessibilityHeading(sdkListTitle, true)

        val alphabetLabel = pcProperty?.alphabetFilterAriaLabel ?: ""
        val selectedState = pcProperty?.selectedAriaLabel ?: "Selected"

        // Set content descriptions for buttons
        filterAlphabetAF.contentDescription = AccessibilityHelper.getAlphabetFilterDescription(
            alphabetLabel,
            A_F,
            isScreenReaderEnabled,
            filterAlphabetAF.isFocused,
            isFilterActive(filterAlphabetAF),
            selectedState
        )

        filterAlphabetGL.contentDescription = AccessibilityHelper.getAlphabetFilterDescription(
            alphabetLabel,
            G_L,
            isScreenReaderEnabled,
            filterAlphabetGL.isFocused,
            isFilterActive(filterAlphabetGL),
            selectedState
        )

        filterAlphabetMR.contentDescription = AccessibilityHelper.getAlphabetFilterDescription(
            alphabetLabel,
            M_R,
            isScreenReaderEnabled,
            filterAlphabetMR.isFocused,
            isFilterActive(filterAlphabetMR),
            selectedState
        )

        filterAlphabetSZ.contentDescription = AccessibilityHelper.getAlphabetFilterDescription(
            alphabetLabel,
            S_Z,
            isScreenReaderEnabled,
            filterAlphabetSZ.isFocused,
            isFilterActive(filterAlphabetSZ),
            selectedState
        )
        // Runs after the filter descriptions, so the back button's delegate and description are in
        // place before the other delegates are attached.
        this@TvSdkListFragment.setupBackButtonAccessibility()

        // The filter icon's selected state is set before its description so both reflect the same
        // purpose list.
        sdkListFilter.isSelected = isFilterActive(sdkListFilter)
        sdkListFilter.contentDescription = AccessibilityHelper.getFilterDescription(
            pcProperty?.filterLabel ?: "",
            isScreenReaderEnabled,
            sdkListFilter.isFocused,
            isFilterActive(sdkListFilter),
            selectedState
        )
        // Each delegate receives this fragment, so its actions can call back into it.
        btnSdkListAccept.accessibilityDelegate = SdkListAcceptAllAccessibilityDelegate(this)
        btnSdkListReject.accessibilityDelegate = SdkListRejectAllAccessibilityDelegate(this)
        btnSdkListConfirm.accessibilityDelegate = SdkListConfirmChoiceAccessibilityDelegate(this)
        btnClose.accessibilityDelegate = SdkListCloseButtonAccessibilityDelegate(this)
        sdkCloseIcon.accessibilityDelegate = SdkListCloseIconAccessibilityDelegate(this)
        filterAlphabetAF.accessibilityDelegate = SdkListFilterAFAccessibilityDelegate(this)
        filterAlphabetGL.accessibilityDelegate = SdkListFilterGLAccessibilityDelegate(this)
        filterAlphabetMR.accessibilityDelegate = SdkListFilterMRAccessibilityDelegate(this)
        filterAlphabetSZ.accessibilityDelegate = SdkListFilterSZAccessibilityDelegate(this)
        sdkListFilter.accessibilityDelegate = SdkListFilterButtonAccessibilityDelegate(this)

        // Announce the screen title on Amazon TV devices when accessibility is enabled.
        val activityContext = fragmentActivity
        if (activityContext != null) {
            val uiModeManager = activityContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            // The announcement is sent only in television UI mode, on the one matching
            // manufacturer, and only while the accessibility manager is enabled.
            if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION &&
                Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
            ) {

                val accessibilityManager =
                    (activityContext.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
                        .takeIf { it.isEnabled }

                accessibilityManager?.let { manager ->
                    val event = AccessibilityEvent.obtain()
                    event.eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
                    val announcement = StringBuilder()
                    ViewCompat.setAccessibilityHeading(sdkListTitle, true)
                    announcement.append(sdkListTitle.text)
                    announcement.append(". ")
                    announcement.append(pcProperty?.sdkListDescription)
                    event.contentDescription = announcement
                    event.text.add(announcement)
                    manager.sendAccessibilityEvent(event)
                }
            }
        }
    }


    /**
     * pcProperty is static and shared by every instance, and must be assigned from outside before
     * the sheet is created. onCreateView, onStart and the focus handlers read it again on each
     * call.
     */
    companion object {
        @JvmField
        var pcProperty: PcUIProperty? = null

        /**
         * Range keys stored in alphabetBrackets and currentAlphabet; isFilterActive pairs each
         * with its first letter.
         */
        private const val A_F = "A_F"
        private const val G_L = "G_L"
        private const val M_R = "M_R"
        private const val S_Z = "S_Z"
        private const val FRAGMENT_TAG = "FRAGMENT_TAG"
        private const val TV_PC_CONTENT = "TV_PC_CONTENT"
    }

}
