package mx.com.melmenia.funciones.interfaces

import java.io.File

/**
 * Receives the found File, or null when it can't be found.
 */
interface OnArchivoFoundListener {
    fun onArchivoFound(archivo: File?)
}
