/*
 * Keeps a single token in the private "Token" preferences file; a missing entry reads as "", and
 * writes and clears are applied asynchronously.
 */
package mx.com.melmenia.funciones.online

import android.content.Context

class TokenManager(context: Context) {

    private val valor = "value"
    private val archivo = context.getSharedPreferences("Token", Context.MODE_PRIVATE)

    fun getTokenGuardado(): String {
        return archivo.getString(valor, null) ?: ""
    }

    fun guardarToken(token: String){
        archivo.edit().putString(valor, token).apply()
    }

    fun borrarToken(){
        archivo.edit().clear().apply()
    }
}
