/*
 * Handles the server's reply to a trip state change. For state 6 it builds a new trip from the
 * response and shows the post-trip screen with the original trip's client. For any other state it
 * writes that state into the local trip, refreshes the activity and centres on the trip.
 */
package mx.com.melmenia.wiicabparataxistas2

import mx.com.melmenia.funciones.interfaces.OnRequestCompletedListener
import mx.com.melmenia.wiicabparataxistas2.clases.Viaje

import org.json.JSONObject

class ActualizarViajeListener(private val estado: Int, private val activity: MainActivity,
                              private val viaje: Viaje): OnRequestCompletedListener {

    override fun onSuccess(data: JSONObject) {

        if(estado == 6){
            val viajeNuevo = Viaje(data)
            this.activity.mostrarPostViaje(viajeNuevo, this.viaje.cliente)
        }else{
            // The local trip only takes the new state once the server has answered with success.
            this.viaje.estado = this.estado
            this.activity.actualizarEstado(this.viaje)
            this.activity.centrarEnViaje()
        }
        this.activity.cuadroEspera.ocultar()
    }

    override fun onError(error: Pair<Int?, String?>?) {
        // On failure the trip keeps its old state, and the waiting dialog is closed as on success.
        this.activity.cuadroEspera.ocultar()
    }
}
