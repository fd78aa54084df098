/*
 * Hands callers a usable JWT through OnTokenRefreshListener. getTokenActualizado reads the saved
 * token from TokenManager and either returns it, or, when it is stale or a refresh is forced,
 * POSTs it as a bearer token to the refresh endpoint. A new token is saved before onSuccess is
 * called. Failed refreshes are matched against known error cases through Printer, which exists
 * only for an Activity context. An invalid-token reply is retried, and other matched errors lead
 * to a reauthentication dialog or onError.
 */
package mx.com.melmenia.funciones.online

import android.app.Activity
import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.auth0.android.jwt.DecodeException
import com.auth0.android.jwt.JWT
import mx.com.melmenia.funciones.R
import mx.com.melmenia.funciones.interfaces.OnTokenRefreshListener
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import mx.com.melmenia.funciones.ui.Printer
import org.json.JSONObject

class TokenUtility(context: Context) {

    private val requestQueue: RequestQueue = Volley.newRequestQueue(context)
    private val tokenManager = TokenManager(context)
    /**
     * With a non-Activity context there is no Printer, so no dialogs are shown and errorCode in
     * the error listener stays null.
     */
    private val printer = if (context is Activity) Printer(context) else null
    private val resources = context.resources
    private val refreshUrl = "${resources.getString(R.string.url_servidor)}/auth/choferes/refresh"

    private fun esTokenValido(token: String): Boolean{
        if(token.isBlank()) return false
        return try {
            // A token counts as valid until it is expired by more than the 7200 seconds of leeway
            // passed to isExpired; a token that cannot be decoded is invalid.
            !JWT(token).isExpired(7200)
        } catch (e: DecodeException){
            e.printStackTrace()
            return false
        }
    }

    private fun actualizarToken(
        token: String,
        tokenListener: OnTokenRefreshListener,
        forzarConexion: Boolean,
        forzarReautentificacion: Boolean,
        intento: Int = 0
    ){
        val onSuccessRegisterDevice = Response.Listener<JSONObject> { response ->
            val nuevoToken = response?.let { GetValueFromJSON(it).getString("token") }
            // A reply without a non-blank "token" is treated like a failed refresh: a dialog or
            // onError(null).
            if(nuevoToken != null && nuevoToken.isNotBlank()){
                tokenManager.guardarToken(nuevoToken)
                tokenListener.onSuccess(nuevoToken)
            } else {
                if(forzarReautentificacion) printer?.mostrarDialogoReautentificar() else tokenListener.onError(null)
            }
        }
        val onErrorRegisterDevice = Response.ErrorListener { error ->

            var errorCode: Pair<Int?, String?>? = null

            val noAutorizado = Pair<Int?, String?>(401, null)
            val accesoNegado = Pair<Int?, String?>(403, null)
            val cuentaNoEncontrada = Pair<Int?, String?>(null, "Auth/AccountNotFound")
            val tokenNoEncontrado = Pair<Int?, String?>(null, "Auth/TokenNotFound")
            val tokenInvalido = Pair<Int?, String?>(null, "Auth/InvalidToken")
            val expiroSolicitud = Pair<Int?, String?>(408, "")

            var errorsToRead = arrayOf(noAutorizado, accesoNegado, cuentaNoEncontrada, tokenNoEncontrado, tokenInvalido)
            // A 408 is matched only when forzarConexion is false.
            if(!forzarConexion) errorsToRead = errorsToRead.plus(expiroSolicitud)

            if(printer != null){
                val accion = resources.getString(R.string.funciones_actualizar_token)
                // Whatever showError returns becomes errorCode; its callback starts the refresh
                // again with the attempt count back at 0.
                errorCode = printer.showError(error, errorsToRead, accion){
                    actualizarToken(token, tokenListener, forzarConexion, forzarReautentificacion, 0)
                }
            }

            // With no match (null) or a timeout, the caller only gets onError, with no retry or
            // dialog.
            val desconectarSocket = errorCode == null || errorCode == expiroSolicitud
            if(!desconectarSocket){
                // Invalid-token replies are retried while intento + 1 < 3: attempts 0, 1 and 2
                // run, and at 2 the check gives 3, so the dialog or onError follows after three
                // requests.
                if(errorCode == tokenInvalido && intento + 1 < 3){
                    //HACER OTRO INTENTO
                    actualizarToken(token, tokenListener, forzarConexion, forzarReautentificacion, intento + 1)
                } else {
                    if(forzarReautentificacion) printer?.mostrarDialogoReautentificar() else tokenListener.onError(errorCode)
                }
            } else {
                tokenListener.onError(errorCode)
            }
        }
        val jsonObjectRequest = object: JsonObjectRequest(
            Method.POST,
            refreshUrl,
            null,
            onSuccessRegisterDevice,
            onErrorRegisterDevice)
        {
            override fun getHeaders(): MutableMap<String, String> {
                return HashMap<String, String>().apply {
                    // The header is left out for a blank token, though getTokenActualizado never
                    // reaches here with one.
                    if(token.isNotBlank()) put("authorization", "Bearer $token")
                }
            }
        }
        // A 5000 ms timeout with 3 Volley retries and multiplier 1 doubles the wait on each retry:
        // 5, 10, 20 and 40 s.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(5000, 3, 1f)
        requestQueue.add(jsonObjectRequest)
    }

    fun getTokenActualizado(
        tokenListener: OnTokenRefreshListener,
        forzarActualizacion: Boolean = false,
        forzarConexion: Boolean = false,
        forzarReautentificacion: Boolean = true,
    ) {
        val token = tokenManager.getTokenGuardado()
        // No saved token means there is nothing to refresh, so the user must sign in again unless
        // forzarReautentificacion is false.
        if(token.isBlank()) {
            if(forzarReautentificacion) printer?.mostrarDialogoReautentificar() else tokenListener.onError(null)
        }else {
            val validacion = esTokenValido(token)
            // A valid token is returned without a request unless forzarActualizacion is set.
            if(forzarActualizacion || !validacion){
                actualizarToken(token, tokenListener, forzarConexion, forzarReautentificacion, 0)
            } else {
                tokenListener.onSuccess(token)
            }
        }
    }
}
