// Plain stand-in for the Google Maps SDK's OnMapReadyCallback: the real SDK needs Google Play
// services on a device, so this one keeps state and draws nothing.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
