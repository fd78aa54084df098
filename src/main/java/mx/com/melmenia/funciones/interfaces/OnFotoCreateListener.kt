package mx.com.melmenia.funciones.interfaces

import android.net.Uri

/**
 * Receives the Uri of the created photo, or null when none was picked or taken.
 */
interface OnFotoCreateListener {
    fun onCreated(foto: Uri?)
}
