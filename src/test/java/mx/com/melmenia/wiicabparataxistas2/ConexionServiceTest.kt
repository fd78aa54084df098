package mx.com.melmenia.wiicabparataxistas2

import android.app.Notification
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import servidor.Servidor

class ConexionServiceTest : PruebaConServidor() {

    private fun notificacion(): Notification = shadowOf(servicio!!.get()).lastForegroundNotification

    //  1. Servicio de conexión
    @Test
    fun servicioAutenticaEnviaUbicacionesVigilaYCierra() {
        val main = conectar()
        assertEquals(app.getString(R.string.app_name), notificacion().extras.getString(Notification.EXTRA_TITLE))
        esperar { Servidor.socketAbierto() }
        recibir(main, "Conexion")

        // Cada ubicación va al servidor como "locationUpdate" y al mapa de MainActivity.
        shadowOf(locationManager).simulateLocation(ubicacion(19.44, -99.14))
        esperar { Servidor.chofer().ubicacion == (19.44 to -99.14) }
        var mapa: GoogleMap? = null
        (main.get().supportFragmentManager.findFragmentById(R.id.mapaMain) as SupportMapFragment).getMapAsync { mapa = it }
        esperar { mapa!!.markers[0].position == LatLng(19.44, -99.14) }

        // 30 s sin mensajes abren MainActivity con "GPS".
        recibir(main, "GPS") { avanzar(5000) }

        // "sendDate" con el reloj del servidor 20 s atrás: una petición de 30 s tiene unos 50 s.
        Servidor.enviar(Servidor.chofer(), "sendDate", JSONObject().put("unix", System.currentTimeMillis() / 1000 - 20))
        Servidor.solicitarViaje(segundos = 30)
        recibir(main, "newTrip")
        val restante = main.get().findViewById<ProgressBar>(R.id.progressBarTiempoPeticion).max
        assertTrue("restante $restante", restante in 40_000..51_000)

        // El servidor cierra con un código de falla: la app responde su cierre (y se reconectará a los 60 s).
        Servidor.cerrarSocket(4000)
        recibir(main, "Desconexion")
        esperar { Servidor.socketsCerrados == 1 }

        servicio!!.destroy()
        servicio = null
        esperar { !Servidor.socketAbierto() }
    }

    //  6. Alertas de GPS y de conexión
    @Test
    fun perdidaDeGpsYDeConexionMuestranSuBotonYSuDialogo() {
        val main = conectar()
        esperar { Servidor.socketAbierto() }
        recibir(main, "Conexion")
        val gps = main.get().findViewById<View>(R.id.fabErrorGPSInicio)
        recibir(main, "GPS") { avanzar(5000) }
        esperar { gps.visibility == View.VISIBLE }
        gps.performClick()
        val dialogo = alerta(main, "Desconexion")
        assertEquals(app.getString(R.string.alerta_desconexion_gps),
            dialogo.findViewById<TextView>(R.id.textViewMensajeDialogoAlertaViaje).text.toString())
        dialogo.findViewById<View>(R.id.botonDialogoAlertaViaje).performClick()
        shadowOf(locationManager).simulateLocation(ubicacion(19.44, -99.14))
        esperar { avanzar(100); gps.visibility != View.VISIBLE }

        // Sin servidor: notificación en rojo con su icono y el botón de conexión.
        Servidor.shutdown()
        recibir(main, "Desconexion")
        assertEquals(ContextCompat.getColor(app, R.color.colorRojo), notificacion().color)
        assertEquals(R.drawable.desconectarse, notificacion().smallIcon.resId)
        val wifi = main.get().findViewById<View>(R.id.fabErrorWIFIInicio)
        esperar { wifi.visibility == View.VISIBLE }
        wifi.performClick()
        assertEquals(app.getString(R.string.alerta_desconexion_mensaje), alerta(main, "Desconexion")
            .findViewById<TextView>(R.id.textViewMensajeDialogoAlertaViaje).text.toString())

        // El servidor vuelve (con la sesión que reconoce): a los 60 s el socket se reconecta.
        Servidor.start()
        guardarSesion()
        recibir(main, "Conexion") { avanzar(5000) }
        esperar { avanzar(100); wifi.visibility != View.VISIBLE }

        // Detenido el servicio con una reconexión pendiente, el socket ya no se abre.
        val reconexion = Duration.ofMillis(SystemClock.uptimeMillis() + 60_000)
        Servidor.shutdown()
        recibir(main, "Desconexion")
        // SocketUtility posts the reconnect after "Desconexion" goes out: the service stops once it is pending.
        esperar { shadowOf(Looper.getMainLooper()).lastScheduledTaskTime >= reconexion }
        servicio!!.destroy()
        servicio = null
        Servidor.start()
        guardarSesion()
        avanzar(60_000)
        repeat(50) { Thread.sleep(40); avanzar(100); assertFalse(Servidor.socketAbierto()) }
    }
}
