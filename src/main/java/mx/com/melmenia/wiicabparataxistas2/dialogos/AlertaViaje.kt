/*
 * Shows a bottom-sheet alert with an icon tinted by a color, a title, a message and one button.
 * newInstance stores the four display values in the fragment arguments, onCreate copies them into
 * fields and blocks dismissal by back press or outside touch, and onViewCreated binds them to the
 * layout. To make the button run a callback, the dialog must be shown through mostrar; otherwise
 * the button only dismisses it.
 */
package mx.com.melmenia.wiicabparataxistas2.dialogos

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mx.com.melmenia.wiicabparataxistas2.R

/**
 * Dialogo inferior no cancelable con icono, titulo, mensaje y un boton
 */
class AlertaViaje: BottomSheetDialogFragment() {

    /**
     * Set only in mostrar and never stored in arguments. If the system recreates the fragment,
     * this is null and the button only closes the dialog.
     */
    private var mCallback: View.OnClickListener? = null
    private var icono : Int = -1
    private var color: Int = Color.BLACK
    private var titulo = ""
    private var mensaje = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With cancelling disabled, the only way out for the user is the single button.
        isCancelable = false
        // Any value missing from the arguments keeps the field's initial value.
        arguments?.run {
            icono = getInt(ARG_ICONO, icono)
            color = getInt(ARG_COLOR, color)
            titulo = getString(ARG_TITULO) ?: titulo
            mensaje = getString(ARG_MENSAJE) ?: mensaje
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialogo_alerta_viaje, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.imageViewDialogoAlertaViaje).setImageResource(icono)
        requireView().findViewById<ImageView>(R.id.imageViewDialogoAlertaViaje).setColorFilter(color)
        requireView().findViewById<TextView>(R.id.textViewTituloDialogoAlertaViaje).text = titulo
        requireView().findViewById<TextView>(R.id.textViewMensajeDialogoAlertaViaje).text = mensaje
        // A callback from mostrar replaces dismissal entirely, so after the tap the dialog stays
        // open unless that callback closes it.
        requireView().findViewById<TextView>(R.id.botonDialogoAlertaViaje).setOnClickListener(mCallback ?: View.OnClickListener { dismiss() })
    }


    fun mostrar(manager: FragmentManager, tag: String?, callback: () -> Unit) {
        // The callback is stored before show, so it is in place when onViewCreated later binds the
        // button.
        mCallback = View.OnClickListener { callback() }

        // An IllegalStateException from show, such as one thrown after the host has saved its
        // state, is only printed, and the dialog is not shown.
        try {
            show(manager, tag)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }


    companion object {
        const val ARG_ICONO = "icono"
        const val ARG_COLOR = "color"
        const val ARG_TITULO = "titulo"
        const val ARG_MENSAJE = "mensaje"

        /**
         * The display values go into arguments so they survive fragment recreation, unlike the
         * callback.
         */
        @JvmStatic
        fun newInstance(icono: Int, color: Int, titulo: String, mensaje: String)
            = AlertaViaje().apply {
                arguments = Bundle().apply {
                    putInt(ARG_ICONO, icono)
                    putInt(ARG_COLOR, color)
                    putString(ARG_TITULO, titulo)
                    putString(ARG_MENSAJE, mensaje)
                }
            }
    }
}
