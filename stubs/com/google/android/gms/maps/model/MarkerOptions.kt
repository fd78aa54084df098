// Plain stand-in for the Google Maps SDK's MarkerOptions: the real SDK needs Google Play services
// on a device, so this one keeps state and draws nothing.
package com.google.android.gms.maps.model

class MarkerOptions {

    var position: LatLng? = null
        private set
    var anchorU = 0.5f
        private set
    var anchorV = 1f
        private set
    var icon: BitmapDescriptor? = null
        private set
    var zIndex = 0f
        private set
    var isVisible = true
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }

    fun anchor(u: Float, v: Float): MarkerOptions = apply {
        anchorU = u
        anchorV = v
    }

    fun icon(iconDescriptor: BitmapDescriptor?): MarkerOptions = apply { icon = iconDescriptor }

    fun zIndex(zIndex: Float): MarkerOptions = apply { this.zIndex = zIndex }

    fun visible(visible: Boolean): MarkerOptions = apply { isVisible = visible }
}
