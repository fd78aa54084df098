/*
 * Runs the driver's main screen: a map plus one of five panels (home, incoming request, trip in
 * progress, post-trip rating and odometer), where each show method first calls ocultarVistas and
 * then reveals its own panel. Work arrives from two sources: push intents handled in onNewIntent,
 * and a bound ConexionService whose listener callbacks deliver location, a server time offset and
 * odometer readings. Once the map is ready, sincronizarEstado asks the backend for pending trips
 * and picks the panel: the highest-id trip if there is one, otherwise the odometer or home.
 * Incoming requests wait in a queue whose head is shown with a countdown, and hiding one shows the
 * next or resyncs. Map markers exist only after onMapReady, so earlier map calls are skipped
 * through safe calls.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Resources
import android.location.Location
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.android.volley.Request

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.google.maps.android.PolyUtil

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main.*

import mx.com.melmenia.funciones.interfaces.OnRequestCompletedListener
import mx.com.melmenia.funciones.interfaces.OnTokenRefreshListener
import mx.com.melmenia.funciones.lista.ListaObject
import mx.com.melmenia.funciones.miscelaneos.GetValueFromIntent
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import mx.com.melmenia.funciones.online.RequestUtility
import mx.com.melmenia.funciones.online.TokenUtility
import mx.com.melmenia.funciones.ui.BasicActivity
import mx.com.melmenia.wiicabparataxistas2.ConexionService.LocalBinder
import mx.com.melmenia.wiicabparataxistas2.ConexionService.OnConexionListener
import mx.com.melmenia.wiicabparataxistas2.clases.Chofer
import mx.com.melmenia.wiicabparataxistas2.clases.Cliente
import mx.com.melmenia.wiicabparataxistas2.clases.Direccion
import mx.com.melmenia.wiicabparataxistas2.clases.Odometro
import mx.com.melmenia.wiicabparataxistas2.clases.Peticion
import mx.com.melmenia.wiicabparataxistas2.clases.Viaje
import mx.com.melmenia.wiicabparataxistas2.dialogos.AlertaViaje

import org.json.JSONException
import org.json.JSONObject

/**
 * One instance serves as map callback, service listener, service connection and drawer listener,
 * so map readiness, service messages and menu taps all land in this activity's fields.
 */
class MainActivity : BasicActivity(),
    OnMapReadyCallback,
    OnConexionListener,
    ServiceConnection,
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * An id of -1 makes onCreate open the connect screen instead of processing the launch intent.
     */
    private lateinit var misDatos: Chofer

    private lateinit var mTokenUtility: TokenUtility
    private lateinit var mRequestUtility: RequestUtility
    private lateinit var mRequestManager: RequestManager

    /**
     * Stays null until onMapReady, and every use goes through a safe call, so camera and padding
     * changes made before then are skipped.
     */
    private var mMap: GoogleMap? = null
    /**
     * The driver's marker; its position is the anchor for every centrar method and for the browser
     * fallback in gotoMaps.
     */
    private var miUbicacion: Marker? = null
    private var rutaViaje: Polyline? = null
    private var pinOrigen: Marker? = null
    private var pinDestino: Marker? = null

    /**
     * Created in iniciarVariables and released in onDestroy. The WIFI and GPS players load the
     * same sound but are separate objects, so each can be started and paused on its own.
     */
    private lateinit var alarmaDesconexionWIFI: MediaPlayer
    private lateinit var alarmaDesconexionGPS: MediaPlayer
    private lateinit var alarmaPeticion: MediaPlayer
    private lateinit var alarmaRechazo: MediaPlayer

    /**
     * Each field holds its dialog while it is shown and is set back to null from the dialog's
     * close callback or from the matching hide path.
     */
    private var alertaDesconexionWIFI: AlertaViaje? = null
    private var alertaDesconexionGPS: AlertaViaje? = null
    private var alertaCancelacion: AlertaViaje? = null
    private var alertaDerrota: AlertaViaje? = null

    /**
     * Milliseconds added to the device clock. It is set by the "sendDate" service message and used
     * in mostrarPeticion to measure how long a request has left.
     */
    private var timeOffset = 0L
    /**
     * The point that actualizarTiempo measures distance to. Null means no time estimate;
     * ocultarVistas clears it and actualizarEstado sets it from the trip state.
     */
    private var siguientePunto: Direccion? = null

    /**
     * mBound tracks whether unbindService may be called, so unbind runs it at most once per
     * binding.
     */
    private var odometroBinder: LocalBinder? = null
    private var mBound = false
    /**
     * Holds the last odometer payload sent by the service and starts as an empty object.
     * actualizarOdometro and terminarOdometro read from it.
     */
    private var odometroParser = GetValueFromJSON(JSONObject())
    /**
     * An id other than -1 is treated as an odometer trip in progress, and that is what gets passed
     * to the service binder.
     */
    private var odometroData = Odometro()
    
    /**
     * Pending requests in arrival order. The first element is the one on screen, and the rest wait
     * until ocultarPeticion removes it.
     */
    private val peticiones = ArrayList<Peticion>()
    /** The countdown of the request on screen, cancelled whenever a request is hidden. */
    private var timerPeticion: CountDownTimer? = null

    //  Ciclo de vida
    override fun onCreate(savedInstanceState: Bundle?) {
        // iniciarVariables must run before iniciarVistas because the views read misDatos to fill
        // the header and choose the odometer button's visibility.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        iniciarVariables()
        iniciarVistas()
        if(misDatos.id == -1) {
            gotoConectarse()
        } else {
            // The launch intent goes through the same handler as later pushes, so a push that
            // starts the activity is processed as well.
            onNewIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A missing extra becomes an empty string, and the JSON parse below turns it into an empty
        // object.
        val data = intent?.getStringExtra("data") ?: ""
        runOnUiThread {
            // The "id" extra chooses the action. A null or unknown id matches no branch and does
            // nothing.
            when(intent?.getStringExtra("id")) {
                "newTrip" -> {
                    val json = try {
                        JSONObject(data)
                    } catch (e: JSONException) {
                        JSONObject()
                    }
                    val peticion = Peticion(json)
                    // Receipt is reported to the backend before the duplicate check, so a repeated
                    // push is still acknowledged. Only a request id not yet queued is added.
                    peticionRecibida(peticion)
                    val indice = peticiones.indexOfFirst { it.id == peticion.id }
                    // One that arrives while another is shown waits its turn in the queue.
                    if(indice == -1 && peticiones.add(peticion) && peticiones.size == 1) {
                        mostrarPeticion(peticion)
                    }
                }
                "GPS" -> animarErrorGPS(true)
                "Conexion" -> animarErrorWIFI(false)
                "Desconexion" -> animarErrorWIFI(true)
                "tripCanceled" -> mostrarDialogoRechazado()
                "tripOwned" -> mostrarDialogoDerrota()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // With flags 0 and no BIND_AUTO_CREATE, this binding does not create the service. The
        // connection callback fires only once the service is running. onStop undoes the binding.
        bindService(Intent(this, ConexionService::class.java), this, 0)
    }

    override fun onResume() {
        super.onResume()
        // The session token is refreshed on every resume. Success and failure both just hide the
        // waiting box, so a failure leaves the screen as it was.
        actualizarSesion()
    }

    //  Métodos principales
    private fun iniciarVariables() {
        mTokenUtility = TokenUtility(this)
        mRequestUtility = RequestUtility(this)
        mRequestManager = Glide.with(this)

        // One URI feeds two players so that the WIFI and GPS alarms can loop or pause
        // independently.
        val urlDesconexion = ("android.resource://"+packageName+"/raw/desconexion").toUri()
        alarmaDesconexionWIFI = MediaPlayer.create(this, urlDesconexion)
        alarmaDesconexionGPS = MediaPlayer.create(this, urlDesconexion)
        alarmaPeticion = MediaPlayer.create(this, ("android.resource://"+packageName+"/raw/notification").toUri())
        alarmaRechazo = MediaPlayer.create(this, ("android.resource://"+packageName+"/raw/cancelacion").toUri())
        
        val datosIntent = GetValueFromIntent(intent)
        // If the extra is missing or is not a Chofer, a Chofer built from an empty object is used
        // instead, and onCreate's id check then decides whether to stay.
        misDatos = datosIntent.getParcelable(getString(R.string.parametro_mis_datos)) as? Chofer
            ?: Chofer(JSONObject(), resources)
    }

    private fun iniciarVistas() {
        //  Mapa
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapaMain) as SupportMapFragment
        // The map arrives asynchronously in onMapReady, and that callback starts the first state
        // sync.
        mapFragment.getMapAsync(this)

        //  Menu y versión
        nav_view_main.setNavigationItemSelectedListener(this)
        nav_view_main.getHeaderView(0)?.run {
            findViewById<TextView>(R.id.textViewTituloHeaderMain).text = misDatos.toString()
            findViewById<TextView>(R.id.textViewSubtituloHeaderMain).text = getString(R.string.formato_version, "1.4.0")
        }

        //  Animación menu
        val drawerToggleDrawable = DrawerArrowDrawable(this)

        //  Asignar menu
        val toogle = ActionBarDrawerToggle(
            this, drawer_layout_main,  R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer_layout_main.addDrawerListener(toogle)
        toogle.drawerArrowDrawable = drawerToggleDrawable
        // syncState aligns the drawable with the drawer's current open or closed state once the
        // toggle is registered as a listener.
        toogle.syncState()
        //  Asignar animación y refrescar menu
        fabHomeInicio.setImageDrawable(drawerToggleDrawable)
        fabHomeInicio.setOnClickListener { drawer_layout_main.openDrawer(GravityCompat.START) }
        fabErrorGPSInicio.setOnClickListener { animarDialogoDesconexionGPS(true) }
        fabErrorWIFIInicio.setOnClickListener { animarDialogoDesconexionWIFI(true) }
        fabGPSInicio.setOnClickListener { centrarEnGPS() }
        fabCentrarViaje.setOnClickListener { centrarEnViaje() }
        fabCentrarOdometro.setOnClickListener { centrarEnOdometro() }
        // The empty listener makes the odometer sheet clickable, so taps on it are consumed rather
        // than passed on to the views underneath.
        bottomSheetOdometro.setOnClickListener {}
        
        botonDesconectarseInicio.setOnClickListener{ mostrarDialogoDesconectarse() }
        botonOdometroInicio.run {
            // The odometer entry is offered only to drivers whose tipo id is 1.
            visibility = if(misDatos.tipo.id != 1) View.GONE else View.VISIBLE
            setOnClickListener { entrarOdometro() }
        }
        //  Collapse / Expand bottom sheet
        bottomSheetViaje.setOnClickListener { toogleBottomSheet(false) }

        // All panels are hidden here, and nothing is shown until the first sync after onMapReady
        // chooses a panel.
        encenderPantalla()
        ocultarVistas()
    }

    private fun actualizarSesion() {
        cuadroEspera.mostrar(R.string.funciones_actualizar_sesion)
        mTokenUtility.getTokenActualizado(object: OnTokenRefreshListener {
            override fun onSuccess(token: String) = cuadroEspera.ocultar()
            override fun onError(error: Pair<Int?, String?>?) = cuadroEspera.ocultar()
        }, false, false, false)
    }

    //  Datos
    private fun sincronizarEstado() {
        // Fetches pending, non-canceled trips. The trailing lambda, which repeats this same call,
        // is handed to ejecutar with the tag.
        val tag = getString(R.string.descargar_viajes_pendientes)
        cuadroEspera.mostrar(R.string.descargar_viajes_pendientes_espera)
        val peticion = mRequestUtility.crearPeticion("/appChoferes/viajes?pendiente=1&cancelado=0")
        mRequestUtility.ejecutar(peticion, object: OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {
                val viajes = ArrayList<Viaje>()
                val lista = ListaObject(data)
                // Each array element becomes a Viaje. An empty array leads evaluarEstado to the
                // odometer check.
                for (i in 0 until lista.array.size()) viajes.add(Viaje(lista.array.getObject(i)))
                evaluarEstado(viajes)
                cuadroEspera.ocultar()
            }

            override fun onError(error: Pair<Int?, String?>?) {
                // A failed fetch is treated as having no pending trips, so the flow continues to
                // the odometer check instead of stopping.
                evaluarEstado(ArrayList())
                cuadroEspera.ocultar()
            }
        }, tag) { sincronizarEstado() }
    }

    /**
     * With trips present, the one with the highest id is loaded. For example, ids [12, 7, 30] sort
     * to [7, 12, 30], and trip 30 is downloaded.
     */
    private fun evaluarEstado(viajes: ArrayList<Viaje>) {
        if (viajes.isEmpty()) {
            sincronizarOdometro()
        } else {
            viajes.sortBy { it.id }
            descargarViaje(viajes.last().id)
        }
    }

    /**
     * Loads one trip and shows it. If the download fails, the home panel is shown instead.
     */
    private fun descargarViaje(idViaje: Int) {
        val tag = getString(R.string.descargar_viaje_actual)
        cuadroEspera.mostrar(R.string.descargar_viaje_actual_espera)
        val peticion = mRequestUtility.crearPeticion("/appChoferes/viajes/$idViaje")
        mRequestUtility.ejecutar(peticion, object: OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {
                val viaje = Viaje(data)
                mostrarViaje(viaje)
                cuadroEspera.ocultar()
            }

            override fun onError(error: Pair<Int?, String?>?) {
                mostrarInicio()
                cuadroEspera.ocultar()
            }
        }, tag) { descargarViaje(idViaje) }
    }

    /**
     * Reads the driver's profile to learn whether they are in odometer mode. On success in that
     * mode the waiting box stays up, because descargarOdometro shows it again and hides it when
     * done.
     */
    private fun sincronizarOdometro() {
        val tag = getString(R.string.odometro_sincronizar)
        cuadroEspera.mostrar(R.string.odometro_sincronizando)
        val peticion = mRequestUtility.crearPeticion("/appChoferes/me")
        mRequestUtility.ejecutar(peticion, object: OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {
                val chofer = Chofer(data, resources)
                if (chofer.enOdometro) {
                    mostrarOdometro()
                    descargarOdometro()
                } else {
                    mostrarInicio()
                    cuadroEspera.ocultar()
                }
            }

            override fun onError(error: Pair<Int?, String?>?) {
                mostrarInicio()
                cuadroEspera.ocultar()
            }
        }, tag) { sincronizarOdometro() }
    }

    /**
     * Loads the current odometer trip. If the returned id is -1, the panel keeps the idle start
     * and exit buttons that mostrarOdometro set.
     */
    private fun descargarOdometro() {
        val tag = getString(R.string.odometro_sincronizar)
        cuadroEspera.mostrar(R.string.odometro_sincronizando)
        val peticion = mRequestUtility.crearPeticion("/appChoferes/odometro/actual")
        mRequestUtility.ejecutar(peticion, object: OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {
                odometroData = Odometro(data)
                if(odometroData.id != -1) activarOdometro()
                cuadroEspera.ocultar()
            }

            override fun onError(error: Pair<Int?, String?>?) {
                cuadroEspera.ocultar()
            }
        }, tag) { descargarOdometro() }
    }


    //  Vistas
    private fun ocultarVistas() {
        // Resets the screen: it clears the ETA target, hides the map overlays and all five panels,
        // closes and locks the drawer, and collapses the trip sheet. Only mostrarInicio unlocks
        // the drawer again.
        runOnUiThread {
            siguientePunto = null
            rutaViaje?.isVisible = false
            pinOrigen?.isVisible = false
            pinDestino?.isVisible = false

            contentViaje.visibility = View.GONE
            contentInicio.visibility = View.GONE
            contentPeticion.visibility = View.GONE
            contentOdometro.visibility = View.GONE
            contentPostViaje.visibility = View.GONE

            drawer_layout_main.closeDrawer(GravityCompat.START)
            drawer_layout_main.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            toogleBottomSheet(true)
        }
    }

    private fun mostrarInicio() {
        // Skipped while a request panel is visible, so a sync that ends on home does not cover a
        // request the driver still has to answer.
        if(contentPeticion.visibility != View.VISIBLE) {
            ocultarVistas()
            val padding = resources.getDimensionPixelSize(R.dimen.contenedor_padding)
            mMap?.setPadding(padding, padding, padding, padding)
            // Without animation the camera jumps to the driver at zoom 14.
            centrarEnGPS(false)
            contentInicio.visibility = View.VISIBLE
            drawer_layout_main.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }

    /**
     * Shows the head request: it centres on the pickup point, starts the deadline countdown, wakes
     * the screen, closes any open alerts and loops the request sound. If the deadline has already
     * passed, it skips straight to ocultarPeticion.
     */
    private fun mostrarPeticion(peticionViaje: Peticion) {
        ocultarVistas()
        val cliente = LatLng(peticionViaje.inicio.latitud, peticionViaje.inicio.longitud)
        mMap?.setPadding(0, 0, 0, 0)
        mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(cliente, 14.0f))
        pinOrigen?.position = cliente
        pinOrigen?.isVisible = true
        
        textViewDireccionPeticion.text = peticionViaje.inicio.toString()

        // fecha is multiplied by 1000, so it is read as seconds. Example: a fecha of 1,000,100 s
        // is 1,000,100,000 ms; with a corrected now of 1,000,070,000 ms, 30,000 ms remain.
        val totalTiempoMili = 1000L * peticionViaje.fecha - (System.currentTimeMillis() + timeOffset)
        if(totalTiempoMili > 0) {
            // The bar starts full, with max equal to the remaining time, and drains on each tick.
            progressBarTiempoPeticion.max = totalTiempoMili.toInt()
            progressBarTiempoPeticion.progress = totalTiempoMili.toInt()

            // A 10 ms tick keeps the progress bar moving smoothly; the text only changes once per
            // second.
            val timer = object: CountDownTimer(totalTiempoMili, 10) {
                override fun onFinish() {
                    // A request that runs out is reported and then hidden, which shows the next
                    // queued request or resyncs.
                    printer.enviarError(Error("Petición ${peticionViaje.id} Timeout"))
                    ocultarPeticion(peticionViaje)
                }

                override fun onTick(millisUntilFinished: Long) {
                    progressBarTiempoPeticion.progress = millisUntilFinished.toInt()
                    // Integer division truncates, so 2,999 ms left shows as 2 seconds.
                    val seg = millisUntilFinished.toInt() / 1000
                    textViewTiempoPeticion.text = resources.getQuantityString(R.plurals.tiempo_restante, seg, seg)
                }
            }
            timer.start()
            timerPeticion = timer
            
            encenderPantalla()
            // Any alert dialog still open is dismissed through liberarAlerta. For each one that
            // was visible, this also starts a state sync.
            for(fragmento in supportFragmentManager.fragments) {
                if(fragmento is AlertaViaje) liberarAlerta(fragmento)
            }
            // The other alarms are paused before the request sound starts looping, so only one
            // sound plays.
            encenderAlarma(alarmaDesconexionWIFI, false)
            encenderAlarma(alarmaDesconexionGPS, false)
            encenderAlarma(alarmaRechazo, false)
            encenderAlarma(alarmaPeticion, true)
            
            // The countdown is cancelled before answering, so onFinish cannot also hide the
            // request while the answer is in flight. A tap anywhere on the panel accepts.
            contentPeticion.setOnClickListener {
                timer.cancel()
                responderPeticion(peticionViaje, true)
            }
            botonRechazarPeticion.setOnClickListener {
                timer.cancel()
                responderPeticion(peticionViaje, false)
            }
            contentPeticion.visibility = View.VISIBLE
            // The "shown" receipt is sent only after the panel is visible, never for a request
            // that had already expired.
            peticionMostrada(peticionViaje)
        } else {
            // An already expired request is reported as dead and removed without being shown.
            printer.enviarError(Error("Petición ${peticionViaje.id} Dead"))
            ocultarPeticion(peticionViaje)
        }
    }

    /**
     * Shows the trip panel: it places the pins and route, pads the map around the status text and
     * buttons, fills in the client and payment details, and lets actualizarEstado set everything
     * that depends on the trip state.
     */
    private fun mostrarViaje(viaje: Viaje) {
        ocultarVistas()
        val padding = resources.getDimensionPixelSize(R.dimen.contenedor_padding)
        // Before the first layout the view's height is 0. In that case the padding is computed in
        // a post, after the views have been measured.
        val margenEstado = textViewEstadoViaje.height
        val margenBoton =
            padding + resources.getDimensionPixelSize(R.dimen.peek_height) + botonEstadoViaje.height
        val origen = LatLng(viaje.origen.latitud, viaje.origen.longitud)
        val destino = LatLng(viaje.destino.latitud, viaje.destino.longitud)

        pinOrigen?.position = origen
        pinDestino?.position = destino
        // A blank encoded polyline falls back to a straight two-point line from origin to
        // destination.
        rutaViaje?.points = if(viaje.polylinea.isNotBlank())
            PolyUtil.decode(viaje.polylinea)
        else
            listOf(origen, destino)
        // Only the origin pin is shown here. actualizarEstado decides whether the destination pin
        // and the route are shown.
        pinOrigen?.isVisible = true

        if(margenEstado == 0) {
            textViewEstadoViaje.post {
                val margenEstado2 = textViewEstadoViaje.height
                val margenBoton2 = padding + resources.getDimensionPixelSize(R.dimen.peek_height) + botonEstadoViaje.height
                mMap?.setPadding(padding, margenEstado2, padding, margenBoton2)
                centrarEnViaje(false)
            }
        } else {
            mMap?.setPadding(padding, margenEstado, padding, margenBoton)
            centrarEnViaje(false)
        }

        textViewClienteViaje.text = viaje.cliente.nombre
        ratingBarClienteViaje.setRating(viaje.cliente.calificacion.toFloat())
        
        //  Método de pago
        val pagos = resources.getStringArray(R.array.metodos_de_pago_nombres)
        val idPagos = resources.obtainTypedArray(R.array.metodos_de_pago_ids)
        // metodoPago is 1-based and must fit both arrays. For example, 2 selects index 1, while 0
        // or a value past either array's length shows the default text and the cash icon.
        val isPagoValido = viaje.metodoPago in 1..pagos.size && viaje.metodoPago <= idPagos.length()
        textViewMetodoPagoViaje.text = if(isPagoValido) pagos[viaje.metodoPago - 1] else getString(R.string.metodo_pago_default)
        imageViewMetodoPagoViaje.setImageResource(
            if(isPagoValido) idPagos.getResourceId(viaje.metodoPago - 1, -1) else R.drawable.efectivo
        )
        // The TypedArray is recycled once its resource id has been read, as TypedArray requires.
        idPagos.recycle()
        
        //  Información y botones de contacto
        textViewPrecioViaje.text = getString(R.string.formato_dinero, viaje.precio)
        botonLlamarViaje.setOnClickListener {
            val telefono = viaje.cliente.telefono
            // Numbers shorter than 10 characters do nothing. Longer ones keep their last 10
            // characters; for example, a 13-character number is sliced at indices 3..12.
            if(telefono.length >= 10) llamar(if(telefono.length > 10) telefono.slice((telefono.length -10)..telefono.length -1) else telefono)
        }
        // Unlike the call button, this has no length check: takeLast(10) passes shorter numbers
        // through unchanged.
        botonMensajearViaje.setOnClickListener { mensajear(viaje.cliente.telefono.takeLast(10)) }
        
        actualizarEstado(viaje)
        
        contentViaje.visibility = View.VISIBLE
    }

    /**
     * Shows the rating panel with the amount charged, the payment method, and the client's photo
     * and name. Submitting needs a rating above 3 or a comment.
     */
    fun mostrarPostViaje(viaje: Viaje, cliente: Cliente) {
        ocultarVistas()
        mMap?.setPadding(0, 0, 0, 0)
        centrarEnGPS(false)

        //  Total, método de pago y foto de cliente
        textViewTotalPostViaje.text = getString(R.string.formato_dinero, viaje.getCobro())

        // Same 1-based mapping as in mostrarViaje, but the name and the icon are each checked
        // against their own array, so one can fall back to the default while the other does not.
        val tieneMetodo = viaje.metodoPago > 0
        val pagos = resources.getStringArray(R.array.metodos_de_pago_nombres)
        textViewMetodoPagoPostViaje.text =
            if(tieneMetodo && viaje.metodoPago <= pagos.size)
                pagos[viaje.metodoPago - 1]
            else
                getString(R.string.metodo_pago_default)

        val pagosId = resources.obtainTypedArray(R.array.metodos_de_pago_ids)
        imageViewMetodoPagoPostViaje.setImageResource(
            if(tieneMetodo && viaje.metodoPago <= pagosId.length())
                pagosId.getResourceId(viaje.metodoPago - 1, -1)
            else
                R.drawable.efectivo
        )
        pagosId.recycle()

        // The photo path is appended to the server URL. A blank path uses the launcher logo, and
        // Glide loads either source into a circle crop.
        val fotoCliente: Any = if(cliente.foto.isNotBlank())
            (getString(R.string.url_servidor) + cliente.foto).toUri()
        else
            R.drawable.logo_launcher
        mRequestManager.asBitmap().load(fotoCliente)
            .apply(RequestOptions().circleCrop().centerInside())
            .into(imageViewFotoPostViaje)
        
        //  Nombre y calificación de cliente
        textViewClientePostViaje.text =
            cliente.nombre.ifBlank { getString(R.string.nombre_desconocido) }
        botonCalificarPostViaje.setOnClickListener {
            val calificacion = ratingBarClientePostViaje.getRating()
            val comentarios = inputViewPostViaje.texto()
            // Example: 4 stars can be sent without a comment, but 3 stars needs a comment, or the
            // input shows an error and nothing is sent.
            if(calificacion > 3 || comentarios.isNotBlank()) {
                calificarViaje(viaje, calificacion, comentarios)
            } else {
                inputViewPostViaje.setError(getString(R.string.comentar_viaje_error))
            }
        }

        contentPostViaje.visibility = View.VISIBLE
    }

    /**
     * Opens the odometer panel in its idle state, with start and exit shown and finish hidden.
     * activarOdometro and desactivarOdometro flip between this and the running state.
     */
    private fun mostrarOdometro() {
        ocultarVistas()

        textViewIniciarOdometro.run {
            visibility = View.VISIBLE
            setOnClickListener {
                val titulo = getString(R.string.odometro_iniciar)
                val mensaje = getString(R.string.odometro_iniciar_mensaje)
                printer.mostrarDialogoConfirmacion(titulo, mensaje, MostrarOdometroIniciar(this@MainActivity))
            }
        }

        textViewTerminarOdometro.run {
            visibility = View.GONE
            setOnClickListener {
                val titulo = getString(R.string.odometro_terminar)
                val mensaje = getString(R.string.odometro_terminar_mensaje)
                printer.mostrarDialogoConfirmacion(titulo, mensaje, MostrarOdometroTerminar(this@MainActivity))
            }
        }

        textViewSalirOdometro.run {
            visibility = View.VISIBLE
            setOnClickListener {
                val titulo = getString(R.string.odometro_salir)
                val mensaje = getString(R.string.odometro_salir_mensaje)
                printer.mostrarDialogoConfirmacion(titulo, mensaje, MostrarOdometroSalir(this@MainActivity))
            }
        }

        contentOdometro.visibility = View.VISIBLE
        actualizarOdometro()
    }

    //  Acciones
    private fun responderPeticion(peticionViaje: Peticion, aceptar: Boolean) {
        val tag = getString(R.string.responder_peticion)
        cuadroEspera.mostrar(R.string.responder_peticion_espera)
        val peticion = mRequestUtility.crearPeticion("/appChoferes/viajes/" + peticionViaje.id + "/peticion")
        peticion.metodo = Request.Method.PUT
        peticion.params = (JSONObject()
            .put("idAccion", if(aceptar) 3 else 1)
        )
        peticion.erroresEspeciales = (arrayOf(
            Pair(null, "Peticiones/AlreadyAnswer"),
            Pair(null, "Peticiones/RequestCanceled")
        ))
        mRequestUtility.ejecutar(peticion, object: OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {
                ocultarPeticion(peticionViaje)
                // Accepting syncs so that the new trip is loaded and shown. Rejecting only hides
                // the waiting box.
                if(aceptar) sincronizarEstado() else cuadroEspera.ocultar()
            }

            override fun onError(error: Pair<Int?, String?>?) {
                when(error?.second) {
                    "Peticiones/RequestCanceled" -> mostrarDialogoRechazado()
                    "Peticiones/AlreadyAnswer" -> mostrarDialogoDerrota()
                }
                // Runs after the dialogs, which may already have cleared the queue through
                // ocultarPeticion(null). In that case this call finds no match, clears the empty
                // queue again and resyncs.
                ocultarPeticion(peticionViaje)
                cuadroEspera.ocultar()
            }
        }, tag) { responderPeticion(peticionViaje, aceptar) }
    }

    /**
     * Acknowledges a push to the backend together with its attempt number. No retry lambda is
     * passed, and a failure is only reported through printer.
     */
    private fun peticionRecibida(peticionViaje: Peticion) {
        val peticion = mRequestUtility.crearPeticion("/appChoferes/viajes/" + peticionViaje.id + "/recibir")
        peticion.params = (JSONObject()
            .put("intento", peticionViaje.intento)
        )
        peticion.metodo = Request.Method.PUT
        peticion.imprimirError = false
        mRequestUtility.ejecutar(peticion, object: OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {}
            override fun onError(error: Pair<Int?, String?>?) {
                printer.enviarError(Error("Petición ${peticionViaje.id} Recibida"))
            }
        })
    }

    /**
     * Tells the backend the request reached the screen, using the same attempt number. Like the
     * receipt, it passes no retry lambda and only reports failures.
     */
    private fun peticionMostrada(peticionViaje: Peticion) {
        val peticion = mRequestUtility.crearPeticion("/appChoferes/viajes/" + peticionViaje.id + "/mostrar")
        peticion.params = (JSONObject()
            .put("intento", peticionViaje.intento)
        )
        peticion.metodo = Request.Method.PUT
        peticion.imprimirError = false
        mRequestUtility.ejecutar(peticion, object: OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {}
            override fun onError(error: Pair<Int?, String?>?) {
                printer.enviarError(Error("Petición ${peticionViaje.id} Mostrada"))
            }
        })
    }

    /**
     * Removes one request and moves on. Example: with queue [A, B], hiding A leaves [B] and shows
     * B; a null or unknown id clears the whole queue, which hides the panels and resyncs.
     */
    private fun ocultarPeticion(peticionViaje: Peticion?) {
        timerPeticion?.cancel()
        val indice = peticiones.indexOfFirst { peticionViaje?.id?.let { id -> it.id == id } ?: false}
        if(indice != -1) peticiones.removeAt(indice) else peticiones.clear()
        // The request sound is paused before the next request's mostrarPeticion starts it again,
        // so it restarts from the beginning.
        encenderAlarma(alarmaPeticion, false)
        if(peticiones.isNotEmpty()) mostrarPeticion(peticiones.first()) else {
            ocultarVistas()
            sincronizarEstado()
        }
    }
    
    /**
     * Maps the trip state onto the screen. States 1 and 2 head to the origin, 3 is waiting at the
     * origin, and anything above 3 heads to the destination and enables finishing.
     */
    fun actualizarEstado(viaje: Viaje) {
        
        //  Dirección y tiempo para llegar
        textViewEstadoViaje.text = when(viaje.estado) {
            1, 2 -> getString(R.string.viaje_destino, viaje.origen.toString())
            3 -> getString(R.string.viaje_esperando)
            else -> getString(R.string.viaje_destino, viaje.destino.toString())
        }
        val textoBoton = when (viaje.estado) {
            1, 2 -> getString(R.string.viaje_arribar)
            3 -> getString(R.string.viaje_comenzar)
            else -> getString(R.string.viaje_terminar)
        }
        val mostrarFin = viaje.estado > 3
        val tituloAlerta = getString(R.string.terminar_viaje_titulo)
        val mensajeAlerta = getString(R.string.terminar_viaje_mensaje)

        botonEstadoViaje.text = textoBoton
        botonEstado2Viaje.text = textoBoton
        // Both state buttons get equivalent listeners, so tapping either performs the same
        // transition.
        botonEstadoViaje.setOnClickListener(ViajeClickListener(mostrarFin, this, tituloAlerta, mensajeAlerta, viaje))
        botonEstado2Viaje.setOnClickListener(ViajeClickListener(mostrarFin, this, tituloAlerta, mensajeAlerta, viaje))

        //  Hora de llegada
        val visibilidadHoraFin = if(viaje.estado == 3) View.GONE else View.VISIBLE
        contenedorHoraFinViaje.visibility = visibilidadHoraFin
        separadorHoraFinViaje.visibility = visibilidadHoraFin

        textViewTiempoDescripcionViaje.text = when(viaje.estado) {
            1, 2 -> getString(R.string.viaje_pista_inicio)
            3 -> getString(R.string.viaje_pista_espera)
            else -> getString(R.string.viaje_pista_fin)
        }
        //  Punto hacia dónde se enruta
        siguientePunto = when(viaje.estado) {
            1, 2 -> viaje.origen
            3 -> null
            else -> viaje.destino
        }

        botonMapaViaje.setOnClickListener {
            // Navigation still targets the origin in state 3, even though siguientePunto is null
            // there.
            gotoMaps(when(viaje.estado) {
                1, 2, 3 -> viaje.origen
                else -> viaje.destino
            })
        }

        //  Botones auxiliares
        contenedorContactoClienteViaje.visibility = if(mostrarFin) View.GONE else View.VISIBLE
        botonQuitarViaje.visibility = if(viaje.estado > 3) View.GONE else View.VISIBLE
        botonQuitarViaje.setOnClickListener { mostrarDialogoCancelarViaje(viaje) }
        
        //  Mostrar rutas en el mapa
        pinDestino?.isVisible = mostrarFin
        rutaViaje?.isVisible = mostrarFin
    }

    /**
     * Estimates arrival at 0.12 seconds per metre, that is 30 km/h. Example: 5,000 m gives 600 s,
     * shown as 10 minutes, with an arrival time 600,000 ms from now.
     */
    private fun actualizarTiempo(miUbicacion: Location) {
        val hoy = Calendar.getInstance()
        val dirTargeta = siguientePunto
        val formatoHora = SimpleDateFormat(getString(R.string.formato_fecha_hora), Locale.getDefault())
        if(dirTargeta != null) {
            // The target is copied into a Location so that distanceTo can measure from the driver
            // to it.
            val dirLocation = Location(miUbicacion)
            dirLocation.latitude = dirTargeta.latitud
            dirLocation.longitude = dirTargeta.longitud
            val distancia = miUbicacion.distanceTo(dirLocation)
            val tiempoSegundos = (distancia * 0.12).toInt()
            val horaLlegada = tiempoSegundos * 1000L + hoy.timeInMillis
            val tiempoMinutos = tiempoSegundos / 60
            textViewTiempoViaje.text = getString(R.string.formato_tiempo, tiempoMinutos)
            textViewHoraFinViaje.text = formatoHora.format(Date(horaLlegada))
        } else {
            // With no target, the minutes text is cleared and the arrival field shows the current
            // time.
            val ahora = hoy.time
            textViewTiempoViaje.text = ""
            textViewHoraFinViaje.text = formatoHora.format(ahora)
        }
    }
    
    //  Métodos de viaje en el backend
    private fun mostrarDialogoCancelarViaje(viaje: Viaje) {
        val titulo = getString(R.string.cancelar_alerta)
        val mensaje = getString(R.string.cancelar_alerta_mensaje)
        printer.mostrarDialogoConfirmacion(titulo, mensaje) { cancelarViaje(viaje) }
    }

    /**
     * On success, sincronizarEstado takes over the waiting box and picks the next panel. On
     * failure the box is only hidden.
     */
    private fun cancelarViaje(viaje: Viaje) {
        val tag = getString(R.string.viaje_cancelar)
        cuadroEspera.mostrar(R.string.viaje_cancelar_espera)
        val peticion = mRequestUtility.crearPeticion("/appChoferes/viajes/" + viaje.id + "/cancelar")
        peticion.metodo = Request.Method.PUT
        mRequestUtility.ejecutar(peticion, object: OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {
                sincronizarEstado()
            }

            override fun onError(error: Pair<Int?, String?>?) {
                cuadroEspera.ocultar()
            }
        }, tag) { cancelarViaje(viaje) }
    }

    /**
     * Public entry for moving a trip to a new estado. The result goes to ActualizarViajeListener,
     * and the trailing lambda repeats the same call.
     */
    fun actualizarViaje(viaje: Viaje, estado: Int) {
        val tag = getString(R.string.actualizar_estado_viaje)
        cuadroEspera.mostrar(R.string.actualizar_estado_viaje_espera)
        val peticion = mRequestUtility.crearPeticion("/appChoferes/viajes/" + viaje.id + "/status")
        peticion.metodo = Request.Method.PUT
        peticion.params = JSONObject().put("estado", estado)
        mRequestUtility.ejecutar(peticion, ActualizarViajeListener(estado, this, viaje), tag) { actualizarViaje(viaje, estado) }
    }

    /**
     * The comment is sent only when it is not blank. On success a sync chooses the next panel.
     */
    private fun calificarViaje(viaje: Viaje, calificacion: Float, comentario: String) {
        val tag = getString(R.string.calificar_viaje)
        cuadroEspera.mostrar(R.string.calificar_viaje_espera)
        val peticion = mRequestUtility.crearPeticion("/appChoferes/viajes/" + viaje.id + "/grade")
        peticion.metodo = Request.Method.PUT
        val params = JSONObject().put("calificacion", calificacion)
        if(comentario.isNotBlank()) params.put("comentario", comentario)
        peticion.params = params
        mRequestUtility.ejecutar(peticion, object: OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {
                sincronizarEstado()
                cuadroEspera.ocultar()
            }

            override fun onError(error: Pair<Int?, String?>?) {
                cuadroEspera.ocultar()
            }
        }, tag) { calificarViaje(viaje, calificacion, comentario) }
    }

    //  Métodos de odómetro en el backend
    private fun entrarOdometro() {
        val tag = getString(R.string.odometro_entrar)
        cuadroEspera.mostrar(R.string.odometro_sincronizando)
        val peticion = mRequestUtility.crearPeticion("/appChoferes/odometro/conectar")
        peticion.metodo = Request.Method.POST
        mRequestUtility.ejecutar(peticion, object: OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {
                mostrarOdometro()
                cuadroEspera.ocultar()
            }

            override fun onError(error: Pair<Int?, String?>?) {
                cuadroEspera.ocultar()
            }
        }, tag) { entrarOdometro() }
    }

    /**
     * Starts an odometer trip. The response becomes odometroData, which activarOdometro passes to
     * the service.
     */
    fun iniciarOdometro() {
        val tag = getString(R.string.odometro_iniciar)
        cuadroEspera.mostrar(R.string.odometro_sincronizando)
        val peticion = mRequestUtility.crearPeticion("/appChoferes/odometro/viaje")
        peticion.metodo = Request.Method.POST
        mRequestUtility.ejecutar(peticion, object: OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {
                odometroData = Odometro(data)
                activarOdometro()
                cuadroEspera.ocultar()
            }

            override fun onError(error: Pair<Int?, String?>?) {
                cuadroEspera.ocultar()
            }
        }, tag) { iniciarOdometro() }
    }

    /**
     * Switches the panel to the running state and passes the trip to the service if it is bound.
     * If it is not bound yet, onServiceConnected sends it later.
     */
    private fun activarOdometro() {
        textViewIniciarOdometro.visibility = View.GONE
        textViewTerminarOdometro.visibility = View.VISIBLE
        textViewSalirOdometro.visibility = View.GONE
        odometroBinder?.activarOdometro(odometroData)
        actualizarOdometro()
    }

    /**
     * Fills the panel from the last service payload. The map padding is set in a post, so the
     * sheet's measured height is used as the bottom margin.
     */
    private fun actualizarOdometro() {
        val distancia = odometroParser.getDouble("kilometros")
        val duracionMinutos = odometroParser.getLong("minutos")
        val duracionSegundos = odometroParser.getLong("segundos")
        val precio = odometroParser.getDouble("precio")

        textViewDuracionOdometro.text = getString(R.string.formato_tiempo_full, duracionMinutos, duracionSegundos)
        textViewDistanciaOdometro.text = getString(R.string.formato_distancia, distancia)
        textViewPrecioOdometro.text = getString(R.string.formato_dinero, precio)

        bottomSheetOdometro.post {
            val margen = bottomSheetOdometro.height
            mMap?.setPadding(0, 0, 0, margen)
            centrarEnOdometro(false)
        }
    }

    /**
     * Closes the odometer trip with the distance, minutes and price from the last service payload.
     * Seconds are shown on screen but not sent.
     */
    fun terminarOdometro() {
        val tag = getString(R.string.odometro_terminar)
        cuadroEspera.mostrar(R.string.odometro_sincronizando)
        val peticion =  mRequestUtility.crearPeticion("/appChoferes/odometro/viaje/" + odometroData.id)
        val distancia = odometroParser.getDouble("kilometros")
        val duracion = odometroParser.getLong("minutos")
        val precio = odometroParser.getDouble("precio")
        peticion.metodo = Request.Method.PUT
        peticion.params = (JSONObject()
            .put("distancia", distancia)
            .put("duracion", duracion)
            .put("costo", precio)
        )
        mRequestUtility.ejecutar(peticion, object: OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {
                desactivarOdometro()
                cuadroEspera.ocultar()
            }

            override fun onError(error: Pair<Int?, String?>?) {
                cuadroEspera.ocultar()
            }
        }, tag) { terminarOdometro() }
    }

    /**
     * The panel is refreshed before the data is reset, and the empty Odometro is then passed to
     * the service in place of the finished trip.
     */
    private fun desactivarOdometro() {
        textViewIniciarOdometro.visibility = View.VISIBLE
        textViewTerminarOdometro.visibility = View.GONE
        textViewSalirOdometro.visibility = View.VISIBLE
        actualizarOdometro()
        odometroData = Odometro()
        odometroBinder?.activarOdometro(odometroData)
    }

    /**
     * Leaves odometer mode, then syncs. With no pending trip and no odometer mode, the sync ends
     * on the home panel.
     */
    fun salirOdometro() {
        val tag = getString(R.string.odometro_salir)
        cuadroEspera.mostrar(R.string.odometro_sincronizando)
        val peticion = mRequestUtility.crearPeticion("/appChoferes/odometro/desconectar")
        peticion.metodo = Request.Method.PUT
        mRequestUtility.ejecutar(peticion, object: OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {
                textViewSalirOdometro.visibility = View.GONE
                sincronizarEstado()
            }

            override fun onError(error: Pair<Int?, String?>?) {
                cuadroEspera.ocultar()
            }
        }, tag) { salirOdometro() }
    }

    //  Privados
    @Suppress("unchecked_cast")
    private fun toogleBottomSheet(forzarCierre: Boolean) {
        scrollViewViaje.smoothScrollTo(0, 0)
        (bottomSheetViaje.layoutParams as? CoordinatorLayout.LayoutParams)?.run {
            (behavior as? BottomSheetBehavior<LinearLayout>)?.run {
                state = if(forzarCierre || state == BottomSheetBehavior.STATE_EXPANDED)
                    BottomSheetBehavior.STATE_COLLAPSED
                else
                    BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    //  Alertas de desconexión
    private fun animarErrorWIFI(mostrar: Boolean) {
        if(mostrar) fabErrorWIFIInicio.show() else fabErrorWIFIInicio.hide()
    }

    /**
     * The WIFI and GPS dialogs share the tag "Desconexion", so while either is shown neither can
     * open again. Showing one also hides all panels.
     */
    private fun animarDialogoDesconexionWIFI(mostrar: Boolean) {
        if(mostrar) {
            if(alertaDesconexionWIFI == null && supportFragmentManager.fragments.none { it.tag == "Desconexion" }) {
                encenderPantalla()
                val color = ContextCompat.getColor(this, R.color.colorRojo)
                val titulo = getString(R.string.alerta_desconexion)
                val mensaje = getString(R.string.alerta_desconexion_mensaje)
                alertaDesconexionWIFI = AlertaViaje.newInstance(R.drawable.desconectarse, color, titulo, mensaje)
                alertaDesconexionWIFI?.mostrar(supportFragmentManager, "Desconexion") {
                    animarDialogoDesconexionWIFI(false)
                }
                ocultarVistas()
            }
        } else {
            // Closing releases this dialog and any fragment tagged "Desconexion", which covers a
            // dialog the field no longer points to. A dialog that was visible also triggers a sync
            // through liberarAlerta.
            liberarAlerta(alertaDesconexionWIFI)
            alertaDesconexionWIFI = null
            supportFragmentManager.fragments.find { it.tag == "Desconexion" }?.run {
                if(this is AlertaViaje) liberarAlerta(this)
            }
        }
    }

    private fun animarErrorGPS(mostrar: Boolean) {
        if(mostrar) fabErrorGPSInicio.show() else fabErrorGPSInicio.hide()
    }

    /**
     * Same flow as the WIFI dialog but with the GPS message. The shared tag means it will not open
     * over a WIFI dialog.
     */
    private fun animarDialogoDesconexionGPS(mostrar: Boolean) {
        if(mostrar) {
            if(alertaDesconexionGPS == null && supportFragmentManager.fragments.none { it.tag == "Desconexion" }) {
                encenderPantalla()
                val color = ContextCompat.getColor(this, R.color.colorRojo)
                val titulo = getString(R.string.alerta_desconexion)
                val mensaje = getString(R.string.alerta_desconexion_gps)
                alertaDesconexionGPS = AlertaViaje.newInstance(R.drawable.desconectarse, color, titulo, mensaje)
                alertaDesconexionGPS?.mostrar(supportFragmentManager, "Desconexion") {
                    animarDialogoDesconexionGPS(false)
                }
                ocultarVistas()
            }
        } else {
            liberarAlerta(alertaDesconexionGPS)
            alertaDesconexionGPS = null
            supportFragmentManager.fragments.find { it.tag == "Desconexion" }?.run {
                if(this is AlertaViaje) liberarAlerta(this)
            }
        }
    }

    //  Alertas de peticiones cerradas
    private fun mostrarDialogoRechazado() {
        if(supportFragmentManager.fragments.none { it.tag == "tripCanceled" }) {
            if(peticiones.isNotEmpty()) ocultarPeticion(null)
            encenderPantalla()
            encenderAlarma(alarmaRechazo, true)
            val color = ContextCompat.getColor(this, R.color.colorRojo)
            val titulo = getString(R.string.alerta_cancelacion)
            val mensaje = getString(R.string.alerta_cancelacion_mensaje)
            alertaCancelacion =
                AlertaViaje.newInstance(R.drawable.round_error_black_48, color, titulo, mensaje)
            alertaCancelacion?.mostrar(supportFragmentManager, "tripCanceled"){
                encenderAlarma(alarmaRechazo, false)
                liberarAlerta(alertaCancelacion)
                alertaCancelacion = null
            }
        }
    }

    /**
     * Guarded by the field's visibility rather than by a tag. Like the cancel dialog, it clears
     * the queue first but plays no sound.
     */
    private fun mostrarDialogoDerrota() {
        if(alertaDerrota?.isVisible != true) {
            if(peticiones.isNotEmpty()) ocultarPeticion(null)
            encenderPantalla()
            val color = ContextCompat.getColor(this, R.color.colorNaranja)
            val titulo = getString(R.string.alerta_derrota)
            val mensaje = getString(R.string.alerta_derrota_mensaje)
            alertaDerrota =
                AlertaViaje.newInstance(R.drawable.round_error_black_48, color, titulo, mensaje)
            alertaDerrota?.mostrar(supportFragmentManager, "tripOwned"){
                liberarAlerta(alertaDerrota)
                alertaDerrota = null
            }
        }
    }

    //  Funciones de dispositivo
    private fun encenderPantalla(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            setTurnScreenOn(true)
            setShowWhenLocked(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            )
        }
    }

    /**
     * Turning on restarts from 0 and loops, then sets the music stream to 0 and back to its
     * maximum. Turning off stops looping and pauses. Each step catches and prints its own
     * exceptions.
     */
    private fun encenderAlarma(alarma: MediaPlayer, encender: Boolean) {
        if(encender) {
            try {
                alarma.seekTo(0)
                alarma.start()
                alarma.isLooping = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val audio = getSystemService(AUDIO_SERVICE) as? AudioManager
                audio?.run {
                    setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                    setStreamVolume(AudioManager.STREAM_MUSIC, getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            try {
                alarma.isLooping = false
                if(alarma.isPlaying) alarma.pause()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Called from onDestroy. Stopping can throw in some player states, so it is guarded, but
     * release runs either way.
     */
    private fun liberarAlarma(alarma: MediaPlayer) {
        try {
            if(alarma.isPlaying) alarma.stop()
        } catch(e: Exception) {
            e.printStackTrace()
        }
        alarma.release()
    }

    /**
     * Acts only on a visible dialog: it dismisses it, printing an IllegalStateException if one is
     * thrown, and then resyncs. A null or hidden dialog does nothing.
     */
    private fun liberarAlerta(alerta: AlertaViaje?) {
        if(alerta?.isVisible == true) {
            try {
                alerta.dismiss()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            sincronizarEstado()
        }
    }

    //  Centrar mapas
    private fun centrarEnGPS(animado: Boolean = true) {
        fabGPSInicio.hide()
        miUbicacion?.position?.let{
            if(animado) mMap?.animateCamera(CameraUpdateFactory.newLatLng(it))
            else mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 14f))
        }
    }

    /**
     * Fits the driver and whichever pins are visible, with a margin. With no visible pins the
     * bounds hold only the driver's point.
     */
    fun centrarEnViaje(animado: Boolean = true) {
        fabCentrarViaje.hide()
        miUbicacion?.position?.let { posicion ->
            val limites = LatLngBounds.builder().include(posicion)
            pinOrigen?.let { if(it.isVisible) limites.include(it.position) }
            pinDestino?.let { if(it.isVisible) limites.include(it.position) }
            val bounds = limites.build()
            val padding = resources.getDimensionPixelSize(R.dimen.contenedor_margin)
            val camara = CameraUpdateFactory.newLatLngBounds(bounds, padding)
            if(animado) mMap?.animateCamera(camara)
            else mMap?.moveCamera(camara)
        }
    }

    /**
     * Uses the same camera rule as centrarEnGPS but hides the odometer's recenter fab.
     */
    private fun centrarEnOdometro(animado: Boolean = true) {
        fabCentrarOdometro.hide()
        miUbicacion?.position?.let {
            if(animado) mMap?.animateCamera(CameraUpdateFactory.newLatLng(it))
            else mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 14f))
        }
    }

    //  Abandonar o cerrar
    private fun mostrarDialogoDesconectarse(){
        val titulo = getString(R.string.desconectarse_alerta)
        val mensaje = getString(R.string.desconectarse_alerta_mensaje)
        printer.mostrarDialogoConfirmacion(titulo, mensaje) { desconectarse() }
    }

    /**
     * After the backend confirms, detenerServicio unbinds, stops the service and returns to the
     * connect screen.
     */
    private fun desconectarse() {
        val tag = getString(R.string.desconectarse)
        cuadroEspera.mostrar(R.string.desconectarse_espera)
        val peticion = mRequestUtility.crearPeticion("/appChoferes/me/desconectar")
        peticion.metodo = Request.Method.PUT
        mRequestUtility.ejecutar(peticion, object: OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {
                detenerServicio()
            }

            override fun onError(error: Pair<Int?, String?>?) {
                cuadroEspera.ocultar()
            }
        }, tag) { desconectarse() }
    }

    private fun detenerServicio() {
        unbind()
        try {
            stopService(Intent(this, ConexionService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        gotoConectarse()
    }

    /**
     * unbindService is called only while bound, and mBound is cleared so that onStop and
     * detenerServicio cannot unbind twice.
     */
    private fun unbind(){
        if(mBound) {
            unbindService(this)
            mBound = false
        }
    }

    //  Comunicación con el cliente
    private fun llamar(numero: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = "tel:$numero".toUri()
        if (intent.resolveActivity(packageManager) != null) {
            abrirIntent(intent)
        }
    }

    private fun mensajear(numero: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = "smsto:$numero".toUri()
        if (intent.resolveActivity(packageManager) != null) {
            abrirIntent(intent)
        }
    }

    //  Intents
    private fun gotoConectarse() {
        abrirIntent(Intent(this, ConectarseActivity::class.java))
        finish()
    }

    private fun gotoPerfil() {
        abrirIntent(Intent(this, PerfilActivity::class.java)
            .putExtra(getString(R.string.parametro_mis_datos), misDatos))
    }

    private fun gotoHistorial() = abrirIntent(Intent(this, HistorialActivity::class.java))

    /**
     * Tries turn-by-turn navigation in the Google Maps app. If abrirIntent reports failure, it
     * opens a browser route from the driver's marker; with no marker, nothing happens.
     */
    private fun gotoMaps(ubicacion: Direccion){
        val ubicacionData = "${ubicacion.latitud}"+','+"${ubicacion.longitud}"
        val navigationIntentUri = "google.navigation:q=$ubicacionData".toUri()
        val mapIntent = Intent(Intent.ACTION_VIEW, navigationIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        if(!abrirIntent(mapIntent)) {
            miUbicacion?.position?.let {
                val miLugar = "${it.latitude}" + ',' + "${it.longitude}"
                val uri = "http://maps.google.com/maps?saddr=$miLugar&daddr=$ubicacionData"
                val fallback = Intent(Intent.ACTION_VIEW).apply { data = uri.toUri() }
                abrirIntent(fallback)
            }
        }
    }

    //  Recibir datos de objetos
    override fun onMapReady(googleMap: GoogleMap) {
        val datosIntent = GetValueFromIntent(intent)
        val ubicacion = datosIntent.getParcelable(getString(R.string.parametro_ubicacion)) as? Location
        val ubicacionPredeterminada = if(ubicacion != null) {
            actualizarTiempo(ubicacion)
            LatLng(ubicacion.latitude, ubicacion.longitude)
        } else LatLng(0.0,0.0)
        miUbicacion = googleMap.addMarker(
            MarkerOptions().apply {
                position(ubicacionPredeterminada)
                anchor(.5f, .5f)
                icon(BitmapDescriptorFactory.fromResource(R.drawable.chofer_ubicacion))
                zIndex(1f)
            }
        )
        pinOrigen = googleMap.addMarker(
            MarkerOptions().apply {
                position(ubicacionPredeterminada)
                anchor(0.5f, 0.5f)
                icon(BitmapDescriptorFactory.fromResource(R.drawable.cliente_ubicacion))
                visible(false)
                zIndex(2f)
            }
        )
        pinDestino = googleMap.addMarker(
            MarkerOptions().apply {
                position(ubicacionPredeterminada)
                // A vertical anchor of 0.8 places the destination icon's point near its bottom,
                // where the two centred markers use 0.5.
                anchor(0.5f, 0.8f)
                icon(BitmapDescriptorFactory.fromResource(R.drawable.destino))
                visible(false)
                zIndex(3f)
            }
        )
        rutaViaje = googleMap.addPolyline(
            PolylineOptions().apply{
                color(ContextCompat.getColor(this@MainActivity, R.color.colorPrimary))
                visible(false)
                zIndex(4f)
            }
        )
        fabGPSInicio.hide()
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ubicacionPredeterminada, 14f))
        googleMap.setOnCameraMoveStartedListener {
            // Only user gestures show the recenter fabs. Camera moves made by code leave them
            // hidden, which keeps auto-follow on.
            if(it == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                fabGPSInicio.show()
                fabCentrarViaje.show()
                fabCentrarOdometro.show()
            }
        }
        // Limits zoom to 18. A missing style resource is printed and the default style stays in
        // place.
        googleMap.setMaxZoomPreference(18f)
        try{
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json))
        }  catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        mMap = googleMap
        sincronizarEstado()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.nav_perfil -> gotoPerfil()
            R.id.nav_historial -> gotoHistorial()
        }
        drawer_layout_main.closeDrawer(GravityCompat.START)
        return true
    }

    //  Eventos de otros objetos
    override fun onLocationChanged(location: Location) {
        val ubicacion = LatLng(location.latitude, location.longitude)
        miUbicacion?.position = ubicacion
        runOnUiThread {
            actualizarTiempo(location)
            if(contentInicio.visibility == View.VISIBLE) {
                if(fabGPSInicio.visibility != View.VISIBLE) centrarEnGPS()
            } else if(contentViaje.visibility == View.VISIBLE) {
                if(fabCentrarViaje.visibility != View.VISIBLE) centrarEnViaje()
            }
        }
    }

    /**
     * "sendDate" keeps the old offset when the data is not a number. Any odometer payload also
     * hides both error fabs, since data just arrived.
     */
    override fun onMensaje(accion: String, data: String) {
        when(accion) {
            "GPS" -> runOnUiThread {
                animarErrorGPS(false)
            }
            "sendDate" -> {
                timeOffset = data.toLongOrNull() ?: timeOffset
                runOnUiThread {
                    animarErrorWIFI(false)
                }
            }
            "odometro" -> {
                odometroParser = GetValueFromJSON(data)
                runOnUiThread {
                    animarErrorWIFI(false)
                    animarErrorGPS(false)
                    actualizarOdometro()
                }
            }
            else -> printer.printLog("Mensaje = $accion, $data")
        }
    }

    /**
     * Registers this activity as the "Main" listener and resends an odometer trip that is still in
     * progress, so a rebind after onStop carries on counting.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        if(service != null && service is LocalBinder) {
            service.setListener("Main", this)
            mBound = true
            odometroBinder = service
            if(odometroData.id != -1) odometroBinder?.activarOdometro(odometroData)
        }
    }

    /**
     * Clears the flag only. The binder reference is kept.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        mBound = false
    }

    /**
     * Back closes an open drawer first and leaves the screen only when the drawer is closed.
     */
    override fun onBackPressed() {
        if(drawer_layout_main.isDrawerOpen(GravityCompat.START)) {
            drawer_layout_main.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Pairs with the bind in onStart, so the service reports to this screen only while it is
     * visible.
     */
    override fun onStop() {
        super.onStop()
        unbind()
    }

    /**
     * Shuts down the request helper, dismisses open alert dialogs and releases all four players.
     */
    override fun onDestroy() {
        super.onDestroy()
        mRequestUtility.finish()
        for(fragmento in supportFragmentManager.fragments) {
            if(fragmento is AlertaViaje) liberarAlerta(fragmento)
        }
        liberarAlarma(alarmaDesconexionWIFI)
        liberarAlarma(alarmaDesconexionGPS)
        liberarAlarma(alarmaPeticion)
        liberarAlarma(alarmaRechazo)
    }

    companion object {
        /**
         * What a trip state button does: above state 3 it asks before finishing the trip (6);
         * otherwise 1 or 2 move to 3 and 3 moves to 4.
         */
        @JvmStatic
        fun onViajeClicked(mostrarFin: Boolean, activity: MainActivity, titulo: String, mensaje: String, viaje: Viaje) {
            // The finishing path asks for confirmation and hands the activity and trip to
            // ActualizarEstadoFinalizar. The other path calls actualizarViaje directly, which
            // shows the waiting box and sends the new estado.
            if(mostrarFin)
                activity.printer.mostrarDialogoConfirmacion(titulo, mensaje, ActualizarEstadoFinalizar(activity, viaje))
            else
                activity.actualizarViaje(viaje,
                    when(viaje.estado) {
                        1, 2 -> 3
                        3 -> 4
                        else -> 6
                    }
                )
        }
    }
}
