package mx.com.melmenia.vistas.interfaces

/**
 * Interfaz que notifica cuando cambia un texto.
 */

interface OnTextChangeListener {
    /**
     * Llamado cuando el texto es modificado.
     * @param texto Texto actual.
     */
    fun onTextChanged(texto: String)
}
