/*
 * Builds and shows a debug dialog whose radio group picks the enforced environment and whose
 * toggle forces the notification badge, both stored in Prefs. The radio group starts checked on
 * the current environment, and each change writes Prefs and reveals the debug container. Reset
 * clears the enforced environment and re-checks the group on whichever environment then applies.
 */
package com.torverel.trumpet.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup
import androidx.core.view.isVisible
import com.torverel.mm_trumpet.R
import com.torverel.mm_trumpet.databinding.TrumpetDebugMenuBinding
import com.torverel.trumpet.MM_Trumpet
import com.torverel.trumpet.model.Environment

internal object DebugUtils {

  private fun createView(context: Context): View {
    val binding = TrumpetDebugMenuBinding.inflate(LayoutInflater.from(context))
    binding.environmentGroup.check(idForEnvironment(MM_Trumpet.getOrCreate(context).getEnvironment()))
    binding.environmentGroup.setOnCheckedChangeListener { group, checkedId -> onEnvironmentChanged(binding, context, group, checkedId) }
    binding.resetButton.setOnClickListener { onResetClicked(context, binding, it) }
    binding.debugToggle.isChecked = Prefs.getForceShowNotificationBadge(context)
    binding.debugToggle.setOnCheckedChangeListener { buttonView, isChecked -> onDebugToggled(context, binding, buttonView, isChecked) }
    return binding.root
  }

  private fun onDebugToggled(context: Context, binding: TrumpetDebugMenuBinding, buttonView: CompoundButton, isChecked: Boolean) {
    Prefs.setForceShowNotificationBadge(context, isChecked)
    binding.debugContainer.isVisible = true
  }

  private fun onResetClicked(context: Context, binding: TrumpetDebugMenuBinding, view: View) {
    Prefs.setEnforcedEnvironment(context, null)
    // The listener is detached while checking in code; otherwise the check would fire
    // onEnvironmentChanged and write the environment straight back into Prefs.
    binding.environmentGroup.setOnCheckedChangeListener(null)
    binding.environmentGroup.check(idForEnvironment(MM_Trumpet.getOrCreate(context).getEnvironment()))
    binding.environmentGroup.setOnCheckedChangeListener { group, checkedId -> onEnvironmentChanged(binding, context, group, checkedId) }
  }

  private fun onEnvironmentChanged(binding: TrumpetDebugMenuBinding, context: Context, group: RadioGroup?, checkedId: Int) {
    // checkedRadioButtonId is -1 when nothing is checked, and Prefs then stays unchanged. An id
    // outside the three environment buttons maps to null, the same value reset stores.
    if (binding.environmentGroup.checkedRadioButtonId != -1) {
      val newEnvironment = environmentForId(binding.environmentGroup.checkedRadioButtonId)
      Prefs.setEnforcedEnvironment(context, newEnvironment)
    }
    binding.debugContainer.isVisible = true
  }

  private fun environmentForId(id: Int): Environment? {
    return when (id) {
      R.id.trumpet_env_production -> Environment.PRODUCTION
      R.id.trumpet_env_staging -> Environment.STAGING
      R.id.trumpet_env_test -> Environment.TEST
      else -> null
    }
  }

  private fun idForEnvironment(environment: Environment): Int {
    // Covers every Environment value without an else branch, so a new value needs its own button
    // id here.
    return when (environment) {
      Environment.PRODUCTION -> R.id.trumpet_env_production
      Environment.STAGING -> R.id.trumpet_env_staging
      Environment.TEST -> R.id.trumpet_env_test
    }
  }

  private fun onDialogButtonClicked(di: DialogInterface, i: Int) {
  }

  fun show(context: Context) {
    AlertDialog.Builder(context).run {
      setTitle("Trumpet Debug Menu")
      setView(createView(context))
      // Close has no action of its own; AlertDialog dismisses itself when a button is clicked.
      setNegativeButton("Close", DialogInterface.OnClickListener(::onDialogButtonClicked))
      show()
    }
  }
}
