/*
 * Seeds trips and odometer charges in Servidor, opens HistorialActivity from MainActivity's
 * drawer, and checks the week view and the GananciasActivity and DetallesActivity screens it leads
 * to. Expected weeks and times are computed on the test side from lunes, the Monday of the current
 * local week. Labels and trip times therefore move with today's date and the default time zone;
 * two tests change that zone and restore it in finally. Screens are read through small helpers:
 * filas flattens each visible row's texts, and siguiente follows the intent an activity just
 * started. Results load asynchronously, so each check on the list or totals is first passed to
 * esperar as a condition.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import mx.com.melmenia.vistas.CustomRatingBar
import mx.com.melmenia.wiicabparataxistas2.clases.Chofer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import servidor.Servidor

/** History, earnings and trip details, each opened the way the driver opens it, from MainActivity's drawer on. */
class HistorialActivityTest : PruebaConServidor() {

    /**
     * Recomputed on every read, so it follows the default zone in force at that moment;
     * previousOrSame keeps today when today is Monday.
     */
    private val lunes get() = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    /** Epoch ms of day dia (0 = Monday) of this week, or semanas weeks away, at hh:mm local time. */
    private fun dia(dia: Long, hh: Int = 12, mm: Int = 0, semanas: Long = 0) =
        lunes.plusWeeks(semanas).plusDays(dia).atTime(hh, mm).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * The label the history header must show, in the form "Del <d MMM> al <d MMM> de <year>"; the
     * year comes from Sunday, so a week across New Year shows the later year.
     */
    private fun etiqueta(semanas: Long): String {
        val formato = SimpleDateFormat("d MMM", Locale.getDefault())
        val desde = lunes.plusWeeks(semanas)
        val hasta = desde.plusDays(6)
        // Formats the local midnight of a date, so the printed day is the calendar day in whatever
        // zone is set.
        fun d(x: LocalDate) = formato.format(Date.from(x.atStartOfDay(ZoneId.systemDefault()).toInstant()))
        return "Del ${d(desde)} al ${d(hasta)} de ${hasta.year}"
    }

    /**
     * Saves a session, builds a Chofer from Servidor's driver JSON, hands it to MainActivity under
     * parametro_mis_datos, and fires the drawer's nav_historial item; HistorialActivity is then
     * built from the intent that started.
     */
    private fun abrirHistorial(): HistorialActivity {
        guardarSesion()
        val chofer = Chofer(Servidor.chofer().json(0), app.resources)
        val datos = Intent(app, MainActivity::class.java).putExtra(app.getString(R.string.parametro_mis_datos), chofer)
        val main = Robolectric.buildActivity(MainActivity::class.java, datos).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view_main).menu.performIdentifierAction(R.id.nav_historial, 0)
        return siguiente(main, HistorialActivity::class.java)
    }

    /** Opens the activity that a started, as the system would. */
    private fun <T : Activity> siguiente(a: Activity, clase: Class<T>): T {
        // nextStartedActivity pops the recorded intent, so each start can be followed once; the
        // class-name check makes a wrong destination fail here.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(clase.name, intent.component?.className)
        return Robolectric.buildActivity(clase, intent).setup().get()
    }

    private fun Activity.texto(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.pulsar(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.lista() = findViewById<RecyclerView>(R.id.vistaLista)
    private fun Activity.calificacion(id: Int) = findViewById<CustomRatingBar>(id).getRating()

    /** The rows on screen, each as its shown texts joined by " | ". */
    private fun Activity.filas() = lista().let { l ->
        (0 until if (l.isShown) l.childCount else 0).map { textos(l.getChildAt(it)).joinToString(" | ") }
    }

    /**
     * Recursive: hidden views and everything under them give nothing, and empty TextViews are
     * dropped, so a row's joined string lists only the fields that row shows.
     */
    private fun textos(v: View): List<String> = when {
        !v.isShown -> listOf()
        v is TextView -> listOfNotNull(v.text.toString().takeIf { it.isNotEmpty() })
        v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun historialMuestraLaSemanaSusViajesYSusGanancias() {
        // Last week's Wednesday; the two trips below are both this Monday, and the one at 9:05
        // must come before the one at 8:30.
        val pasado = Servidor.agregarViaje(creado = dia(2, semanas = -1), costo = 60.0, metodoPago = 2)
        Servidor.agregarViaje(creado = dia(0, 9, 5), costo = 120.0, metodoPago = 2, distancia = 2500.0,
            duracion = 125.0, calificacion = 4.0)
        // A cancelled trip shows only its state, id and date in its row, as the second expected
        // string shows.
        Servidor.agregarViaje(creado = dia(0, 8, 30), cancelacion = 2, estado = 3)
        val historial = abrirHistorial()
        assertEquals(etiqueta(0), historial.texto(R.id.textViewFechaHistorial))
        // Card trips are collected by the company: 120 less its 10 % is owed to the driver.
        esperar { historial.filas().size == 2 && historial.texto(R.id.textViewGananciasHistorial) == "$108.00" }
        val fecha = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        assertEquals(listOf(
            "Finalizado | #2 | ${fecha.format(dia(0, 9, 5))} | 2 min 05 s | 2.50 km | Tarjeta | $120.00 | Calificación",
            "Cancelado por el cliente | #3 | ${fecha.format(dia(0, 8, 30))}"), historial.filas())
        // The rating bar keeps the trip's calificacion of 4.
        assertEquals(4f, historial.lista().getChildAt(0).findViewById<CustomRatingBar>(R.id.ratingBarVistaViaje).getRating())

        historial.pulsar(R.id.imageViewRegresarHistorial)
        assertEquals(etiqueta(-1), historial.texto(R.id.textViewFechaHistorial))
        // Last week holds only the 60 card trip, and 60 less 10 % is 54.
        esperar { historial.filas().size == 1 && historial.texto(R.id.textViewGananciasHistorial) == "$54.00" }
        // Field 1 of a split row is the "#id" text.
        assertEquals("#${pasado.id}", historial.filas()[0].split(" | ")[1])

        historial.pulsar(R.id.imageViewAvanzarHistorial)
        esperar { historial.filas().size == 2 && historial.texto(R.id.textViewGananciasHistorial) == "$108.00" }
        historial.pulsar(R.id.imageViewAvanzarHistorial)
        assertEquals(etiqueta(1), historial.texto(R.id.textViewFechaHistorial))
        // An empty week hides the list, so filas returns nothing, and the frame shows just the
        // empty-week message.
        esperar { historial.filas().isEmpty() && historial.texto(R.id.textViewGananciasHistorial) == "$0.00" }
        assertEquals(listOf("No hay viajes en esta semana"), textos(historial.findViewById(R.id.frameHistorial)))

        historial.pulsar(R.id.imageViewRegresarHistorial)
        esperar { historial.filas().size == 2 }
        // The second row is the cancelled trip, so the details must open for #3.
        historial.lista().getChildAt(1).performClick()
        assertEquals("#3", siguiente(historial, DetallesActivity::class.java).texto(R.id.textViewIDDetalles))
    }

    @Test
    fun gananciasMuestraElDesgloseDeLaSemana() {
        Servidor.agregarViaje(costo = 80.0, costoFinal = 100.0)
        Servidor.agregarViaje(costo = 200.0, metodoPago = 2)
        Servidor.agregarOdometro(costo = 50.0)
        val historial = abrirHistorial()
        esperar { historial.texto(R.id.textViewGananciasHistorial) == "$165.00" }
        historial.pulsar(R.id.botonGananciasHistorial)
        val ganancias = siguiente(historial, GananciasActivity::class.java)
        val vistas = listOf(R.id.textViewFechaGanancias, R.id.textViewTotalGanancias, R.id.textViewPagoEfectivoGanancias,
            R.id.textViewPagoTarjetaGanancias, R.id.textViewPagoOdometroGanancias, R.id.textViewPagoComisionGanancias,
            R.id.textViewPagoOtrosGanancias, R.id.textViewPagoTotalGanancias)
        // One expected text per view, in order: week label, total, cash, card, odometer,
        // commission, other, total paid; additions carry "+ " and deductions "- ".
        assertEquals(listOf(etiqueta(0), "$165.00", "$100.00", "+ $200.00", "- $50.00", "- $35.00", "- $0.00", "+ $165.00"),
            vistas.map { ganancias.texto(it) })
        // A positive total is drawn in colorVerde; the negative and zero cases are checked in the
        // test further down.
        assertEquals(ContextCompat.getColor(app, R.color.colorVerde),
            ganancias.findViewById<TextView>(R.id.textViewPagoTotalGanancias).currentTextColor)
    }

    @Test
    fun detallesMuestraElViajeAlMomentoYLuegoLaCopiaDelServidor() {
        val viaje = Servidor.agregarViaje(costo = 85.0, costoFinal = 97.5)
        val historial = abrirHistorial()
        esperar { historial.filas().size == 1 }
        historial.lista().getChildAt(0).performClick()
        // Changed after the row is clicked, so only a copy fetched later from Servidor can carry
        // the 3.
        viaje.calificacionChofer = 3.0
        val vistas = listOf(R.id.textViewEstadoDetalles, R.id.textViewIDDetalles, R.id.textViewDuracionDetalles,
            R.id.textViewDistanciaDetalles, R.id.textViewPrecioDetalles, R.id.textViewMetodoPagoDetalles,
            R.id.textViewOrigenDetalles, R.id.textViewClienteDetalles, R.id.textViewPagoTotalDetalles)
        // While this lock is held the backend stand-in answers nothing: only the trip passed in can show.
        val detalles = synchronized(Servidor) {
            siguiente(historial, DetallesActivity::class.java).also {
                // At first the total-paid view is empty and the rating is 5, both from the trip
                // handed over; the server copy later fills the receipt and the rating.
                assertEquals(listOf("Finalizado", "#1", "15 min 00 s", "4.20 km", "$97.50", "Efectivo",
                    "Av. Juárez 10, Centro 06000 Cuauhtémoc CDMX", "Ana Torres", ""), vistas.map { id -> it.texto(id) })
                assertEquals(5f, it.calificacion(R.id.ratingBarViajeDetalles))
            }
        }
        // The rating turning to 3 proves the details reloaded from the server copy.
        esperar { detalles.calificacion(R.id.ratingBarViajeDetalles) == 3f }
        val recibo = listOf(R.id.textViewPagoBanderazoDetalles, R.id.textViewPagoDistanciaDetalles,
            R.id.textViewPagoDuracionDetalles, R.id.textViewPagoTotalDetalles)
        // These receipt figures and the shown receipt container come only after that reload.
        assertEquals(listOf("$13.00", "$8.00", "$2.00", "$97.50"), recibo.map { detalles.texto(it) })
        assertEquals(View.VISIBLE, detalles.findViewById<View>(R.id.contenedorReciboDetalles).visibility)
    }

    @Test
    fun detallesDeUnViajeCanceladoDicenQuienYOcultanClienteInformacionYRecibo() {
        val viaje = Servidor.agregarViaje(estado = 4, cancelacion = 1)
        val historial = abrirHistorial()
        esperar { historial.filas().size == 1 }
        historial.lista().getChildAt(0).performClick()
        // The server's copy now says the admin cancelled it.
        viaje.cancelacion = 3
        val detalles = siguiente(historial, DetallesActivity::class.java)
        // The state text follows the server copy's cancelacion 3, not the cancelacion 1 the row
        // was opened with.
        esperar { detalles.texto(R.id.textViewEstadoDetalles) == "Cancelado por administración" }
        val ocultas = listOf(R.id.contenedorClienteDetalles, R.id.contenedorExtraInfoDetalles, R.id.contenedorReciboDetalles)
        // For a cancelled trip, the client, extra info and receipt containers must all be GONE.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), ocultas.map { detalles.findViewById<View>(it).visibility })
    }

    @Test
    fun elTotalDeGananciasLlevaElSignoYElColorDeSuValor() {
        // Only cash: the driver keeps it and owes the company its 10 %.
        Servidor.agregarViaje(costo = 100.0)
        val historial = abrirHistorial()
        esperar { historial.texto(R.id.textViewGananciasHistorial) == "$-10.00" }
        historial.pulsar(R.id.botonGananciasHistorial)
        val negativa = siguiente(historial, GananciasActivity::class.java).findViewById<TextView>(R.id.textViewPagoTotalGanancias)
        // Next week is empty, so its total is 0 and gets colorGrisFuerte, against colorRojo for
        // the negative week.
        historial.pulsar(R.id.imageViewAvanzarHistorial)
        esperar { historial.texto(R.id.textViewGananciasHistorial) == "$0.00" }
        historial.pulsar(R.id.botonGananciasHistorial)
        val cero = siguiente(historial, GananciasActivity::class.java).findViewById<TextView>(R.id.textViewPagoTotalGanancias)
        assertEquals(listOf("- $10.00", "$0.00"), listOf(negativa.text.toString(), cero.text.toString()))
        assertEquals(listOf(R.color.colorRojo, R.color.colorGrisFuerte).map { ContextCompat.getColor(app, it) },
            listOf(negativa.currentTextColor, cero.currentTextColor))
    }

    @Test
    fun laSemanaVaDelLunesALas0AlDomingoALas2359EnHoraLocal() {
        // Kept so finally can put the default zone back; otherwise every later test would run in
        // the zone set here.
        val zona = TimeZone.getDefault()
        // Six hours behind UTC, so the dates sent must be turned to UTC for the week to match.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"))
        try {
            // One millisecond before this Monday at 00:00 and next Monday at 00:00 fall outside
            // the week; the trips at the two edges fall inside and are listed newest first.
            Servidor.agregarViaje(creado = dia(0, 0, 0) - 1)
            val primero = Servidor.agregarViaje(creado = dia(0, 0, 0))
            val ultimo = Servidor.agregarViaje(creado = dia(7, 0, 0) - 1)
            Servidor.agregarViaje(creado = dia(7, 0, 0))
            val historial = abrirHistorial()
            assertEquals(etiqueta(0), historial.texto(R.id.textViewFechaHistorial))
            esperar { historial.filas().size == 2 }
            assertEquals(listOf("#${ultimo.id}", "#${primero.id}"), historial.filas().map { it.split(" | ")[1] })
        } finally {
            TimeZone.setDefault(zona)
        }
    }

    @Test
    fun lasFlechasCruzanElCambioDeHorarioSinMoverLunesNiDomingo() {
        val zona = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"))
        try {
            // Back to the first week whose Monday has another UTC offset than this one's, and one more.
            val desfase = { semanas: Long -> ZoneId.systemDefault().rules.getOffset(lunes.plusWeeks(semanas).atStartOfDay()) }
            // Searches up to 53 weeks back for the first Monday with a different UTC offset; first
            // throws if there is none in that span.
            val cambio = (1L..53L).first { desfase(-it) != desfase(0) }
            val historial = abrirHistorial()
            // Stepping back to one week past that change checks that each arrow press lands on the
            // calendar week's Monday-to-Sunday label on both sides of the shift.
            for (semanas in 1..cambio + 1) {
                historial.pulsar(R.id.imageViewRegresarHistorial)
                assertEquals(etiqueta(-semanas), historial.texto(R.id.textViewFechaHistorial))
            }
        } finally {
            TimeZone.setDefault(zona)
        }
    }

    @Test
    fun alLlegarAlFinalDeLaListaSePideLaSiguientePagina() {
        // Twelve trips at 8:00 to 8:11 on Monday, so ids 1 to 12 and #12 newest.
        repeat(12) { Servidor.agregarViaje(creado = dia(0, 8, it)) }
        val historial = abrirHistorial()
        val lista = historial.lista()
        // The first page holds 10 trips, and rows must exist before they can be read.
        esperar { lista.adapter?.itemCount == 10 && lista.childCount > 0 }
        assertEquals("#12", historial.filas()[0].split(" | ")[1])
        // Scrolling far past the end reaches the last row, which must ask for the next page,
        // bringing the count to 12.
        lista.scrollBy(0, 100_000)
        esperar { lista.adapter?.itemCount == 12 }
        lista.scrollBy(0, 100_000)
        // The second scroll and idle bring the last, oldest row, #1, on screen.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("#1", historial.filas().last().split(" | ")[1])
    }

    @Test
    fun elMetodoDePagoSeBuscaPorSuNumeroYUnoDesconocidoSeMuestraComoEfectivo() {
        // Only cash (1) charges costoFinal; card (2) and any other charge the quoted cost.
        Servidor.agregarViaje(creado = dia(0, 9), costo = 120.0, costoFinal = 150.0, metodoPago = 2)
        // Method 3 is unknown, so both its label and its icon fall back to cash, yet, per the rule
        // above, it charges the quoted 60.
        Servidor.agregarViaje(creado = dia(0, 8), costo = 60.0, costoFinal = 70.0, metodoPago = 3)
        val historial = abrirHistorial()
        esperar { historial.filas().size == 2 }
        val filas = (0 until 2).map { historial.lista().getChildAt(it) }
        assertEquals(listOf("Tarjeta $120.00", "Efectivo $60.00"), filas.map {
            it.findViewById<TextView>(R.id.textViewMetodoPagoVistaViaje).text.toString() + " " +
                it.findViewById<TextView>(R.id.textViewPrecioVistaViaje).text
        })
        assertEquals(listOf(R.drawable.tarjeta, R.drawable.efectivo), filas.map {
            // createdFromResId tells which drawable resource each icon was loaded from.
            shadowOf(it.findViewById<ImageView>(R.id.imageViewMetodoPagoVistaViaje).drawable).createdFromResId
        })
    }
}
