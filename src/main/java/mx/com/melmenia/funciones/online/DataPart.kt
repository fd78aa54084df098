package mx.com.melmenia.funciones.online

import android.graphics.Bitmap
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Cada objeto de esta clase será tratado como un archivo dentro de la petición multipart/form-data
 */
class DataPart {
    /**
     * Holds the whole file in memory; it is sent as given, except image types, which
     * MultipartBuilderTask re-encodes first.
     */
    val content: ByteArray
    val key: String
    val fileName: String
    val type: String;

    /**
     * Constructor por defecto
     */
    constructor() {
        // Empty key, name, type and content, so this part carries no data.
        key = ""
        fileName = ""
        type = ""
        content = ByteArray(0)
    }

    /**
     * Constructor para crear un DATAPART desde un archivo
     * @param key Clave asociada a este archivo. Ayudará a identificar el archivo desde el servicio
     * @param file Archivo que se incluira en la petición
     */
    constructor(key: String, file: File) {
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.path)
        // Falls back to "image/jpg" when the path has no extension or the extension maps to no
        // known MIME type.
        type = if (extension != null) MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "image/jpg" else "image/jpg"

        this.key = key
        fileName = file.name

        val baos = ByteArrayOutputStream()
        val inputStream = FileInputStream(file)
        // Copies the file in 1 KB chunks until read() returns -1, so all of it ends up in memory.
        var data = ByteArray(1024)
        var count = inputStream.read(data)
        while (count != -1) {
            baos.write(data, 0, count)
            count = inputStream.read(data)
        }
        inputStream.close()
        content = baos.toByteArray()
    }

    /**
     * Constructor para crear un DATAPART desde una imagen bitmap
     * @param key Clave asociada a este archivo. Ayudará a identificar el archivo desde el servicio
     * @param data Imagen que se incluira en la petición
     */
    constructor(key: String, data : Bitmap?){
        type = "image/jpg"

        this.key = key
        // The name is built from the current local time to the second, so two bitmaps taken in the
        // same second get the same name.
        fileName = "JPEG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()) + "_bitmap" + ".jpg"

        // A null bitmap gives empty content, which MultipartBuilderTask passes through unchanged.
        content = if(data == null){
            ByteArray(0)
        }
        else {
            val baos = ByteArrayOutputStream()
            data.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            baos.toByteArray()
        }

    }

    /**
     * Constructor para crear un DATAPART desde un arreglo de bytes
     * @param key Clave asociada a este archivo. Ayudará a identificar el archivo desde el servicio
     * @param fileName Nombre del archivo
     * @param data Contenido del archivo
     * @param mimeType Tipo MIME del archivo
     */
    constructor(key: String, fileName: String, data: ByteArray, mimeType: String = "image/jpg") {
        this.key = key
        type = mimeType
        this.fileName = fileName
        // Keeps the caller's array without copying it, so later changes to that array show up
        // here.
        content = data
    }

    override fun toString(): String {
        // Logs only the content length, not the bytes.
        return "{key: $key, type: $type, filename: $fileName, content: ${content.size}}"
    }
}
