/*
 * Shows the details of one trip. The Viaje passed in the launching intent is drawn at once. The
 * trip is then downloaded again from /appChoferes/viajes/{id}, and the screen is redrawn from the
 * response together with its first payment breakdown. onCreate must run iniciarVariables before
 * iniciarVistas, because iniciarViaje reads viaje and descargarDetalles needs mRequestUtility. The
 * success callback replaces the shared viaje field, and mRequestUtility is finished in onDestroy.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.activity_detalles.*

import mx.com.melmenia.funciones.interfaces.OnRequestCompletedListener
import mx.com.melmenia.funciones.miscelaneos.GetValueFromIntent
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import mx.com.melmenia.funciones.online.RequestUtility
import mx.com.melmenia.funciones.ui.BasicActivity
import mx.com.melmenia.wiicabparataxistas2.clases.Pago
import mx.com.melmenia.wiicabparataxistas2.clases.Viaje

import org.json.JSONObject

class DetallesActivity : BasicActivity() {

    /**
     * Created in iniciarVariables and finished in onDestroy.
     */
    private lateinit var mRequestUtility: RequestUtility
    private lateinit var viaje: Viaje

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detalles)

        iniciarVariables()
        iniciarVistas()

        descargarDetalles()
    }

    private fun iniciarVariables() {
        mRequestUtility = RequestUtility(this)

        val extras = GetValueFromIntent(intent)

        // If the extra is missing or is not a Viaje, the safe cast yields null and an empty
        // Viaje() is used, so iniciarViaje always has an object to draw.
        viaje = extras.getParcelable(getString(R.string.parametro_viaje)) as? Viaje ?: Viaje()
    }

    private fun iniciarVistas() {
        setSupportActionBar(toolbarDetalles)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // First drawing, from the intent's trip; descargarDetalles draws it again later with
        // server data.
        iniciarViaje()
    }

    private fun descargarDetalles() {
        val tag = getString(R.string.descargar_historial)
        val url = "/appChoferes/viajes/${viaje.id}"

        val request = mRequestUtility.crearPeticion(url, true)
        // The final lambda gives ejecutar a way to start this same download again.
        mRequestUtility.ejecutar(request, object : OnRequestCompletedListener {
            override fun onSuccess(data: JSONObject) {
                // The response replaces the shared viaje, so iniciarPagos and its getCobro call
                // read the downloaded trip.
                viaje = Viaje(data)
                iniciarViaje()

                val parser = GetValueFromJSON(data)
                // Each element of the "pagos" array becomes a Pago, although iniciarPagos shows
                // only the first one.
                val arreglo = parser.getArray("pagos")
                val pagos = ArrayList<Pago>()
                for (i in 0 until arreglo.length()) {
                    pagos.add(Pago(arreglo.getJSONObject(i)))
                }

                iniciarPagos(pagos)

                cuadroEspera.ocultar()
            }

            // On failure the screen keeps the trip from the intent, and only the wait indicator is
            // hidden.
            override fun onError(error: Pair<Int?, String?>?) {
                cuadroEspera.ocultar()
            }
        }, tag, { descargarDetalles() })
    }

    private fun iniciarViaje() {
        // Values 1 to 3 name who cancelled, while 0 and any other value show the finished label.
        textViewEstadoDetalles.text = when (viaje.cancelacion) {
            1 -> getString(R.string.viaje_estado_cancelado_taxista)
            2 -> getString(R.string.viaje_estado_cancelado_cliente)
            3 -> getString(R.string.viaje_estado_cancelado_admin)
            else -> getString(R.string.viaje_estado_fin)
        }
        val estadoBackground = if (viaje.cancelacion == 0) R.drawable.ovalo_finalizado else R.drawable.ovalo_cancelado
        textViewEstadoDetalles.setBackgroundResource(estadoBackground)

        textViewIDDetalles.text = getString(R.string.formato_numero, viaje.id)

        val formato = SimpleDateFormat(getString(R.string.formato_fecha_dia_hora), Locale.getDefault())
        textViewFechaDetalles.text = formato.format(viaje.timestamp)

        // Splits duracion by 60 into a quotient and a remainder, e.g. 125 gives 2 and 5.
        textViewDuracionDetalles.text = getString(R.string.formato_tiempo_full,
            (viaje.duracion / 60).toInt(), (viaje.duracion % 60).toInt())
        // Divides by 1000.0, so 2500 prints as 2.5.
        textViewDistanciaDetalles.text = getString(R.string.formato_distancia, viaje.distancia / 1000.0)
        textViewPrecioDetalles.text = getString(R.string.formato_dinero, viaje.getCobro())

        val metodosNombres = resources.getStringArray(R.array.metodos_de_pago_nombres)
        // Icon ids come from a typed array, and an entry that is not a resource gives -1. The
        // array is recycled once it has been copied into metodosRes.
        val metodosTA = resources.obtainTypedArray(R.array.metodos_de_pago_ids)
        var metodosRes = intArrayOf()
        for (i in 0 until metodosTA.length()) {
            metodosRes += metodosTA.getResourceId(i, -1)
        }
        metodosTA.recycle()

        // metodoPago is 1-based
        val index = viaje.metodoPago - 1
        // Both arrays are checked separately, so a metodoPago of 0, a negative one, or one past
        // either array's end falls back to the default name and the efectivo icon; e.g. 1 picks
        // index 0.
        val enArray = index in metodosNombres.indices && index in metodosRes.indices
        textViewMetodoPagoDetalles.text = if (enArray) metodosNombres[index] else getString(R.string.metodo_pago_default)
        imageViewMetodoPagoDetalles.setImageResource(if (enArray) metodosRes[index] else R.drawable.efectivo)

        ratingBarViajeDetalles.setRating(viaje.calificacion.toFloat())
        contenedorCalificacionViajeDetalles.visibility = if (viaje.cancelacion == 0) View.VISIBLE else View.GONE

        textViewOrigenDetalles.text = viaje.origen.toString()
        textViewDestinoDetalles.text = viaje.destino.toString()

        textViewClienteDetalles.text = viaje.cliente.nombre
        ratingBarClienteDetalles.setRating(viaje.cliente.calificacion.toFloat())

        // Cancelled trips hide the extra info, client and receipt blocks. After a download,
        // iniciarPagos sets the receipt's visibility again.
        val visibility = if (viaje.cancelacion == 0) View.VISIBLE else View.GONE
        contenedorExtraInfoDetalles.visibility = visibility
        contenedorClienteDetalles.visibility = visibility
        contenedorReciboDetalles.visibility = visibility
    }

    private fun iniciarPagos(pagos: ArrayList<Pago>) {
        // The receipt stays hidden when there are no payments or the trip is cancelled.
        if (pagos.isEmpty() || viaje.cancelacion != 0) {
            contenedorReciboDetalles.visibility = View.GONE
            return
        }

        contenedorReciboDetalles.visibility = View.VISIBLE

        val pago = pagos[0]
        textViewPagoBanderazoDetalles.text = getString(R.string.formato_dinero, pago.banderazo)
        textViewPagoDistanciaDetalles.text = getString(R.string.formato_dinero, pago.distancia)
        textViewPagoDuracionDetalles.text = getString(R.string.formato_dinero, pago.duracion)
        // The total comes from viaje.getCobro(), not from the sum of the three parts shown above
        // it.
        textViewPagoTotalDetalles.text = getString(R.string.formato_dinero, viaje.getCobro())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home closes the screen, and the item is still passed on to the superclass.
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Finishes the request helper created in iniciarVariables when the screen is destroyed.
        mRequestUtility.finish()
    }
}
