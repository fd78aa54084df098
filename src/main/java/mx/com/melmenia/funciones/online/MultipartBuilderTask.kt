package mx.com.melmenia.funciones.online

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.AsyncTask
import com.android.volley.Request.Method
import java.io.ByteArrayOutputStream
import mx.com.melmenia.funciones.interfaces.OnMultipartBuildedListener
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Clase para generar en segundo plano un objeto REQUEST que represente una petición HTTP multipart/form-data.
 * Al terminar, la petición se entrega a través de OnMultipartBuildedListener.onCompleted()
 */
class MultipartBuilderTask(private val url: String, private val metodo: Int, private val token: String, private val dataParams: JSONObject?, private val dataParts: Array<DataPart>, private val listener: OnMultipartBuildedListener?): AsyncTask<Void, Void, Request>() {

    /**
     * Runs off the main thread. Image parts are decoded, resized and re-encoded here, so this can
     * take time for large inputs.
     */
    override fun doInBackground(vararg params: Void?): Request {
        // 1) CREAR EL CUERPO PRINCIPAL DE LA PETICION
        //---------------------------------------------
        val entityBuilder = MultipartBody.Builder()
        entityBuilder.setType(MultipartBody.FORM)

        // 2) AÑADIR LOS PARAMETROS AL CUERPO
        //---------------------------------------------
        if(dataParams != null){
            val keys : Iterator<String> = dataParams.keys()
            while(keys.hasNext()) {
                val key  = keys.next()
                // Each value is sent as its toString() text. A nested object or array goes as its
                // JSON text, and JSONObject.NULL goes as "null".
                entityBuilder.addFormDataPart(key, dataParams.get(key).toString())
            }
        }

        // 3) AÑADIR LOS ARCHIVOS AL CUERPO
        //---------------------------------------------
        for (item in dataParts) {
            var contentFile = comprimirArchivo (item.content, item.type)
            // If the type string cannot be parsed, the media type is null and the part is sent
            // without its own Content-Type.
            val body: RequestBody = contentFile.toRequestBody(item.type.toMediaTypeOrNull(), 0, contentFile.size)
            entityBuilder.addFormDataPart(item.key, item.fileName, body)
        }

        // 4) CONSTRUIR LA PETICION
        //---------------------------------------------
        // 1 = POST, 2 = PUT, 3 = DELETE, 7 = PATCH; cualquier otro valor se envía como POST
        val requestBody: RequestBody = entityBuilder.build()
        // POST is set first so any metodo not matched below stays POST; the cases then replace it.
        val builder: Request.Builder = Request.Builder().url(url).post(requestBody)
        when (metodo) {
            Method.POST -> builder.post(requestBody)
            Method.PUT -> builder.put(requestBody)
            Method.DELETE -> builder.delete(requestBody)
            Method.PATCH -> builder.patch(requestBody)
        }

        if (token.isNotBlank()) {
            // Sent only when the token has a non-whitespace character.
            builder.header("authorization", "Bearer $token")
        }

        return builder.build()
    }

    /**
     * Método que es invocado cuando el hilo en segundo plano ha terminado la creación de la petición HTTP
     * @param result Petición HTTP construida
     */
    override fun onPostExecute(result: Request) {
        // Runs on the main thread. With no listener, the built request is dropped.
        this.listener?.onCompleted(result)
    }

    /**
     * Método para comprimir un documento si es imagen
     * @param data Arreglo de bytes a comprimir
     * @param tipo Tipo de archivo
     */
    private fun comprimirArchivo(data: ByteArray, tipo: String): ByteArray {
        // Only types starting with "image" with non-empty, decodable data are re-encoded; anything
        // else is returned as is.
        return if (tipo.startsWith("image") && data.isNotEmpty()) {
            // 1) Decodificar la imagen original; si no es un mapa de bits se envía como está
            val originalImage = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return data

            // 2) Verificar orientación y rotar si es necesario
            val rotatedImage = if (originalImage.width > originalImage.height) {
                val matrix = Matrix()
                matrix.postRotate(90f)
                Bitmap.createBitmap(originalImage, 0, 0, originalImage.width, originalImage.height, matrix, true)
            } else {
                originalImage
            }

            // 3) Ajustar el tamaño de la imagen antes de comprimir
            val maxWidth = 240  // Ancho de la imagen escalada
            val maxHeight = 320 // Alto de la imagen escalada
            // Forced to exactly 240x320 whatever the source's aspect ratio, so other ratios are
            // stretched.
            val scaledImage = Bitmap.createScaledBitmap(rotatedImage, maxWidth, maxHeight, true)

            // 4) Comprimir la imagen progresivamente si es demasiado grande;
            //    si la calidad baja de 10 se regresa un arreglo vacío
            var quality = 90
            var compressedData = ByteArrayOutputStream()
            // The first pass uses quality 100; the loop only runs if that result is over 1 MB.
            scaledImage.compress(Bitmap.CompressFormat.JPEG, 100, compressedData)
            var imageBytes = compressedData.toByteArray()

            val maxFileSize = 1_048_576 // 1 MB
            while (imageBytes.size > maxFileSize) {
                compressedData = ByteArrayOutputStream()
                scaledImage.compress(Bitmap.CompressFormat.JPEG, quality, compressedData)
                quality -= 10
                // Passes go 90, 80, … 10. After the pass at 10, quality becomes 0, the result is
                // replaced by an empty array, and the loop ends.
                imageBytes = if (quality < 10) ByteArray(0) else compressedData.toByteArray()
            }

            imageBytes
        } else {
            data // No es imagen, devolver los datos como están
        }
    }
}
