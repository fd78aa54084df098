package mx.com.melmenia.wiicabparataxistas2

import android.app.Notification
import android.location.LocationManager
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import servidor.Servidor

class ConexionServiceTest : PruebaConServidor() {

    private fun notificacion(): Notification = shadowOf(servicio!!.get()).lastForegroundNotification

    @Test
    fun servicioAutenticaEnviaUbicacionesVigilaYCierra() {
        val main = conectar()
        assertEquals(app.getString(R.string.app_name), notificacion().extras.getString(Notification.EXTRA_TITLE))
        esperar { Servidor.socketAbierto() }
        recibir(main, "Conexion")

        // Cada ubicación va al servidor como "locationUpdate" y al mapa de MainActivity.
        shadowOf(locationManager).simulateLocation(ubicacion(19.44, -99.14))
        esperar { Servidor.chofer().ubicacion == (19.44 to -99.14) }
        val mapa = mapa(main)
        esperar { mapa.markers[0].position == LatLng(19.44, -99.14) }

        // 30 s sin mensajes abren MainActivity con "GPS".
        recibir(main, "GPS") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

        // "sendDate" con el reloj del servidor 20 s atrás: una petición de 30 s tiene ~50 s.
        Servidor.enviar(Servidor.chofer(), "sendDate", JSONObject().put("unix", System.currentTimeMillis() / 1000 - 20))
        Servidor.solicitarViaje(segundos = 30)
        recibir(main, "newTrip")
        val restante = main.get().findViewById<android.widget.ProgressBar>(R.id.progressBarTiempoPeticion).max
        assertTrue("restante $restante", restante in 45_000..51_000)

        servicio!!.destroy()
        servicio = null
        esperar { !Servidor.socketAbierto() }
    }

    @Test
    fun desconexionPoneNotificacionEnRojoYMuestraSuBoton() {
        val main = conectar()
        esperar { Servidor.socketAbierto() }
        Servidor.shutdown()
        recibir(main, "Desconexion")
        assertEquals(ContextCompat.getColor(app, R.color.colorRojo), notificacion().color)
        assertEquals(R.drawable.desconectarse, notificacion().smallIcon.resId)
        val boton = main.get().findViewById<View>(R.id.fabErrorWIFIInicio)
        esperar { boton.visibility == View.VISIBLE }
    }

    companion object {
        fun mapa(main: ActivityController<MainActivity>): GoogleMap {
            var mapa: GoogleMap? = null
            (main.get().supportFragmentManager.findFragmentById(R.id.mapaMain) as SupportMapFragment).getMapAsync { mapa = it }
            return mapa!!
        }
    }
}
