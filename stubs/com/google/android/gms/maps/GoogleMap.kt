// Plain stand-in for the Google Maps SDK's GoogleMap: the real SDK needs Google Play services on a
// device, so this one keeps state and draws nothing. It keeps its markers, polylines, camera,
// padding, zoom limit, style and listener; tests can read them back.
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
    private var maxZoom: Float? = null

    val markers: List<Marker> get() = markerList.toList()
    val polylines: List<Polyline> get() = polylineList.toList()

    /** Null until a camera update gives a target; bounds move it to their centre. */
    var cameraTarget: LatLng? = null
        private set
    /** Null until a camera update gives a zoom, which is capped by the max zoom preference. */
    var cameraZoom: Float? = null
        private set
    var lastCameraUpdate: CameraUpdate? = null
        private set
    var lastCameraAnimated = false
        private set

    var paddingLeft = 0
        private set
    var paddingTop = 0
        private set
    var paddingRight = 0
        private set
    var paddingBottom = 0
        private set

    val maxZoomPreference: Float? get() = maxZoom
    var style: MapStyleOptions? = null
        private set
    /** Never called by the stand-in; a test fires it to simulate a camera move. */
    var cameraMoveStartedListener: OnCameraMoveStartedListener? = null
        private set

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also { markerList.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also { polylineList.add(it) }

    fun moveCamera(update: CameraUpdate) {
        applyCamera(update, false)
    }

    fun animateCamera(update: CameraUpdate) {
        applyCamera(update, true)
    }

    private fun applyCamera(update: CameraUpdate, animated: Boolean) {
        cameraTarget = update.target ?: update.bounds?.center ?: cameraTarget
        update.zoom?.let { zoom -> cameraZoom = maxZoom?.let { zoom.coerceAtMost(it) } ?: zoom }
        lastCameraUpdate = update
        lastCameraAnimated = animated
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        paddingLeft = left
        paddingTop = top
        paddingRight = right
        paddingBottom = bottom
    }

    fun setMaxZoomPreference(maxZoomPreference: Float) {
        maxZoom = maxZoomPreference
        cameraZoom = cameraZoom?.coerceAtMost(maxZoomPreference)
    }

    fun setMapStyle(style: MapStyleOptions?): Boolean {
        this.style = style
        return true
    }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) {
        cameraMoveStartedListener = listener
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
            const val REASON_API_ANIMATION = 2
            const val REASON_DEVELOPER_ANIMATION = 3
        }
    }
}
