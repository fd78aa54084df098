/*
 * Splash screen shown as a non-cancelable, themed dialog with the launch layout. mostrar and
 * ocultar swallow show and dismiss exceptions, so BasicActivity can call them at any point in its
 * lifecycle.
 */
package mx.com.melmenia.funciones.ui

import android.app.Activity
import android.app.Dialog
import mx.com.melmenia.funciones.R

class Launcher(activity: Activity) {

    private val dialogoLauncher = Dialog(activity, R.style.SplashScreen_SplashTheme)

    init {
        dialogoLauncher.setContentView(R.layout.launch_screen)
        dialogoLauncher.setCancelable(false)
    }

    fun mostrar() {
        try {
            dialogoLauncher.show()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun ocultar() {
        try {
            dialogoLauncher.dismiss()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
