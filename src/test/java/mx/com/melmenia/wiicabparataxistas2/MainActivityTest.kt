/*
 * Drives MainActivity end to end under Robolectric against the Servidor object that
 * PruebaConServidor starts for each test. Each test seeds Servidor, connects through iniciar, then
 * clicks views and checks both the screen and the records Servidor keeps. Trip requests arrive
 * through recibir, which hands ConexionService's intents to the running activity. confirmar and
 * abierta poll dialogs and started activities until they appear, and avanzar moves the looper
 * clock so countdowns expire. The @Before listener collects every MediaPlayer the app creates, so
 * tono can pick the one playing a given raw sound.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import mx.com.melmenia.vistas.CustomRatingBar
import mx.com.melmenia.wiicabparataxistas2.clases.Chofer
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
import servidor.Lugar
import servidor.Pasajero
import servidor.Servidor
import servidor.Tarifa

class MainActivityTest : PruebaConServidor() {

    private lateinit var main: ActivityController<MainActivity>
    /**
     * Filled only by the create listener below. JUnit builds a fresh test instance per method, so
     * each test starts with an empty list.
     */
    private val reproductores = mutableListOf<MediaPlayer>()

    /**
     * Registered before any activity is built, so no player created during the test is missed.
     */
    @Before
    fun escucharReproductores() = ShadowMediaPlayer.setCreateListener { reproductor, _ -> reproductores.add(reproductor) }

    /**
     * Looks the view up in main.get() on every call, so after main.recreate() it reaches the new
     * activity's views rather than the old ones.
     */
    private fun <T : View> vista(id: Int): T = main.get().findViewById(id)
    private fun texto(id: Int) = vista<TextView>(id).text.toString()
    private fun click(id: Int) = vista<View>(id).performClick()
    /**
     * isShown is false if any ancestor is hidden, so a hidden parent container makes its children
     * count as not visible.
     */
    private fun visible(id: Int) = vista<View>(id).isShown

    /**
     * Matches players by their Robolectric data source against the raw resource URI for nombre.
     * first throws if no such player was created.
     */
    private fun tono(nombre: String) = reproductores.first {
        shadowOf(it).dataSource == DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/raw/$nombre"))
    }

    /** Taps the confirm button of the confirmation dialog on screen (aceptar = false cancels). */
    private fun confirmar(aceptar: Boolean = true) {
        var dialogo: Dialog? = null
        esperar {
            // Takes the most recent dialog that is still showing and contains the accept button,
            // so dismissed confirmations from earlier steps are skipped.
            dialogo = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.buttonAceptarDialogoConfirmacion) != null }
            dialogo != null
        }
        // dialogo is set here because esperar returns only once the condition held; otherwise it
        // throws after 10 s.
        dialogo!!.findViewById<View>(if (aceptar) R.id.buttonAceptarDialogoConfirmacion else R.id.buttonCancelarDialogoConfirmacion).performClick()
    }

    /** Waits for the app to open an activity of [clase] (or with that action) and returns its intent. */
    private fun abierta(clase: Any): Intent {
        var intent: Intent? = null
        esperar {
            // nextStartedActivity removes the intent it returns, so each turn of the loop consumes
            // one started activity, including those that do not match.
            intent = shadowOf(app).nextStartedActivity
            intent?.component?.className == (clase as? Class<*>)?.name || intent?.action == clase
        }
        return intent!!
    }

    private fun iniciar() {
        main = conectar()
        // Returns only after Servidor reports its socket open, so tests begin with the connection
        // in place.
        esperar { Servidor.socketAbierto() }
    }

    //  2. Pantalla del mapa
    @Test
    fun mapaSincronizaAbreMenuYDesconecta() {
        iniciar()
        esperar { visible(R.id.contentInicio) }
        val menu = vista<NavigationView>(R.id.nav_view_main).menu
        // performIdentifierAction fires the menu item's selection handling as a tap would, without
        // opening the drawer.
        menu.performIdentifierAction(R.id.nav_perfil, 0)
        // The profile screen gets the Chofer as a parcelable extra under parametro_mis_datos, and
        // only its id is compared with Servidor's driver.
        assertEquals(Servidor.chofer().id, abierta(PerfilActivity::class.java)
            .getParcelableExtra<Chofer>(app.getString(R.string.parametro_mis_datos))!!.id)
        menu.performIdentifierAction(R.id.nav_historial, 0)
        abierta(HistorialActivity::class.java)

        click(R.id.botonDesconectarseInicio)
        confirmar()
        // Disconnecting has to show up in four places: the server flag, the stopped
        // ConexionService, the opened ConectarseActivity and the finishing MainActivity.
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
        // Both lists must equal exactly listOf(1), so a request reported twice makes a list longer
        // and the wait times out.
        esperar { Servidor.solicitud(id).recibida == listOf(1) && Servidor.solicitud(id).mostrada == listOf(1) }
        assertTrue(visible(R.id.contentPeticion))
        assertEquals("Av. Juárez 10, Centro 06000 Cuauhtémoc CDMX", texto(R.id.textViewDireccionPeticion))
        // The regex accepts 20 through 30 seconds remaining, so the countdown must have started
        // but not run far.
        esperar { texto(R.id.textViewTiempoPeticion).matches(Regex("(2\\d|30) segundos restantes")) }
        val tono = tono("notification")
        assertTrue(tono.isPlaying && tono.isLooping)

        click(R.id.contentPeticion)
        esperar { Servidor.solicitud(id).estado == EstadoSolicitud.ACEPTADA }
        esperar { visible(R.id.contentViaje) }
        assertFalse(tono.isPlaying)
    }

    @Test
    fun peticionesSeFormanEnOrdenSeRechazanYVencen() {
        iniciar()
        esperar { visible(R.id.contentInicio) }
        // La primera en llegar se muestra; las demás esperan su turno en orden.
        val a = Servidor.solicitarViaje(segundos = 12)
        recibir(main, "newTrip")
        // Deadlines of 12, 60 and 90 s make a expire first while b and c still have time.
        val b = Servidor.solicitarViaje(segundos = 60, origen = Lugar(19.44, -99.14, "Calle B"))
        recibir(main, "newTrip")
        Servidor.solicitarViaje(segundos = 90, origen = Lugar(19.45, -99.14, "Calle C"))
        recibir(main, "newTrip")
        assertEquals("Av. Juárez 10, Centro 06000 Cuauhtémoc CDMX", texto(R.id.textViewDireccionPeticion))

        // Vencido su plazo, la petición se descarta sin responderla y sigue la siguiente.
        avanzar(12_000)
        // Moving the clock 12 000 ms reaches a's 12 s deadline exactly, so the next request in the
        // queue, b, takes its place.
        esperar { texto(R.id.textViewDireccionPeticion) == "Calle B" }
        assertEquals(EstadoSolicitud.PENDIENTE, Servidor.solicitud(a).estado)
        click(R.id.botonRechazarPeticion)
        esperar { Servidor.solicitud(b).estado == EstadoSolicitud.RECHAZADA }
        esperar { texto(R.id.textViewDireccionPeticion) == "Calle C" }
    }

    @Test
    fun respuestasTardiasMuestranSusDialogos() {
        iniciar()
        esperar { visible(R.id.contentInicio) }
        val a = Servidor.solicitarViaje()
        recibir(main, "newTrip")
        // The request is marked as another driver's before the tap, so the accept answer comes
        // back refused and the tripOwned alert appears.
        Servidor.solicitud(a).estado = EstadoSolicitud.DE_OTRO
        click(R.id.contentPeticion)
        alerta(main, "tripOwned").findViewById<View>(R.id.botonDialogoAlertaViaje).performClick()

        val b = Servidor.solicitarViaje()
        recibir(main, "newTrip")
        // Same pattern with a cancelled request: rejecting it brings the tripCanceled alert and
        // the request leaves the screen.
        Servidor.solicitud(b).estado = EstadoSolicitud.CANCELADA
        click(R.id.botonRechazarPeticion)
        alerta(main, "tripCanceled")
        assertFalse(visible(R.id.contentPeticion))

        // Recreada la pantalla (al girarla), el botón del diálogo aún lo cierra.
        main.recreate()
        alerta(main, "tripCanceled").findViewById<View>(R.id.botonDialogoAlertaViaje).performClick()
        // After recreation the fragment manager restores the AlertaViaje under its tag, and its
        // button must still dismiss it, which removes the fragment.
        esperar { main.get().supportFragmentManager.findFragmentByTag("tripCanceled") == null }
    }

    //  4. Un viaje
    @Test
    fun viajeAvanzaTerminaYSeCalifica() {
        // Seeded before iniciar, so MainActivity opens directly on the trip screen with estado 2.
        val viaje = Servidor.agregarViaje(estado = 2, costo = 85.0)
        iniciar()
        esperar { visible(R.id.contentViaje) }
        // Each press moves the trip one state, 2→3→4, and relabels the button with the next
        // action.
        for ((estado, boton) in listOf(3 to "Comenzar viaje", 4 to "Terminar viaje")) {
            click(R.id.botonEstadoViaje)
            esperar { viaje.estado == estado && texto(R.id.botonEstadoViaje) == boton }
        }
        click(R.id.botonEstadoViaje)
        confirmar()
        esperar { visible(R.id.contentPostViaje) }
        assertEquals(6, viaje.estado)
        // Cobro final del servidor: 13 + 4.2 km × 8 + 15 min × 2.
        assertEquals("$76.60", texto(R.id.textViewTotalPostViaje))
        assertEquals("Efectivo", texto(R.id.textViewMetodoPagoPostViaje))
        assertEquals("Ana Torres", texto(R.id.textViewClientePostViaje))

        vista<CustomRatingBar>(R.id.ratingBarClientePostViaje).setRating(3f)
        click(R.id.botonCalificarPostViaje)
        // A 3-star rating with no comment is refused with an error on the input. After text is
        // added, the rating and comment reach the trip.
        assertEquals(app.getString(R.string.comentar_viaje_error), vista<EditText>(R.id.inputViewPostViaje).error.toString())
        vista<EditText>(R.id.inputViewPostViaje).setText("Llegó tarde")
        click(R.id.botonCalificarPostViaje)
        esperar { viaje.calificacionCliente == 3.0 && viaje.comentario == "Llegó tarde" }
        esperar { visible(R.id.contentInicio) }
    }

    /** Installs an app that answers [accion] on [esquema] URIs, as a phone has one. */
    private fun instalar(paquete: String, accion: String, esquema: String) {
        val componente = ComponentName(paquete, "$paquete.Inicio")
        shadowOf(app.packageManager).addActivityIfNotPresent(componente)
        // Implicit startActivity intents only resolve to filters with CATEGORY_DEFAULT, so it is
        // added alongside the action and scheme.
        shadowOf(app.packageManager).addIntentFilterForActivity(componente,
            IntentFilter(accion).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(esquema) })
    }

    @Test
    fun viajeContactaAlClienteNavegaYSeCancela() {
        instalar("telefono", Intent.ACTION_DIAL, "tel")
        instalar("mensajes", Intent.ACTION_VIEW, "smsto")
        instalar("com.google.android.apps.maps", Intent.ACTION_VIEW, "google.navigation")
        // The phone carries a +52 prefix and a space. The asserts below expect the app to dial and
        // message just "5587654321".
        val viaje = Servidor.agregarViaje(estado = 1, cliente = Pasajero(telefono = "+52 5587654321"))
        iniciar()
        esperar { visible(R.id.contentViaje) }
        click(R.id.botonLlamarViaje)
        assertEquals("tel:5587654321", abierta(Intent.ACTION_DIAL).dataString)
        click(R.id.botonMensajearViaje)
        assertEquals("smsto:5587654321", abierta(Intent.ACTION_VIEW).dataString)
        click(R.id.botonMapaViaje)
        assertEquals("google.navigation:q=19.4326,-99.1332", abierta(Intent.ACTION_VIEW).dataString)

        click(R.id.botonQuitarViaje)
        // The first confirmation is cancelled, so the trip stays. cancelacion == 1 then shows that
        // only the accepted one reached the server.
        confirmar(aceptar = false)
        click(R.id.botonQuitarViaje)
        confirmar()
        esperar { visible(R.id.contentInicio) }
        assertEquals(1, viaje.cancelacion)
    }

    @Test
    fun segundoBotonTerminaConMetodoDePagoDesconocido() {
        instalar("com.google.android.apps.maps", Intent.ACTION_VIEW, "google.navigation")
        // metodoPago 3 is expected to display as "Efectivo", both on the trip screen and after
        // finishing.
        val viaje = Servidor.agregarViaje(estado = 4, costo = 85.0, metodoPago = 3)
        iniciar()
        esperar { visible(R.id.contentViaje) }
        assertEquals("Efectivo", texto(R.id.textViewMetodoPagoViaje))
        click(R.id.botonMapaViaje)
        assertEquals("google.navigation:q=19.427,-99.1677", abierta(Intent.ACTION_VIEW).dataString)
        click(R.id.botonEstado2Viaje)
        confirmar()
        esperar { visible(R.id.contentPostViaje) }
        assertEquals(6, viaje.estado)
        // Sin pago en efectivo se cobra el costo cotizado.
        assertEquals("$85.00", texto(R.id.textViewTotalPostViaje))
        assertEquals("Efectivo", texto(R.id.textViewMetodoPagoPostViaje))
    }

    //  5. Odómetro
    private fun precio() = texto(R.id.textViewPrecioOdometro).removePrefix("$").toDouble()
    /**
     * The platform's distanceBetween in metres along the fixed longitude -99.13, divided by 1000,
     * gives km on the same basis as the app's displayed distance.
     */
    private fun km(lat1: Double, lat2: Double) =
        FloatArray(1).also { Location.distanceBetween(lat1, -99.13, lat2, -99.13, it) }[0] / 1000.0

    @Test
    fun odometroIniciaMideDentroYFueraDeZonaTerminaYSale() {
        // Both per-minute costs are 0, so the price depends only on the banderazo, distance and
        // the minimum.
        Servidor.tarifa = Tarifa(costoKm = 10.0, costoMin = 0.0, kmCarretera = 20.0, minCarretera = 0.0,
            tarifaMinima = 50.0, banderazo = 13.0)
        iniciar()
        esperar { visible(R.id.contentInicio) }
        click(R.id.botonOdometroInicio)
        esperar { visible(R.id.contentOdometro) && Servidor.chofer().estadoOdometro }
        click(R.id.textViewIniciarOdometro)
        confirmar()
        esperar { visible(R.id.textViewTerminarOdometro) }
        // single() also asserts that starting created exactly one odometer record on the server.
        val odometro = Servidor.odometros.single()

        // El primer punto es la base: banderazo 13 sube a la tarifa mínima 50.
        shadowOf(locationManager).simulateLocation(ubicacion(19.43, -99.13))
        esperar { texto(R.id.textViewPrecioOdometro) == "$50.00" }
        // Dentro de la zona a 10 por km, fuera (norte de 19.60) a 20 por km.
        shadowOf(locationManager).simulateLocation(ubicacion(19.50, -99.13))
        shadowOf(locationManager).simulateLocation(ubicacion(19.70, -99.13))
        val km = km(19.43, 19.50) + km(19.50, 19.70)
        esperar { texto(R.id.textViewDistanciaOdometro) == String.format("%.2f km", km) }
        // Roughly 13 + 7.8 km × 10 + 22.2 km × 20 ≈ 535, well above the 50 minimum, so the minimum
        // no longer applies.
        assertEquals(13 + km(19.43, 19.50) * 10 + km(19.50, 19.70) * 20, precio(), 0.01)
        // esperar never moves the clock, so the elapsed time stays under a minute.
        assertTrue(texto(R.id.textViewDuracionOdometro).matches(Regex("0 min \\d\\d s")))

        val mostrado = precio()
        click(R.id.textViewTerminarOdometro)
        confirmar()
        esperar { odometro.fin != null && visible(R.id.textViewSalirOdometro) }
        // The finished record on the server must keep the price and distance the screen last
        // showed.
        assertEquals(mostrado, odometro.costo, 0.01)
        assertEquals(km, odometro.distancia, 0.001)

        click(R.id.textViewSalirOdometro)
        confirmar()
        esperar { visible(R.id.contentInicio) }
        assertFalse(Servidor.chofer().estadoOdometro)
    }

    @Test
    fun odometroEnCursoSeReanudaConSuTiempo() {
        Servidor.chofer().estadoOdometro = true
        // An unfinished odometer started 30 minutes earlier, with estadoOdometro already on, makes
        // iniciar resume it instead of showing the start screen.
        Servidor.agregarOdometro(inicio = System.currentTimeMillis() - 30 * 60_000, terminado = false)
        iniciar()
        esperar { visible(R.id.contentOdometro) && visible(R.id.textViewTerminarOdometro) }
        shadowOf(locationManager).simulateLocation(ubicacion(19.43, -99.13))
        // 30 min a 2 por minuto más el banderazo de 13.
        esperar { texto(R.id.textViewDuracionOdometro).startsWith("30 min") }
        // A tolerance of 2.0 allows one extra minute at 2 per minute of real time passing during
        // the test.
        assertEquals(73.0, precio(), 2.0)
    }

    //  6. Alertas de peticiones
    @Test
    fun cancelacionYTomaDePeticionesMuestranSusDialogos() {
        iniciar()
        esperar { visible(R.id.contentInicio) }
        // a gets a 5 s deadline; the 6 000 ms advance later passes it.
        val a = Servidor.solicitarViaje(segundos = 5)
        recibir(main, "newTrip")
        Servidor.solicitarViaje()
        recibir(main, "newTrip")
        Servidor.cancelarSolicitud(a)
        recibir(main, "tripCanceled")
        val dialogo = alerta(main, "tripCanceled")
        assertEquals(app.getString(R.string.alerta_cancelacion),
            dialogo.findViewById<TextView>(R.id.textViewTituloDialogoAlertaViaje).text.toString())
        assertFalse(visible(R.id.contentPeticion))
        assertTrue(tono("cancelacion").isPlaying)
        dialogo.findViewById<View>(R.id.botonDialogoAlertaViaje).performClick()
        // Dismissing the alert stops the cancellation tone.
        assertFalse(tono("cancelacion").isPlaying)

        // La cuenta de la petición cancelada ya no corre: al pasar su plazo la nueva sigue en pantalla.
        val c = Servidor.solicitarViaje()
        recibir(main, "newTrip")
        avanzar(6_000)
        assertTrue(visible(R.id.contentPeticion))
        Servidor.asignarAOtroChofer(c)
        // Assigning c to another driver pushes a tripOwned intent, which brings the defeat alert
        // and removes the request from the screen.
        recibir(main, "tripOwned")
        assertEquals(app.getString(R.string.alerta_derrota), alerta(main, "tripOwned")
            .findViewById<TextView>(R.id.textViewTituloDialogoAlertaViaje).text.toString())
        assertFalse(visible(R.id.contentPeticion))
    }
}
