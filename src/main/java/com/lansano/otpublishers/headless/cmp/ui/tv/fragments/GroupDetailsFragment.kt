/*
 * Shows one consent group as a bottom-sheet panel docked to the end edge and driven by a D-pad
 * remote. The user can change the group's consent and legitimate-interest state there, and can
 * open vendor, SDK and details sub-dialogs. The caller must assign uiModel, sdk, groupData and
 * listener before they are used, because onCreateView runs bindViews and then bindGroupData, and
 * these dereference them with !!. Key and focus listeners send DPAD_LEFT presses to
 * toggleSelection, toggleSelectedOption or the open*Dialog methods, which write to the SDK at once
 * and record the change in selectionState. On back or on the save button, notifyAndDismiss reads
 * the stored values back from the SDK and reports them with selectionState to listener before
 * dismissing.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lansano.otpublishers.headless.Internal.Helper.ConsentHelper
import com.lansano.otpublishers.headless.Internal.Helper.DebugLogger
import com.lansano.otpublishers.headless.Internal.Helper.ErrorLogger
import com.lansano.otpublishers.headless.Internal.CommonUtils
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.UI.Helper.TextHelper
import com.lansano.otpublishers.headless.UI.Helper.TvUtils
import com.lansano.otpublishers.headless.UI.mobiledatautils.MobileDataUtils
import com.lansano.otpublishers.headless.accessibility.AccessibilityHelper
import com.lansano.otpublishers.headless.cmp.PurposeDataMapper
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PcData
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PurposeData
import com.lansano.otpublishers.headless.cmp.ui.tv.adapters.SubGroupAdapter

import java.util.Objects

import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as the key and focus listener for its own views, and passes itself to the SubGroupAdapter
 * it builds as that adapter's action listener.
 */
class GroupDetailsFragment : BottomSheetDialogFragment(), SubGroupAdapter.ActionListener, View.OnKeyListener, View.OnFocusChangeListener {
    /**
     * Background of the allow and reject rows whenever they are not focused, including their
     * initial look set in bindGroupData.
     */
    val transparentColor = "#00FFFFFF"
    var groupNameView: TextView? = null
    var descriptionView: TextView? = null
    var subGroupList: RecyclerView? = null
    var legalTextView: TextView? = null
    var headerContainer: LinearLayout? = null
    var subtitleView: TextView? = null
    var dividerView: View? = null
    var consentNoteView: TextView? = null
    var consentLabelView: TextView? = null
    var rejectLabelView: TextView? = null
    var allowCheckBox: CheckBox? = null
    var rejectCheckBox: CheckBox? = null
    var allowOptionContainer: LinearLayout? = null
    var rejectOptionContainer: LinearLayout? = null
    var mainCheckBox: CheckBox? = null
    var legIntCheckBox: CheckBox? = null
    var saveButton: ImageButton? = null
    var vendorListButton: Button? = null
    var detailsButton: Button? = null
    var sdkListButton: Button? = null
    var firstOptionContainer: LinearLayout? = null
    var secondOptionContainer: LinearLayout? = null
    var arrowIcon: ImageView? = null
    var vendorsIcon: ImageView? = null
    var sdkIcon: ImageView? = null
    var extraContainer: LinearLayout? = null
    var uiModel: PcData? = null
    var listener: SubGroupAdapter.Callback? = null
    var sdk: OTPublishersHeadlessSDK? = null
    var groupData: JSONObject? = null
    var purposeData: PurposeData? = null
    var vendorCountText: TextView? = null
    /**
     * Passed to listener as switchPosition. toggleSelection sets 1, or 3 if the value was already
     * above 1. onLegIntToggled sets 2 from 0 or 2, and 3 otherwise. The allow/reject pair sets 1.
     * For example, 0 followed by a legitimate-interest toggle gives 2, and a consent toggle after
     * that gives 3.
     */
    var selectionState = 0
    var themeColor: String? = null
    var appContext: Context? = null
    /**
     * When true, bindGroupData skips creating the subgroup adapter and hides the divider instead.
     */
    var subGroupsBuilt = false
    /**
     * Decided in bindGroupData. True selects checkbox mode, which uses mainCheckBox and
     * legIntCheckBox. False selects the allow/reject pair, where the two boxes exclude each other.
     */
    var usesConsent: Boolean = true
    var subGroupAdapter: SubGroupAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DEFAULT_STYLE is 0, the value of DialogFragment.STYLE_NORMAL, so only the theme
        // R.style.b changes the dialog's look.
        setStyle(DEFAULT_STYLE, R.style.b)
        appContext = context
    }

    /**
     * Back and DPAD_LEFT are handled at dialog level through onDialogKey, in addition to the
     * listeners on individual views.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            setOnShowListener { onDialogShow(it) }
            setOnKeyListener { di, kc, ev -> onDialogKey(di, kc, ev) }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        val resId = R.layout.x
        // When CommonUtils.useCustomTheme is true, the inflater is cloned over a
        // ContextThemeWrapper so that the layout's attributes resolve against R.style.d.
        val themedInflater = if (CommonUtils.useCustomTheme(ctx)) {
            val themeWrapper = ContextThemeWrapper(ctx, R.style.d)
            inflater.cloneInContext(themeWrapper)
        } else {
            inflater
        }
        val root = themedInflater.inflate(resId, container, false)
        // The order matters: bindGroupData dereferences with !! every view field that bindViews
        // assigns.
        bindViews(root)
        bindGroupData()
        val am: AccessibilityManager? =
            (requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager).takeIf { it.isEnabled }
        // With no enabled accessibility service, the headings, the back-button description and all
        // the delegates are skipped.
        if (am == null) return root
        root.findViewById<TextView>(R.id.Y5).also { tv ->
            ViewCompat.setAccessibilityHeading(tv, true)
        }
        root.findViewById<TextView>(R.id.B5).also { tv ->
            ViewCompat.setAccessibilityHeading(tv, true)
        }
        // N6 is the same view as saveButton, whose click and DPAD_LEFT both close the panel, so it
        // takes the back-button description. The !! throws if the UI model has no such
        // description.
        root.findViewById<ImageButton>(R.id.N6).also { btn ->
            btn.contentDescription = uiModel?.uiProperty?.backButtonProperty?.description()!!
        }
        // Each delegate receives this fragment. They exist only while accessibility is on, so code
        // that relies on them must not assume they are present.
        ViewCompat.setAccessibilityDelegate(allowOptionContainer!!, AllowOptionAccessibilityDelegate(this))
        rejectOptionContainer!!.accessibilityDelegate = RejectOptionAccessibilityDelegate(this)
        detailsButton!!.accessibilityDelegate = DetailsButtonAccessibilityDelegate(this)
        vendorListButton!!.accessibilityDelegate = VendorListButtonAccessibilityDelegate(this)
        sdkListButton!!.accessibilityDelegate = SdkListButtonAccessibilityDelegate(this)
        return root
    }

    private fun onDialogShow(dialogInterface: DialogInterface) {
        // Made non-cancelable so neither back nor an outside touch closes the sheet silently. Back
        // is caught in onDialogKey instead, and that path goes through notifyAndDismiss, which
        // reports the result first.
        val bottomSheet = dialogInterface as BottomSheetDialog

        // TextHelper.configureDialog runs only when MobileDataUtils reports the
        // OT_PConCreateDialog flag for the activity.
        if (MobileDataUtils.isFlagSet(activity, "OT_PConCreateDialog")) {
            TextHelper.configureDialog(requireActivity(), bottomSheet)
        }

        bottomSheet.setCancelable(false)
        bottomSheet.setCanceledOnTouchOutside(false)
        groupData?.let { bottomSheet.setTitle(it.optString("groupName")) }
    }

    private fun onDialogKey(
        dialog: DialogInterface, keyCode: Int, event: KeyEvent
    ): Boolean {
        // Only the ACTION_UP of back is acted on and consumed. Because the sheet is
        // non-cancelable, the matching down event closes nothing.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            notifyAndDismiss()
            return true
        }

        // For DPAD_LEFT, the details button and the two option rows act here only when
        // AccessibilityHelper.getEnabledManager returns non-null, while the vendor list button
        // acts regardless. Every other case returns false, so the focused view's own listener
        // still gets the key.
        if (TvUtils.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (detailsButton!!.hasFocus() && AccessibilityHelper.getEnabledManager(requireContext()) != null) {
                openDetailsDialog()
                return true
            } else if (allowOptionContainer!!.hasFocus() && AccessibilityHelper.getEnabledManager(requireContext()) != null) {
                toggleSelection()
                return true
            } else if (rejectOptionContainer!!.hasFocus() && AccessibilityHelper.getEnabledManager(requireContext()) != null) {
                toggleSelectedOption()
                return true
            } else if (vendorListButton!!.hasFocus()) {
                openVendorListDialog()
                return true
            }
        }

        return false
    }

    override fun onStart() {
        super.onStart()
        // Docks the window to the end edge, gives it the fixed width R.dimen.b and full height,
        // and paints it with the resolved UI background. This runs on every start, so the
        // placement is reapplied whenever the dialog starts again.
        dialog?.window?.let { window ->
            val params = window.attributes
            params.gravity = Gravity.END
            params.width = resources.getDimensionPixelSize(R.dimen.b)
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = params
            window.setWindowAnimations(R.style.a)
            window.decorView.setBackgroundColor(
                Color.parseColor(TvUtils.resolveColor(uiModel?.uiProperty?.backgroundColor!!))
            )
        }
    }

    /**
     * Re-syncs the controls from SDK state on each resume. When usesConsent is true,
     * applyLegIntState syncs the legitimate-interest and main boxes and may fire onLegIntToggled.
     * Otherwise a consent value of 1 checks allowCheckBox and any other value checks
     * rejectCheckBox; neither box is unchecked here.
     */
    override fun onResume() {
        super.onResume()
        val locationStatus = sdk!!.getPurposeLegitInterestLocal(
            groupData!!.optString("groupId")
        )
        // Unlike bindGroupData, this check ignores showLegitInterest. Any group with a
        // legIntStatus key lets the stored value reach legIntCheckBox.
        val visibility = if (groupData!!.has("legIntStatus")) View.VISIBLE else View.GONE
        if (usesConsent) {
            applyLegIntState(visibility, locationStatus)
        } else if (sdk!!.getPurposeConsentLocal(groupData!!.optString("groupId")) == 1) {
            allowCheckBox!!.isChecked = true
        } else {
            rejectCheckBox!!.isChecked = true
        }
    }

    /**
     * Input focus is requested at once. The accessibility focus action is posted 100 ms later on
     * the calling thread's looper, after the focus request has been handled. When neither row is
     * visible, the description gets focus and an accessibility-focused event instead.
     */
    fun focusFirstVisibleOption() {
        if (allowOptionContainer?.visibility == View.VISIBLE) {
            allowOptionContainer!!.requestFocus()
            Handler().postDelayed({ focusAllowOption() }, 100)
        } else if (rejectOptionContainer?.visibility == View.VISIBLE) {
            rejectOptionContainer!!.requestFocus()
            Handler().postDelayed({ focusRejectOption() }, 100)
        } else {
            descriptionView?.let { tv ->
                tv.requestFocus()
                tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
            }
        }
    }

    private fun focusAllowOption() {
        allowOptionContainer!!.performAccessibilityAction(
            AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS,
            null
        )
    }

    private fun focusRejectOption() {
        rejectOptionContainer!!.performAccessibilityAction(
            AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS,
            null
        )
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // The font color falls back to "#696969" when the UI model's text color is null or empty.
        // The focus colors have no fallback, so a missing one throws at the !!.
        val uiData = uiModel?.uiProperty!!
        val fontColor = if (uiData.textProperty.textColor.isNullOrEmpty().not()) {
            uiData.textProperty.textColor!!
        } else {
            "#696969"
        }
        // M6 and L6 are the allow and reject rows bound in bindViews. Focused, they take the focus
        // text and background colors. Unfocused, they take the font color on transparentColor.
        if (v.id == R.id.M6) {
            if (hasFocus) {
                applyAllowColors(uiData.focusProperty.focusTextColor!!, uiData.focusProperty.focusBackgroundColor!!)
            } else {
                applyAllowColors(fontColor, transparentColor)
            }
        }
        if (v.id == R.id.L6) {
            if (hasFocus) {
                applyRejectColors(uiData.focusProperty.focusTextColor!!, uiData.focusProperty.focusBackgroundColor!!)

            } else {
                applyRejectColors(fontColor, transparentColor)
            }
        }
        if (v.id == R.id.E2) {
            TvUtils.applyButtonFocus(hasFocus, vendorListButton, uiData.focusProperty)
        }
        if (v.id == R.id.F2) {
            TvUtils.applyButtonFocus(hasFocus, detailsButton, uiData.focusProperty)
        }
        if (v.id == R.id.G2) {
            TvUtils.applyButtonFocus(hasFocus, sdkListButton, uiData.focusProperty)
        }
        if (v.id == R.id.N6) {
            TvUtils.applyImageButtonFocus(hasFocus, uiData.focusProperty, saveButton!!, fontColor)
        }
    }

    /**
     * In bindViews, this listener is installed on legalTextView, saveButton and the vendor,
     * details and SDK buttons. It returns true only when it opens one of the list or details
     * dialogs, or when it blocks down on the legal text.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (!usesConsent) {
            if (v.id == R.id.M6 && TvUtils.resolveKeyCode(
                    keyCode, event
                ) == KeyEvent.KEYCODE_DPAD_LEFT
            ) {
                if (!allowCheckBox!!.isChecked) {
                    toggleSelection()
                }
            } else if (v.id == R.id.L6 && TvUtils.resolveKeyCode(
                    keyCode, event
                ) == KeyEvent.KEYCODE_DPAD_LEFT
            ) {
                if (!rejectCheckBox!!.isChecked) {
                    toggleSelectedOption()
                }
            }
            // While usesConsent is false, every key event that reaches this method reinstalls the
            // two label delegates and sends a content-changed event from consentLabelView.
            ViewCompat.setAccessibilityDelegate(consentLabelView!!, ConsentLabelAccessibilityDelegate(this))
            ViewCompat.setAccessibilityDelegate(rejectLabelView!!, RejectLabelAccessibilityDelegate(this))
            consentLabelView!!.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        } else {
            if (v.id == R.id.M6 && TvUtils.resolveKeyCode(
                    keyCode, event
                ) == KeyEvent.KEYCODE_DPAD_LEFT
            ) {
                mainCheckBox!!.isChecked = !mainCheckBox!!.isChecked
                saveConsent(mainCheckBox!!.isChecked)
            } else if (v.id == R.id.L6 && TvUtils.resolveKeyCode(
                    keyCode, event
                ) == KeyEvent.KEYCODE_DPAD_LEFT
            ) {
                legIntCheckBox!!.isChecked = !legIntCheckBox!!.isChecked
            }
        }
        // E2 is vendorListButton. DPAD_LEFT opens the vendor list and consumes the key.
        if (v.id == R.id.E2) {
            if (TvUtils.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                openVendorListDialog()

                return true
            }
        }
        // F2 is detailsButton. DPAD_LEFT opens the details dialog and consumes the key.
        if (v.id == R.id.F2) {
            if (TvUtils.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                openDetailsDialog()
                return true
            }
        }

        // N6 is saveButton. DPAD_LEFT closes the panel, yet the method still returns false.
        if (v.id == R.id.N6) {
            if (TvUtils.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                notifyAndDismiss()
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            notifyAndDismiss()
        }
        // Down on the legal text is consumed, so focus cannot leave it downward. This check reads
        // the raw event keyCode rather than TvUtils.resolveKeyCode.
        if (v.id == R.id.U2) {
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return true
            }
        }

        // G2 is sdkListButton. DPAD_LEFT opens the SDK list and consumes the key.
        if (v.id == R.id.G2) {
            if (TvUtils.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                openSdkListDialog()
                return true

            }
        }

        return false
    }

    override fun onKeyNavigate(keyCode: Int) {}

    override fun onSubGroupAction(switchPosition: Int, checked: Boolean, isAllowAll: Boolean) {

    }

    override fun onFocusLeave() {}

    /**
     * Finds every view and wires its listeners. A view holds a single OnKeyListener, so the allow
     * and reject rows answer keys through the lambdas set here.
     */
    fun bindViews(root: View) {
        groupNameView = root.findViewById(R.id.Y5)
        descriptionView = root.findViewById(R.id.X5)
        subGroupList = root.findViewById(R.id.O6)
        subtitleView = root.findViewById(R.id.B5)
        dividerView = root.findViewById(R.id.T2)
        headerContainer = root.findViewById(R.id.n6)
        allowOptionContainer = root.findViewById(R.id.M6)
        rejectOptionContainer = root.findViewById(R.id.L6)
        allowCheckBox = root.findViewById(R.id.h6)
        rejectCheckBox = root.findViewById(R.id.f6)
        consentLabelView = root.findViewById(R.id.e2)
        rejectLabelView = root.findViewById(R.id.d2)
        legalTextView = root.findViewById(R.id.U2)
        consentNoteView = root.findViewById(R.id.N)
        mainCheckBox = root.findViewById(R.id.d6)
        legIntCheckBox = root.findViewById(R.id.u6)
        saveButton = root.findViewById(R.id.N6)
        vendorCountText = root.findViewById(R.id.r5)
        subGroupList!!.setHasFixedSize(true)
        subGroupList!!.layoutManager = LinearLayoutManager(activity)
        allowOptionContainer!!.onFocusChangeListener = this
        rejectOptionContainer!!.onFocusChangeListener = this
        saveButton!!.onFocusChangeListener = this
        // On the allow row, DPAD_LEFT calls toggleSelection in both modes and is consumed. Other
        // keys pass through.
        root.findViewById<LinearLayout>(R.id.M6).apply {
            setOnKeyListener { view, keyCode, event ->
                if (TvUtils.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                    toggleSelection()
                    true
                } else {
                    false
                }
            }
        }

        // On the reject row, DPAD_LEFT calls toggleSelectedOption in both modes and is consumed.
        root.findViewById<LinearLayout>(R.id.L6).apply {
            setOnKeyListener { view, keyCode, event ->
                if (TvUtils.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                    toggleSelectedOption()
                    true
                } else {
                    false
                }
            }
        }

        legalTextView!!.setOnKeyListener(this)

        saveButton!!.apply {
            setOnKeyListener(this@GroupDetailsFragment)
            // Clicking the save button closes the panel the same way back does.
            setOnClickListener(View.OnClickListener { notifyAndDismiss() })
        }

        extraContainer = root.findViewById(R.id.K0)

        sdkListButton = root.findViewById(R.id.G2)

        arrowIcon = root.findViewById<ImageView>(R.id.X2)

        vendorsIcon = root.findViewById(R.id.Y2)

        sdkIcon = root.findViewById(R.id.y3)

        // The checked-change listener also fires when code changes the state, as applyLegIntState
        // and toggleSelectedOption do. Each real change therefore writes legitimate interest to
        // the SDK through onLegIntToggled.
        legIntCheckBox!!.setOnCheckedChangeListener { _, isChecked -> onLegIntToggled(isChecked) }

        firstOptionContainer = root.findViewById(R.id.H0)

        vendorListButton = root.findViewById(R.id.E2)

        secondOptionContainer = root.findViewById(R.id.I0)

        detailsButton = root.findViewById(R.id.F2)

        vendorListButton!!.setOnKeyListener(this)

        vendorListButton!!.onFocusChangeListener = this

        detailsButton!!.setOnKeyListener(this)

        detailsButton!!.onFocusChangeListener = this

        sdkListButton!!.setOnKeyListener(this)

        sdkListButton!!.onFocusChangeListener = this
    }

    /**
     * Reports what the SDK has stored, not what the checkboxes show. A stored 1 counts as true and
     * any other value as false. For example, consent 1 with legitimate interest 0 sends
     * (selectionState, true, false). If listener is unset, the !! throws before dismiss.
     */
    fun notifyAndDismiss() {
        val hasConsent =
            (sdk!!.getPurposeConsentLocal(groupData!!.optString("groupId")) == 1)
        val hasLegInt =
            (sdk!!.getPurposeLegitInterestLocal(groupData!!.optString("groupId")) == 1)
        listener!!.onSubGroupAction(selectionState, hasConsent, hasLegInt)
        dismiss()
    }

    fun bindGroupData() {
        // If groupData is null, purposeData stays null and the purposeData!! further down throws.
        // uiModel must also be set, because uiModel?.uiProperty!! throws without it.
        purposeData = groupData?.let { PurposeDataMapper.map(it) }
        // For example, useToggle false with a non-empty toggleLabel still gives checkbox mode.
        usesConsent = uiModel?.useToggle == true || uiModel?.textConfig?.toggleLabel.isNullOrEmpty().not()
        TextHelper.setFormattedText(requireContext(), groupNameView!!, groupData?.optString("groupName"))
        consentLabelView!!.text = uiModel?.textConfig?.consentLabel
        rejectLabelView!!.text = uiModel?.textConfig?.legitInterestLabel
        legalTextView!!.visibility = View.GONE
        descriptionView!!.visibility = View.GONE
        // The legal text replaces the description only for isIabPurpose groups with a non-empty
        // descriptionLegal. Every other group shows groupDescription.
        if (purposeData!!.isIabPurpose && !CommonUtils.isNullOrEmpty(
                groupData!!.optString("descriptionLegal")
            )
        ) {
            legalTextView!!.visibility = View.VISIBLE
            TextHelper.setFormattedText(
                requireContext(), legalTextView!!, groupData?.optString("descriptionLegal")
            )
        } else {
            descriptionView!!.visibility = View.VISIBLE
            TextHelper.setFormattedText(
                requireContext(), descriptionView!!, groupData?.optString("groupDescription")
            )
        }
        vendorListButton!!.text = uiModel?.textConfig?.vendorListButton?.textProperty?.text
        detailsButton!!.text = uiModel?.textConfig?.detailsButton?.textProperty?.text
        firstOptionContainer!!.visibility = View.GONE
        secondOptionContainer!!.visibility = View.GONE
        // The vendor-list container needs isIabPurpose and non-empty button text. The details
        // container needs showIllustrations and non-empty details text.
        if (purposeData!!.isIabPurpose && uiModel?.textConfig?.vendorListButton?.textProperty?.text.isNullOrEmpty().not()) {
            firstOptionContainer!!.visibility = View.VISIBLE
        }
        if (purposeData!!.showIllustrations && uiModel?.textConfig?.detailsButton?.textProperty?.text.isNullOrEmpty().not()) {
            secondOptionContainer!!.visibility = View.VISIBLE
        }
        saveButton!!.visibility = View.VISIBLE
        try {
            // The vendor count shows only when vendorsLinkedInfo is non-empty. Its color comes
            // from vendorCountText's textColor, which must then be present.
            val linkedInfo = groupData?.optString("vendorsLinkedInfo")
            if (CommonUtils.isNullOrEmpty(linkedInfo).not()) {
                TextHelper.setFormattedText(requireContext(), vendorCountText!!, linkedInfo)
                vendorCountText!!.visibility = View.VISIBLE
                vendorCountText!!.setTextColor(Color.parseColor(uiModel?.textConfig?.vendorCountText?.textColor!!))
            } else {

                vendorCountText!!.visibility = View.GONE
            }
        } catch (errorLog: JSONException) {
            ErrorLogger.log(errorLog, StringBuilder("json exception on vendor count calculation"), 6, "TVPCDetail")
        }


        val uiData = uiModel?.uiProperty!!
        // themeColor paints the header, so TvUtils.resolveColor must return a string that
        // Color.parseColor accepts.
        themeColor = TvUtils.resolveColor(uiData.backgroundColor!!)
        val fontColor = if (uiData.textProperty.textColor.isNullOrEmpty().not()) {
            uiData.textProperty.textColor!!
        } else {
            "#696969"
        }
        descriptionView!!.setTextColor(Color.parseColor(fontColor))
        groupNameView!!.setTextColor(Color.parseColor(fontColor))
        headerContainer!!.setBackgroundColor(Color.parseColor(themeColor!!))
        dividerView!!.setBackgroundColor(Color.parseColor(fontColor))
        subtitleView!!.setTextColor(Color.parseColor(fontColor))
        legalTextView!!.setTextColor(Color.parseColor(fontColor))
        // Every control starts with its unfocused styling, so no row or button looks highlighted
        // before focus arrives.
        TvUtils.applyButtonFocus(false, vendorListButton, uiData.focusProperty)
        TvUtils.applyButtonFocus(false, detailsButton, uiData.focusProperty)
        TvUtils.applyButtonFocus(false, sdkListButton, uiData.focusProperty)
        applyAllowColors(fontColor, transparentColor)
        applyRejectColors(fontColor, transparentColor)
        arrowIcon!!.drawable.setTint(Color.parseColor(fontColor))
        sdkIcon!!.drawable.setTint(Color.parseColor(fontColor))
        vendorsIcon!!.drawable.setTint(Color.parseColor(fontColor))
        TvUtils.applyImageButtonFocus(
            false, uiData.focusProperty, saveButton!!, fontColor
        )


        val map = purposeData!!
        val showSubGroups = map.showSubGroups
        allowOptionContainer!!.visibility = View.GONE
        rejectOptionContainer!!.visibility = View.GONE

        // The allow row shows for alwaysActive or showConsent groups. The reject row shows only
        // for isIabPurpose groups with showLegitInterest. For example, an isIabPurpose group with
        // showConsent false and showLegitInterest true shows only the reject row.
        if (map.alwaysActive || map.showConsent) {
            allowOptionContainer!!.visibility = View.VISIBLE
        }
        if (map.isIabPurpose) {
            if (map.showConsent) {
                allowOptionContainer!!.visibility = View.VISIBLE
            }
            if (map.showLegitInterest) {
                rejectOptionContainer!!.visibility = View.VISIBLE

            }
        }

        // From the save button, down goes to the allow row when it is visible, and otherwise to
        // the description (X5).
        if (allowOptionContainer!!.visibility == View.VISIBLE) {
            saveButton!!.nextFocusDownId = R.id.M6

        } else {
            saveButton!!.nextFocusDownId = R.id.X5
        }
        if (map.isIabPurpose && uiModel?.textConfig?.vendorListButton?.textProperty?.text.isNullOrEmpty().not()) {
            firstOptionContainer!!.visibility = View.VISIBLE
        }
        // This second pass shows secondOptionContainer whenever showIllustrations is set, whether
        // or not the details text is empty.
        if (map.showIllustrations) {
            secondOptionContainer!!.visibility = View.VISIBLE
        }
        // The SDK list row needs both showSdkList and hasSdks.
        extraContainer!!.visibility = if (map.showSdkList && map.hasSdks) View.VISIBLE else  View.GONE
        sdkListButton!!.text = uiModel?.textConfig?.sdkListButton?.textProperty?.text
        // An always-active group gets no consent controls configured here. Its status note appears
        // only when the status text is non-empty, colored through ColorParser.parseOrDefault with
        // Color.GRAY as the default.
        if (purposeData!!.alwaysActive) {
            val color2 = uiModel?.uiProperty!!
            val noteText = color2.statusTextProperty.text
            if (CommonUtils.isNullOrEmpty(noteText).not()) {
                consentNoteView!!.visibility = View.VISIBLE
                consentNoteView!!.text = noteText
                consentNoteView!!.setTextColor(ColorParser.parseOrDefault(Color.GRAY, color2.textProperty.textColor))
            }
        } else {
            if (usesConsent) {
                // Checkbox mode hides the allow/reject boxes. The labels come from iabConsentLabel
                // for isIabPurpose groups and from toggleLabel otherwise.
                allowCheckBox!!.visibility = View.GONE
                rejectCheckBox!!.visibility = View.GONE
                if (map.isIabPurpose) {
                    consentLabelView!!.text = uiModel?.iabConsentLabel
                } else {
                    consentLabelView!!.text = uiModel?.textConfig?.toggleLabel
                }
                rejectLabelView!!.text = uiModel!!.legitInterestLabel
                val legalIntStatus = sdk!!.getPurposeLegitInterestLocal(
                    groupData!!.optString("groupId")
                )
                // For example, showLegitInterest true with a legIntStatus key gives VISIBLE for
                // both the reject row and its box. A missing key gives GONE even with
                // showLegitInterest, which overrides the row visibility set above.
                val legIntVisibility = if (map.showLegitInterest) {
                    if (groupData!!.has("legIntStatus")) View.VISIBLE else View.GONE
                } else {
                    View.GONE
                }
                rejectOptionContainer!!.visibility = legIntVisibility
                legIntCheckBox!!.visibility = legIntVisibility
                mainCheckBox!!.visibility = View.VISIBLE
                // bindViews has already installed the checked-change listener. So if the box
                // starts unchecked and the stored value is 1, checking it here runs
                // onLegIntToggled(true).
                applyLegIntState(legIntVisibility, legalIntStatus)
            }
        }

        subtitleView!!.visibility = View.GONE

        dividerView!!.visibility = firstOptionContainer!!.visibility
        dividerView!!.visibility = secondOptionContainer!!.visibility
        // Subgroups need both !subGroupsBuilt and defaultPurposeData.showSubGroups. groupData must
        // then contain a children array, or Objects.requireNonNull throws NullPointerException.
        if (!subGroupsBuilt && uiModel?.defaultPurposeData?.showSubGroups == true) {
            val children = Objects.requireNonNull(
                groupData!!.optJSONArray("children")
            )
            subGroupAdapter = SubGroupAdapter(
                children, requireContext(), sdk!!, this, uiModel!!
            )
            subGroupList!!.adapter = subGroupAdapter
            subtitleView!!.text = uiModel?.textConfig?.subGroupHeader
            subtitleView!!.visibility = View.VISIBLE
            dividerView!!.visibility = rejectOptionContainer!!.visibility
        } else {
            dividerView!!.visibility = View.GONE
        }
    }

    /**
     * Both states in the ColorStateList use fontColor, so the box tint is the same checked or
     * unchecked. It covers mainCheckBox and allowCheckBox, so either mode is styled.
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse.
     */
    fun applyAllowColors(fontColor: String, color: String) {
        val checkedStates = arrayOf(
            intArrayOf(android.R.attr.state_checked), intArrayOf()
        )
        val tintColors = intArrayOf(
            Color.parseColor(fontColor), Color.parseColor(fontColor)
        )
        val tintList = ColorStateList(checkedStates, tintColors)
        CompoundButtonCompat.setButtonTintList(mainCheckBox!!, tintList)
        CompoundButtonCompat.setButtonTintList(allowCheckBox!!, tintList)
        consentNoteView!!.setTextColor(Color.parseColor(fontColor))
        consentLabelView!!.setTextColor(Color.parseColor(fontColor))
        allowOptionContainer!!.setBackgroundColor(Color.parseColor(color))
        TvUtils.applyTextTint(consentLabelView!!, fontColor)
    }

    /**
     * Reject-side counterpart of applyAllowColors, covering legIntCheckBox and rejectCheckBox. It
     * has no note view to color.
     */
    fun applyRejectColors(fontColor: String, color: String) {
        val checkedStates = arrayOf(
            intArrayOf(android.R.attr.state_checked), intArrayOf()
        )
        val tintColors = intArrayOf(
            Color.parseColor(fontColor), Color.parseColor(fontColor)
        )
        val tintList = ColorStateList(checkedStates, tintColors)
        CompoundButtonCompat.setButtonTintList(legIntCheckBox!!, tintList)
        CompoundButtonCompat.setButtonTintList(rejectCheckBox!!, tintList)
        rejectLabelView!!.setTextColor(Color.parseColor(fontColor))
        rejectOptionContainer!!.setBackgroundColor(Color.parseColor(color))
        TvUtils.applyTextTint(rejectLabelView!!, fontColor)
    }

    /**
     * The legitimate-interest box changes only while visible, so a hidden box keeps its current
     * state. The main box is always set, and ends up unchecked when sdk is null, because
     * consentOption is then null, not 1.
     */
    fun applyLegIntState(visibility: Int, legalIntStatus: Int) {
        if (visibility == View.VISIBLE) {
            legIntCheckBox!!.isChecked = legalIntStatus == 1
        }
        val consentOption = sdk?.getPurposeConsentLocal(groupData!!.optString("groupId"))
        mainCheckBox!!.isChecked = consentOption == 1

    }

    /**
     * The tag lookup keeps a second details dialog from stacking on an open one. Nothing is shown
     * when groupData is null. pcData is assigned before show.
     */
    fun openDetailsDialog() {
        val fragmentManager = childFragmentManager
        val existingFragment = fragmentManager.findFragmentByTag("right_docked_dialog")
        if (existingFragment != null && existingFragment.isAdded) return
        val details = groupData?.let { data ->
            RightDockedDetailsFragment.newInstance(
                "GroupDetails", data
            )
        }
        details?.pcData = uiModel
        details?.show(fragmentManager, "right_docked_dialog")
    }

    fun openSdkListDialog() {
        // The list holds this group's id, or is empty when groupData is null.
        val currentGroupId = groupData?.optString("groupId")
            ?.let { arrayListOf(it) }
            ?: arrayListOf<String>()

        val sdkList = sdk?.let { sdkInstance ->
            TvSdkListFragment.newInstance("OT_SDK_LIST", null, currentGroupId, sdkInstance, null)
        }
        // pcProperty is set on the class, not on the new instance, just before show. When sdk is
        // null, nothing is shown but the property is still assigned.
        TvSdkListFragment.pcProperty = uiModel?.uiProperty
        sdkList?.show(childFragmentManager, "OT_SDK_LIST")
    }

    /**
     * Opens the vendor list filtered by a one-entry map from this group's id to its type. There is
     * no tag check here, unlike openDetailsDialog, and nothing opens when sdk is null.
     */
    fun openVendorListDialog() {
        val purposeMap = groupData?.let {
            hashMapOf(
                it.optString("groupId") to it.optString("type")
            )
        } ?: hashMapOf()

        val vendorList = sdk?.let { sdkInstance ->
            RightVendorListFragment.newInstance("OT_VENDOR_LIST", sdkInstance, null, null).apply {
                setPurposeMap(purposeMap)
                vendorListMode = "iab"
            }
        }
        vendorList?.show(childFragmentManager, "OT_VENDOR_LIST")
    }

    /**
     * Writes the group's own value first, then cascades. A top-level group (has children, empty
     * parent) copies the value to every child. A child (no children, non-empty parent) sets the
     * parent to the same value. For example, unchecking child C of parent P stores false for both
     * C and P. If the child loop fails, children before the failing index keep their new value and
     * the error is logged.
     */
    private fun onLegIntToggled(isChecked: Boolean) {
        sdk!!.updatePurposeLegitInterest(
            groupData!!.optString("groupId"), isChecked
        )
        OTLogger.log(
            "OneTrust",
            6,
            "Error on sending UI events, listener set was found to be null." + "This could be because the activity has been recreated. \n " + "Please set listener to get UI event callbacks."
        )
        if (groupData!!.has("children") && CommonUtils.isNullOrEmpty(
                groupData!!.optString("parent")
            )
        ) {
            val localSdk = sdk!!
            val groupJson = groupData!!
            try {
                val count = groupJson.getJSONArray("children").length()
                for (i in 0 until count) {
                    val childId = groupJson.getJSONArray("children")
                        .getJSONObject(i).optString("groupId")
                    localSdk.updatePurposeLegitInterest(childId, isChecked)
                }
            } catch (err: Exception) {
                DebugLogger.log(
                    err,
                    StringBuilder("error while updating subgroup LI status on TV, err : "),
                    6,
                    "TVPCDetail"
                )
            }
        } else if (!groupData!!.has("children") && !CommonUtils.isNullOrEmpty(
                groupData!!.optString("parent")
            )
        ) {
            val parentId = groupData!!.optString("parent")
            if (!isChecked) {
                sdk!!.updatePurposeLegitInterest(parentId, false)
            } else {
                try {
                    sdk!!.updatePurposeLegitInterest(parentId, true)
                } catch (err: JSONException) {
                    ErrorLogger.log(
                        err, StringBuilder("error while updating parent LI status on TV, err: "), 6, "TVPCDetail"
                    )
                }
            }

        }

        // The subgroup rows are rebound after the SDK writes. Then selectionState moves, for
        // example from 1 to 3, or from 0 to 2.
        subGroupAdapter?.notifyDataSetChanged()
        selectionState = if (selectionState == 0 || selectionState == 2) 2 else 3


    }

    /**
     * The SDK always gets the new consent. ConsentHelper also runs when isIabPurpose is false or
     * absent, since optBoolean defaults to false.
     */
    fun saveConsent(isChecked: Boolean) {
        val groupId = groupData!!.optString("groupId")
        OTLogger.log(
            "OneTrust",
            6,
            "Error on sending UI events, listener set was found to be null." + "This could be because the activity has been recreated. \n " + "Please set listener to get UI event callbacks."
        )
        sdk!!.updatePurposeConsent(groupId, isChecked)
        if (!groupData!!.optBoolean("isIabPurpose")) {
            ConsentHelper(requireContext()).updateConsent(groupId, sdk!!, isChecked)
        }
    }

    /**
     * Checkbox mode flips and saves on every call. Pair mode acts only while allow is unchecked,
     * so repeat presses on an already allowed option do nothing. It saves true before updating
     * either box. selectionState goes, for example, from 2 to 3 in checkbox mode, but is set to 1
     * in pair mode.
     */
    fun toggleSelection() {
        if (usesConsent) {
            mainCheckBox!!.isChecked = !mainCheckBox!!.isChecked
            saveConsent(mainCheckBox!!.isChecked)
            selectionState = if (selectionState > 1) 3 else 1
        } else {
            val allow = allowCheckBox
            if (allow != null && !allow.isChecked) {
                saveConsent(true)
                allow.isChecked = true
                rejectCheckBox?.isChecked = false
                selectionState = 1
            }
        }
    }

    /**
     * Checkbox mode flips legIntCheckBox, and its checked-change listener then performs the SDK
     * write. Pair mode treats reject as consent false: it saves false, clears allow and checks
     * reject, only if reject was unchecked.
     */
    fun toggleSelectedOption() {
        if (usesConsent) {
            legIntCheckBox?.let { it.isChecked = !it.isChecked }
        } else {
            val reject = rejectCheckBox
            if (reject != null && !reject.isChecked) {
                saveConsent(false)
                allowCheckBox?.isChecked = false
                reject.isChecked = true
                selectionState = 1
            }
        }
    }

    /**
     * DEFAULT_STYLE is passed to setStyle in onCreate.
     */
    companion object {
        private const val DEFAULT_STYLE = 0
    }
}
