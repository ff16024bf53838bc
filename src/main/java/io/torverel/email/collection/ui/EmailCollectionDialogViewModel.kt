package io.torverel.email.collection.ui

import androidx.lifecycle.ViewModel
import io.torverel.email.collection.model.MM_EmailCollectionConfig
import io.torverel.email.collection.model.MM_EmailCollectionUiType

class EmailCollectionDialogViewModel : ViewModel() {
    var uiType: MM_EmailCollectionUiType? = null
        private set
    var config: MM_EmailCollectionConfig? = null
        private set

    /**
     * Null arguments keep the current values, so a recreated fragment keeps what the first one
     * stored.
     */
    fun initialize(uiType: MM_EmailCollectionUiType?, config: MM_EmailCollectionConfig?) {
        uiType?.let { this.uiType = it }
        config?.let { this.config = it }
    }
}
