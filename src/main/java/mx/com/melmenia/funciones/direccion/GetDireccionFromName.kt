package mx.com.melmenia.funciones.direccion

import android.location.Address
import android.location.Geocoder
import android.os.AsyncTask

import mx.com.melmenia.funciones.interfaces.OnDireccionCreateListener

class GetDireccionFromName
    (private val limite: Int,
     private val geocoder: Geocoder,
     private val bounds: Bounds?,
     private val listener: OnDireccionCreateListener?): AsyncTask<String, Void, List<Address>>() {

    class Bounds(val izquierda: Double, val arriba: Double, val derecha: Double, val abajo: Double)

    /** The lookup's failure, kept for onPostExecute so the listener hears of it once, on the main thread. */
    private var error: Exception? = null

    override fun doInBackground(vararg params: String?): List<Address>? {
        //Comprobamos que se halla enviado un parámetro
        if(params.isNotEmpty()) {
            //Recibimos el texto
            val texto = params[0] ?: return null
            return if(bounds != null) {
                try {
                    // Geocoder's bounded overload takes lower-left latitude, lower-left longitude,
                    // upper-right latitude, then upper-right longitude, so abajo, izquierda,
                    // arriba and derecha must keep this order.
                    geocoder.getFromLocationName(texto, limite, bounds.abajo, bounds.izquierda, bounds.arriba, bounds.derecha)
                }catch (e: Exception) {
                    error = e
                    null
                }
            }else {
                try {
                    geocoder.getFromLocationName(texto, limite)
                }catch (e: Exception) {
                    error = e
                    null
                }
            }
        }
        return null
    }

    // Any null result becomes onError with the lookup's failure, or null for a missing or null parameter.
    override fun onPostExecute(result: List<Address>?) {
        if(result != null) {
            listener?.onSuccess(result)
        }else {
            listener?.onError(error)
        }
    }
}
