// Stand-in for the VeldaRix SDK's AdContentListener (not served): told of add-to-list content from a zone's ad, and
// of an ad's other actions.
package com.veldarix.android.sdk.core.ad

import com.veldarix.android.sdk.core.atl.AddToListContent

interface AdContentListener {
    fun onContentAvailable(zoneId: String, content: AddToListContent)

    fun onNonContentAction(zoneId: String, actionContext: String)
}
