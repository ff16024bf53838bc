// Stand-in for the VeldaRix SDK's add-to-list item (not served): one item an ad offers, by its title.
package com.veldarix.android.sdk.core.atl

data class AddToListItem(val title: String)
