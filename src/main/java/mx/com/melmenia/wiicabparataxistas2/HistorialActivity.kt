/*
 * Shows a driver's trip history one Monday-to-Sunday week at a time, along with that week's
 * earnings total. On creation it works out the current week's bounds, then actualizarFecha turns
 * them into UTC text in fechaInicio and fechaFin and starts two requests: a paged trip list and an
 * earnings summary. The arrow buttons shift both bounds by seven days and run the same refresh
 * again. The list fragment calls back through onViewBinded, onRefresh and onEndReached, and each
 * of those acts only when the tag is "viajes".
 */
package mx.com.melmenia.wiicabparataxistas2

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone


import mx.com.melmenia.funciones.interfaces.OnListInteractionListener
import mx.com.melmenia.funciones.interfaces.OnRequestCompletedListener
import mx.com.melmenia.funciones.lista.ListaFragment
import mx.com.melmenia.funciones.lista.ListaObject
import mx.com.melmenia.funciones.miscelaneos.GetValueFromArray
import mx.com.melmenia.funciones.online.RequestUtility
import mx.com.melmenia.funciones.online.UrlConstructor
import mx.com.melmenia.funciones.ui.BasicActivity
import mx.com.melmenia.vistas.CustomRatingBar
import mx.com.melmenia.wiicabparataxistas2.clases.Ganancia
import mx.com.melmenia.wiicabparataxistas2.clases.Viaje

import org.json.JSONObject

class HistorialActivity : BasicActivity(), OnListInteractionListener {
    /**
     * Created with the tag "viajes", which every list callback below checks before acting.
     */
    lateinit var listaViajes: ListaFragment
    private lateinit var mRequestUtility: RequestUtility
    /**
     * The start is a Monday at 00:00:00.000 and the end is a Sunday at 23:59:59.999, both in local
     * time. Every date shown on screen and every request query is derived from this pair.
     */
    private lateinit var semana: Pair<Date, Date>
    /**
     * Stays empty until actualizarFecha fills it, and both download methods read it, so that
     * method must run before any request is made.
     */
    private var fechaInicio = ""
    private var fechaFin = ""
    /**
     * Indexed in step with metodoPagoIDs at position metodoPago - 1.
     */
    private var metodoPagoNombres = arrayOf<String>()
    private var metodoPagoIDs = intArrayOf()
    private var ganancias = Ganancia()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_historial)
        iniciarVariables()
        iniciarVistas()
    }

    private fun iniciarVariables() {
        mRequestUtility = RequestUtility(this)
        listaViajes = ListaFragment.newInstance("viajes", R.layout.vista_viaje, 10)
        val calendario = Calendar.getInstance()
        val hoy = calendario.time
        // Setting DAY_OF_WEEK moves the date within the calendar's own week, and where that week
        // begins depends on the locale. If the week starts on Sunday and today is Sunday, the
        // Monday it lands on is tomorrow, so the loop below steps it back seven days.
        calendario[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
        calendario[Calendar.HOUR_OF_DAY] = 0
        calendario[Calendar.MINUTE] = 0
        calendario[Calendar.SECOND] = 0
        calendario[Calendar.MILLISECOND] = 0
        var inicio = calendario.time
        while (inicio.after(hoy))
            inicio = cambiarSemana(inicio, false)
        // Resets the calendar, which the Monday adjustment changed, so the Sunday end is worked
        // out from today again.
        calendario.time = hoy
        // In a week that starts on Sunday, this picks the Sunday before today. For example, on a
        // Wednesday that Sunday is three days earlier, so the loop below moves it forward seven
        // days to the coming Sunday.
        calendario[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
        calendario[Calendar.HOUR_OF_DAY] = 23
        calendario[Calendar.MINUTE] = 59
        calendario[Calendar.SECOND] = 59
        calendario[Calendar.MILLISECOND] = 999
        var fin = calendario.time
        while (fin.before(hoy))
            fin = cambiarSemana(fin, true)
        semana = Pair(inicio, fin)
        metodoPagoNombres = resources.getStringArray(R.array.metodos_de_pago_nombres)
        // Reads each entry as a drawable resource ID, using -1 for any entry that is not a
        // resource. The TypedArray is recycled once all IDs are copied.
        resources.obtainTypedArray(R.array.metodos_de_pago_ids).apply {
            (0 until length()).forEach { metodoPagoIDs += getResourceId(it, -1) }
            recycle()
        }
    }

    private fun iniciarVistas() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarHistorial))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The empty-list message is set in runOnCommit, which runs only after the transaction that
        // adds the fragment has been applied.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.frameHistorial, listaViajes)
            .runOnCommit {
                listaViajes.setMensaje(getString(R.string.historial_vacio), ContextCompat.getColor(this, R.color.colorPrimary))
            }
            .commit()
        // Sets up the week label and starts the first downloads for the current week.
        actualizarFecha()
        findViewById<ImageView>(R.id.imageViewRegresarHistorial).setOnClickListener { moverSemana(false) }
        findViewById<ImageView>(R.id.imageViewAvanzarHistorial).setOnClickListener { moverSemana(true) }
        findViewById<LinearLayout>(R.id.botonGananciasHistorial).setOnClickListener { gotoGanancias() }
        cuadroEspera.ocultar()
    }

    /**
     * Both bounds move the same way and by the same amount, so the range stays Monday through
     * Sunday.
     */
    private fun moverSemana(aumentar: Boolean) {
        val nuevoInicio = cambiarSemana(semana.first, aumentar)
        val nuevoFin = cambiarSemana(semana.second, aumentar)
        semana = Pair(nuevoInicio, nuevoFin)
        actualizarFecha()
    }

    /**
     * Works on a fresh Calendar and returns a new Date, so the Date passed in is left unchanged.
     */
    private fun cambiarSemana(fecha: Date, aumentar: Boolean): Date {
        // A calendar week of 7 days, so a daylight-saving change keeps the same time of day.
        val unidad = 7
        val dias = if (aumentar) unidad else -unidad
        return Calendar.getInstance().let {
            it.time = fecha
            it.add(Calendar.DAY_OF_MONTH, dias)
            it.time
        }
    }

    private fun actualizarFecha() {
        val formatoDia = SimpleDateFormat(getString(R.string.formato_fecha_dia), Locale.getDefault())
        val diaInicio = formatoDia.format(semana.first)
        val diaFin = formatoDia.format(semana.second)
        val calendario = Calendar.getInstance()
        calendario.time = semana.second
        // The year shown comes from the end date, so a week running from 29 December to 4 January
        // shows the new year.
        val anio = calendario[Calendar.YEAR]
        findViewById<TextView>(R.id.textViewFechaHistorial).text = getString(R.string.formato_fecha_rango, diaInicio, diaFin, anio)
        // The 'Z' is literal text, so the time zone must be set to UTC for the text to be correct.
        // For example, local Monday 00:00 at UTC-6 becomes Monday 06:00:00.000Z.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            fechaInicio = format(semana.first)
            fechaFin = format(semana.second)
        }
        // A week change always reloads the list from the start, replacing the previous week's
        // trips.
        descargarHistorial(true)
        descargarGanancias()
    }

    /**
     * With limpiar set to true, the list reloads from the first page; with false, the next page is
     * added to the end. The fragment supplies its own query through query(limpiar), and the week
     * bounds are appended after it.
     */
    private fun descargarHistorial(limpiar: Boolean) {
        listaViajes.refrescar()
        val tagPeticion = getString(R.string.descargar_historial)
        val query = UrlConstructor().apply {
            insertar(listaViajes.query(limpiar))
            agregarCampo("startDate", fechaInicio)
            agregarCampo("endDate", fechaFin)
        }
        val peticion = mRequestUtility.crearPeticion("/appChoferes/viajes$query", true)
        mRequestUtility.ejecutar(
            peticion,
            object : OnRequestCompletedListener {
                override fun onSuccess(datos: JSONObject) {
                    // Items are cleared only when the response arrives, so the old list stays
                    // visible while the request is in progress.
                    if (limpiar)
                        listaViajes.limpiar()
                    val listaObject = ListaObject(datos)
                    (0 until listaObject.array.size()).forEach {
                        val viajeJson = listaObject.array.getObject(it)
                        val viaje = Viaje(viajeJson)
                        listaViajes.insertar(viaje)
                    }
                    // Passes the server's total to the fragment, which uses it to tell whether
                    // more pages remain.
                    listaViajes.marcarFinal(listaObject.total)
                    listaViajes.actualizar()
                }

                // On failure, items already loaded are kept and the list view is just refreshed.
                override fun onError(error: Pair<Int?, String?>?) {
                    listaViajes.actualizar()
                }
            },
            tagPeticion,
            { descargarHistorial(limpiar) }
        )
    }

    /**
     * Loads the earnings summary for the same fechaInicio and fechaFin range used by the trip
     * list.
     */
    private fun descargarGanancias() {
        val tagPeticion = getString(R.string.descargar_ganancias)
        val query = UrlConstructor().apply {
            agregarCampo("startDate", fechaInicio)
            agregarCampo("endDate", fechaFin)
        }
        val peticion = mRequestUtility.crearPeticion("/appChoferes/ganancias$query", true)
        mRequestUtility.ejecutar(
            peticion,
            object : OnRequestCompletedListener {
                override fun onSuccess(datos: JSONObject) {
                    ganancias = Ganancia(datos)
                    actualizarGanancias()
                }

                override fun onError(error: Pair<Int?, String?>?) {
                    // An empty Ganancia replaces the earlier result, so a failed request never
                    // leaves another week's total on screen.
                    ganancias = Ganancia()
                    actualizarGanancias()
                }
            },
            tagPeticion,
            { descargarGanancias() }
        )
    }

    private fun actualizarGanancias() {
        val total = ganancias.total
        findViewById<TextView>(R.id.textViewGananciasHistorial).text = getString(R.string.formato_dinero, total)
    }

    private fun iniciarVistaViaje(vista: View, viaje: Viaje) {
        // Codes 1, 2 and 3 say who cancelled the trip, and any other value shows the finished
        // label. Only 0 gets the finished background, so an unknown code shows the finished text
        // on the cancelled background.
        vista.findViewById<TextView>(R.id.textViewEstadoVistaViaje).text = when (viaje.cancelacion) {
            1 -> getString(R.string.viaje_estado_cancelado_taxista)
            2 -> getString(R.string.viaje_estado_cancelado_cliente)
            3 -> getString(R.string.viaje_estado_cancelado_admin)
            else -> getString(R.string.viaje_estado_fin)
        }
        val estadoBackground = if (viaje.cancelacion == 0) R.drawable.ovalo_finalizado else R.drawable.ovalo_cancelado
        vista.findViewById<TextView>(R.id.textViewEstadoVistaViaje).setBackgroundResource(estadoBackground)
        vista.findViewById<TextView>(R.id.textViewIDVistaViaje).text = getString(R.string.formato_numero, viaje.id)
        val formatoFecha = SimpleDateFormat(getString(R.string.formato_fecha_dia_hora), Locale.getDefault())
        vista.findViewById<TextView>(R.id.textViewFechaVistaViaje).text = formatoFecha.format(viaje.timestamp)
        val duracionTotal = viaje.duracion
        // Splits the duration into whole minutes and leftover seconds; for example, 125 gives 2
        // minutes and 5 seconds.
        val minutos = (duracionTotal / 60.0).toInt()
        val segundos = (duracionTotal % 60.0).toInt()
        vista.findViewById<TextView>(R.id.textViewDuracionVistaViaje).text = getString(R.string.formato_tiempo_full, minutos, segundos)
        // Divides by 1000 before formatting; for example, 2500 gives 2.5.
        val distanciaTotal = viaje.distancia / 1000.0
        vista.findViewById<TextView>(R.id.textViewDistanciaVistaViaje).text = getString(R.string.formato_distancia, distanciaTotal)
        vista.findViewById<TextView>(R.id.textViewPrecioVistaViaje).text = getString(R.string.formato_dinero, viaje.getCobro())
        // metodoPago starts at 1, so 1 maps to index 0. A value of 0, or one past either array's
        // end, uses the default name and the efectivo icon.
        val indiceMetodoPago = viaje.metodoPago - 1
        // Both arrays are checked because they come from separate resources and may differ in
        // length.
        val metodoPagoValido = indiceMetodoPago in metodoPagoNombres.indices
                && indiceMetodoPago in metodoPagoIDs.indices
        vista.findViewById<TextView>(R.id.textViewMetodoPagoVistaViaje).text =
            if (metodoPagoValido) metodoPagoNombres[indiceMetodoPago] else getString(R.string.metodo_pago_default)
        vista.findViewById<ImageView>(R.id.imageViewMetodoPagoVistaViaje)
            .setImageResource(if (metodoPagoValido) metodoPagoIDs[indiceMetodoPago] else R.drawable.efectivo)
        vista.findViewById<CustomRatingBar>(R.id.ratingBarVistaViaje).setRating(viaje.calificacion.toFloat())
        // Cancelled trips hide both the rating row and the values row.
        val visibleSiFinalizado = if (viaje.cancelacion == 0) View.VISIBLE else View.GONE
        vista.findViewById<LinearLayout>(R.id.contenedorCalificacionVistaViaje).visibility = visibleSiFinalizado
        vista.findViewById<LinearLayout>(R.id.contenedorValoresVistaViaje).visibility = visibleSiFinalizado
        vista.setOnClickListener { gotoDetalles(viaje) }
    }

    private fun gotoDetalles(viaje: Viaje) {
        val intent = Intent(this, DetallesActivity::class.java)
            .putExtra(getString(R.string.parametro_viaje), viaje)
        abrirIntent(intent)
    }

    private fun gotoGanancias() {
        // Passes the range exactly as shown on screen, along with the latest ganancias received,
        // to the earnings screen.
        val fecha = findViewById<TextView>(R.id.textViewFechaHistorial).text.toString()
        val intent = Intent(this, GananciasActivity::class.java)
            .putExtra(getString(R.string.parametro_ganancias), ganancias)
            .putExtra(getString(R.string.parametro_fecha), fecha)
        abrirIntent(intent)
    }

    /**
     * The list fragment calls this to fill each row, and only Viaje items under the "viajes" tag
     * are bound.
     */
    override fun onViewBinded(tag: String, view: View, item: Parcelable?) {
        if (tag == "viajes" && item is Viaje)
            iniciarVistaViaje(view, item)
    }

    /**
     * A refresh reloads the current week from its first page.
     */
    override fun onRefresh(tag: String) {
        if (tag == "viajes")
            descargarHistorial(true)
    }

    /**
     * Reaching the end of the list loads the next page and adds it after the rows already shown.
     */
    override fun onEndReached(tag: String) {
        if (tag == "viajes")
            descargarHistorial(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the request helper once the activity is destroyed.
        mRequestUtility.finish()
    }
}
