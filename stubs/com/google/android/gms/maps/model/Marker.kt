// Plain stand-in for the Google Maps SDK's Marker: the real SDK needs Google Play services on a
// device, so this one keeps state and draws nothing. It starts from its MarkerOptions and stays
// in its map's markers until remove().
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {

    var position: LatLng = requireNotNull(options.position) { "latlng cannot be null - a position is required." }
    var isVisible = options.isVisible
    var zIndex = options.zIndex
    val icon: BitmapDescriptor? = options.icon
    val anchorU = options.anchorU
    val anchorV = options.anchorV

    fun remove() {
        map.markerList.remove(this)
    }
}
