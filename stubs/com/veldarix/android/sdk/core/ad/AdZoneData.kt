// Stand-in for the VeldaRix SDK's AdZoneData (not served): the data part of the first commit's AdZoneResponse, which
// builds it empty; no zone ever carries ads here.
package com.veldarix.android.sdk.core.ad

import kotlinx.serialization.Serializable

@Serializable
class AdZoneData
