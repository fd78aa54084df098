// Plain stand-in for the Google Maps SDK's CameraUpdate: the real SDK needs Google Play services
// on a device, so this one keeps state and draws nothing. It only describes the camera change:
// a target (with or without a zoom), or bounds to fit with a padding in pixels.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

class CameraUpdate internal constructor(
    val target: LatLng? = null,
    val zoom: Float? = null,
    val bounds: LatLngBounds? = null,
    val padding: Int = 0
)
