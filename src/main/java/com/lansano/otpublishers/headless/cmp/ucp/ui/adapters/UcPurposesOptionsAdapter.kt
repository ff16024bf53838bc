/*
 * Shows a list of preference options as either checkboxes or radio buttons, depending on the
 * selection type string, and writes each user choice through the data handler. Each bind reads
 * stored consent from the handler to set the checked state. Once a radio button has been clicked,
 * the remembered selected position decides which radio row is checked instead. Clicks write
 * consent back through the handler and also update the option model's consentStatus. The adapter
 * also listens for purpose changes and redraws all rows when the value passed in is 4.
 */
package com.lansano.otpublishers.headless.cmp.ucp.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Internal.Helper.UcPurposesDataHandler
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.UI.DataModels.OtUcPurposesOptionModel
import com.lansano.otpublishers.headless.UI.UcOptionsListener

/**
 * The enabled flag applies to both controls on every row, so false leaves all options visible but
 * not clickable.
 */
class UcPurposesOptionsAdapter(
    private val options: ArrayList<OtUcPurposesOptionModel>,
    private val selectionType: String,
    private val dataHandler: UcPurposesDataHandler,
    private val enabled: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), UcOptionsListener{
    private val optionType: String = "customPrefOptionType"
    /**
     * The value -1 means no radio button has been clicked in this adapter yet, so radio rows take
     * their checked state from stored consent.
     */
    private var selectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.T, parent, false)
        return OptionViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return options.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindOptionHolder(holder as OptionViewHolder)
    }

    fun bindOptionHolder(holder: OptionViewHolder) {
        // The position is captured once here and reused by the click listeners set below, which
        // index the options with it.
        val adapterPosition = holder.adapterPosition

        holder.checkBox.isEnabled = enabled
        holder.radioButton.isEnabled = enabled

        if (optionType == "customPrefOptionType") {
            // Only "CHECKBOXES" and "BUTTONS" set a control's text and visibility; any other value
            // leaves both controls as inflated.
            if ("CHECKBOXES" == selectionType) {
                holder.radioButton.visibility = View.GONE
                holder.checkBox.visibility = View.VISIBLE
                holder.checkBox.text = options[adapterPosition].optionName
                val optionId = options[adapterPosition].id
                val purposeId = options[adapterPosition].purposeId
                val preferenceId = options[adapterPosition].preferenceId
                // Checked only when all ids are known and the stored consent is 1
                holder.checkBox.isChecked =
                    optionId != null && purposeId != null && preferenceId != null &&
                        dataHandler.getOptionConsent(optionId, purposeId, preferenceId) == 1
                setCheckboxListener(holder, adapterPosition)
            } else if ("BUTTONS" == selectionType) {
                holder.radioButton.text = options[adapterPosition].optionName
                holder.radioButton.tag = adapterPosition

                holder.checkBox.visibility = View.GONE
                holder.radioButton.visibility = View.VISIBLE

                // For example, with three options and selectedPosition 1, row 1 is checked and
                // rows 0 and 2 are unchecked, whatever consent is stored.
                if (selectedPosition == -1) {
                    val optionId = options[adapterPosition].id
                    val purposeId = options[adapterPosition].purposeId
                    val preferenceId = options[adapterPosition].preferenceId
                    holder.radioButton.isChecked =
                        optionId != null && purposeId != null && preferenceId != null &&
                            dataHandler.getOptionConsent(optionId, purposeId, preferenceId) == 1
                } else {
                    holder.radioButton.isChecked = adapterPosition == selectedPosition
                }
            }

            // Clicking row 2 of three stores true for option 2 and false for options 0 and 1, and
            // sets selectedPosition to 2.
            holder.radioButton.setOnClickListener {
                holder.radioButton.isChecked = true
                selectedPosition = adapterPosition
                dataHandler.updateOptionConsent(
                    options[adapterPosition].purposeId,
                    options[adapterPosition].id, true
                )
                // Single choice: every other option is opted out
                for (i in 0 until options.size) {
                    if (i == adapterPosition) continue

                    dataHandler.updateOptionConsent(
                        options[i].purposeId, options[i].id, false
                    )
                }
                options[adapterPosition].consentStatus = "OPT_IN"
                // A full refresh is needed because rows other than the clicked one must be rebound
                // to clear their checked state.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Both controls exist in every row, and binding hides one of them through its visibility.
     */
    class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: CheckBox = itemView.findViewById(R.id.N2)
        val radioButton: RadioButton = itemView.findViewById(R.id.u5)

    }

    /**
     * The checkbox has already toggled when this listener runs, so its new isChecked value decides
     * whether true or false is stored. Unlike the radio path, other options are left unchanged and
     * no redraw happens.
     */
    fun setCheckboxListener(holder: OptionViewHolder, adapterPosition: Int) {
        holder.checkBox.setOnClickListener {
            if (holder.checkBox.isChecked) {
                dataHandler.updateOptionConsent(
                    options[adapterPosition].purposeId,
                    options[adapterPosition].id, true
                )
                options[adapterPosition].consentStatus = "OPT_IN"
            } else {
                dataHandler.updateOptionConsent(
                    options[adapterPosition].purposeId,
                    options[adapterPosition].id, false
                )
                options[adapterPosition].consentStatus = "OPT_OUT"
            }
        }
    }

    override fun onPurposeChanged(model: Int) {
        // Any other value is ignored and leaves the rows as they are.
        if (model == 4) {
            notifyDataSetChanged()
        }
    }

}
