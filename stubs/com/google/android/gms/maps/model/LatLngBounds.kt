// Plain stand-in for the Google Maps SDK's LatLngBounds: the real SDK needs Google Play services
// on a device, so this one keeps state and draws nothing. The builder takes the smallest and
// largest latitude and longitude of the points it is given (it never wraps across 180°).
package com.google.android.gms.maps.model

data class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {

    init {
        require(southwest.latitude <= northeast.latitude) {
            "southern latitude exceeds northern latitude (${southwest.latitude} > ${northeast.latitude})"
        }
    }

    val center: LatLng
        get() {
            val west = southwest.longitude
            val east = northeast.longitude
            val lng = if (west <= east) (west + east) / 2 else (west + east + 360.0) / 2
            return LatLng((southwest.latitude + northeast.latitude) / 2, lng)
        }

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder {
            points.add(point)
            return this
        }

        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            return LatLngBounds(
                LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude })
            )
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
