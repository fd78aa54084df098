/*
 * Checks the custom views from mx.com.melmenia.vistas and the trip history list under Robolectric,
 * on top of PruebaConServidor and its in-memory Servidor. Each view is built from an AttributeSet
 * made in code, then measured and laid out by hand with no parent. The tests then feed it
 * synthetic MotionEvents, or draw it on a Canvas whose recorded calls are read back. The last test
 * loads HistorialActivity against Servidor, then replaces its list by hand.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.os.Looper
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import mx.com.melmenia.vistas.CustomRatingBar
import mx.com.melmenia.vistas.LayoutRectangular
import mx.com.melmenia.vistas.Marco
import mx.com.melmenia.vistas.interfaces.OnRatingChangeListener
import mx.com.melmenia.wiicabparataxistas2.clases.Viaje
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadow.api.Shadow
import servidor.Servidor

class VistasTest : PruebaConServidor() {

    /**
     * The LoginActivity only serves as the Context for the views. Because it is lazy, a test that
     * never reads it never builds it.
     */
    private val activity by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }

    /**
     * Each pair is an attribute id and its value in layout-XML text form ("40px", "#FF0000",
     * "true"). The view parses these values as it would from inflated XML.
     */
    private fun atributos(vararg pares: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { pares.forEach { addAttribute(it.first, it.second) } }.build()

    /**
     * y is fixed at 10, which lies inside every bar measured here. downTime, eventTime and
     * metaState are 0.
     */
    private fun tocar(vista: View, accion: Int, x: Float) =
        vista.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, x, 10f, 0))

    @Test
    fun ratingBarCalificaPorPasosAlTocarYArrastrar() {
        // Five stars of 40 px each, a step of 0.5, a minimum of 1 and a starting rating of 2.
        val estrellas = listOf(R.attr.numStars to "5", R.attr.stepSize to "0.5", R.attr.minRate to "1",
            R.attr.rating to "2", R.attr.starWidth to "40px", R.attr.starHeight to "40px")
        val barra = CustomRatingBar(activity, atributos(*estrellas.toTypedArray()))
        // Same setup with isIndicator added, so touches on it must leave the rating at 2.
        val indicador = CustomRatingBar(activity, atributos(*(estrellas + (R.attr.isIndicator to "true")).toTypedArray()))
        val avisos = mutableListOf<Float>()
        for (vista in listOf(barra, indicador)) {
            vista.setOnRatingChangeListenerListener(object : OnRatingChangeListener {
                override fun onRateChanged(currentRating: Float) { avisos += currentRating }
            })
            vista.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Both specs of 0 are UNSPECIFIED, so the bar reports its natural size from the star
            // attributes.
            vista.measure(0, 0)
            vista.layout(0, 0, vista.measuredWidth, vista.measuredHeight)
        }
        // 5 stars × 40 px = 200.
        assertEquals(200, barra.measuredWidth)

        tocar(barra, MotionEvent.ACTION_DOWN, 50f)
        // 50 px over 40 px stars is 1.25 stars, which goes up to the next 0.5 step: 1.5.
        assertEquals(1.5f, barra.getRating())
        tocar(barra, MotionEvent.ACTION_MOVE, 130f)
        tocar(barra, MotionEvent.ACTION_UP, 130f)
        // 130 / 40 = 3.25, raised to 3.5. The UP at the same spot leaves it there.
        assertEquals(3.5f, barra.getRating())
        tocar(barra, MotionEvent.ACTION_DOWN, 5f)
        tocar(barra, MotionEvent.ACTION_UP, 5f)
        // 5 / 40 = 0.125 would step up to 0.5, but minRate lifts it to 1.
        assertEquals(1f, barra.getRating())

        tocar(indicador, MotionEvent.ACTION_DOWN, 130f)
        tocar(indicador, MotionEvent.ACTION_UP, 130f)
        assertEquals(2f, indicador.getRating())
        // One notice per change. The starting rating of 2, the repeated 3.5 on UP and every touch
        // on the indicator send none.
        assertEquals(listOf(1.5f, 3.5f, 1f), avisos)
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun ratingBarMideSegunLaDensidadYSuTamanoFijoYSeTocaTrasSuRelleno() {
        val barra = CustomRatingBar(activity, atributos(R.attr.stepSize to "0.5"))
        barra.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        barra.measure(0, 0)
        // Cinco estrellas de 24 dp, a 1.5 px por dp
        assertEquals(180 to 36, barra.measuredWidth to barra.measuredHeight)

        barra.layoutParams = ViewGroup.LayoutParams(300, 50)
        barra.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY))
        // With EXACTLY specs, the bar takes the given size instead of its natural 180 × 36.
        assertEquals(300 to 50, barra.measuredWidth to barra.measuredHeight)

        // Con 20 px de relleno, 10 px dentro de la segunda estrella son una y media
        barra.setPadding(20, 0, 0, 0)
        barra.layout(0, 0, 300, 50)
        // Even at 300 px wide, the stars stay 36 px, so (66 − 20) / 36 ≈ 1.28 stars, which steps
        // up to 1.5.
        tocar(barra, MotionEvent.ACTION_DOWN, 20f + 36f + 10f)
        assertEquals(1.5f, barra.getRating())
    }

    @Test
    fun layoutRectangularGuardaSuProporcion() {
        val layout = LayoutRectangular(activity, atributos(R.attr.factorAncho to "4", R.attr.factorAlto to "3"))
        layout.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST))
        // The width is fixed at 400, so the height is 400 × 3 / 4 = 300, which fits under the 1000
        // limit.
        assertEquals(400 to 300, layout.measuredWidth to layout.measuredHeight)
        layout.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY))
        // An exact height of 150 wins: the width shrinks to 150 × 4 / 3 = 200 although its spec
        // was exactly 400.
        assertEquals(200 to 150, layout.measuredWidth to layout.measuredHeight)
    }

    @Test
    fun marcoPintaElColorFueraDeSuCirculo() {
        val marco = Marco(activity, atributos(R.attr.colorExterno to "#FF0000", R.attr.colorInterno to "#00000000",
            R.attr.radio to "30px"))
        marco.layout(0, 0, 100, 80)
        val canvas = Canvas(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888))
        marco.draw(canvas)
        val trazo = Shadow.extract<ShadowLegacyCanvas>(canvas)
        val circulo = trazo.getDrawnCircle(0)
        // The circle is centred in the 100 × 80 view, with the radius taken from the attribute.
        assertEquals(listOf(50f, 40f, 30f), listOf(circulo.centerX, circulo.centerY, circulo.radius))
        assertEquals(Color.TRANSPARENT, circulo.paint.color)
        assertEquals(Color.RED, trazo.getDrawnPathPaint(0).color)
        // The transparent circle is the inner colour. The red path uses an inverse fill, so the
        // red covers what lies outside the shape.
        assertEquals(Path.FillType.INVERSE_EVEN_ODD, trazo.getDrawnPath(0).fillType)
    }

    @Test
    fun listaEstablecidaSeMuestraEnteraYYaNoPagina() {
        // 15 trips are more than the first page of 10 that the next wait expects.
        repeat(15) { Servidor.agregarViaje() }
        guardarSesion()
        val historial = Robolectric.buildActivity(HistorialActivity::class.java, Intent()).setup().get()
        val lista = historial.listaViajes
        val refresco = lista.requireView().findViewById<SwipeRefreshLayout>(R.id.contenedorLista)
        // The first load has finished once ten rows show and the spinner has stopped.
        esperar { lista.length() == 10 && !refresco.isRefreshing }

        // These twelve minimal trips, ids 100 to 111, replace what the server gave.
        lista.establecer(List<Parcelable>(12) { Viaje(JSONObject().put("idViaje", 100 + it)) })
        // Runs the pending main-thread work, so the adapter holds the new list before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val recycler = lista.requireView().findViewById<RecyclerView>(R.id.vistaLista)
        assertEquals(View.VISIBLE, recycler.visibility)
        assertEquals(12, recycler.adapter!!.itemCount)
        // Al llegar al final ya no pide otra página
        recycler.scrollBy(0, 100_000)
        // A page request would show the refresh spinner, so it must stay off.
        assertFalse(refresco.isRefreshing)
    }
}
