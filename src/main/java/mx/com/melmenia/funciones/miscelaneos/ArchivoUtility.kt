/*
 * Turns a Uri into a java.io.File and hands it to an OnArchivoFoundListener, reporting null when
 * no path can be worked out. obtenerArchivo stores the Uri and listener in fields, then
 * leerArchivo picks a strategy from the document provider's authority or from the Uri scheme.
 * Lookups through the _data column need read-storage permission. When it is missing, a request is
 * started, and the host activity must pass the result to procesarPermiso. That method re-runs
 * leerArchivo on the same stored Uri and listener.
 */
package mx.com.melmenia.funciones.miscelaneos

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import mx.com.melmenia.funciones.R
import mx.com.melmenia.funciones.interfaces.OnArchivoFoundListener
import mx.com.melmenia.funciones.ui.Printer

class ArchivoUtility(private val activity: AppCompatActivity) {

    private val printer: Printer = Printer(activity)
    /**
     * Kept as fields, together with fileUri, so leerArchivo can be re-run from procesarPermiso
     * after the permission dialog, with no arguments.
     */
    private var listener: OnArchivoFoundListener? = null
    private val contentResolver: ContentResolver = activity.contentResolver
    private val resources: Resources = activity.resources
    /**
     * Compared with the Uri authority in leerArchivo to recognise Uris from this app's own
     * provider.
     */
    private val authority: String = resources.getString(R.string.authority)
    /**
     * Subfolder under the app's external files directory where getExternalFile looks for files
     * named by this app's own Uris.
     */
    private val carpeta: String = resources.getString(R.string.carpeta)
    private var fileUri: Uri? = null

    /**
     * Each call replaces the stored Uri and listener, so a pending permission result re-reads only
     * the latest Uri.
     */
    fun obtenerArchivo(uri: Uri?, listener: OnArchivoFoundListener?) {
        this.listener = listener
        fileUri = uri
        leerArchivo()
    }

    private fun leerArchivo() {
        // Document Uris that match no branch below fall through to the final null report. These
        // include a provider not listed, a non-primary storage volume, and a media type other than
        // image, video or audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            && DocumentsContract.isDocumentUri(activity, fileUri)
        ) {
            when (fileUri?.authority) {
                "com.android.providers.downloads.documents" -> {

                    val id: String = DocumentsContract.getDocumentId(fileUri)
                    // Recent versions give ids such as "msf:12", which are no row number: the Uri
                    // is then null and the file is reported as not found.
                    val contentUri: Uri? = id.toLongOrNull()?.let {
                        ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), it)
                    }
                    // A null result means a permission request has just started, and the listener
                    // is called after it. An empty one means no row was found, reported as null.
                    val urlArchivo: String? = getDataColumn(contentUri, null, null)
                    if (urlArchivo != null) {
                        listener?.onArchivoFound(if (urlArchivo.isEmpty()) null else File(urlArchivo))
                    }
                    return
                }
                "com.android.externalstorage.documents" -> {
                    val docId: String = DocumentsContract.getDocumentId(fileUri)
                    // For "primary:Download/a.pdf", the split is ["primary", "Download/a.pdf"],
                    // and the path becomes "<storage root>/Download/a.pdf".
                    val split = docId.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (split[0].equals("primary", ignoreCase = true)) {
                        // "primary" is the root of the shared storage on every version, not the
                        // app's own folder in it.
                        val root: String = Environment.getExternalStorageDirectory().toString()
                        val ruta = "$root/" + split[1]
                        listener?.onArchivoFound(File(ruta))
                        return
                    }
                }
                "com.android.providers.media.documents" -> {

                    val doc: String = DocumentsContract.getDocumentId(fileUri)
                    // For "image:42", the type is "image", so the Images table is queried with _id
                    // = "42".
                    val split = doc.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                    val type = split[0]
                    var contentUri: Uri? = null
                    when (type) {
                        "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }
                    val selection = "_id=?"
                    val selectionArgs = arrayOf(split[1])
                    if (contentUri != null) {
                        val urlArchivo: String? =
                            getDataColumn(contentUri, selection, selectionArgs)
                        if (urlArchivo != null) {
                            listener?.onArchivoFound(if (urlArchivo.isEmpty()) null else File(urlArchivo))
                        }
                        return
                    }
                }
            }
        } else {
            // Non-document Uris: content Uris are handled in three ways below, and file Uris use
            // their path directly.
            if (fileUri?.scheme.equals("content", ignoreCase = true)) {
                // For this provider, the last path segment is used as the file path as it stands,
                // with no query.
                if (fileUri?.authority == "com.google.android.apps.photos.content") {
                    val urlArchivo: String = fileUri?.lastPathSegment ?: ""
                    listener?.onArchivoFound(File(urlArchivo))
                } else if (fileUri?.authority == this.authority) {
                    val urlArchivo: String = fileUri?.lastPathSegment ?: ""
                    val archivo: File? = getExternalFile(urlArchivo)
                    // While permission is missing, getExternalFile returns null, so the listener
                    // gets null here as the request starts.
                    listener?.onArchivoFound(archivo)
                } else {
                    val urlArchivo: String? = getDataColumn(fileUri, null, null)
                    if (urlArchivo != null) {
                        listener?.onArchivoFound(if (urlArchivo.isEmpty()) null else File(urlArchivo))
                    }
                }
                return
            } else if ("file".equals(fileUri?.scheme, ignoreCase = true)) {
                val urlArchivo: String = fileUri?.path ?: ""
                listener?.onArchivoFound(File(urlArchivo))
                return
            }
        }
        // Reached only when no branch above returned; the listener then gets null.
        listener?.onArchivoFound(null)
    }

    /**
     * Shows the rationale dialog first when the system asks for it; the dialog's action then makes
     * the request.
     */
    private fun prepararPermisoLectura() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            val mensaje: String = resources.getString(R.string.funciones_permiso_lectura)
            printer.mostrarDialogoPermiso(mensaje) { pedirPermisoLectura() }
        } else {
            pedirPermisoLectura()
        }
    }

    private fun pedirPermisoLectura() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            PERMISOS_READ_STORAGE
        )
    }

    /**
     * Request codes other than PERMISOS_READ_STORAGE are ignored. On denial, the dialog's action
     * re-runs leerArchivo, which checks permission again and may start another request.
     */
    fun procesarPermiso(requestCode: Int, grantResults: IntArray) {
        // Only one permission is ever requested, so the first result decides. Empty results, as
        // from a cancelled request, count as denied.
        val granted: Boolean = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (requestCode == PERMISOS_READ_STORAGE) {
            if (granted) {
                leerArchivo()
            } else {
                val mensaje: String = resources.getString(R.string.funciones_permiso_lectura_explicado)
                printer.mostrarDialogoPermiso(mensaje) { leerArchivo() }
            }
        }
    }

    /**
     * Returns "" for a null Uri, no row, or a failed query, which callers report as null. Returns
     * null only when permission is missing and a request was started.
     */
    private fun getDataColumn(uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
        if (uri == null) {
            return ""
        }
        // This check comes before any query, so a missing permission returns null without touching
        // the resolver.
        val permisoRead: Int = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (permisoRead != PackageManager.PERMISSION_GRANTED) {
            prepararPermisoLectura()
            return null
        }
        // MediaStore and download providers expose the file-system path in this column.
        val column = "_data"
        val projection = arrayOf(column)
        var cursor: Cursor? = null
        try {
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, null)
            // Only the first matching row is read; a query that returns no cursor or no rows falls
            // through to "".
            if (cursor?.moveToFirst() == true) {
                val columnIndex = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(columnIndex)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on every exit, including the early return of the path, so the cursor is closed
            // each time.
            cursor?.close()
        }
        return ""
    }

    /**
     * Builds the path only and does not check that the file exists.
     */
    private fun getExternalFile(filename: String): File? {
        val permisoRead: Int = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (permisoRead != PackageManager.PERMISSION_GRANTED) {
            prepararPermisoLectura()
            return null
        }
        val dirExterno: File? = activity.getExternalFilesDir(null)
        val dirDocumentos = File(dirExterno, carpeta)
        return File(dirDocumentos, filename)
    }

    companion object {
        /**
         * Matched against requestCode in procesarPermiso to pick out this class's permission
         * result.
         */
        private const val PERMISOS_READ_STORAGE = 202
    }

}
