// Plain stand-in for the Google Maps SDK's BitmapDescriptorFactory: the real SDK needs Google Play
// services on a device, so this one keeps state and draws nothing.
package com.google.android.gms.maps.model

object BitmapDescriptorFactory {

    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId)
}
