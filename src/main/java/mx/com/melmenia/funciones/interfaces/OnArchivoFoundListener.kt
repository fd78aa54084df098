package mx.com.melmenia.funciones.interfaces

import java.io.File

/**
 * Receives the found File, which is never null.
 */
interface OnArchivoFoundListener {
    fun onArchivoFound(archivo: File)
}
