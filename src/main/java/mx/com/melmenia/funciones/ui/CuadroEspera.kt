/*
 * A modal, non-cancelable wait dialog with a message, inflated once per activity and shown at a
 * fixed width of 260 dp. mostrar sets the text, then shows the dialog. ocultar dismisses it.
 * Exceptions from showing or dismissing are printed and never reach the caller.
 */
package mx.com.melmenia.funciones.ui

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import mx.com.melmenia.funciones.R

class CuadroEspera(activity: Activity) {

    private val resources = activity.resources
    private val inflater = activity.layoutInflater
    private val displayUtility = DisplayUtility(resources)
    /**
     * 260 dp converted to pixels, e.g. 520 px at 320 dpi.
     */
    private val ancho = displayUtility.convertirDPaPX(260)
    private var dialogoEspera: AlertDialog? = null
    private var mensajeEspera: TextView? = null

    init {
        val layout = inflater.inflate(R.layout.dialogo_espera, activity.findViewById<ViewGroup>(R.id.contenedor_dialogo_espera))
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(false)
        builder.setView(layout)
        dialogoEspera = builder.create()
        dialogoEspera?.window?.let {
            it.setGravity(Gravity.CENTER)
            it.setBackgroundDrawableResource(R.drawable.cuadro_dialogo)
        }
        mensajeEspera = layout.findViewById(R.id.textViewDialogoEspera)
    }

    fun mostrar(mensaje: Int) { mostrar(resources.getString(mensaje)) }

    fun mostrar(mensaje: String = "") {
        // Passing a blank or empty message, or calling mostrar() with no argument, shows the
        // default wait string.
        mensajeEspera?.text = if (mensaje.isBlank()) resources.getString(R.string.funciones_espera) else mensaje
        try {
            dialogoEspera?.show()
            // Applied after show(), so the width is fixed to ancho while the height follows the
            // content.
            dialogoEspera?.window?.setLayout(ancho, WindowManager.LayoutParams.WRAP_CONTENT)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun ocultar() {
        try {
            dialogoEspera?.dismiss()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
