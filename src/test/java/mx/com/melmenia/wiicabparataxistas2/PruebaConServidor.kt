package mx.com.melmenia.wiicabparataxistas2

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import mx.com.melmenia.funciones.online.TokenManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import servidor.Servidor

/**
 * Base of the job tests: the backend stand-in runs around each test, seeded with one driver.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PruebaConServidor {

    @Before
    fun iniciarServidor() = Servidor.start()

    @After
    fun detenerServidor() = Servidor.shutdown()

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
