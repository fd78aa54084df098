/*
 * Base activity that, on creation, builds a wait dialog, a splash dialog and a Printer, then shows
 * the splash in immersive full screen when the activity was started as a launcher, or the wait
 * dialog otherwise. It installs a process-wide uncaught-exception handler that reports the error
 * through the Printer before passing it on, and companion fields keep that handler from chaining
 * across activities. abrirIntent starts other activities and briefly shows the wait dialog.
 * onDestroy dismisses both dialogs.
 */
package mx.com.melmenia.funciones.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.GoogleApiAvailability
import kotlin.system.exitProcess

abstract class BasicActivity : AppCompatActivity() {

    lateinit var cuadroEspera: CuadroEspera
        protected set
    private var esLauncher = false
    protected lateinit var launcher: Launcher
    protected lateinit var printer: Printer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set once here, this flag decides four things: splash versus wait dialog, the immersive
        // flags, the Play services check, and whether abrirIntent shows the wait dialog.
        esLauncher = intent.hasCategory(Intent.CATEGORY_LAUNCHER)

        cuadroEspera = CuadroEspera(this)
        launcher = Launcher(this)
        printer = Printer(this)

        if (esLauncher) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Immersive sticky hides both system bars, which come back only briefly on a
                // swipe. The layout flags keep the content laid out as if the bars were absent, so
                // it does not jump when they appear.
                val flags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                window.decorView.systemUiVisibility = flags
            }
            launcher.mostrar()
        } else {
            // The wait dialog stays up until something calls cuadroEspera.ocultar(), at the latest
            // in onDestroy.
            cuadroEspera.mostrar()
        }

        // Read before installing the new handler, so the lambda passes errors on to the earlier
        // handler instead of calling itself. One that an earlier activity installed is replaced,
        // not chained, so it keeps no old activity alive and an error is reported once.
        if (Thread.getDefaultUncaughtExceptionHandler() !== gestorInstalado)
            gestorPrevio = Thread.getDefaultUncaughtExceptionHandler()
        // Copied into a local so the lambda keeps the handler seen now, even if gestorPrevio is
        // reassigned later.
        val gestorDeErroresDefecto = gestorPrevio

        // Reports the error before handing it to the previous handler or killing the process
        gestorInstalado = Thread.UncaughtExceptionHandler { thread, ex ->
            ex.printStackTrace()
            // This uses this activity's printer. The next activity's onCreate swaps in a handler
            // bound to its own printer.
            printer.enviarError(ex)

            if (gestorDeErroresDefecto != null)
                gestorDeErroresDefecto.uncaughtException(thread, ex)
            else {
                // With no earlier handler to defer to, the process ends here. exitProcess only
                // runs if killProcess returns.
                Process.killProcess(Process.myPid())
                exitProcess(42)
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(gestorInstalado)

        verificarGooglePlayServices()
    }

    override fun onResume() {
        super.onResume()
        verificarGooglePlayServices()
    }

    private fun verificarGooglePlayServices() {
        // Prompts the user to install or update Play services when they are missing. Because
        // onResume also calls this, the check runs again after returning from the store.
        if (esLauncher) GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
    }

    /**
     * Returns false when no activity resolves the intent, or when starting it throws. For
     * non-launcher activities, the wait dialog is shown and then hidden one second later, whatever
     * the outcome.
     */
    protected fun abrirIntent(intent: Intent): Boolean {
        var huboExito = true
        if (!esLauncher) cuadroEspera.mostrar()
        if (intent.resolveActivity(packageManager) != null) {
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                huboExito = false
            }

        } else {
            huboExito = false
        }
        if (!esLauncher) {
            // Handler() binds to the calling thread's looper, here the main thread.
            Handler().postDelayed({ cuadroEspera.ocultar() }, 1000)
        }
        return huboExito
    }

    /**
     * Same flow as the overload above, but the started activity's result comes back to
     * onActivityResult with requestCode.
     */
    protected fun abrirIntent(intent: Intent, requestCode: Int): Boolean {
        var huboExito = true
        if (!esLauncher) cuadroEspera.mostrar()
        if (intent.resolveActivity(packageManager) != null) {
            try {
                startActivityForResult(intent, requestCode)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                huboExito = false
            }

        } else {
            huboExito = false
        }
        if (!esLauncher) {
            Handler().postDelayed({ cuadroEspera.ocultar() }, 1000)
        }
        return huboExito
    }

    /**
     * Stretches the window to its parent, sets FLAG_FULLSCREEN and, on KitKat and later, applies
     * the same immersive flags as the launcher path in onCreate.
     */
    protected fun setFullScreen() {
        window?.let {
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            it.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                it.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses both dialogs so neither outlives its activity. ocultar swallows any failure.
        launcher.ocultar()
        cuadroEspera.ocultar()
    }

    companion object {
        /** The handler the last created activity installed, and the one before any of them. */
        private var gestorInstalado: Thread.UncaughtExceptionHandler? = null
        private var gestorPrevio: Thread.UncaughtExceptionHandler? = null
    }
}
