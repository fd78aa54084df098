/*
 * Shows or hides the soft keyboard through InputMethodManager; any exception is printed and
 * swallowed, so callers get no error.
 */
package mx.com.melmenia.funciones.ui

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

class TecladoUI(private val activity: Activity) {

    fun mostrarTeclado(view: View?) {
        try {
            view?.apply {
                // Focus comes first so the input method has the view it will serve.
                requestFocus()
                (getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(this, InputMethodManager.SHOW_FORCED)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun ocultarTeclado(view: View? = null) {
        try {
            (view ?: activity.currentFocus)?.apply {
                // Defaults to the activity's focused view; a view with no window token is not
                // attached, so nothing is hidden.
                if (windowToken != null)
                    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
                        windowToken, 0
                    )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
