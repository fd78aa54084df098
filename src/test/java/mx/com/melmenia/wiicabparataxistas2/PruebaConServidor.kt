package mx.com.melmenia.wiicabparataxistas2

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import java.time.Duration
import mx.com.melmenia.funciones.online.TokenManager
import mx.com.melmenia.wiicabparataxistas2.dialogos.AlertaViaje
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import servidor.Servidor

/**
 * Base of the job tests: the backend stand-in runs around each test, seeded with one driver.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PruebaConServidor {

    @Before
    fun iniciarServidor() {
        // The host plays the app's sounds: Robolectric's MediaPlayer has no media of its own.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        Servidor.start()
    }

    @After
    fun detenerServidor() {
        // The socket is let close before the stand-in goes, so no late failure reaches the next test.
        servicio?.destroy()
        if (servicio != null) esperar { !Servidor.socketAbierto() }
        Servidor.shutdown()
    }

    /** The ConexionService that [conectar] started, destroyed after the test as stopService would. */
    var servicio: ServiceController<ConexionService>? = null
    val app get() = RuntimeEnvironment.getApplication()
    val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun ubicacion(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Signs in, taps Conectarse on ConectarseActivity (location granted, a fix at hand, overlays
     * allowed) and builds the ConexionService and the MainActivity it starts, with their intents;
     * the service is bound the way the system would bind it.
     */
    fun conectar(): ActivityController<MainActivity> {
        guardarSesion()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, ubicacion(19.43, -99.13))
        val conectarse = Robolectric.buildActivity(ConectarseActivity::class.java).setup().get()
        val boton = conectarse.findViewById<View>(R.id.botonConectarse)
        esperar { boton.isShown }
        boton.performClick()
        esperar { shadowOf(app).peekNextStartedService() != null }
        // Taken before the service runs, so no intent the service sends (e.g. "Conexion") is passed over.
        var intentMain: Intent? = null
        esperar {
            intentMain = shadowOf(conectarse).nextStartedActivity
            intentMain?.hasExtra(app.getString(R.string.parametro_mis_datos)) == true && intentMain?.hasExtra("id") == false
        }
        val intent = shadowOf(app).nextStartedService
        servicio = Robolectric.buildService(ConexionService::class.java, intent).create().startCommand(0, 1)
        val binder = servicio!!.get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ConexionService::class.java), binder)
        return Robolectric.buildActivity(MainActivity::class.java, intentMain).setup()
    }

    /**
     * Volley and OkHttp answer on their own threads and post back to the main looper, so it is run
     * until [condicion] holds. The clock is not moved.
     */
    fun esperar(segundos: Int = 10, condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + segundos * 1000L
        while (!condicion()) {
            check(System.currentTimeMillis() < fin) { "la condición no se cumplió en $segundos s" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Waits until ConexionService opens MainActivity with [id], handing each intent it sends for
     * MainActivity to the running one, as the system does with a singleTop activity on top.
     * [cadaVuelta] runs before each look (e.g. to move the clock).
     */
    fun recibir(main: ActivityController<MainActivity>, id: String, cadaVuelta: () -> Unit = {}) = esperar {
        cadaVuelta()
        val intent = shadowOf(app).nextStartedActivity
        if (intent?.component?.className == MainActivity::class.java.name) main.newIntent(intent)
        intent?.getStringExtra("id") == id
    }

    /** Moves the clock (CountDownTimer, postDelayed, animations) by [ms] and runs what falls due. */
    fun avanzar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The view of the AlertaViaje shown under [tag], once it is on screen. */
    fun alerta(main: ActivityController<MainActivity>, tag: String): View {
        var vista: View? = null
        esperar {
            val alerta = main.get().supportFragmentManager.findFragmentByTag(tag) as? AlertaViaje
            vista = alerta?.takeIf { it.dialog?.isShowing == true }?.view
            vista != null
        }
        return vista!!
    }

    /** Stores a session as LoginActivity does after signing in. */
    fun guardarSesion(token: String = Servidor.token()) =
        TokenManager(RuntimeEnvironment.getApplication()).guardarToken(token)

    /** Waits for the showing dialog whose layout holds the view [idVista] (Printer's dialogs each have their own). */
    fun esperarDialogo(idVista: Int): Dialog {
        var dialogo: Dialog? = null
        esperar { dialogo = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(idVista) != null }; dialogo != null }
        return dialogo!!
    }

    fun Dialog.texto(idVista: Int) = findViewById<TextView>(idVista).text.toString()

    /** The host has an app (browser, store, settings screen) that opens [intent]. */
    fun instalarAppPara(intent: Intent) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .addResolveInfoForIntent(intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "otra.app"; name = "Otra" } })

    /**
     * Answers the pending permission request of [activity] as the system does: the permission is
     * granted or not and the result goes back through the activity's onRequestPermissionsResult.
     */
    fun responderPermiso(activity: Activity, permiso: String, concedido: Boolean) {
        val solicitud = shadowOf(activity).nextStartedActivityForResult
        if (concedido) shadowOf(activity.application).grantPermissions(permiso)
        val resultado = if (concedido) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(solicitud.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permiso))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(resultado)))
    }
}
