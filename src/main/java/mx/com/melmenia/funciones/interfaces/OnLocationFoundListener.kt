/*
 * Receives a non-null Location through a single callback.
 */
package mx.com.melmenia.funciones.interfaces

import android.location.Location

interface OnLocationFoundListener {
    fun onLocationFind(lastLocation: Location)
}
