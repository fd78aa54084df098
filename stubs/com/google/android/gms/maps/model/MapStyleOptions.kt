// Plain stand-in for the Google Maps SDK's MapStyleOptions: the real SDK needs Google Play services
// on a device, so this one keeps state and draws nothing. It holds the style JSON text.
package com.google.android.gms.maps.model

import android.content.Context
import android.content.res.Resources
import java.io.IOException

class MapStyleOptions(val json: String) {

    companion object {
        /** Reads the raw resource as text; throws Resources.NotFoundException if it can't. */
        @JvmStatic
        fun loadRawResourceStyle(context: Context, resourceId: Int): MapStyleOptions {
            val json = try {
                context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                throw Resources.NotFoundException("Failed to read resource $resourceId: $e")
            }
            return MapStyleOptions(json)
        }
    }
}
