// Plain stand-in for the Google Maps SDK's BitmapDescriptor: the real SDK needs Google Play
// services on a device, so this one keeps state and draws nothing. It only holds the drawable
// resource id it was made from.
package com.google.android.gms.maps.model

class BitmapDescriptor internal constructor(val resourceId: Int)
