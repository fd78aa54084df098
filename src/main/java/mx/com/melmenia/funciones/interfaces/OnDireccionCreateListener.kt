/*
 * Receives geocoder address results, or the failure's exception, which may be null.
 */
package mx.com.melmenia.funciones.interfaces

import android.location.Address

interface OnDireccionCreateListener {
    fun onSuccess(direcciones: List<Address>)
    fun onError(e: Exception?)
}
