/*
 * Sends a multipart PUT through RequestUtility to a MockWebServer and checks both what arrives and
 * what reaches the OnRequestCompletedListener. The two queued responses answer the two ejecutar
 * calls in order. First a body with an id that onSuccess records, then a 413 whose type onError
 * receives once 413 is listed in erroresEspeciales. The received body is split with OkHttp's
 * MultipartReader, and each part is keyed by its Content-Disposition header.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.android.volley.Request
import java.io.File
import mx.com.melmenia.funciones.interfaces.OnRequestCompletedListener
import mx.com.melmenia.funciones.online.DataPart
import mx.com.melmenia.funciones.online.RequestUtility
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowBitmapFactory

class SubirArchivosTest : PruebaConServidor() {

    /** El servicio que recibe los archivos: la app no tiene uno propio. */
    private val receptor = MockWebServer()

    @After
    fun detenerReceptor() = receptor.shutdown()

    @Test
    fun enviaLasPartesComoMultipartYEntregaLaRespuesta() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        receptor.enqueue(MockResponse().setBody("""{"id":5}"""))
        receptor.enqueue(MockResponse().setResponseCode(413).setBody("""{"type":"Archivo/Grande"}"""))
        // Successes are added as Int and errors as the listener's Pair, in arrival order.
        val respuestas = mutableListOf<Any?>()
        val listener = object : OnRequestCompletedListener {
            override fun onSuccess(data: JSONObject) { respuestas += data.getInt("id") }
            override fun onError(error: Pair<Int?, String?>?) { respuestas += error }
        }
        val requestUtility = RequestUtility(activity)
        val peticion = requestUtility.crearPeticion(receptor.url("/archivos").toString(), requiereToken = false, usarBase = false)
        peticion.metodo = Request.Method.PUT
        // The JSON params are expected to travel as a plain form field, "viaje" with value "7".
        peticion.params = JSONObject().put("viaje", 7)
        val nota = File(activity.cacheDir, "nota.txt").apply { writeText("hola") }
        peticion.dataParts = arrayOf(
            DataPart("nota", nota),
            DataPart("foto", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)),
            DataPart("bytes", "b.bin", byteArrayOf(1, 2, 3), "application/octet-stream"),
            DataPart("ilegible", "x.jpg", byteArrayOf(4, 5, 6), "image/jpg"))
        // Como en un dispositivo, lo que no es una imagen no se decodifica
        ShadowBitmapFactory.setAllowInvalidImageData(false)

        requestUtility.ejecutar(peticion, listener)
        esperar { respuestas.isNotEmpty() }
        assertEquals(listOf(5), respuestas)
        val recibida = receptor.takeRequest()
        assertEquals("PUT", recibida.method)
        // The boundary is taken from the request's own Content-Type header, as MultipartReader
        // needs it to split the body.
        val reader = MultipartReader(recibida.body, recibida.getHeader("Content-Type")!!.substringAfter("boundary="))
        // The sequence ends when nextPart returns null. associate would keep only the last part if
        // two had the same header.
        val partes = generateSequence { reader.nextPart() }.associate { parte ->
            val nombre = parte.headers["Content-Disposition"]!!
            nombre to Pair(parte.headers["Content-Type"], parte.body.readByteArray())
        }
        assertEquals("7", String(partes.getValue("form-data; name=\"viaje\"").second))
        // The .txt file is expected to be sent as text/plain with its contents unchanged.
        assertEquals(Pair("text/plain", "hola"), partes.getValue("form-data; name=\"nota\"; filename=\"nota.txt\"").let { it.first to String(it.second) })
        assertArrayEquals(byteArrayOf(1, 2, 3), partes.getValue("form-data; name=\"bytes\"; filename=\"b.bin\"").second)
        // Bytes that do not decode as an image are sent as given, even though their type says
        // image/jpg.
        assertArrayEquals(byteArrayOf(4, 5, 6), partes.getValue("form-data; name=\"ilegible\"; filename=\"x.jpg\"").second)
        // La foto apaisada se gira y se reduce a 240x320 antes de enviarse
        val foto = partes.entries.single { it.key.contains("name=\"foto\"") }.value
        assertEquals("image/jpg", foto.first)
        val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(foto.second, 0, foto.second.size, opciones)
        // 240×320 is the rotated 480×640 image at half size.
        assertEquals(240 to 320, opciones.outWidth to opciones.outHeight)

        // Una respuesta de error también llega al listener
        peticion.erroresEspeciales = arrayOf(Pair(413, null))
        requestUtility.ejecutar(peticion, listener)
        esperar { respuestas.size == 2 }
        // With 413 listed, the response's "type" reaches onError together with the code.
        assertEquals(Pair(413, "Archivo/Grande"), respuestas[1])
        // Exactly two requests arrived, one for each ejecutar call.
        assertEquals(2, receptor.requestCount)
    }
}
