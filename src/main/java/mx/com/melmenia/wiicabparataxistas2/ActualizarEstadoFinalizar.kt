/*
 * A no-argument callback that, when invoked, asks the activity to move its stored trip to state 6.
 */
package mx.com.melmenia.wiicabparataxistas2

import mx.com.melmenia.wiicabparataxistas2.clases.Viaje

class ActualizarEstadoFinalizar(private val activity: MainActivity, private val viaje: Viaje):
    () -> Unit{
    override fun invoke() {
        //Actualizar el viaje al estado 6
        this.activity.actualizarViaje(this.viaje, 6)
    }
}
