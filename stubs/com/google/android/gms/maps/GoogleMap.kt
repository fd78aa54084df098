// Plain stand-in for the Google Maps SDK's GoogleMap: the real SDK needs Google Play services on a
// device, so this one keeps state and draws nothing. It keeps its markers, polylines, camera,
// camera target and padding; tests can read them back.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap {

    internal val markerList = mutableListOf<Marker>()
    internal val polylineList = mutableListOf<Polyline>()

    val markers: List<Marker> get() = markerList.toList()
    val polylines: List<Polyline> get() = polylineList.toList()

    /** Null until a camera update gives a target; bounds move it to their centre. */
    var cameraTarget: LatLng? = null
        private set

    var paddingLeft = 0
        private set
    var paddingTop = 0
        private set
    var paddingRight = 0
        private set
    var paddingBottom = 0
        private set


    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also { markerList.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also { polylineList.add(it) }

    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target ?: update.bounds?.center ?: cameraTarget
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        paddingLeft = left
        paddingTop = top
        paddingRight = right
        paddingBottom = bottom
    }

    fun setMaxZoomPreference(maxZoomPreference: Float) {}

    fun setMapStyle(style: MapStyleOptions?): Boolean = true

    /** No gesture happens here, so the listener is never called. */
    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) {}

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
        }
    }
}
