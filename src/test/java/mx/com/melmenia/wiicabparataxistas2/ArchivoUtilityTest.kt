/*
 * Checks, under Robolectric, how ArchivoUtility.obtenerArchivo turns each kind of Uri into a File
 * for its listener: file Uris, the app's own content Uri, other apps' providers, the system's
 * document Uris and Uris it cannot resolve. Every answer is appended to one list, so
 * archivos.last() is the answer to the latest call, and a null entry marks a Uri that gave no
 * file. The app's own content Uri first needs the read permission. That call answers null and asks
 * with request code 202. The file arrives only once procesarPermiso is called with the grant, as
 * an activity would do from onRequestPermissionsResult.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.Manifest
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File
import mx.com.melmenia.funciones.interfaces.OnArchivoFoundListener
import mx.com.melmenia.funciones.miscelaneos.ArchivoUtility
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ArchivoUtilityTest : PruebaConServidor() {

    /** Proveedor de otra app (galería, descargas): expone la ruta de cada fila en _data. */
    class ProveedorAjeno : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf("/datos/" + (args?.first() ?: uri.lastPathSegment))) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, args: Array<String>?) = 0
    }

    @Test
    fun entregaElArchivoDeCadaTipoDeUri() {
        // ArchivoUtility needs a live activity to request permissions; setup() creates, starts and
        // resumes LoginActivity.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Nulls are kept as well, so an assertion can tell a null answer from no answer at all.
        val archivos = mutableListOf<File?>()
        val listener = object : OnArchivoFoundListener { override fun onArchivoFound(archivo: File?) { archivos += archivo } }
        val utilidad = ArchivoUtility(activity)

        // A file scheme Uri already holds the path, so the same path comes back unchanged.
        utilidad.obtenerArchivo(Uri.fromFile(File("/sdcard/recibo.pdf")), listener)
        assertEquals(File("/sdcard/recibo.pdf"), archivos.last())

        // El proveedor de la app sin permiso de lectura: se pide y sigue al concederlo
        // (como el Uri que da su FileProvider a una foto de FotoUtility, guardada en Pictures)
        val foto = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "JPEG_1.jpg")
        // The authority comes from R.string.authority and the fotos/ path maps into the Pictures
        // folder under getExternalFilesDir, which is where foto points.
        utilidad.obtenerArchivo(Uri.parse("content://${activity.getString(R.string.authority)}/fotos/JPEG_1.jpg"), listener)
        // The last entry was the /sdcard file, so a null here means this call did answer, with
        // null.
        assertEquals(null, archivos.last())
        assertEquals(202, shadowOf(activity).lastRequestedPermission.requestCode)
        responderPermiso(activity, Manifest.permission.READ_EXTERNAL_STORAGE, true)
        // Granting in the shadow is not enough on its own; the utility goes on only when its
        // result handler gets request code 202 with a grant.
        utilidad.procesarPermiso(202, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(foto, archivos.last())

        // Otros proveedores: la ruta sale de su columna _data
        Robolectric.buildContentProvider(ProveedorAjeno::class.java).create("otra.app")
        // The media documents case below resolves through the "media" authority, so /datos/42
        // comes from this provider.
        Robolectric.buildContentProvider(ProveedorAjeno::class.java).create("media")
        utilidad.obtenerArchivo(Uri.parse("content://otra.app/archivos/9"), listener)
        assertEquals(File("/datos/9"), archivos.last())

        // Uris de documento de los proveedores de documentos del sistema
        for (autoridad in listOf("com.android.externalstorage.documents", "com.android.providers.media.documents",
                "com.android.providers.downloads.documents")) {
            val componente = ComponentName("com.android.documentos", autoridad)
            // Each authority is registered as a provider with the
            // DocumentsContract.PROVIDER_INTERFACE filter, so DocumentsContract treats Uris built
            // for it as document Uris.
            shadowOf(activity.packageManager).addOrUpdateProvider(ProviderInfo().apply {
                packageName = componente.packageName; name = autoridad; authority = autoridad })
            shadowOf(activity.packageManager).addIntentFilterForProvider(componente, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        }
        val documento = { autoridad: String, id: String -> DocumentsContract.buildDocumentUri(autoridad, id) }
        // A "primary:" document id maps to a path under the external storage directory:
        // primary:Documents/a.pdf gives <external storage>/Documents/a.pdf.
        utilidad.obtenerArchivo(documento("com.android.externalstorage.documents", "primary:Documents/a.pdf"), listener)
        assertEquals(File(Environment.getExternalStorageDirectory(), "Documents/a.pdf"), archivos.last())
        utilidad.obtenerArchivo(documento("com.android.providers.media.documents", "image:42"), listener)
        assertEquals(File("/datos/42"), archivos.last())

        // Donde no se puede: otro volumen, tipo de medio desconocido, descarga sin número, otro esquema
        utilidad.obtenerArchivo(documento("com.android.externalstorage.documents", "1A2B-3C4D:a.pdf"), listener)
        utilidad.obtenerArchivo(documento("com.android.providers.media.documents", "documento:5"), listener)
        utilidad.obtenerArchivo(documento("com.android.providers.downloads.documents", "msf:12"), listener)
        utilidad.obtenerArchivo(Uri.parse("https://wiicab.mx/a.pdf"), listener)
        // Each of the four calls must answer with its own null, so exactly the last four entries
        // are checked.
        assertEquals(listOf(null, null, null, null), archivos.takeLast(4))
    }
}
