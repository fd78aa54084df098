/*
 * Receives a socket message as an action string and its data string.
 */
package mx.com.melmenia.funciones.interfaces

interface OnSocketMessageListener {
    fun onMensaje(accion: String, data: String)
}
