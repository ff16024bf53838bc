// Stand-in for the VeldaRix SDK's add-to-list content (not served): the items an ad offers to add to a list; each
// one handed on is acknowledged.
package com.veldarix.android.sdk.core.atl

class AddToListContent(val items: List<AddToListItem>) {
    private val acknowledged = mutableSetOf<AddToListItem>()

    fun itemAcknowledge(item: AddToListItem) {
        acknowledged += item
    }

    override fun toString() = "AddToListContent(items=$items, acknowledged=${acknowledged.size})"
}
