/*
 * Hosts the email collection screen in a non-cancelable dialog whose UI type and config come from
 * one of the three factory methods and are handed to a ViewModel in onCreate. Later callbacks read
 * them back from the ViewModel, not from the fields. onCreateDialog and onStart size and style the
 * window from that type. onViewCreated configures the collection view and registers this fragment
 * as an events listener, and onDestroyView unregisters it. The fragment dismisses itself when the
 * listener reports the screen closed, or when the ViewModel has no type or config.
 */
package io.torverel.email.collection.ui

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import io.torverel.email.collection.MM_EmailCollection
import io.torverel.email.collection.R
import io.torverel.email.collection.databinding.MmEmailCollectionDialogFragmentBinding
import io.torverel.email.collection.model.MM_EmailCollectionConfig
import io.torverel.email.collection.model.MM_EmailCollectionUiType

class EmailCollectionDialogFragment: DialogFragment(), MM_EmailCollection.EventsListener {

    companion object {
        /**
         * Sets the two fields directly on the new instance, so they are only present on an
         * instance built through these factories.
         */
        private fun createFragment(uiType: MM_EmailCollectionUiType, config: MM_EmailCollectionConfig): EmailCollectionDialogFragment {
            return EmailCollectionDialogFragment().apply {
                this.uiType = uiType
                this.config = config
            }
        }

        fun newInAppFragment(config: MM_EmailCollectionConfig): EmailCollectionDialogFragment =
            createFragment(MM_EmailCollectionUiType.IN_APP, config)

        fun newInAppDialogFragment(config: MM_EmailCollectionConfig): EmailCollectionDialogFragment =
            createFragment(MM_EmailCollectionUiType.IN_APP_DIALOG, config)

        fun newOnboardingFragment(config: MM_EmailCollectionConfig): EmailCollectionDialogFragment =
            createFragment(MM_EmailCollectionUiType.ONBOARDING, config)
    }

    private var uiType: MM_EmailCollectionUiType? = null
    private var config: MM_EmailCollectionConfig? = null
    private lateinit var viewModel: EmailCollectionDialogViewModel
    private var binding: MmEmailCollectionDialogFragmentBinding? = null
    /**
     * Non-null accessor that is valid only between onCreateView and onDestroyView, when binding is
     * set.
     */
    private val _binding: MmEmailCollectionDialogFragmentBinding get() = binding!!


    override fun getTheme(): Int {
        return R.style.EmailCollectionDialogTheme
    }

    override fun onClosed() {
        // Allowing state loss lets the close work even if the activity has already saved its
        // state.
        this.dismissAllowingStateLoss()
    }

    override fun onEmailSubmitted(email: String, optedInToPersonalization: Boolean, viaDiscountOffer: Boolean) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside touches don't dismiss the dialog, so it closes only through
        // onClosed or the missing-config path.
        this.isCancelable = false

        // This must run in onCreate, before onCreateDialog and the view callbacks read viewModel,
        // or the lateinit access throws.
        this.viewModel = ViewModelProvider(this).get(EmailCollectionDialogViewModel::class.java)
        this.viewModel.initialize(this.uiType, this.config)
    }

    // No title bar; the translucent status bar is kept only for the pre-discount screen
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            // The no-title feature has to be requested before the dialog's content is set, which
            // is why it is done here as the dialog is built.
            this.window?.requestFeature(Window.FEATURE_NO_TITLE)
            if (this@EmailCollectionDialogFragment.viewModel.uiType != MM_EmailCollectionUiType.PRE_DISCOUNT) {
                this.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.binding = MmEmailCollectionDialogFragmentBinding.inflate(inflater, container, false)
        return _binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Balances the addListener in onViewCreated so a destroyed view gets no more events.
        MM_EmailCollection.requireInstance().removeListener(this)

        this.binding = null
    }

    override fun onStart() {
        super.onStart()

        // Full width always; height wraps the content only for IN_APP_DIALOG, so every other type
        // fills the screen.
        this.dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            if (this.viewModel.uiType == MM_EmailCollectionUiType.IN_APP_DIALOG) WindowManager.LayoutParams.WRAP_CONTENT else WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val uiType = this.viewModel.uiType
        val config = this.viewModel.config
        // Without both values the screen can't be built, so the fragment dismisses itself instead.
        if ((uiType != null) && (config != null)) {
            MM_EmailCollection.requireInstance().addListener(this)

            // API 30 (R) or later; below it, the third configure argument is true.
            val supportsImeControl = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)

            this._binding.collectionView.configure(uiType, config, !supportsImeControl)
            // A null saved state means first creation, so view tracking and keyboard opening are
            // not repeated after a recreate.
            if (null == savedInstanceState) {
                this._binding.collectionView.trackView()
                if (supportsImeControl && config.style.keyboardOpenOnStart) {
                    val dialogWindow = this@EmailCollectionDialogFragment.dialog?.window
                    // The keyboard flag is cleared only when a window exists to focus, so without
                    // one it stays set.
                    if (null != dialogWindow) {
                        config.style.keyboardOpenOnStart = false // disable for next time...
                        this._binding.collectionView.requestImeFocus(dialogWindow)
                    }
                }
            }
        }
        else {
            this.dismissAllowingStateLoss()
        }
    }
}
