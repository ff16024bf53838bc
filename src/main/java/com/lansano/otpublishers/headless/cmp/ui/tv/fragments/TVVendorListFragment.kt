/*
 * Shows the vendor list as a full-height bottom-sheet dialog anchored at the end edge on TV.
 * onCreate resolves the stored vendor data for the active profile and parses the UI properties.
 * onCreateView binds and styles the views and builds the IAB or Google list adapter, and picking a
 * vendor replaces the detail container with a new detail fragment on the back stack. One key
 * listener (onKey) and one focus listener (onFocusChange) serve the header, filter and action
 * buttons and branch by view id. Filter state lives in selectedAlphabetFilters, selectedFilter and
 * vendorFilterMap and is pushed into the active adapter before it refilters. Bridge views, made
 * visible when accessibility is on, catch D-pad focus and pass it to a list row, the detail page
 * or a filter button through lifecycle observers and delayed focus requests.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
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
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Event.OTEventListener2
import com.lansano.otpublishers.headless.Internal.Helper.ErrorLogger
import com.lansano.otpublishers.headless.Internal.Helper.ExceptionLogger
import com.lansano.otpublishers.headless.Internal.Helper.ProfileFlagHelper
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesMigrator
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.SharedPreferencesProvider
import com.lansano.otpublishers.headless.Internal.StringBoolParser
import com.lansano.otpublishers.headless.Internal.CommonUtils
import com.lansano.otpublishers.headless.Internal.profile.ProfileManager
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.uiutils.OTVendorUtils
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.UI.Helper.TvUtils
import com.lansano.otpublishers.headless.UI.Helper.TextHelper
import com.lansano.otpublishers.headless.UI.TVUI.datautils.TVDataUtils
import com.lansano.otpublishers.headless.UI.UIProperty.ButtonUIProperty
import com.lansano.otpublishers.headless.UI.UIProperty.CloseButtonProperty
import com.lansano.otpublishers.headless.UI.UIProperty.PcUIProperty
import com.lansano.otpublishers.headless.UI.UIProperty.VendorListUIProperty
import com.lansano.otpublishers.headless.UI.mobiledatautils.MobileDataUtils
import com.lansano.otpublishers.headless.accessibility.AccessibilityHelper
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.CmpVendorParser
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.tv.TVDataHelper
import com.lansano.otpublishers.headless.cmp.ui.tv.adapters.GoogleVendorListAdapter
import com.lansano.otpublishers.headless.cmp.ui.tv.adapters.IabVendorListAdapter
import org.json.JSONException
import org.json.JSONObject

/**
 * The class is the View.OnKeyListener and View.OnFocusChangeListener for every header, filter and
 * action button, so both callbacks branch on the view id. otVendorUtils and
 * otPublishersHeadlessSDK must be set from outside before the view is built, or no list adapter is
 * created.
 */
@Suppress("DEPRECATION")
class TVVendorListFragment : BottomSheetDialogFragment(),
    View.OnKeyListener, OTVendorUtils.ItemListener, View.OnFocusChangeListener {

    /**
     * OTSDK
     */
    var otPublishersHeadlessSDK: OTPublishersHeadlessSDK? = null

    /**
     * Filter Data
     */
    var vendorFilterMap: HashMap<String, Any>? = HashMap()
    /**
     * When true, loadVendorsAndSelectFirst takes its first vendor from the purpose-filtered IAB
     * list instead of the full one. The flag is also handed to each new IabVendorListAdapter.
     */
    var isFilteredByPurpose: Boolean = false

    /**
     * Selected Alhabet Filters for Google / Iab
     */
    var selectedAlphabetFilters: ArrayList<String>? = null

    /**
     * Key of the most recently selected alphabet range: "A_F", "G_L", "M_R" or "S_Z".
     * focusLastFilter and restoreFilterFocus move focus to the matching button, and any other
     * value makes them do nothing. It is set to "A_F" in onCreate, and again when deselecting
     * leaves no range selected.
     */
    var selectedFilter: String? = null

    /**
     * Bussiness Entity
     */
    var otVendorUtils: OTVendorUtils? = null

    /**
     * Vendor Adapters
     */
    var iabVendorAdapter : IabVendorListAdapter? = null
    /**
     * setupIabVendorList and setupGoogleVendorList build a new adapter on each call. Only the
     * adapter matching activeVendorType is attached to vendorList, and the other one keeps its
     * last instance.
     */
    var googleVendorAdapter : GoogleVendorListAdapter? = null

    /**
     * Parent Context
     */
    private lateinit var context: FragmentActivity

    /**
     * To set the adaptorType
     **/
    var activeVendorType = "iab"

    /**
     * Buttons and it's label
     */
    lateinit var btnVlConfirm: Button
    lateinit var btnVlAccept: Button
    lateinit var btnVlReject: Button
    /**
     * Follows vlCloseIcon's visibility and shows the same label that becomes the icon's content
     * description.
     */
    lateinit var vlCloseIconLabel: TextView
    /**
     * Text close button in the header. It is shown only when the close button text is non-empty,
     * and showAsLink decides between a link-style and a button-style look.
     */
    lateinit var btnClose: Button
    lateinit var buttonTab: Button

    /**
     * ImageView on AppLayout
     */
    lateinit var vlBack: ImageView
    /**
     * Close icon on the right; its visibility comes from closeIconProperty, and its key handler
     * runs the VENDOR_LIST_CLOSE action.
     */
    lateinit var vlCloseIcon: ImageButton

    /**
     * Vendor List Master data
     */
    lateinit var vendorList: RecyclerView
    /**
     * Both layouts take the vendor list background color, so the list area and the button strip
     * get the same color.
     */
    lateinit var vlMainLyt : RelativeLayout
    lateinit var pcButtonLyt : LinearLayout

    /**
     * Fragment Management
     */
    var tvActionListener: TVActionListener? = null
    /**
     * Passed to TvUtils.handleButtonAction and to each detail fragment created in
     * selectVendorInternal.
     */
    var eventListener: OTEventListener2? = null
    /**
     * Obtained from TVDataUtils.getInstance in onCreate and handed to TvUtils.handleButtonAction
     * with each button action.
     */
    var dataUtils: TVDataUtils? = null

    /**
     * Detail Fragment
     */
    lateinit var vendorDetailTVFragment : VendorDetailTVFragment
    /**
     * Assigned only in selectVendorInternal. The focus observers and the forwardFocus branch of
     * onKey read these fields, so they throw UninitializedPropertyAccessException if no vendor of
     * that type has been selected yet.
     */
    lateinit var googleVendorDetailTVFragment : GoogleVendorDetailTVFragment

    /**
     * UI Properties for Vendor List and Purpose bottom layout section
     */
    var vlUIProperty: VendorListUIProperty? = null
    /**
     * Read from TVDataHelper.getPcData in onCreate. Every styling block guarded by
     * pcUIProperty?.let is skipped while it is null.
     */
    var pcUIProperty: PcUIProperty? = null

    /**
     * View Initializations - VL header labels + tabs
     */
    lateinit var vlTitle: TextView
    /**
     * Hidden only when both the Accept and Reject buttons are GONE.
     */
    lateinit var buttonDivider:View
    /**
     * Shown and hidden together with the Google tab button, following the stored Google-vendors
     * flag.
     */
    lateinit var tabButtonDivider:View
    /**
     * vlFilter is an ImageButton, not a Button, so isFilterSelected judges it by vendorFilterMap
     * rather than by the alphabet ranges.
     */
    lateinit var vlFilter:ImageButton
    /**
     * Alphabet range buttons. isAlphabetSelected links each button to its range by the first
     * letter of its text, not by its id.
     */
    lateinit var filterAlphabetAF:Button
    lateinit var filterAlphabetGL:Button
    lateinit var filterAlphabetMR:Button
    lateinit var filterAlphabetSZ:Button

    /**
     * Adapter position last passed to selectVendorInternal. scrollToSelectedVendor scrolls to this
     * position and then focuses the row there.
     */
    var focusedIndex = 0 // default to 1st item

    // True when focus should be forwarded into the detail page
    var forwardFocus = false


    /**
     * FocusBridges
     */
    lateinit var focusRedirectorViewForRVItems: View
    /**
     * The bridges are made visible in initFocusAndKeyListeners when accessibility is enabled. When
     * one gains focus, its handler passes focus on to a list row, the detail page or the last
     * filter button.
     */
    lateinit var rightFocusRedirectorViewForDetailsPage: View
    lateinit var leftFocusRedirectorViewForDetailsPage: View
    lateinit var filterFocusRedirectorView: View


    /**
     * Key events for Confirm , Accept , Reject , Filter Button and Adapter Initialization
     * @param view
     * @param keyCode
     * @param event
     * @return
     */
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        /**
         * Back Button
         */
        if (view.id == R.id.ot_vl_back && TvUtils.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            // The back icon's accessibility importance is changed before dismissing, as
            // onDialogKey and the back delegate also do. Returning true consumes the key.
            vlBack.importantForAccessibility = 2
            dismiss()
            return true
        }

        // Confirm sends code 33 to tvActionListener when one is set. Otherwise
        // TvUtils.handleButtonAction runs with the name "VendorList - Confirm".
        if (view.id == R.id.tv_btn_vl_confirm && TvUtils.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            onCustomAction(
                33,
                "VendorList - Confirm"
            )
            return true
        }

        // For a key action of 24 on any of the three action buttons, the key is always consumed.
        // With forwardFocus set, focus goes to the default view of the active detail page. Without
        // it, the active adapter is only notified, so its rows rebind.
        if (((view.id == R.id.tv_btn_vl_accept) || (view.id == R.id.tv_btn_vl_reject) || (view.id == R.id.tv_btn_vl_confirm)) && TvUtils.getKeyAction(
                keyCode,
                event
            ) == 24
        ) {
            // forwardFocus is true after a bridge or an observeDetails call and false after
            // selectVendor. So this chooses between going back into the detail page and redrawing
            // the list.
            if (forwardFocus) {
                if ("iab".equals(activeVendorType, true)) {
                    vendorDetailTVFragment.requestDefaultFocus()
                }
                if ("google".equals(activeVendorType, true)) {
                    googleVendorDetailTVFragment.requestDefaultFocus()
                }
            } else {
                if ("iab".equals(activeVendorType, true)) iabVendorAdapter?.notifyDataSetChanged()
                if ("google".equals(activeVendorType, true)) googleVendorAdapter?.notifyDataSetChanged()
            }
            return true
        }

        /*** accept_all_btn_layout**/
        if (view.id == R.id.tv_btn_vl_accept && TvUtils.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Accept All uses code 31, routed through tvActionListener or TvUtils the same way as
            // Confirm.
            onCustomAction(31, "VendorList - Allow All")
            return true
        }

        /*** Reject_all_btn_layout**/
        if (view.id == R.id.tv_btn_vl_reject && TvUtils.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Reject All uses code 32, with the same routing as Confirm.
            onCustomAction(32, "VendorList - Reject All")
            return true
        }

        /*** Filter Button**/
        if (view.id == R.id.ot_vl_tv_filter && TvUtils.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            // The filter dialog gets this fragment as its actionListener and the same
            // vendorFilterMap instance.
            showFilterFragment()
            return true
        }

        /** Close Button in Header **/
        if (view.id == R.id.ot_tv_vl_close_button && TvUtils.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            // The header close button and the close icon call TvUtils.handleButtonAction directly
            // with their own action names. They do not go through tvActionListener, even when it
            // is set.
            TvUtils.handleButtonAction(activity, otPublishersHeadlessSDK, eventListener, "VENDOR_LIST_CONTINUE_WITHOUT_ACCEPTING", dataUtils)
            return true
        }

        /**Close Icon on RHS**/
        if (view.id == R.id.ot_tv_vl_close && TvUtils.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            TvUtils.handleButtonAction(activity, otPublishersHeadlessSDK, eventListener, "VENDOR_LIST_CLOSE", dataUtils)
            return true
        }

        // The alphabet and tab branches do not return true. After handling, the key reaches the
        // final return false, so this listener leaves it unconsumed.
        if (view.id == R.id.ot_tv_alphabet_a_f && TvUtils.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            onAlphabetFilterClick(filterAlphabetAF, "A_F")
        }
        if (view.id == R.id.ot_tv_alphabet_g_l && TvUtils.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            onAlphabetFilterClick(filterAlphabetGL, "G_L")
        }
        if (view.id == R.id.ot_tv_alphabet_m_r && TvUtils.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            onAlphabetFilterClick(filterAlphabetMR, "M_R")
        }
        if (view.id == R.id.ot_tv_alphabet_s_z && TvUtils.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            onAlphabetFilterClick(filterAlphabetSZ, "S_Z")
        }

        if (view.id == R.id.tv_iab_tab && TvUtils.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            // toggleVendorTab swaps the list and relabels the tab. The tab always names the list
            // that is not on screen.
            toggleVendorTab()
        }
        return false
    }

    /**
     * Switches between the IAB and the Google vendor list
     */
    fun toggleVendorTab() {
        try {
            // The compare is exact and case-sensitive. "iab" gives "google"; any other value,
            // including "IAB", gives "iab". For example, activeVendorType "iab" gives
            // nextAdapterType "google", so toggleAdaptorType is true.
            var nextAdapterType = if (activeVendorType == "iab") "google" else "iab"
            var toggleAdaptorType = nextAdapterType.equals("google", true)


            // activeVendorType is set before resetFilters and the setup call because
            // setupGoogleVendorList reaches selectVendorInternal, which branches on it.
            if (toggleAdaptorType){
                activeVendorType = "google"
                resetFilters()
                setupGoogleVendorList()
                // Both branches restyle the tab and filter buttons with the unfocused colors of
                // confirmMyChoiceProperty, whichever list is now shown.
                pcUIProperty?.let {
                    val iabVendorListButtonUIProperty = it.confirmMyChoiceProperty
                    TvUtils.setButtonFocusStyle(false, buttonTab, iabVendorListButtonUIProperty)
                    applyFilterColors(
                        it,
                        iabVendorListButtonUIProperty.backgroundColor,
                        iabVendorListButtonUIProperty.getTextColor()
                    )
                }
            }
            else{
                activeVendorType = "iab"
                resetFilters()
                setupIabVendorList()
                pcUIProperty?.let {
                    val googleTabButtonUIProperty = it.confirmMyChoiceProperty
                    TvUtils.setButtonFocusStyle(false, buttonTab, googleTabButtonUIProperty)
                    applyFilterColors(
                        it,
                        googleTabButtonUIProperty.backgroundColor,
                        googleTabButtonUIProperty.getTextColor()
                    )
                }
            }
        }
        catch (e: JSONException){
            // A JSONException from either setup is only logged, and activeVendorType has already
            // been switched by then.
            ExceptionLogger.log("onKey: error on setIABVendorData , ", e, Log.ERROR, "TVVendorList")
        }
    }

    /**
     * Displaying the Filter VL Fragment
     */
    fun showFilterFragment() {
        // The filter dialog is shown as a child fragment under the tag OT_VENDOR_FILTER, with its
        // content type passed in the arguments bundle.
        val vendorFilterTvFragment = TVFilterFragment().apply {
            val bundle = Bundle()
            bundle.putString("TV_PC_CONTENT", "OT_VENDOR_FILTER")
            arguments = bundle
            actionListener = this@TVVendorListFragment
            filterMap = vendorFilterMap
        }
        // The UI properties go through static fields on TVFilterFragment. They are set before
        // show, and show commits asynchronously, so the values are in place before the filter
        // dialog builds its views.
        TVFilterFragment.vlUIProperty = vlUIProperty
        TVFilterFragment.pcUIProperty = pcUIProperty

        vendorFilterTvFragment.show(childFragmentManager, "OT_VENDOR_FILTER")
    }

    /**
     * Init Vendor Data load
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binds context to the host activity; every later use of context depends on this
        // assignment.
        activity?.let { context = it } ?: dismiss()

        // The PC properties must be read here, before onCreateView, because onCreateView styles
        // the views from them.
        val purposeData = TVDataHelper.getPcData(context)
        pcUIProperty = purposeData?.pcUIProperty


        // Vendor list JSON from TVDataHelper. When it is null, vlUIProperty stays null and
        // onCreateView skips its whole styling block.
        val purposeGroups = TVDataHelper.getVendorListJson(context)
        // Default user store. When multi-profile is on, the active profile id is read from it;
        // when it is off, it is the vendor data store itself.
        val sharedPreferences = context.getSharedPreferences(
            "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
            Context.MODE_PRIVATE
        )

        // Resolve the preferences of the active profile when multi profile is enabled
        var cmpProfilePreferences: SharedPreferences? = null
        var ottProfilePreferences: SharedPreferences? = null
        var isMultiProfile = true
        val cmpFlow = CmpConfig.isCmpFlow
        // The multi-profile flag comes from the CMP default store when the CMP flow is on, and
        // from OTT_DEFAULT_USER otherwise. This first branch needs cmpFlow, so its inner choice
        // always picks the CMP store. The else-if runs with cmpFlow false, or with cmpFlow true
        // and the flag already false; in the second case it reads the same CMP flag again and
        // falls to the else.
        if (cmpFlow && ProfileFlagHelper.getBoolean(
                false,
                (if (cmpFlow) SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER", 0)
                else SharedPreferencesProvider(context, "OTT_DEFAULT_USER", 0)).getPreferences(),
                "OT_ENABLE_MULTI_PROFILE"
            )
        ) {
            // A missing id becomes an empty string and is passed to MultiProfilePreferences
            // unchanged.
            val activeProfileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
            OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
            cmpProfilePreferences = MultiProfilePreferences(context, sharedPreferences, activeProfileId)
        } else if (ProfileFlagHelper.getBoolean(
                false,
                (if (CmpConfig.isCmpFlow) SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER", 0)
                else SharedPreferencesProvider(context, "OTT_DEFAULT_USER", 0)).getPreferences(),
                "OT_ENABLE_MULTI_PROFILE"
            )
        ) {
            val activeProfileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
            ottProfilePreferences = ProfilePreferences(context, sharedPreferences, activeProfileId)
        } else {
            isMultiProfile = false
        }
        // Each multi-profile branch above sets exactly the object chosen here. The !! below holds
        // as long as CmpConfig.isCmpFlow returns the same value on both reads.
        val vendorPreferences: SharedPreferences? = if (CmpConfig.isCmpFlow && isMultiProfile) {
            cmpProfilePreferences
        } else if (isMultiProfile) {
            ottProfilePreferences
        } else {
            sharedPreferences
        }

        // Missing vendor data defaults to "{}", which parseVendorJson turns into an empty
        // JSONObject.
        val savedVendorData = vendorPreferences!!.getString("OT_CMP_VENDOR_DATA", "{}")
        val vendorJson = parseVendorJson(savedVendorData)

        /**
         * Parsing the vendorData
         */
        vlUIProperty = purposeGroups?.let {
            // Runs only when vendor list JSON exists. The parser combines it with the user's saved
            // vendor JSON into the titles, labels, filter icon and empty-state settings read
            // later.
            CmpVendorParser(22,context).parse(
                purposeGroups,
                vendorJson,
                false
            )
        }
        dataUtils = TVDataUtils.getInstance()

        /**
         * Alphabet Filter Initialize
         */
        selectedAlphabetFilters = ArrayList()
        selectedFilter = "A_F"
    }

    /**
     * Dialog setup with show and key listeners
     * @param bundle
     * @return
     */
    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val onCreateDialog = super.onCreateDialog(bundle)
        // Dialog setup waits for the show callback, when the sheet's window exists. The cast holds
        // because BottomSheetDialogFragment creates a BottomSheetDialog.
        onCreateDialog.setOnShowListener { dialogInterface: DialogInterface ->
            val dialog = dialogInterface as BottomSheetDialog
            if (MobileDataUtils.shouldApplyDialogLayout(activity, "OT_VENDOR_LISTonCreateDialog")) {
                TextHelper.applyDialogLayout(requireActivity(), dialog)
            }
            // Neither the back key nor a touch outside cancels the sheet. Leaving goes through the
            // key handlers and the back delegate, which call dismiss.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            // The window title joins the header title and the IAB label with " - ", for example
            // "Privacy - IAB Vendors".
            dialog.setTitle(
                String.format(
                    "%s - %s",
                    vlUIProperty?.headerProperty?.titleProperty?.text,
                    vlUIProperty?.iabVendorsLabel
                )
            )
        }

        // Dialog-level keys go to onDialogKey, which dismisses on a key action of 23.
        onCreateDialog.setOnKeyListener { di, keyCode, event -> onDialogKey(di, keyCode, event) }
        return onCreateDialog
    }

    /**
     * To parse Vendor Json
     */
    fun parseVendorJson(savedData: String?): JSONObject{
        // Null or empty input gives a new empty JSONObject. Malformed text such as "{vendor" is
        // logged and also gives an empty object, so callers never get null.
        return if(savedData.isNullOrEmpty()){
            JSONObject()
        } else {
            try {
                JSONObject(savedData)
            } catch (e: Exception) {
                OTLogger.log(
                    "OTCMP",
                    Log.ERROR,
                    "Error parsing Vendor json"
                )
                JSONObject()
            }
        }

    }

    /**
     * Inflates the vendor list layout
     * @param layoutInflater
     * @param viewGroup
     * @param bundle
     * @return
     */
    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        val layoutContext: Context = context
        // With a custom theme enabled, the inflater is cloned onto OTTVDialogTheme so the layout
        // resolves that theme's attributes. Otherwise the inflater is used unchanged.
        val inflatedView: View = if (CommonUtils.isCustomThemeEnabled(layoutContext)) {
            val darkThemeContext: Context = ContextThemeWrapper(layoutContext, R.style.OTTVDialogTheme)
            layoutInflater.cloneInContext(darkThemeContext)
                .inflate(R.layout.ot_vendor_list_tvfragment, viewGroup, false)
        } else {
            layoutInflater.inflate(R.layout.ot_vendor_list_tvfragment, viewGroup, false)
        }
        vendorList = inflatedView.findViewById(R.id.tv_grp_list)
        // setHasFixedSize lets RecyclerView skip relaying itself out when adapter contents change.
        // LinearLayoutManager makes the list a vertical list.
        vendorList.setHasFixedSize(true)
        vendorList.setLayoutManager(LinearLayoutManager(activity))
        vlMainLyt = inflatedView.findViewById(R.id.tv_vl_main_lyt)
        pcButtonLyt = inflatedView.findViewById(R.id.tv_btn_vl_layout)
        vlBack = inflatedView.findViewById(R.id.ot_vl_back)
        vlTitle = inflatedView.findViewById(R.id.tv_vl_title)
        btnVlConfirm = inflatedView.findViewById(R.id.tv_btn_vl_confirm)
        btnVlAccept = inflatedView.findViewById(R.id.tv_btn_vl_accept)
        btnVlReject = inflatedView.findViewById(R.id.tv_btn_vl_reject)
        vlFilter = inflatedView.findViewById(R.id.ot_vl_tv_filter)
        filterAlphabetAF = inflatedView.findViewById(R.id.ot_tv_alphabet_a_f)
        filterAlphabetGL = inflatedView.findViewById(R.id.ot_tv_alphabet_g_l)
        filterAlphabetMR = inflatedView.findViewById(R.id.ot_tv_alphabet_m_r)
        filterAlphabetSZ = inflatedView.findViewById(R.id.ot_tv_alphabet_s_z)
        buttonTab = inflatedView.findViewById(R.id.tv_iab_tab)
        buttonDivider = inflatedView.findViewById(R.id.ot_vl_button_div)
        tabButtonDivider = inflatedView.findViewById(R.id.ot_vl_tab_button_div)
        btnClose = inflatedView.findViewById(R.id.ot_tv_vl_close_button)
        vlCloseIcon = inflatedView.findViewById(R.id.ot_tv_vl_close)
        vlCloseIconLabel = inflatedView.findViewById(R.id.ot_tv_close_icon_text)

        /**
         * Focus bridges around the vendor list and detail page
         */
        focusRedirectorViewForRVItems = inflatedView.findViewById(R.id.vl_focus_redirector)
        leftFocusRedirectorViewForDetailsPage = inflatedView.findViewById(R.id.vl_accessibility_focus_bridge_left)
        rightFocusRedirectorViewForDetailsPage = inflatedView.findViewById(R.id.vl_accessibility_focus_bridge_right)
        filterFocusRedirectorView = inflatedView.findViewById(R.id.vl_filter_accessibility_focus_bridge)

        // Must come after all the findViewById calls, because it uses the lateinit views.
        initFocusAndKeyListeners()

        // The styling block runs only when both vlUIProperty and pcUIProperty exist; otherwise the
        // views keep their layout defaults.
        vlUIProperty?.let { vlProperty ->
            val vlBackgroundColor = vlProperty.backgroundColor
            pcUIProperty?.let { pcProperty ->
                val confirmProperty = pcProperty.confirmMyChoiceProperty
                val confirmBackgroundColor = confirmProperty.backgroundColor
                val confirmTextColor = confirmProperty.getTextColor()
                // The tab shares the Confirm button's style. The alphabet and filter buttons take
                // Confirm's colors through applyFilterColors.
                TvUtils.applyButtonProperty(confirmProperty, btnVlConfirm)
                TvUtils.applyButtonProperty(pcProperty.acceptAllButtonProperty, btnVlAccept)
                TvUtils.applyButtonProperty(pcProperty.rejectAllButtonProperty, btnVlReject)
                TvUtils.applyButtonProperty(confirmProperty, buttonTab)
                applyFilterColors(pcProperty, confirmBackgroundColor, confirmTextColor)
                // Colors go through ColorParser.parseColor with Color.BLACK passed first. The list
                // body uses the filter list background instead of the main background.
                vlMainLyt.setBackgroundColor(ColorParser.parseColor(Color.BLACK, vlBackgroundColor))
                pcButtonLyt.setBackgroundColor(ColorParser.parseColor(Color.BLACK, vlBackgroundColor))
                vendorList.setBackgroundColor(
                    ColorParser.parseColor(Color.BLACK, pcProperty.filterListProperty.backgroundColor)
                )
                val closeButtonProperty = pcProperty.closeButtonProperty
                // The title text color is also used for both dividers, the close and back icons,
                // and the close label.
                val titleColor = pcUIProperty?.titleProperty?.textColor
                vlTitle.setTextColor(ColorParser.parseColor(Color.GRAY, titleColor))
                buttonDivider.setBackgroundColor(ColorParser.parseColor(Color.GRAY, titleColor))
                tabButtonDivider.setBackgroundColor(ColorParser.parseColor(Color.GRAY, titleColor))
                TvUtils.setIconFocusStyle(false, confirmProperty, vlCloseIcon, titleColor)
                // The label follows the icon's visibility. Its text and the icon's description are
                // set only when the icon is visible and a label exists; otherwise both keep their
                // layout values.
                vlCloseIcon.visibility = closeButtonProperty.closeIconProperty.visibility
                vlCloseIconLabel.visibility = vlCloseIcon.visibility
                val closeIconLabel = closeButtonProperty.closeIconProperty.getLabel()
                if (vlCloseIcon.visibility == View.VISIBLE && !closeIconLabel.isNullOrEmpty()) {
                    vlCloseIcon.contentDescription = closeIconLabel
                    vlCloseIconLabel.text = closeIconLabel
                }
                TvUtils.setIconFocusStyle(false, confirmProperty, vlBack, titleColor)
                // The back icon is always made visible here, whatever the close settings are.
                vlBack.visibility = View.VISIBLE
                vlBack.contentDescription = pcProperty.backButtonProperty.getDescription()
                vlCloseIconLabel.setTextColor(ColorParser.parseColor(Color.GRAY, titleColor))
                val closeButtonText = closeButtonProperty.closeButtonTextProperty.getText()
                // The text close button appears only with non-empty text. showAsLink chooses
                // link-style text on the list background over the full button style.
                if (!CommonUtils.isNullOrEmpty(closeButtonText)) {
                    btnClose.text = closeButtonText
                    btnClose.visibility = View.VISIBLE
                    if (!closeButtonProperty.showAsLink) {
                        TvUtils.applyButtonProperty(closeButtonProperty.closeButtonTextProperty, btnClose)
                    } else {
                        TvUtils.applyTextButtonStyle(
                            btnClose,
                            closeButtonProperty.closeButtonTextProperty.getTextColor(),
                            vlBackgroundColor
                        )
                    }
                }
            }
        }

        try {
            vlTitle.visibility = View.VISIBLE
            // Runs after the styling block, so it sees the Accept and Reject visibility left by
            // the layout or applyButtonProperty. The divider is hidden only when both are GONE; an
            // INVISIBLE button still keeps it shown.
            if (btnVlAccept.visibility == View.GONE && btnVlReject.visibility == View.GONE) {
                buttonDivider.visibility = View.GONE
            } else {
                buttonDivider.visibility = View.VISIBLE
            }

            val prefContext: Context = context
            // The Google tab flag is read from this OTT default store when multi-profile is off,
            // and the active profile id is read from it when it is on.
            val ottDefaultPreferences = prefContext.getSharedPreferences(
                "com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER",
                Context.MODE_PRIVATE
            )
            OTLogger.log("OTCMP", Log.ERROR, "OTT_DEFAULT_USER called with cmp flow, check the flow")

            // Resolve the preferences of the active profile when multi profile is enabled
            var cmpProfilePreferences: SharedPreferences? = null
            var ottProfilePreferences: SharedPreferences? = null
            var isMultiProfile = true
            val cmpFlow = CmpConfig.isCmpFlow
            // Same branch layout as in onCreate, but here the flag is read as a string, with
            // "false" as the default, and parsed by StringBoolParser.
            if (cmpFlow && StringBoolParser.parse(
                    (if (cmpFlow) SharedPreferencesProvider(prefContext, ".OT_CMP_DEFAULT_USER", 0)
                    else SharedPreferencesProvider(prefContext, "OTT_DEFAULT_USER", 0))
                        .getPreferences().getString("OT_ENABLE_MULTI_PROFILE", false.toString())
                )
            ) {
                val activeProfileId = ottDefaultPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
                cmpProfilePreferences = MultiProfilePreferences(prefContext, ottDefaultPreferences, activeProfileId)
            } else if (StringBoolParser.parse(
                    (if (CmpConfig.isCmpFlow) SharedPreferencesProvider(prefContext, ".OT_CMP_DEFAULT_USER", 0)
                    else SharedPreferencesProvider(prefContext, "OTT_DEFAULT_USER", 0))
                        .getPreferences().getString("OT_ENABLE_MULTI_PROFILE", false.toString())
                )
            ) {
                val activeProfileId = ottDefaultPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                ottProfilePreferences = ProfilePreferences(prefContext, ottDefaultPreferences, activeProfileId)
            } else {
                isMultiProfile = false
            }

            // Pairs the default preferences with the active profile's preferences
            val cmpDefaultPreferences = prefContext.getSharedPreferences(
                "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                Context.MODE_PRIVATE
            )
            val migrationCmpFlow = CmpConfig.isCmpFlow
            if (migrationCmpFlow && StringBoolParser.parse(
                    (if (migrationCmpFlow) SharedPreferencesProvider(prefContext, ".OT_CMP_DEFAULT_USER", 0)
                    else SharedPreferencesProvider(prefContext, "OTT_DEFAULT_USER", 0))
                        .getPreferences().getString("OT_ENABLE_MULTI_PROFILE", false.toString())
                )
            ) {
                val activeProfileId = cmpDefaultPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
                val profileManager = ProfileManager(prefContext)
                val storageId = profileManager.getProfileStorageId(activeProfileId)
                val profilePreferences = prefContext.getSharedPreferences(
                    "com.lansano.otpublishers.headless.preference.OT_CMP_USER." +
                            (storageId ?: profileManager.getDefaultStorageId()),
                    Context.MODE_PRIVATE
                )
                PreferencesMigrator(cmpDefaultPreferences, profilePreferences)
            } else if (StringBoolParser.parse(
                    (if (CmpConfig.isCmpFlow) SharedPreferencesProvider(prefContext, ".OT_CMP_DEFAULT_USER", 0)
                    else SharedPreferencesProvider(prefContext, "OTT_DEFAULT_USER", 0))
                        .getPreferences().getString("OT_ENABLE_MULTI_PROFILE", false.toString())
                )
            ) {
                val activeProfileId = cmpDefaultPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                val profileManager = ProfileManager(prefContext)
                val storageId = profileManager.getProfileStorageId(activeProfileId)
                val profilePreferences = prefContext.getSharedPreferences(
                    "com.lansano.otpublishers.headless.preference.OTT_USER_" +
                            (storageId ?: profileManager.getDefaultStorageId()),
                    Context.MODE_PRIVATE
                )
                PreferencesMigrator(cmpDefaultPreferences, profilePreferences)
            }

            // Same selection as in onCreate, but the non-profile fallback is the OTT default
            // store. The !! holds for the same reason as there.
            val googleVendorPreferences: SharedPreferences? = if (CmpConfig.isCmpFlow && isMultiProfile) {
                cmpProfilePreferences
            } else if (isMultiProfile) {
                ottProfilePreferences
            } else {
                ottDefaultPreferences
            }
            // The tab and its divider appear only when the stored OT_GOOGLE_VENDORS_ENABLED_STATE
            // is true; a missing value hides them.
            if (googleVendorPreferences!!.getBoolean("OT_GOOGLE_VENDORS_ENABLED_STATE", false)) {
                buttonTab.visibility = View.VISIBLE
                tabButtonDivider.visibility = View.VISIBLE
            } else {
                buttonTab.visibility = View.GONE
                tabButtonDivider.visibility = View.GONE
            }
            // Setting the back icon's up neighbour to itself keeps a D-pad up press from moving
            // focus off it.
            vlBack.nextFocusUpId = R.id.ot_vl_back
            // activeVendorType starts as "iab". If the view is rebuilt, the list chosen last is
            // set up again.
            if ("iab".equals(activeVendorType, true)) {
                setupIabVendorList()
            }
            if ("google".equals(activeVendorType, true)) {
                setupGoogleVendorList()
            }
            return inflatedView
        } catch (e: JSONException) {
            ErrorLogger.log(e, StringBuilder("error while populating VL fields"), Log.ERROR, "TVVendorList")
            return inflatedView
        }
    }

    /**
     * Key and focus listeners, plus the focus bridges
     */
    fun initFocusAndKeyListeners() {
        /***
         * Default focus redirectors Accessibility config.
         * **/
        if (AccessibilityHelper.isAccessibilityEnabled(context)) {
            // The bridges are made visible only when accessibility is enabled; otherwise they keep
            // the layout's visibility.
            focusRedirectorViewForRVItems.visibility = View.VISIBLE
            rightFocusRedirectorViewForDetailsPage.visibility = View.VISIBLE
            leftFocusRedirectorViewForDetailsPage.visibility = View.VISIBLE
            filterFocusRedirectorView.visibility = View.VISIBLE

            // With accessibility on, moving left from any action button or from the tab lands on
            // the right bridge. Its handler then sends focus back into the detail page.
            btnVlConfirm.nextFocusLeftId = R.id.vl_accessibility_focus_bridge_right
            btnVlAccept.nextFocusLeftId = R.id.vl_accessibility_focus_bridge_right
            btnVlReject.nextFocusLeftId = R.id.vl_accessibility_focus_bridge_right
            buttonTab.nextFocusLeftId = R.id.vl_accessibility_focus_bridge_right
        }

        // Registration must cover every view that onKey and onFocusChange test by id. A view
        // missing here would get neither key handling nor focus styling.
        vlBack.setOnKeyListener(this)
        btnVlReject.setOnKeyListener(this)
        btnVlAccept.setOnKeyListener(this)
        btnVlConfirm.setOnKeyListener(this)
        vlFilter.setOnKeyListener(this)
        filterAlphabetAF.setOnKeyListener(this)
        filterAlphabetGL.setOnKeyListener(this)
        filterAlphabetMR.setOnKeyListener(this)
        filterAlphabetSZ.setOnKeyListener(this);
        buttonTab.setOnKeyListener(this);

        vlBack.onFocusChangeListener = this
        btnVlReject.onFocusChangeListener = this
        btnVlAccept.onFocusChangeListener = this
        btnVlConfirm.onFocusChangeListener = this
        vlFilter.onFocusChangeListener = this
        filterAlphabetAF.onFocusChangeListener = this
        filterAlphabetGL.onFocusChangeListener = this
        filterAlphabetMR.onFocusChangeListener = this
        filterAlphabetSZ.onFocusChangeListener = this
        buttonTab.onFocusChangeListener = this
        btnClose.onFocusChangeListener = this
        btnClose.setOnKeyListener(this)
        vlCloseIcon.setOnKeyListener(this)
        vlCloseIcon.onFocusChangeListener = this

        /**
         * RecyclerView Bridges
         */

        // vendorList (RecyclerView Items)
        focusRedirectorViewForRVItems.setOnFocusChangeListener { v, hasFocus ->
            onRvFocusChange(v, hasFocus)
        }

        rightFocusRedirectorViewForDetailsPage.setOnFocusChangeListener { v, hasFocus ->
            onRightBridgeFocusChange(v, hasFocus)
        }

        leftFocusRedirectorViewForDetailsPage.setOnFocusChangeListener { v, hasFocus ->
            onLeftBridgeFocusChange(v, hasFocus)
        }

        filterFocusRedirectorView.setOnFocusChangeListener { v, hasFocus ->
            onFilterFocusChange(v, hasFocus)
        }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Each id maps to one styling call. The action buttons use their own properties, while the
        // alphabet buttons, filter, tab, back icon and close icon use confirmMyChoiceProperty.
        when (v.id) {
            R.id.tv_btn_vl_confirm -> {
                TvUtils.setButtonFocusStyle(hasFocus, btnVlConfirm, pcUIProperty?.confirmMyChoiceProperty)
            }

            R.id.tv_btn_vl_reject -> {
                TvUtils.setButtonFocusStyle(hasFocus, btnVlReject, pcUIProperty?.rejectAllButtonProperty)
            }

            R.id.tv_btn_vl_accept -> {
                TvUtils.setButtonFocusStyle(hasFocus, btnVlAccept, pcUIProperty?.acceptAllButtonProperty)
            }

            // Alphabet buttons and the filter icon go through applyFocusColors, which also keeps
            // their selected colors when focus leaves.
            R.id.ot_tv_alphabet_a_f -> {
                pcUIProperty?.confirmMyChoiceProperty?.let { applyFocusColors(hasFocus, filterAlphabetAF, it) }
            }

            R.id.ot_tv_alphabet_g_l -> {
                pcUIProperty?.confirmMyChoiceProperty?.let { applyFocusColors(hasFocus, filterAlphabetGL, it) }
            }

            R.id.ot_tv_alphabet_m_r -> {
                pcUIProperty?.confirmMyChoiceProperty?.let { applyFocusColors(hasFocus, filterAlphabetMR, it) }
            }

            R.id.ot_tv_alphabet_s_z -> {
                pcUIProperty?.confirmMyChoiceProperty?.let { applyFocusColors(hasFocus, filterAlphabetSZ, it) }
            }


            R.id.tv_iab_tab -> {
                pcUIProperty?.confirmMyChoiceProperty?.let { TvUtils.setButtonFocusStyle(hasFocus, buttonTab, it) }
            }


            R.id.ot_vl_back -> {
                pcUIProperty?.confirmMyChoiceProperty?.let {
                    TvUtils.setIconFocusStyle(hasFocus, it, vlBack, pcUIProperty?.titleProperty?.textColor)
                }
            }

            R.id.ot_vl_tv_filter -> {
                pcUIProperty?.confirmMyChoiceProperty?.let {
                    applyFocusColors(hasFocus, vlFilter, it)
                }
            }

            R.id.ot_tv_vl_close_button -> {
                val closeButtonProperty: CloseButtonProperty? =
                    pcUIProperty?.closeButtonProperty
                val closeTextProperty: ButtonUIProperty? = closeButtonProperty?.closeButtonTextProperty
                // A link-style close button is restyled as text over the PC background; otherwise
                // the close text property is applied as a button focus style.
                if (closeButtonProperty?.showAsLink == true) {
                    closeTextProperty?.let {
                        TvUtils.setTextButtonFocusStyle(
                            hasFocus, btnClose,
                            it, it.getTextColor(), pcUIProperty?.backgroundColor
                        )
                    }
                } else {
                    TvUtils.setButtonFocusStyle(hasFocus, btnClose, closeTextProperty)
                }
            }

            R.id.ot_tv_vl_close -> {
                pcUIProperty?.confirmMyChoiceProperty?.let {
                    TvUtils.setIconFocusStyle(hasFocus, it, vlCloseIcon, pcUIProperty?.titleProperty?.textColor)
                }
            }
        }
    }


    /**
     * Sets the dialog window layout, animation and background
     */
    override fun onStart() {
        super.onStart()
        val dialog: Dialog? = dialog
        if (dialog != null) {
            val window: Window? = dialog.window
            if (window != null) {
                val layoutParams: WindowManager.LayoutParams = window.attributes
                // Gravity, full size and the TV animation are set again on every onStart.
                layoutParams.gravity = Gravity.END
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                window.attributes = layoutParams
                window.setWindowAnimations(R.style.OTTVDialogAnimation)
                // The decor background is changed only when a PC background color exists, and that
                // color is normalized by TvUtils before parsing.
                val a2 = pcUIProperty?.backgroundColor
                if (a2 != null) {
                    window.decorView.setBackgroundColor(
                        ColorParser.parseColor(
                            Color.BLACK,
                            TvUtils.normalizeColor(a2)
                        )
                    )
                }
            }
        }
    }

    /**
     * OnViewCreated
     * @param view
     * @param bundle
     */
    override fun onViewCreated(
        view: View,
        bundle: Bundle?
    ) {
        super.onViewCreated(view, bundle)
        val mgr = AccessibilityHelper.getEnabledAccessibilityManager(context)
        // Everything below runs only when AccessibilityHelper returns an enabled accessibility
        // manager.
        if(mgr != null){
            ViewCompat.setAccessibilityHeading(vlTitle, true)
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            // isAmazonTv needs both the television UI mode and a case-insensitive manufacturer
            // match. It is passed into the filter description builders.
            val isAmazonTv = (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) && Build.MANUFACTURER.equals("Amazon", true)
            val s: String? = pcUIProperty?.alphabetFilterAriaLabel
            // The selected label falls back to "Selected" when pcUIProperty or its
            // selectedAriaLabel is null.
            val estValue = pcUIProperty?.selectedAriaLabel ?: "Selected"

            // The alphabet descriptions are set only when an alphabet filter label exists. Each
            // one combines that label, the range key, the TV flag, and the button's focus and
            // selection state.
            s?.let { filterId->
                filterAlphabetAF.contentDescription = AccessibilityHelper.getFilterButtonDescription(
                    filterId, "A_F",  isAmazonTv, filterAlphabetAF.isFocused,isFilterSelected(filterAlphabetAF),estValue)
                filterAlphabetGL.contentDescription = AccessibilityHelper.getFilterButtonDescription(
                    filterId, "G_L",  isAmazonTv, filterAlphabetGL.isFocused, isFilterSelected(filterAlphabetGL),estValue)
                filterAlphabetMR.contentDescription = AccessibilityHelper.getFilterButtonDescription(
                    filterId, "M_R", isAmazonTv, filterAlphabetMR.isFocused, isFilterSelected(filterAlphabetMR),estValue)
                filterAlphabetSZ.contentDescription = AccessibilityHelper.getFilterButtonDescription(
                    filterId, "S_Z", isAmazonTv, filterAlphabetSZ.isFocused, isFilterSelected(filterAlphabetSZ),estValue)
            }
            vlFilter.contentDescription = pcUIProperty?.filterAriaLabel?.let { filterProp ->
                AccessibilityHelper.getFilterIconDescription(
                    filterProp,isAmazonTv, vlFilter.isFocused,isFilterSelected(vlFilter),estValue)
            }
            // vlFilter.isSelected is true exactly when vendorFilterMap has entries.
            vlFilter.isSelected = isFilterSelected(vlFilter)

            setupBackAccessibility()

            // Accessibility delegates for the buttons, tab and filters
            btnVlAccept.accessibilityDelegate = AcceptAllAccessibilityDelegate(this)
            btnVlReject.accessibilityDelegate = RejectAllAccessibilityDelegate(this)
            btnVlConfirm.accessibilityDelegate = ConfirmAccessibilityDelegate(this)
            btnClose.accessibilityDelegate = CloseButtonAccessibilityDelegate(this)
            vlCloseIcon.accessibilityDelegate = CloseIconAccessibilityDelegate(this)
            buttonTab.accessibilityDelegate = TabAccessibilityDelegate(this)
            filterAlphabetAF.accessibilityDelegate = FilterAFAccessibilityDelegate(this)
            filterAlphabetGL.accessibilityDelegate = FilterGLAccessibilityDelegate(this)
            filterAlphabetMR.accessibilityDelegate = FilterMRAccessibilityDelegate(this)
            filterAlphabetSZ.accessibilityDelegate = FilterSZAccessibilityDelegate(this)
            vlFilter.accessibilityDelegate = FilterIconAccessibilityDelegate(this)

            val uiModeManager1 = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            // The same TV check is computed again. When it is true and the manager is enabled, one
            // announcement reads the title, ". ", and the vendor list description, for example
            // "Vendors. Choose which vendors may use your data."
            val isAmazonTv1 = uiModeManager1.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION && Build.MANUFACTURER.equals("Amazon", true)
            if (isAmazonTv1) {
                val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                am.let {manager ->
                    if (manager.isEnabled) {
                        val event = AccessibilityEvent.obtain().apply {
                            eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
                            val label = StringBuilder()
                            ViewCompat.setAccessibilityHeading(vlTitle, true)
                            label.append(vlTitle.text).append(". ").append(pcUIProperty?.vendorListDescription)
                            contentDescription = label
                            text.add(label)
                        }
                        manager.sendAccessibilityEvent(event)
                    }
                }
            }

        }

    }


    /**
     * Applying UIProperties to Filter Button
     * @param u1
     * @param str
     * @param str2
     */
    fun applyFilterColors(u1: PcUIProperty, str: String?, str2: String?) {
        // With a Confirm border color, all four alphabet buttons are drawn bordered and
        // unselected, whatever their selection state, while the filter icon uses its real
        // selection. The early return skips the tint path.
        val n2: ButtonUIProperty = u1.confirmMyChoiceProperty
        val buttons: MutableList<Button?> = mutableListOf(filterAlphabetAF, filterAlphabetGL, filterAlphabetMR, filterAlphabetSZ)
        if (!n2.borderColor.isNullOrEmpty()) {
            for (button in buttons) {
                TvUtils.setBorderedButtonStyle(false, button!!, false, n2, u1.filterListProperty)
            }
            TvUtils.setBorderedButtonStyle(false, vlFilter, isFilterSelected(vlFilter), n2, u1.filterListProperty)
            return
        }
        // Apply colors using your utils
        for (button in buttons) {
            // Without a border color, each button is tinted from the colors passed in; both
            // callers take them from confirmMyChoiceProperty.
            applyFilterColorsTo(str, str2, button!!, u1)
        }

        applyFilterColorsTo(str, str2, vlFilter, u1)
    }



    fun applyFilterColorsTo(colorStr: String?, iconColorStr: String?, view: View, u1: PcUIProperty) {
        // Nothing changes unless both colors are non-null, so a missing text color leaves the view
        // as it was.
        if (colorStr != null && iconColorStr != null) {
            view.background.setTint(ColorParser.parseColor(Color.BLACK, colorStr))

            // A Button gets the text color. The filter ImageButton has its image tinted instead,
            // switching to the filter list's selected colors while vendorFilterMap is non-empty.
            if (view is Button) {
                view.setTextColor(ColorParser.parseColor(Color.GRAY, iconColorStr))
            } else if (view is ImageButton){
                var tint = iconColorStr
                if(isFilterSelected(view)){
                    tint = u1.filterListProperty.selectedTextColor
                    view.background.setTint(ColorParser.parseColor(Color.BLACK, u1.filterListProperty.selectedBackgroundColor))
                }
                ImageViewCompat.setImageTintList(
                    view,
                    ColorStateList.valueOf(ColorParser.parseColor(Color.GRAY, tint))
                )
            }
        }
    }




    /**
     * Alphabet Filtering for All Button
     */
    fun onAlphabetFilterClick(button: Button, s: String) {
        // Toggles one range, updates selectedFilter, restyles the button and refilters the active
        // list, with selection reset to row 0.
        var list: ArrayList<*>?
        button.isSelected = !button.isSelected
        // Deselecting removes the key. If the focus target is gone, selectedFilter moves to the
        // first remaining key, or to "A_F" when none remain. For example, ["G_L","S_Z"] with
        // selectedFilter "G_L" and G_L deselected leaves ["S_Z"] and selectedFilter "S_Z".
        if (!button.isSelected) {
            selectedAlphabetFilters?.remove(s)
            applyButtonStyle(
                button,
                false,
                pcUIProperty?.confirmMyChoiceProperty?.backgroundColor,
                pcUIProperty?.confirmMyChoiceProperty?.getTextColor()
            )

            val list2 = selectedAlphabetFilters
            if (list2 != null) {
                if (list2.isEmpty()) {
                    selectedFilter = "A_F"
                } else if (!list2.contains(selectedFilter) && list2.isNotEmpty()) {
                    selectedFilter = ArrayList(list2)[0]
                }
            }

        } else {
            // Selecting makes this range the focus target and draws it with the filter list's
            // selected colors.
            selectedFilter = s
            val list2 = selectedAlphabetFilters
            list2?.add(s)
            applyButtonStyle(
                button,
                true,
                pcUIProperty?.filterListProperty?.selectedBackgroundColor,
                pcUIProperty?.filterListProperty?.selectedTextColor,
            )
        }


        // The adapter gets this fragment's selection list before filterVendors runs. Only the
        // adapter matching activeVendorType is touched.
        if ("iab".equals(activeVendorType, true)) {
            val list1 = selectedAlphabetFilters
            if (list1 != null) {
                iabVendorAdapter?.alphabetBracket = list1
            }

            list = iabVendorAdapter?.filterVendors()
            // When filtering leaves nothing, an empty-state row is appended to the returned list,
            // row 0 is selected, and a detail page opens for id "0". Otherwise row 0 is selected
            // and no detail page opens.
            if (list != null && list.isEmpty()) {
                addEmptyFilterItem(list)
                iabVendorAdapter?.selectedPosition  = 0
                iabVendorAdapter?.notifyDataSetChanged()
                selectVendorInternal(0, "0")
            }else{
                iabVendorAdapter?.selectedPosition = 0
                iabVendorAdapter?.notifyDataSetChanged()
            }
        }
        else if ("google".equals(activeVendorType, true)) {
            val list1 = selectedAlphabetFilters
            if (list1 != null) {
                googleVendorAdapter?.alphabetBracket = list1
            }

            list = googleVendorAdapter?.filterVendors()
            if (list != null && list.isEmpty()) {
                addEmptyFilterItem(list)
                googleVendorAdapter?.selectedPosition  = 0
                googleVendorAdapter?.notifyDataSetChanged()
                selectVendorInternal(0, "0")
            }else{
                googleVendorAdapter?.selectedPosition  = 0
                googleVendorAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Checks All Filters
     * @param view
     * @return
     */
    fun isFilterSelected(view: View): Boolean {
        // A view that is not a Button, such as the filter ImageButton, counts as selected when
        // vendorFilterMap is non-empty. A Button counts as selected when one of the four range
        // keys is in selectedAlphabetFilters and its text starts with that range's letter. For
        // example, with ["M_R"], a button whose text starts with "M" is selected and one starting
        // with "A" is not.
        if (view !is Button) return !vendorFilterMap.isNullOrEmpty()
        val btn = view
        return isAlphabetSelected(btn, "A_F", "A") ||
                isAlphabetSelected(btn, "G_L", "G") ||
                isAlphabetSelected(btn, "M_R", "M") ||
                isAlphabetSelected(btn, "S_Z", "S")
    }

    /**
     * Checks if filter is selected
     * @param btn
     * @param filterKey
     * @param firstChar
     * @return true or false
     */
    fun isAlphabetSelected(btn: Button, filterKey: String, firstChar: String): Boolean {
        // Returns false while the list is still null, before onCreate. The first-letter match is
        // case-sensitive.
        val list = selectedAlphabetFilters
        return list != null && list.contains(filterKey) && btn.text.toString().startsWith(firstChar)
    }

    fun applyButtonStyle(button: Button, selected: Boolean, bgColor: String?, textColor: String?) {
        // A Confirm border color takes priority over the colors passed in: the bordered style is
        // drawn with the selected flag. Otherwise the passed colors are tinted in, and nothing
        // changes when pcUIProperty is null.
        val borderColor = pcUIProperty?.confirmMyChoiceProperty?.borderColor

        if (!borderColor.isNullOrEmpty()) {
            TvUtils.setBorderedButtonStyle(false, button, selected, pcUIProperty?.confirmMyChoiceProperty, pcUIProperty?.filterListProperty)
        } else {
            pcUIProperty?.let { applyFilterColorsTo(bgColor, textColor, button, it) }
        }
    }

    fun addEmptyFilterItem(list: ArrayList<*>) {
        // The empty-state row is flagged IS_EMPTY_OBJECT and named with the empty-state text.
        // org.json's put with a null value removes the key, so a null text leaves the row without
        // a name.
        val dummy = JSONObject().apply {
            try {
                put("name", vlUIProperty?.emptyStateProperty?.emptyText)
                put("IS_EMPTY_OBJECT", true)
            } catch (e: JSONException) {
                ExceptionLogger.log("JSONException : ", e, Log.DEBUG, "TvSDKListFilter")
            }
        }
        // The element type is cast away so the JSONObject can be appended in place to the list the
        // caller passed, which is the list returned by filterVendors.
        @Suppress("UNCHECKED_CAST")
        (list as ArrayList<JSONObject>).add(dummy)
    }

    fun applyFocusColors(hasFocus: Boolean, view: View, c1: ButtonUIProperty) {
        // Accessibility CD
        // Get Buttons CD
        if(AccessibilityHelper.isScreenReaderEnabled(context)){
            // With a screen reader on, the description is rebuilt on each focus change so it
            // reflects the current focus and selection. The TV argument is passed as true here,
            // whereas onViewCreated passes the computed flag.
            if(view is Button){
                view.contentDescription = pcUIProperty?.alphabetFilterAriaLabel?.let { property ->
                    AccessibilityHelper.getFilterButtonDescription(
                        property,
                        view.text.toString(),
                        true,
                        hasFocus,
                        isFilterSelected(view),
                        pcUIProperty?.selectedAriaLabel ?:"Selected"
                    )
                }
            }

            else if (view is ImageButton){
                view.contentDescription = pcUIProperty?.filterAriaLabel?.let { pcPCUIProperty ->
                    AccessibilityHelper.getFilterIconDescription(
                        pcPCUIProperty,
                        true,
                        hasFocus,
                        isFilterSelected(vlFilter),
                        pcUIProperty?.selectedAriaLabel ?:"Selected"
                    )
                }
            }
        }
        // set Filter + Tab Button Properties on Focus change
        if (hasFocus) {
            // On gaining focus, a border color gives the focused bordered style. Otherwise focus
            // colors are applied only when both the focus background and the focus text color
            // exist; if not, the view keeps its current look.
            if (!CommonUtils.isNullOrEmpty(c1.borderColor)) {
                view?.let {
                    TvUtils.setBorderedButtonStyle(
                        true, it, false, pcUIProperty?.confirmMyChoiceProperty,
                        pcUIProperty?.filterListProperty
                    )
                }
            } else if (!CommonUtils.isNullOrEmpty(c1.focusBackgroundColor) && !CommonUtils.isNullOrEmpty(
                    c1.focusTextColor
                )
            ) {
                view.background?.setTint(ColorParser.parseColor(Color.GREEN, c1.focusBackgroundColor))
                if (view is Button) {
                    view.setTextColor(ColorParser.parseColor(Color.GRAY, c1.focusTextColor))
                } else if(view is ImageButton){
                    ImageViewCompat.setImageTintList(
                        view, ColorStateList.valueOf(
                            ColorParser.parseColor(Color.GRAY, c1.focusTextColor)
                        )
                    )
                }
            }
        }
        else {
            // On losing focus, a selected range, or the filter icon while a purpose filter is
            // active, keeps the filter list's selected colors. Unselected views go back to the
            // property's normal colors.
            if(isFilterSelected(view)){
                if (!CommonUtils.isNullOrEmpty(c1.borderColor)) {
                    view?.let {
                        TvUtils.setBorderedButtonStyle(
                            false, it, true, pcUIProperty?.confirmMyChoiceProperty,
                            pcUIProperty?.filterListProperty
                        )
                    }
                }
                else{
                    view.background?.setTint(ColorParser.parseColor(Color.GREEN, pcUIProperty?.filterListProperty?.selectedBackgroundColor))

                    if (view is Button) {
                        view.setTextColor(ColorParser.parseColor(Color.GRAY, pcUIProperty?.filterListProperty?.selectedTextColor))
                    }
                    else if(view is ImageButton){
                        ImageViewCompat.setImageTintList(
                            view, ColorStateList.valueOf(
                                ColorParser.parseColor(Color.GRAY, pcUIProperty?.filterListProperty?.selectedTextColor)
                            ))
                    }
                }
            }

            else{
                if (!CommonUtils.isNullOrEmpty(c1.borderColor)) {
                    view?.let {
                        TvUtils.setBorderedButtonStyle(
                            false, it, false, pcUIProperty?.confirmMyChoiceProperty,
                            pcUIProperty?.filterListProperty
                        )
                    }
                }
                else{

                    view.background?.setTint(ColorParser.parseColor(Color.GREEN, c1.backgroundColor))

                    if (view is Button) {
                        view.setTextColor(ColorParser.parseColor(Color.GRAY, c1.getTextColor()))
                    }
                    else if(view is ImageButton){
                        ImageViewCompat.setImageTintList(
                            view, ColorStateList.valueOf(
                                ColorParser.parseColor(Color.GRAY, c1.getTextColor())
                            ))
                    }
                }
            }
        }

    }

    /**
     *
     * On Custom Action
     */
    fun onCustomAction(actionCode: Int, name: String) {
        // A tvActionListener, when set, receives only the numeric code and handling ends there.
        // Only without it does TvUtils.handleButtonAction run with the name; for example, Accept
        // All passes 31 to the listener or "VendorList - Allow All" to TvUtils.
        val listener = tvActionListener
        if (listener != null) {
            listener.onAction(actionCode)
            return
        }
        TvUtils.handleButtonAction(activity, otPublishersHeadlessSDK, eventListener, name, dataUtils)
    }

    /**
     *
     * Adapter setUp for Iab
     */
    fun setupIabVendorList() {
        val bus = otVendorUtils
        val sdk = otPublishersHeadlessSDK
        // Nothing happens unless both otVendorUtils and the SDK have been set from outside, and
        // the list then stays without an adapter.
        if (bus != null && sdk != null) {
            // A new adapter is built on each call with the current purpose flag and filter map.
            // filterVendors runs once before the adapter is attached.
            iabVendorAdapter = IabVendorListAdapter(bus, this, sdk, isFilteredByPurpose,vendorFilterMap,context)
            iabVendorAdapter!!.apply {
                otVendorUtils = bus
                pcUIProperty = this@TVVendorListFragment.pcUIProperty
                filterVendors()
            }

            vendorList.adapter = iabVendorAdapter

            // Filter visibility
            vlFilter.visibility = vlUIProperty?.filterIconProperty?.visibility ?: View.VISIBLE

            // Title
            vlTitle.text = String.format("%s - %s", vlUIProperty?.vendorListTitle, vlUIProperty?.iabVendorsLabel)

            // Tab button label
            buttonTab.text = vlUIProperty?.googleVendorsLabel

            // Tab button styling
            pcUIProperty?.confirmMyChoiceProperty?.let {
                TvUtils.setButtonFocusStyle(false, buttonTab, it)
            }

            // Opens the detail page for the first IAB vendor, if there is one.
            loadVendorsAndSelectFirst()
        }
    }

    /**
     *
     * Adapter setUp for Google
     */
    fun setupGoogleVendorList() {
        val bus = otVendorUtils
        val sdk = otPublishersHeadlessSDK
        if (bus != null && sdk != null) {
            // The Google adapter gets no purpose filter, and the filter icon is hidden while this
            // list is shown.
            googleVendorAdapter = GoogleVendorListAdapter(bus, this, sdk,context)
            googleVendorAdapter!!.apply {
                otVendorUtils = bus
                pcUIProperty = this@TVVendorListFragment.pcUIProperty
                filterVendors()
            }

            vendorList.adapter = googleVendorAdapter

            // Hide filter
            vlFilter.visibility = View.GONE

            // Title
            vlTitle.text = String.format("%s - %s", vlUIProperty?.vendorListTitle, vlUIProperty?.googleVendorsLabel)

            // Tab label
            buttonTab.text = vlUIProperty?.iabVendorsLabel

            // Tab styling
            pcUIProperty?.confirmMyChoiceProperty?.let {
                TvUtils.setButtonFocusStyle(false, buttonTab, it)
            }

            // Opens the first key of the Google vendor JSON at position 0. names() cannot be null
            // here, because takeIf has ensured at least one key.
            val googleVendorJson = otPublishersHeadlessSDK?.getVendorListUI("google")
            googleVendorJson?.takeIf { it.length() > 0 }?.let {
                val id = it.names()!!.getString(0)
                selectVendorInternal(0, id)
            }
        }
    }

    fun resetFilters() {
        // Clears the alphabet selection, unselects all four buttons and repaints them in Confirm
        // colors. selectedFilter keeps its value and vendorFilterMap is left alone.
        selectedAlphabetFilters?.clear()
        filterAlphabetSZ.isSelected = false
        filterAlphabetGL.isSelected = false
        filterAlphabetMR.isSelected = false
        filterAlphabetAF.isSelected = false
        pcUIProperty?.let {
            val iabVendorListButtonUIProperty = it.confirmMyChoiceProperty
            applyFilterColorsTo(
                iabVendorListButtonUIProperty.backgroundColor,
                iabVendorListButtonUIProperty.getTextColor(),
                filterAlphabetAF,
                it
            )
            applyFilterColorsTo(
                iabVendorListButtonUIProperty.backgroundColor,
                iabVendorListButtonUIProperty.getTextColor(),
                filterAlphabetGL,
                it
            )
            applyFilterColorsTo(
                iabVendorListButtonUIProperty.backgroundColor,
                iabVendorListButtonUIProperty.getTextColor(),
                filterAlphabetMR,
                it
            )
            applyFilterColorsTo(
                iabVendorListButtonUIProperty.backgroundColor,
                iabVendorListButtonUIProperty.getTextColor(),
                filterAlphabetSZ,
                it
            )
        }
    }


    /**
     * Display vendor default value
     */
    fun loadVendorsAndSelectFirst() {
        // With a purpose filter, the full IAB list goes through getVendorsByPurpose with
        // vendorFilterMap, or an empty map when it is null; otherwise the full IAB list is used.
        // The first key of the result opens at position 0, and a null or empty result opens
        // nothing.
        val jsonArray = if (isFilteredByPurpose) {
            otVendorUtils?.let { vendorUtils ->
                val filterMap = vendorFilterMap ?: HashMap()
                val otPublishersHeadlessSDK = otPublishersHeadlessSDK?.getVendorListUI("iab")
                vendorUtils.getVendorsByPurpose(filterMap, otPublishersHeadlessSDK)
            }
        } else {
            otPublishersHeadlessSDK?.getVendorListUI("iab")
        }
        jsonArray?.takeIf { it.length() > 0 }?.let {
            val id = it.names()!!.getString(0)
            selectVendorInternal(0, id)
        }
    }

    fun clearButtonsFocusOnResume(owner: LifecycleOwner, event: Lifecycle.Event) {
        // On each resume of the observed detail fragment, focus is cleared from the three action
        // buttons.
        if (event == Lifecycle.Event.ON_RESUME) {
            btnVlReject.clearFocus()
            btnVlAccept.clearFocus()
            btnVlConfirm.clearFocus()
        }
    }


    fun showDetailFragment(fragment: Fragment) {
        // Replaces the detail container and adds the transaction to the back stack, so each vendor
        // selection adds one entry. commit() is asynchronous, but LifecycleRegistry still delivers
        // ON_RESUME to the observer added just after, once the fragment reaches that state.
        childFragmentManager.beginTransaction()
            .replace(R.id.ot_vl_detail_container, fragment)
            .addToBackStack(null)
            .commit()
        fragment.lifecycle.addObserver(
            LifecycleEventObserver { owner, event ->
                clearButtonsFocusOnResume(owner, event)
            }
        )
    }

    // Requests the default focus in the detail page once it resumes
    fun observeDetailsFromDetailsPage() {
        // Sets forwardFocus and, on the active detail fragment's resume, moves focus to its
        // default view. If that fragment is already resumed, LifecycleRegistry brings the new
        // observer up to date at once, so the focus request runs immediately.
        forwardFocus = true
        if ("iab".equals(activeVendorType, true)){
            vendorDetailTVFragment.lifecycle.addObserver(LifecycleEventObserver { owner, event ->
                onVendorDetailMResume(owner,event)
            })
        }
        else if("google".equals(activeVendorType, true)){
            googleVendorDetailTVFragment.lifecycle.addObserver(LifecycleEventObserver { owner, event ->
                onGoogleDetailResume(owner,event)
            })
        }
        // The three action buttons drop focus right away, before the detail page takes it.
        btnVlReject.clearFocus()
        btnVlAccept.clearFocus()
        btnVlConfirm.clearFocus()
    }

    // Restores the focus in the detail page once it resumes
    fun observeDetailsFromVendorList() {
        // Same as observeDetailsFromDetailsPage, except the detail page restores its last focused
        // view instead of its default one. Both bridge handlers call this method.
        forwardFocus = true
        if ("iab".equals(activeVendorType, true)){
            vendorDetailTVFragment.lifecycle.addObserver (LifecycleEventObserver { owner, event ->
                onVendorDetailResume(owner,event)
            })
        }
        else if("google".equals(activeVendorType, true)){
            googleVendorDetailTVFragment.lifecycle.addObserver( LifecycleEventObserver { owner, event ->
                onGoogleDetailFocusResume(owner,event)
            })
        }
        btnVlReject.clearFocus()
        btnVlAccept.clearFocus()
        btnVlConfirm.clearFocus()
    }

    fun onVendorDetailResume(owner: LifecycleOwner, event: Lifecycle.Event) {
        // Reacts only to ON_RESUME and restores the IAB detail page's previous focus.
        if (event == Lifecycle.Event.ON_RESUME) {
            vendorDetailTVFragment.restoreFocus()
        }
    }

    /**
     * Reacts only to ON_RESUME and moves focus to the IAB detail page's default view.
     */
    fun onVendorDetailMResume(owner: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            vendorDetailTVFragment.requestDefaultFocus()
        }
    }

    /**
     * Google counterpart of onVendorDetailMResume.
     */
    fun onGoogleDetailResume(owner: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            googleVendorDetailTVFragment.requestDefaultFocus()
        }
    }


    /**
     * Google counterpart of onVendorDetailResume.
     */
    fun onGoogleDetailFocusResume(owner: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            googleVendorDetailTVFragment.restoreFocus()
        }
    }

    /**
     * To Set Selected VendorList Items and to Show / Hide VendorDetails
     */
    fun selectVendorInternal(index: Int, id: String) {
        // focusedIndex is updated even when id is empty, so the scroll target moves even though no
        // page opens.
        focusedIndex = index

        if (CommonUtils.isNullOrEmpty(id)){
            return
        }

        if ("iab".equals(activeVendorType, true)) {
            // A missing detail entry triggers reInitVendorArray before the new fragment reads the
            // details.
            if (otPublishersHeadlessSDK?.getVendorDetails("iab", id) == null) {
                otPublishersHeadlessSDK?.reInitVendorArray()
            }

            val sdk = otPublishersHeadlessSDK
            if (sdk != null) {
                // A new detail fragment is created on every call. The IAB path converts id with
                // toInt, so the id must be a decimal integer string or NumberFormatException is
                // thrown; for example, "0" from the empty-state row gives 0.
                vendorDetailTVFragment = VendorDetailTVFragment().apply {
                    val bundle = Bundle()
                    bundle.putString("FRAGMENT_TAG", "OT_VENDOR_DETAILS")
                    arguments = bundle
                    listener = this@TVVendorListFragment
                    otPublishersHeadlessSDK = sdk
                    vendorDetails = sdk.getVendorDetails(id.toInt())
                    eventListener = this@TVVendorListFragment.eventListener
                }

                // The PC properties are set on the detail fragment class, not on the new instance,
                // before the fragment is shown.
                pcUIProperty?.let {
                    VendorDetailTVFragment.pcUIProperty = it
                }

                showDetailFragment(vendorDetailTVFragment)
            }
        }
        else if ("google".equals(activeVendorType, true)) {
            if (otPublishersHeadlessSDK?.getVendorDetails("google", id) == null) {
                otPublishersHeadlessSDK?.reInitVendorArray()
            }

            val sdk = otPublishersHeadlessSDK
            if (sdk != null) {
                googleVendorDetailTVFragment = GoogleVendorDetailTVFragment().apply {
                    val bundle = Bundle()
                    bundle.putString("FRAGMENT_TAG", "OT_VENDOR_DETAILS")
                    arguments = bundle
                    listener =  this@TVVendorListFragment
                    otPublishersHeadlessSDK = sdk
                    vendorDetails = sdk.getVendorDetails("google",id)
                    eventListener = this@TVVendorListFragment.eventListener
                }

                pcUIProperty?.let {
                    GoogleVendorDetailTVFragment.pcUIProperty = it
                }

                showDetailFragment(googleVendorDetailTVFragment)
            }

        }
    }

    fun selectVendor(index: Int, id: String?) {
        // Direct selections clear forwardFocus, so the action buttons' key handler refreshes the
        // list instead of entering the detail page. A null id becomes "" and opens nothing.
        forwardFocus = false
        selectVendorInternal(index, id ?: "")
    }

    override fun onItemClick(
        vendorMode: String,
        isSelect: Boolean
    ) {
        // Item clicks need no handling here
    }

    /**
     *  Refreshing the Vendor List
     */
    fun onDpadAction(keyCode: Int) {
        when (keyCode) {

            // Key code 24 rebinds the active list's rows. D-pad right moves focus to the Confirm
            // button.
            24 -> {
                if ("iab".equals(activeVendorType, true)) {
                    iabVendorAdapter?.notifyDataSetChanged()
                }
                if ("google".equals(activeVendorType, true)) {
                    googleVendorAdapter?.notifyDataSetChanged()
                }
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                btnVlConfirm.requestFocus()
            }

        }
    }

    /**
     * Bridging the focus
     */

    // 2. RV Focus Handler
    fun onRvFocusChange(view: View, hasFocus: Boolean) {
        // Scrolls to focusedIndex and then focuses that row, so focus returns to the vendor whose
        // page is open.
        if (hasFocus) {
            OTLogger.log(
                "TVVendorList", Log.DEBUG,
                "Forwarding focus to last RV item, called from details and subgroup list items."
            )
            scrollToSelectedVendor()
        }
    }

    // 3. Right Bridge Focus Handler
    fun onRightBridgeFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            OTLogger.log(
                "TVVendorList", Log.DEBUG,
                "Forwarding focus to last focused item, called from Button section."
            )
            // forwardFocus is set here and again in observeDetailsFromVendorList. The observer's
            // ON_RESUME callback restores focus in the detail page, at once if the page is already
            // resumed.
            forwardFocus = true
            observeDetailsFromVendorList()
        }
    }

    // 4. Left Bridge Focus Handler
    fun onLeftBridgeFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            OTLogger.log(
                "TVVendorList", Log.DEBUG,
                "Forwarding focus to last focused item, called from RV item section."
            )
            // Same forwarding as the right bridge, for focus arriving from the list rows.
            forwardFocus = true
            observeDetailsFromVendorList()
        }
    }

    // 5. Filter Focus Bridge
    fun onFilterFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            OTLogger.log(
                "TVVendorList", Log.DEBUG,
                "Forwarding focus to last focused item in filter section."
            )
            // Sends focus, after a short delay, to the button that matches selectedFilter.
            focusLastFilter()
        }
    }

    // 6. DialogInterface Key Listener
    fun onDialogKey(di: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // A key action of 23 dismisses the dialog and is consumed. Any other key returns false, so
        // the dialog handles it normally.
        if (TvUtils.getKeyAction(keyCode, event) == 23) {
            // The back icon leaves accessibility before the dismissal.
            vlBack.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            dismiss()
            return true
        }
        return false
    }

    fun scrollToSelectedVendor() {
        // The row may not be laid out straight after scrollToPosition, so the focus request waits
        // 500 ms.
        vendorList.scrollToPosition(focusedIndex)
        vendorList.postDelayed({ focusSelectedRvItem(vendorList, this) }, 500)
    }

    fun focusSelectedRvItem(recyclerView: RecyclerView, fragment: TVVendorListFragment) {
        // Returns quietly when there is no layout manager or the row is not laid out;
        // findViewByPosition returns null for a row that is not attached. The focused event lets a
        // screen reader announce the row.
        val lm = recyclerView.layoutManager ?: return
        val selectedItem = lm.findViewByPosition(fragment.focusedIndex)
        selectedItem?.apply {
            requestFocus()
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }

    fun makeBackAccessible() {
        vlBack.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun setupBackAccessibility() {
        // The importance change runs in a posted task, after the current message, not immediately.
        vlBack.post {
            makeBackAccessible()
        }

        vlBack.contentDescription = pcUIProperty?.backButtonProperty?.getDescription()
        // The delegate advertises a click action. An accessibility click drops the back icon's
        // importance and dismisses the dialog; other actions get the default handling.
        vlBack.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.addAction(AccessibilityNodeInfo.ACTION_CLICK)
            }

            override fun performAccessibilityAction(host: View, action: Int, b: Bundle?): Boolean {
                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                    vlBack.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    dismiss()
                    return true
                }
                return super.performAccessibilityAction(host, action, b)
            }
        }
    }

    fun requestFocusAndAnnounce(v: View) {
        // Both the focused and the accessibility-focused events follow the focus request, so a
        // screen reader moves along with the focus.
        v.requestFocus()
        v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
    }

    fun focusLastFilter() {
        // Step 1: Determine which filter view should be focused
        val targetView = when (selectedFilter) {
            "A_F" -> filterAlphabetAF
            "G_L" -> filterAlphabetGL
            "M_R" -> filterAlphabetMR
            "S_Z" -> filterAlphabetSZ
            else -> null
        }

        // The button is made important for accessibility first. Focus and announcement follow
        // after 300 ms, and an unknown selectedFilter focuses nothing.
        targetView?.let { view ->
            ViewCompat.setImportantForAccessibility(
                view,
                ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES
            )

            view.postDelayed({ requestFocusAndAnnounce(view) }, 300)
        }
    }



    fun restoreFilterFocus() {
        // Immediate, silent form of focusLastFilter. When nothing matches, focus stays where it
        // is.
        when {
            selectedFilter == "A_F" -> filterAlphabetAF.requestFocus()
            selectedFilter == "G_L" -> filterAlphabetGL.requestFocus()
            selectedFilter == "M_R" -> filterAlphabetMR.requestFocus()
            selectedFilter == "S_Z" -> filterAlphabetSZ.requestFocus()
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }


}
