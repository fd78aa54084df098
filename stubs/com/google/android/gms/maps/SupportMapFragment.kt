// Plain stand-in for the Google Maps SDK's SupportMapFragment: the real SDK needs Google Play
// services on a device, so this one keeps state and draws nothing. Its view is an empty
// FrameLayout, and its one GoogleMap is handed to callbacks once that view exists.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {

    private val map = GoogleMap()
    private val pendingCallbacks = mutableListOf<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        for (callback in callbacks) callback.onMapReady(map)
    }

    /** Calls back at once when the view already exists, otherwise from `onViewCreated`. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view != null) callback.onMapReady(map) else pendingCallbacks.add(callback)
    }
}
