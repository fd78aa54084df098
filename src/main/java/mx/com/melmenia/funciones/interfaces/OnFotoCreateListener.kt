package mx.com.melmenia.funciones.interfaces

import android.net.Uri

/**
 * Receives the Uri of the created photo, which is never null.
 */
interface OnFotoCreateListener {
    fun onCreated(foto: Uri)
}
