package mx.com.melmenia.wiicabparataxistas2

import android.app.Dialog
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import java.time.Duration
import android.view.View
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import servidor.EstadoSolicitud
import servidor.Servidor

class MainActivityTest : PruebaConServidor() {

    private lateinit var main: ActivityController<MainActivity>
    private val reproductores = mutableListOf<MediaPlayer>()

    @Before
    fun escucharReproductores() = ShadowMediaPlayer.setCreateListener { reproductor, _ -> reproductores.add(reproductor) }

    private fun <T : View> vista(id: Int): T = main.get().findViewById(id)
    private fun texto(id: Int) = vista<TextView>(id).text.toString()
    private fun click(id: Int) = vista<View>(id).performClick()
    private fun visible(id: Int) = vista<View>(id).isShown

    private fun tono(nombre: String) = reproductores.first {
        shadowOf(it).dataSource == DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/raw/$nombre"))
    }

    /** Taps the confirm button of the confirmation dialog on screen (aceptar = false cancels). */
    private fun confirmar(aceptar: Boolean = true) {
        var dialogo: Dialog? = null
        esperar {
            dialogo = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.buttonAceptarDialogoConfirmacion) != null }
            dialogo != null
        }
        dialogo!!.findViewById<View>(if (aceptar) R.id.buttonAceptarDialogoConfirmacion else R.id.buttonCancelarDialogoConfirmacion).performClick()
    }

    /** Waits for the app to open an activity of [clase] and returns its intent. */
    private fun abierta(clase: Class<*>): Intent {
        var intent: Intent? = null
        esperar {
            intent = shadowOf(app).nextStartedActivity
            intent?.component?.className == clase.name
        }
        return intent!!
    }

    private fun iniciar() {
        main = conectar()
    }

    //  2. Pantalla del mapa
    @Test
    fun mapaSincronizaAbreMenuYDesconecta() {
        iniciar()
        esperar { visible(R.id.contentInicio) }
        val menu = vista<NavigationView>(R.id.nav_view_main).menu
        menu.performIdentifierAction(R.id.nav_perfil, 0)
        assertEquals(Servidor.chofer().id, abierta(PerfilActivity::class.java)
            .getParcelableExtra<mx.com.melmenia.wiicabparataxistas2.clases.Chofer>(app.getString(R.string.parametro_mis_datos))!!.id)
        menu.performIdentifierAction(R.id.nav_historial, 0)
        abierta(HistorialActivity::class.java)

        click(R.id.botonDesconectarseInicio)
        confirmar()
        esperar { !Servidor.chofer().estadoOperacion }
        esperar { shadowOf(app).nextStoppedService?.component?.className == ConexionService::class.java.name }
        abierta(ConectarseActivity::class.java)
        assertTrue(main.get().isFinishing)
    }

    //  3. Peticiones de viaje
    @Test
    fun peticionSeMuestraSuenaYAlTocarlaAbreElViaje() {
        iniciar()
        esperar { visible(R.id.contentInicio) }
        val id = Servidor.solicitarViaje()
        recibir(main, "newTrip")
        try { esperar { Servidor.solicitud(id).recibida == listOf(1) && Servidor.solicitud(id).mostrada == listOf(1) } } catch (e: Exception) {
            println("S " + Servidor.solicitud(id).recibida + Servidor.solicitud(id).mostrada + " " + vista<View>(R.id.contentPeticion).visibility + " " + texto(R.id.textViewDireccionPeticion)); throw e }
        assertTrue(visible(R.id.contentPeticion))
        assertEquals("Av. Juárez 10, Centro 06000 Cuauhtémoc CDMX", texto(R.id.textViewDireccionPeticion))
        esperar { texto(R.id.textViewTiempoPeticion).matches(Regex("(29|30) segundos restantes")) }
        val tono = tono("notification")
        assertTrue(tono.isPlaying && tono.isLooping)

        click(R.id.contentPeticion)
        esperar { Servidor.solicitud(id).estado == EstadoSolicitud.ACEPTADA }
        esperar { visible(R.id.contentViaje) }
        assertFalse(tono.isPlaying)
    }
}
