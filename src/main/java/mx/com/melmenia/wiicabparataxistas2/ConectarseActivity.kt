/*
 * Gathers three things before handing off to the driver's main screen: the driver profile from
 * "/appChoferes/me", a PUT to "/appChoferes/me/conectar", and a GPS fix. Each one sets its own
 * flag (datosListo, restListo, gpsListo) on success and then calls iniciarServicio, which moves on
 * only when all three are true, so the order they arrive in does not matter. Once all three are
 * ready, it checks the overlay permission, starts ConexionService if it is not running, and opens
 * MainActivity with the location and profile as extras. A driver who is not working gets a profile
 * card with a connect button instead.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.view.isVisible
import com.android.volley.Request
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.activity_conectarse.*
import mx.com.melmenia.funciones.direccion.GPSUtility
import mx.com.melmenia.funciones.interfaces.OnLocationFoundListener
import mx.com.melmenia.funciones.interfaces.OnRequestCompletedListener
import mx.com.melmenia.funciones.online.RequestUtility
import mx.com.melmenia.funciones.ui.BasicActivity
import mx.com.melmenia.wiicabparataxistas2.clases.Chofer
import org.json.JSONObject

class ConectarseActivity : BasicActivity() {

    private lateinit var mRequestManager: RequestManager
    private lateinit var mRequestUtility: RequestUtility
    private lateinit var mGPSUtility: GPSUtility

    /**
     * Built from an empty JSONObject so the lateinit field is set before any download, then
     * replaced by the parsed profile in descargarPerfil.
     */
    private lateinit var misDatos: Chofer
    /**
     * Assigned only in the GPS callback, and read only after gpsListo is true, so iniciarServicio
     * and gotoMain never touch it uninitialized.
     */
    private lateinit var mLocation: Location
    /**
     * None of these flags is reset in this class, so a step that succeeded once is skipped on
     * later attempts and only rechecks the gate.
     */
    private var restListo = false
    private var gpsListo = false
    private var datosListo = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conectarse)
        // Kept hidden until iniciarVistas fills it, so a driver routed straight to connecting
        // never sees the empty card.
        contenedorConectarse.isVisible = false
        iniciarVariables()
        revisarServicio()
    }

    private fun iniciarVariables() {
        mRequestUtility = RequestUtility(this)
        mRequestManager = Glide.with(this)
        mGPSUtility = GPSUtility(this, false)
        misDatos = Chofer(JSONObject(), resources)
    }

    private fun iniciarVistas() {
        contenedorConectarse.setBackgroundColor(Color.WHITE)

        // A non-blank photo is a path appended to the server URL, and a blank one falls back to
        // the launcher logo, so the value is typed Any because Glide's load takes either.
        val fotoObtenida: Any = if (misDatos.foto.isNotBlank()) {
            Uri.parse(getString(R.string.url_servidor) + misDatos.foto)
        } else
            R.drawable.logo_launcher
        mRequestManager
            .asBitmap()
            .load(fotoObtenida)
            .apply(RequestOptions().circleCrop())
            .into(imageViewFotoConectarse)

        textViewNombreChoferConectarse.text = misDatos.toString()
        textViewTelefonoChoferConectarse.text = misDatos.telefono
        textViewIDChoferConectarse.text = misDatos.clave.valor

        // Only the first vehicle is shown, and with an empty list the two vehicle labels keep
        // their layout text.
        if (misDatos.vehiculos.isNotEmpty()) {
            val unVehiculo = misDatos.vehiculos[0]
            textViewVehiculoChoferConectarse.text = unVehiculo.numero
            textViewVehiculoTipoChoferConectarse.text = unVehiculo.toString()
        }

        ratingBarConectarse.setRating(misDatos.calificacion.toFloat())

        textViewVersionConectarse.text = getString(R.string.formato_version, "1.4.0")
        botonPoliticaConectarse.setOnClickListener { gotoPoliticas() }

        botonConectarse.setOnClickListener { iniciarConexion() }
        botonCerrarSesionConectarse.setOnClickListener { printer.mostrarDialogoCerrarSesion() }

        contenedorConectarse.isVisible = true
        cuadroEspera.ocultar()
    }

    private fun revisarServicio() {
        // If the service is already running, the activity connects at once, and the startService
        // call is later skipped. Otherwise it downloads the profile without connecting and lets
        // the result decide.
        if (ConexionService.CORRIENDO) {
            iniciarConexion()
        } else {
            descargarPerfil(false)
        }
    }

    private fun iniciarServicio() {
        // Each of the three success callbacks calls this gate. For example, if the profile and GPS
        // are ready but the PUT is still pending, it returns silently, and the PUT's success call
        // is the one that gets through.
        if (datosListo && restListo && gpsListo) {
            // Without the overlay permission it asks for it and stops here. The request-code-103
            // result calls this method again, and if the permission is still missing, the request
            // is repeated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                pedirPermisoOverlay()
            } else {
                if (!ConexionService.CORRIENDO) {
                    try {
                        val serviceIntent = Intent(this, ConexionService::class.java)
                        serviceIntent.putExtra(getString(R.string.parametro_ubicacion), mLocation)
                        serviceIntent.putExtra(getString(R.string.parametro_mis_datos), misDatos)
                        startService(serviceIntent)
                    } catch (e: IllegalStateException) {
                        printer.mostrarDialogoAlerta(getString(R.string.funciones_error), getString(R.string.funciones_error_servicio_gps)) {}
                        return
                    }
                }

                gotoMain()
            }
        }
    }

    /**
     * Fires all three steps together. Each step returns early through iniciarServicio when its
     * flag is already set, so pressing connect again after an error reruns only the unfinished
     * steps.
     */
    private fun iniciarConexion() {
        cuadroEspera.mostrar(R.string.conectarse_espera)
        descargarPerfil(true)
        conectarse()
        cargarGPS()
    }

    private fun pedirPermisoOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val myIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            // The result comes back in onActivityResult with request code 103
            printer.mostrarDialogoPermiso(resources.getString(R.string.funciones_permiso_overlay)) {
                abrirIntent(myIntent, 103)
            }
        }
    }


    //----------------------------------------- REQUEST -----------------------------------------
    private fun descargarPerfil(conectarse: Boolean) {
        // The profile is already loaded, so a connect call only rechecks the gate and a plain
        // refresh does nothing.
        if (datosListo) {
            if (conectarse)
                iniciarServicio()
            return
        }
        val folio = getString(R.string.descargar_perfil)
        cuadroEspera.mostrar(if (conectarse) R.string.conectarse_espera else R.string.descargar_perfil_espera)

        val myRequest = mRequestUtility.crearPeticion("/appChoferes/me")

        // The trailing lambda passed to ejecutar calls this method again with the same argument.
        mRequestUtility.ejecutar(myRequest, object : OnRequestCompletedListener {
            override fun onSuccess(data: JSONObject) {
                misDatos = Chofer(data, resources)

                datosListo = true

                if (conectarse) {
                    iniciarServicio()
                } else {
                    // A driver already marked as working is connected automatically.
                    // iniciarConexion will then find datosListo set and skip a second download.
                    if (misDatos.trabajando) {
                        iniciarConexion()
                    } else {
                        iniciarVistas()
                    }
                }
            }

            // datosListo stays false, so the next attempt downloads the profile again.
            override fun onError(error: Pair<Int?, String?>?) {
                cuadroEspera.ocultar()
            }

        }, folio) { descargarPerfil(conectarse) }
    }

    private fun conectarse() {
        if (restListo) {
            iniciarServicio()
            return
        }

        val folio = getString(R.string.conectarse)

        cuadroEspera.mostrar(R.string.conectarse_espera)
        val myRequest = mRequestUtility.crearPeticion("/appChoferes/me/conectar")
        // The connect endpoint is called as a PUT rather than with the request's default method.
        myRequest.metodo = Request.Method.PUT

        mRequestUtility.ejecutar(myRequest, object : OnRequestCompletedListener {
            override fun onSuccess(data: JSONObject) {
                restListo = true
                iniciarServicio()
            }

            override fun onError(error: Pair<Int?, String?>?) {
                cuadroEspera.ocultar()
            }

        }, folio) { conectarse() }
    }


    //------------------------------------------- GPS -------------------------------------------
    private fun cargarGPS() {
        if (gpsListo) {
            iniciarServicio()
            return
        }
        // There is no error callback here, so gpsListo stays false until a location arrives.
        mGPSUtility.obtenerUbicacion(object : OnLocationFoundListener {
            override fun onLocationFind(lastLocation: Location) {
                mLocation = lastLocation
                gpsListo = true
                iniciarServicio()
            }
        })
    }


    //------------------------------------------- IR A -------------------------------------------
    private fun gotoMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra(getString(R.string.parametro_ubicacion), mLocation)
        intent.putExtra(getString(R.string.parametro_mis_datos), misDatos)
        abrirIntent(intent)
        // Finishing removes this screen, so pressing back from MainActivity does not return to it.
        finish()
    }

    private fun gotoPoliticas() {
        abrirIntent(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_politica))))
    }


    //------------------------------------------ ORIGEN -----------------------------------------
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are forwarded so GPSUtility can continue the location request it
        // started.
        mGPSUtility.procesarPermiso(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // 103 is the request code used in pedirPermisoOverlay. Every other code belongs to
            // GPSUtility.
            103 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    iniciarServicio()
                }
            }
            else -> mGPSUtility.procesarRequest(requestCode, resultCode)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both helpers created in iniciarVariables are shut down along with the activity.
        mRequestUtility.finish()
        mGPSUtility.detener()
    }
}
