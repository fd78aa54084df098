// Plain stand-in for the Google Maps SDK's Polyline: the real SDK needs Google Play services on a
// device, so this one keeps state and draws nothing. It starts with no points and stays in its
// map's polylines until remove().
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Polyline internal constructor(private val map: GoogleMap, options: PolylineOptions) {

    /** Keeps a copy of the list it is given. */
    var points: List<LatLng> = emptyList()
        set(value) {
            field = value.toList()
        }
    var isVisible = options.isVisible
    var color = options.color
    var zIndex = options.zIndex

    fun remove() {
        map.polylineList.remove(this)
    }
}
