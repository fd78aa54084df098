/*
 * Sends HTTP requests described by Peticion objects and reports each result on the UI thread to an
 * OnRequestCompletedListener. ejecutar wraps the request in a Data record, gets a token from
 * TokenUtility when one is required, and then realizarLlamada uses Volley for plain JSON or OkHttp
 * for multipart bodies. Both paths turn response bodies into a JSONObject with parseJSON and end
 * in handleSuccess or handleError. Data.intento is the shared counter that handleError raises each
 * time it resends after an "Auth/InvalidToken" reply.
 */
package mx.com.melmenia.funciones.online

import android.app.Activity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.nio.charset.Charset
import mx.com.melmenia.funciones.R
import mx.com.melmenia.funciones.interfaces.OnMultipartBuildedListener
import mx.com.melmenia.funciones.interfaces.OnRequestCompletedListener
import mx.com.melmenia.funciones.interfaces.OnTokenRefreshListener
import mx.com.melmenia.funciones.ui.Printer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RequestUtility(private val activity: Activity) {

    private val requestQueue = Volley.newRequestQueue(activity)
    private val tokenUtility = TokenUtility(activity)
    internal val printer = Printer(activity)
    private val resources = activity.resources
    /**
     * Each Volley request is tagged with this value so that finish can cancel all of them at once.
     */
    private val classTAG = activity.localClassName
    internal val charset = Charset.defaultCharset()
    /**
     * crearPeticion prepends this base URL when usarBase is true.
     */
    private val urlBase = resources.getString(R.string.url_servidor)

    /**
     * When dataParts is non-null the request goes out as multipart through OkHttp.
     * erroresEspeciales is passed unchanged to printer.showError.
     */
    class Peticion(val url: String,
                   val requiereToken: Boolean,
                   var metodo: Int = Request.Method.GET,
                   var params: JSONObject? = null,
                   var imprimirError: Boolean = true,
                   var erroresEspeciales: Array<Pair<Int?, String?>> = arrayOf(),
                   var dataParts: Array<DataPart>? = null) {
        override fun toString(): String {
            return "{url = $url, requiereToken = $requiereToken, imprimirError = $imprimirError, metodo = $metodo, params = $params, erroresEspeciales = $erroresEspeciales, dataParts = $dataParts}"
        }
    }

    /**
     * intento starts at 1. handleError raises it before each token-forced resend, and the same
     * instance is reused across those resends.
     */
    inner class Data(val peticion: Peticion,
                     val listener: OnRequestCompletedListener,
                     val functionName: String,
                     val function: () -> (Unit), var intento: Int = 1)

    /**
     * The two parts are joined with no separator, so a base ending in "/" and a url of "items"
     * give base + "items".
     */
    fun crearPeticion(url: String, requiereToken: Boolean = true, usarBase: Boolean = true): Peticion {
        val urlString = if(usarBase) "$urlBase$url" else url
        return Peticion(urlString, requiereToken)
    }

    /**
     * A request that needs no token is sent with an empty token, and getHeaders then adds no
     * authorization header.
     */
    fun ejecutar(peticion: Peticion, listener: OnRequestCompletedListener, functionName: String = "", function: () -> Unit = {}){
        val data = Data(peticion, listener, functionName, function)
        if(peticion.requiereToken){
            actualizarToken(data)
        }else{
            realizarLlamada("", data)
        }
    }

    /**
     * Only Volley requests carry the tag; multipart calls sent through OkHttp are not affected.
     */
    fun finish(){
        requestQueue.cancelAll(classTAG)
    }

    private fun actualizarToken(data: Data){
        tokenUtility.getTokenActualizado(object: OnTokenRefreshListener{
            override fun onSuccess(token: String) {
                realizarLlamada(token, data)
            }

            override fun onError(error: Pair<Int?, String?>?) {
                // A failed token refresh becomes a VolleyError, with code 401 when the pair or its
                // code is null. Its empty body makes esTokenInvalido return false, so this error
                // never triggers another refresh.
                val networkResponse = NetworkResponse(error?.first ?: HttpURLConnection.HTTP_UNAUTHORIZED, byteArrayOf(), false, 3, null)
                val volleyError = VolleyError(networkResponse)
                handleError(volleyError, data)
            }
            // A resend after "Auth/InvalidToken" forces the refresh: the stored token still looks valid here.
        }, data.intento > 1)
    }

    private fun realizarLlamada(token: String, data: Data){
        val dataParts = data.peticion.dataParts
        if(dataParts == null){ enviarJSON(token, data) }else{ enviarArchivo(token, data, dataParts) }
    }

    private fun enviarJSON(token: String, data: Data) {
        val jsonObjectRequest: JsonObjectRequest =
            object : JsonObjectRequest(
                data.peticion.metodo,
                data.peticion.url,
                data.peticion.params,
                Response.Listener<JSONObject> { response ->
                    when (response) {
                        // A null body is reported as an error with no VolleyError attached.
                        null -> handleError(null, data)
                        else -> handleSuccess(response, data)
                    }
                },
                Response.ErrorListener { error -> handleError(error, data) }) {
                // The Bearer header is added only when the token is not blank.
                override fun getHeaders(): MutableMap<String, String> {
                    val params = HashMap<String, String>()
                    if(token.isNotBlank())
                        params["authorization"] = "Bearer $token"
                    return params
                }

                // Overriding the parse step lets non-object bodies succeed, because parseJSON
                // wraps them instead of throwing.
                override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject> {
                    val responseBytes = response?.data ?: byteArrayOf()
                    return try {
                        val jsonString = String(responseBytes, charset)
                        Response.success(
                            parseJSON(jsonString),
                            HttpHeaderParser.parseCacheHeaders(response)
                        )
                    } catch (e: UnsupportedEncodingException) {
                        Response.error(ParseError(e))
                    }
                }
            }
        // The timeout is 30000 ms with zero Volley retries, so the only resends are the token
        // retries in handleError.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(30000, 0, 1f)
        jsonObjectRequest.tag = classTAG
        requestQueue.add(jsonObjectRequest)
    }

    private fun enviarArchivo(token: String, data: Data, dataParts: Array<DataPart>) {
        val params = data.peticion.params
        val url = data.peticion.url
        val method = data.peticion.metodo

        // A null built request means the multipart body could not be assembled, and it is reported
        // as an error with no details.
        val multipartBuilderTask = MultipartBuilderTask(url, method, token, params, dataParts, object: OnMultipartBuildedListener{
            override fun onCompleted(request: okhttp3.Request?) {
                if(request == null){ handleError(null, data) }else{
                    // OkHttp calls these callbacks off the main thread. handleSuccess and
                    // handleError move the listener calls onto the UI thread.
                    OkHttpClient().newCall(request).enqueue(object: Callback{
                        override fun onFailure(call: Call, e: IOException) {
                            // This error has no networkResponse, so esTokenInvalido returns false
                            // and no token retry happens.
                            handleError(VolleyError(), data)
                            printer.enviarError(e)
                        }

                        override fun onResponse(call: Call, response: okhttp3.Response) {
                            val body = response.body
                            if(response.isSuccessful){
                                val jsonString = body?.string() ?: ""
                                val jsonObject = parseJSON(jsonString)
                                handleSuccess(jsonObject, data)
                            }else{
                                // A non-2xx reply is rebuilt as a Volley NetworkResponse, so the
                                // status and body go through the same token check and error
                                // display as Volley failures.
                                val networkResponse = NetworkResponse(response.code, body?.bytes() ?: byteArrayOf(), response.isRedirect, response.networkResponse?.receivedResponseAtMillis ?: 0L, null)
                                val volleyError = VolleyError(networkResponse)
                                handleError(volleyError, data)
                            }
                        }
                    })
                }
            }
        })
        multipartBuilderTask.execute()
    }

    /**
     * Any text becomes an object. "{...}" is parsed as is, "[1,2]" becomes {"jsonArray":[1,2]},
     * and "ok" or an empty string becomes {"data":"ok"} or {"data":""}.
     */
    internal fun parseJSON(jsonString: String): JSONObject{
        return try {
            JSONObject(jsonString)
        } catch (e: JSONException) {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("jsonArray", JSONArray(jsonString))
            } catch (e: JSONException) {
                jsonObject.put("data", jsonString)
            }
            jsonObject
        }
    }

    internal fun handleSuccess(response: JSONObject, data: Data) {
        // The listener always runs on the UI thread, whichever client thread delivered the
        // response.
        activity.runOnUiThread {
            data.listener.onSuccess(response)
        }
    }

    internal fun handleError(error: VolleyError?, data: Data) {
        // Si el servidor rechazó el token, se pide uno nuevo y se reintenta
        if(data.intento < 3 && esTokenInvalido(error)){
            data.intento++
            actualizarToken(data)
            return
        }
        activity.runOnUiThread {
            // With imprimirError false nothing is shown and the listener receives null.
            val errorPair = if(data.peticion.imprimirError) {
                printer.showError(error, data.peticion.erroresEspeciales, data.functionName) { data.function() }
            }else null
            data.listener.onError(errorPair)
        }
    }

    /**
     * The body is decoded with the platform default charset. A body that is not JSON, or has no
     * "type" key, throws JSONException inside the try and the method returns false.
     */
    private fun esTokenInvalido(error: VolleyError?): Boolean {
        val responseBytes = error?.networkResponse?.data
        if(responseBytes != null)
            try{
                val jsonError = JSONObject(String(responseBytes))
                if(jsonError.getString("type") == "Auth/InvalidToken"){
                    return true
                }
            }catch (e: JSONException){
                e.printStackTrace()
            }
        return false
    }

}
