// Plain stand-in for the Google Maps SDK's PolylineOptions: the real SDK needs Google Play services
// on a device, so this one keeps state and draws nothing.
package com.google.android.gms.maps.model

import android.graphics.Color

class PolylineOptions {

    var color = Color.BLACK
        private set
    var zIndex = 0f
        private set
    var isVisible = true
        private set

    fun color(color: Int): PolylineOptions = apply { this.color = color }

    fun zIndex(zIndex: Float): PolylineOptions = apply { this.zIndex = zIndex }

    fun visible(visible: Boolean): PolylineOptions = apply { isVisible = visible }
}
