/*
 * Checks GetDireccionFromName against a Geocoder whose bounded, listener-based name search is
 * replaced by ServicioGeocoder. The replacement answers at once with up to max made-up addresses,
 * or with an error for the name "sin servicio", and it stores the four bounds it received in a
 * companion field. Each execute is followed by esperar on the collected results, then by a check
 * of those stored bounds. The collecting lists are synchronized so the callbacks and the test's
 * reads need not share a thread.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.location.Address
import android.location.Geocoder
import android.os.Looper
import java.util.Collections
import java.util.Locale
import mx.com.melmenia.funciones.direccion.GetDireccionFromName
import mx.com.melmenia.funciones.interfaces.OnDireccionCreateListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Config(shadows = [GetDireccionFromNameTest.ServicioGeocoder::class])
class GetDireccionFromNameTest : PruebaConServidor() {

    /**
     * El servicio de geocodificación del sistema: ShadowGeocoder no atiende en SDK 35 la búsqueda
     * por nombre síncrona, así que aquí se responde a la petición que Geocoder le hace.
     */
    @Implements(Geocoder::class)
    class ServicioGeocoder {
        /**
         * Replaces the Geocoder overload that takes lower-left latitude and longitude, then
         * upper-right latitude and longitude, plus a GeocodeListener.
         */
        @Implementation
        fun getFromLocationName(nombre: String, max: Int, abajo: Double, izquierda: Double, arriba: Double,
                                derecha: Double, listener: Geocoder.GeocodeListener) {
            limites = listOf(abajo, izquierda, arriba, derecha)
            if (nombre == "sin servicio") listener.onError("sin servicio")
            else listener.onGeocode(List(5) { Address(Locale.getDefault()).apply { featureName = "$nombre $it" } }.take(max))
        }
        /**
         * Static, so it keeps the bounds of the latest call; each assertion reads it right after
         * its own execute.
         */
        companion object { var limites: List<Double>? = null }
    }

    @Test
    fun geocodificaConYSinLimitesOReportaElError() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val direcciones = Collections.synchronizedList(mutableListOf<String>())
        val errores = Collections.synchronizedList(mutableListOf<Pair<String?, Boolean>>())
        val listener = object : OnDireccionCreateListener {
            override fun onSuccess(direcciones2: List<Address>) { direcciones += direcciones2.map { it.featureName } }
            override fun onError(e: Exception?) { errores += e?.message to (Looper.myLooper() == Looper.getMainLooper()) }
        }
        val geocoder = Geocoder(activity)

        GetDireccionFromName(2, geocoder, null, listener).execute("Zócalo")
        esperar { direcciones.size == 2 }
        assertEquals(listOf("Zócalo 0", "Zócalo 1"), direcciones)
        // With null bounds the search still goes through the bounded overload, with all four
        // limits at zero.
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0), ServicioGeocoder.limites)

        val bounds = GetDireccionFromName.Bounds(izquierda = -99.3, arriba = 19.6, derecha = -98.9, abajo = 19.2)
        GetDireccionFromName(1, geocoder, bounds, listener).execute("Reforma")
        esperar { direcciones.size == 3 }
        assertEquals("Reforma 0", direcciones.last())
        assertEquals(listOf(19.2, -99.3, 19.6, -98.9), ServicioGeocoder.limites)

        // El error del servicio llega al listener una vez, en el hilo principal
        GetDireccionFromName(1, geocoder, bounds, listener).execute("sin servicio")
        esperar { errores.isNotEmpty() }
        // Running the main looper's queue first lets any second, queued error delivery show before
        // exactly one is asserted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("sin servicio" to true), errores)
    }
}
