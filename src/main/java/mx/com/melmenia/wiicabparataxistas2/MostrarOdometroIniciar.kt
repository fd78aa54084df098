/*
 * A callback that, when invoked, tells the activity to start the odometer.
 */
package mx.com.melmenia.wiicabparataxistas2

class MostrarOdometroIniciar(private val activity: MainActivity): () -> Unit {
    override fun invoke() {
        this.activity.iniciarOdometro()
    }
}
