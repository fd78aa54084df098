/*
 * Keeps one WebSocket open to the configured URL and relays its messages to an
 * OnSocketMessageListener. iniciarSocket stores the listener, then a token must come back from
 * TokenUtility before OkHttp opens the socket; once it is open, that token is sent as an
 * "authenticate" message. Each incoming frame is read as JSON, and its action and payload go to
 * the listener, as do the made-up actions "Conexion" and "Desconexion". Token errors, failures and
 * abnormal closes all schedule a new attempt 60 seconds later. mWebSocket is set only between
 * onOpen and a close or failure.
 */
package mx.com.melmenia.funciones.online

import android.content.Context
import android.os.Handler
import java.util.concurrent.TimeUnit
import mx.com.melmenia.funciones.R
import mx.com.melmenia.funciones.interfaces.OnSocketMessageListener
import mx.com.melmenia.funciones.interfaces.OnTokenRefreshListener
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONException
import org.json.JSONObject

class SocketUtility(context: Context){

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * delayed reconnects run on that thread.
     */
    private val handler = Handler()
    private val tokenUtility = TokenUtility(context)
    private val networkUtility = NetworkUtility(context)
    private val resources = context.resources
    private val urlSocket = resources.getString(R.string.url_web_socket)
    private var mListener: OnSocketMessageListener? = null
    private var mWebSocket: WebSocket? = null
    /**
     * Token from the last successful refresh, kept until onOpen so it can be sent for
     * authentication.
     */
    private var mToken = ""

    fun iniciarSocket(listener: OnSocketMessageListener? = null){
        mListener = listener
        conectarWebSocket()
    }

    private fun conectarWebSocket(){
        tokenUtility.getTokenActualizado(object : OnTokenRefreshListener {
            override fun onSuccess(token: String) {
                mToken = token
                // A new client is built on every attempt, and the returned socket is not kept
                // here; mWebSocket is only filled in onOpen.
                OkHttpClient.Builder()
                        .pingInterval(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build()
                        .newWebSocket(
                            Request.Builder()
                                .url(urlSocket)
                                .build(),
                            webSocketListener)
            }
            // A token that cannot be obtained does not end the loop: another attempt is scheduled.
            override fun onError(error: Pair<Int?, String?>?) {
                reconectarWebSocket()
            }
        })
    }

    private fun onConexion(){
        mListener?.onMensaje("Conexion", "")
        //AUTENTICACION
        enviar("authenticate", mToken)
    }

    private fun onFallo(){
        mListener?.onMensaje("Desconexion", "")
        reconectarWebSocket()
    }

    private fun onMensaje(mensaje: String){
        // Text that is not valid JSON becomes an empty object instead of throwing, so the listener
        // is still called.
        val jsonObject = try { JSONObject(mensaje) }
        catch (e :JSONException){ e.printStackTrace(); JSONObject() }
        val json = GetValueFromJSON(jsonObject)
        val action = json.getString("action")
        val payload = json.getString("payload")
        mListener?.onMensaje(action, payload)
    }

    private fun reconectarWebSocket(){
        val every60Seconds = Runnable {
            // While sinConexion() is true the runnable reschedules itself, so it checks every 60 s
            // and only fetches a token and reconnects once it is false.
            if(networkUtility.sinConexion()) reconectarWebSocket() else conectarWebSocket()
        }
        handler.postDelayed(every60Seconds, 60000)
    }

    fun enviar(action: String, payload: String): Boolean? {
        val mensaje = JSONObject().apply {
            put("action", action)
            put("payload", payload)
        }
        // Returns null when no socket is open; otherwise it returns OkHttp's result, which is
        // false when the socket is closing or its outgoing queue is full.
        return mWebSocket?.send(mensaje.toString())
    }

    fun cerrarSocket(){
        // A reconnect still pending after a drop is dropped too, so no socket opens after this.
        handler.removeCallbacksAndMessages(null)
        mWebSocket?.close(1000, "CERRAR")
    }

    private val webSocketListener = object: WebSocketListener(){
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Stored before onConexion so the "authenticate" message sent there has a socket to go
            // through.
            mWebSocket = webSocket
            onConexion()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            mWebSocket = null
            // Any failure whose response code is not 1000, including a missing response, reports
            // "Desconexion" and schedules a reconnect.
            when (response?.code){
                1000 -> return
                else -> onFallo()
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            mWebSocket = null
            //EL SOCKET SE CERRO CORRECTAMENTE
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            mWebSocket = null
            // The server's close is answered whatever its code, so the old socket ends.
            webSocket.close(1000, null)
            when (code){
                // Close codes 1000 and 1012 end quietly; any other code reports "Desconexion" and
                // reconnects.
                1000, 1012 -> return
                else -> onFallo()
            }
        }

        // Binary frames are decoded as UTF-8 and handled like text frames.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            onMensaje(bytes.utf8())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            onMensaje(text)
        }
    }
}
