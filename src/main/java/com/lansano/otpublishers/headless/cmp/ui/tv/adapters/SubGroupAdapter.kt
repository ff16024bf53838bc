/*
 * Binds a JSONArray of consent sub-groups to TV list rows, one row per array entry. Each row shows
 * the group name, a show-more icon, and either a consent label or an on/off status. Row colours
 * come from the theme in pcData, and ColorApplier swaps them between the focus style and a derived
 * background as focus changes. Key presses are turned into action codes by TVUtils. Depending on
 * the code, a key keeps focus on the last row, passes navigation to the owning fragment, or opens
 * a GroupDetailsFragment dialog for the row; an accessibility click opens the same dialog.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.adapters

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.lansano.otpublishers.headless.Internal.CommonUtils
import com.lansano.otpublishers.headless.Internal.Helper.DebugLogger
import com.lansano.otpublishers.headless.Internal.Helper.ErrorLogger
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.UI.Helper.TextHelper
import com.lansano.otpublishers.headless.UI.Helper.TVUtils
import com.lansano.otpublishers.headless.accessibility.AccessibilityHelper
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PcData
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.GroupDetailsFragment

import org.json.JSONArray
import org.json.JSONException

class SubGroupAdapter(
    private val subGroups: JSONArray,
    private val context: Context,
    private val otPublishersHeadlessSDK: OTPublishersHeadlessSDK,
    actionListener: ActionListener,
    private val pcData: PcData,
) : RecyclerView.Adapter<SubGroupAdapter.SubGroupViewHolder>() {
    private val logTag: String = "OTPCSubGroupTVAdapter"
    /**
     * The listener must also be a Fragment, or this cast throws when the adapter is built.
     * handleKey later casts this field back to ActionListener to call it.
     */
    private val fragment: Fragment = actionListener as Fragment

    interface ActionListener {
        fun onKeyNavigate(direction: Int)
        fun onFocusLeave()
        fun onSubGroupAction(position: Int, isChecked: Boolean, isFocused: Boolean)
    }

    class SubGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val groupName: TextView = itemView.findViewById(R.id.tv_grp_name)
        val alwaysActiveText: TextView = itemView.findViewById(R.id.always_active_textview)
        val statusText: TextView = itemView.findViewById(R.id.group_status_text)
        val showMoreIcon: ImageView = itemView.findViewById(R.id.group_show_more)
        val groupLayout: LinearLayout = itemView.findViewById(R.id.tv_grp_layout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubGroupViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.subgroup_item_tv, parent, false)
        return SubGroupViewHolder(view)
    }

    override fun getItemCount(): Int {
        return subGroups.length()
    }

    /**
     * Every colour is parsed with Color.GRAY as the fallback, so a null or unparsable string still
     * gives a visible colour instead of failing.
     */
    object ColorApplier {
        fun applyColors(
            holder: SubGroupViewHolder,
            textColor: String?,
            backgroundColor: String?,
        ) {
            holder.groupLayout.setBackgroundColor(
                ColorParser.parseColor(Color.GRAY, backgroundColor),
            )
            holder.groupName.setTextColor(
                ColorParser.parseColor(Color.GRAY, textColor),
            )
            holder.statusText.setTextColor(
                ColorParser.parseColor(Color.GRAY, textColor),
            )
            holder.alwaysActiveText.setTextColor(
                ColorParser.parseColor(Color.GRAY, textColor),
            )
            // mutate() gives this row its own drawable state, so the tint does not spread to other
            // views that share the same icon drawable.
            holder.showMoreIcon.drawable.mutate().setTint(
                ColorParser.parseColor(Color.GRAY, textColor),
            )
        }
    }

    override fun onBindViewHolder(holder: SubGroupViewHolder, position: Int) {
        try {
            // All reads use holder.adapterPosition, so they follow the row's current place in the
            // list.
            val typeOfGroup = subGroups.getJSONObject(holder.adapterPosition).optString("type")

            // The status toggle is hidden, and the consent label shown instead, when
            // consentToggleStatus is 2 or CommonUtils marks the type as always-active or without a
            // toggle. For example, a row with consentToggleStatus 2 shows the label even if its
            // type is ordinary.
            if (subGroups.getJSONObject(holder.adapterPosition).optInt("consentToggleStatus") == 2
                || CommonUtils.isAlwaysActiveType(typeOfGroup)
                || CommonUtils.hasNoConsentToggle(typeOfGroup)
            ) {
                holder.alwaysActiveText.visibility = View.VISIBLE
                holder.alwaysActiveText.text =
                    pcData.uiProperty?.consentLabel?.text
                holder.statusText.visibility = View.GONE
            } else {
                holder.alwaysActiveText.visibility = View.GONE
                holder.statusText.visibility = View.VISIBLE
            }

            val subGroupJson = subGroups.getJSONObject(holder.adapterPosition)
            TextHelper.setText(
                context,
                holder.groupName,
                subGroupJson.optString("groupName"),
            )

            holder.showMoreIcon.visibility = View.VISIBLE
            // The on text appears only when the locally stored consent for groupId is exactly 1;
            // any other value, including a missing groupId read as "", shows the off text.
            val statusText = if (otPublishersHeadlessSDK.getPurposeConsentLocal(
                    subGroups.getJSONObject(position).optString("groupId", ""),
                ) == 1
            ) {
                pcData.uiProperty?.onText
            } else {
                pcData.uiProperty?.offText
            }
            // A null uiProperty leaves the status text empty.
            holder.statusText.text = statusText

            // A null or empty theme background becomes "#FFFFFF" before it is passed through
            // TVUtils.getLighterColor. The result is used both for the first paint and for every
            // later unfocused paint.
            val backgroundColor = pcData.theme.backgroundColor
                .takeIf { !it.isNullOrEmpty() } ?: "#FFFFFF"
            val focusedBgColor = TVUtils.getLighterColor(backgroundColor)
            val textColor = pcData.theme.optionStyle.textColor
                .takeIf { !it.isNullOrEmpty() } ?: "#E8E8E8"

            ColorApplier.applyColors(holder, textColor, focusedBgColor)

            // The listener captures the colours worked out in this bind, so a recycled holder
            // repaints with the values from its latest bind.
            holder.itemView.setOnFocusChangeListener { view, hasFocus ->
                applyFocusColors(holder, hasFocus, view, focusedBgColor, textColor)
            }
        } catch (exception: JSONException) {
            // A JSON error stops the rest of the binding, but focus and accessibility setup below
            // still runs, so the row stays reachable by key.
            ErrorLogger.logException(
                exception,
                StringBuilder("Error while rendering subgroup "),
                6,
                logTag,
            )
        }
        // This runs after the try block so it happens on every bind, even when reading the row's
        // JSON failed.
        setupFocusAndAccessibility(holder)
    }

    /**
     * On focus the theme's focus-style colours are used; on losing focus the colours captured at
     * bind time come back.
     */
    private fun applyFocusColors(
        holder: SubGroupViewHolder,
        hasFocus: Boolean,
        view: View,
        originalColor: String,
        unfocusedTextColor: String,
    ) {
        if (hasFocus) {
            val focusedTextColor = pcData.theme.focusStyle.textColor
            val focusedBackgroundColor = pcData.theme.focusStyle.backgroundColor
            // A null focus-style colour falls back to the ColorParser default.
            ColorApplier.applyColors(
                holder,
                focusedTextColor,
                focusedBackgroundColor,
            )
        } else {
            ColorApplier.applyColors(
                holder,
                unfocusedTextColor,
                originalColor,
            )
        }
    }

    /**
     * Focus targets are set only when accessibility is on. Key and accessibility handlers are
     * attached on every bind.
     */
    private fun setupFocusAndAccessibility(holder: SubGroupViewHolder) {
        if (AccessibilityHelper.isAccessibilityEnabled(context)) {
            holder.itemView.nextFocusRightId = R.id.next_focus_right
            holder.itemView.nextFocusLeftId = R.id.next_focus_left

            // On the last row, down and forward focus point back to the row itself, so focus
            // cannot leave the end of the list. Other rows get NO_ID, which leaves the default
            // focus search in place.
            if (holder.adapterPosition == subGroups.length() - 1) {
                holder.itemView.nextFocusDownId = holder.itemView.id
                holder.itemView.nextFocusForwardId = holder.itemView.id
            } else {
                holder.itemView.nextFocusDownId = View.NO_ID
            }
        }

        holder.itemView.setOnKeyListener { view, keyCode, event ->
            handleKey(holder, view, keyCode, event)
        }

        holder.itemView.accessibilityDelegate =
            object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfo,
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    // Advertising ACTION_CLICK lets accessibility services offer activation of the
                    // row. performAccessibilityAction below handles it by opening the details
                    // dialog.
                    info.addAction(AccessibilityNodeInfo.ACTION_CLICK)
                }

                override fun performAccessibilityAction(
                    host: View,
                    action: Int,
                    args: Bundle?,
                ): Boolean {
                    if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                        navigateToSubGroup(holder)
                        return true
                    }
                    return super.performAccessibilityAction(host, action, args)
                }
            }
    }

    /**
     * Returns true when a dialog was shown or one was already attached. It returns false when an
     * exception occurs, such as the context not being a FragmentActivity or the row's JSON being
     * unreadable.
     */
    private fun navigateToSubGroup(holder: SubGroupViewHolder): Boolean {
        return try {
            val fm = (context as FragmentActivity).supportFragmentManager
            // A new details dialog opens only when no fragment tagged "OT_PC_DETAILS" is
            // attached.
            val existing = fm.findFragmentByTag("OT_PC_DETAILS")
            if (existing == null || !existing.isAdded) {
                val fragment = GroupDetailsFragment()
                fragment.uiModel = pcData
                fragment.subGroupsBuilt = true
                // The dialog gets the row's JSON object and the shared pcData and SDK before
                // show() is called.
                fragment.setGroupData(subGroups.getJSONObject(holder.adapterPosition))
                fragment.sdk = otPublishersHeadlessSDK
                fragment.show(fm, "OT_PC_DETAILS")

                // Moves focus to the dialog's first visible option once the dialog resumes, then
                // removes itself so this happens once per dialog.
                val observer = object : LifecycleEventObserver {
                    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                        if (event == Lifecycle.Event.ON_RESUME) {
                            fragment.focusFirstVisibleOption()
                            fragment.lifecycle.removeObserver(this)
                        }
                    }
                }

                // Adding the observer after show() still works, because a lifecycle replays events
                // up to its current state to a new observer.
                fragment.lifecycle.addObserver(observer)

                fragment.setListener(
                    object : GroupDetailsFragment.ActionListener {},
                )
            }
            true
        } catch (ex: Exception) {
            DebugLogger.logException(
                ex,
                StringBuilder("Error in navigating to subgroups : "),
                6,
                logTag,
            )
            false
        }
    }

    // The compared values are action codes returned by TVUtils, not raw key codes.
    private fun handleKey(
        holder: SubGroupViewHolder,
        view: View?,
        keyCode: Int,
        event: KeyEvent?,
    ): Boolean {
        // Branches are tried in order. A branch whose condition is false, such as code 21 when
        // navigation fails, falls through and ends at return false.
        when {
            // On the last row this code re-requests focus on the row itself and consumes the key.
            TVUtils.getKeyAction(keyCode, event!!) == 26 &&
                holder.adapterPosition == subGroups.length() - 1 -> {
                holder.itemView.requestFocus()
                return true
            }

            TVUtils.getKeyAction(keyCode, event) == 22 -> {
                (fragment as ActionListener).onKeyNavigate(22)
                return true
            }

            // The key is consumed only when navigateToSubGroup reports success.
            TVUtils.getKeyAction(keyCode, event) == 21 && navigateToSubGroup(holder) -> {
                return true
            }

            // The fragment is told that focus is leaving, but the key is not consumed, so the
            // view's default handling still runs.
            TVUtils.getKeyAction(keyCode, event) == 24 ||
                TVUtils.getKeyAction(keyCode, event) == 23 -> {
                (fragment as ActionListener).onFocusLeave()
            }
        }
        return false
    }
}
