package mx.com.melmenia.funciones.miscelaneos

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import mx.com.melmenia.funciones.Constantes
import mx.com.melmenia.funciones.R
import mx.com.melmenia.funciones.interfaces.OnFotoCreateListener
import mx.com.melmenia.funciones.ui.Printer

/**
 * Esta clase maneja todo el código para seleccionar imágenes en la app.
 * Incluyendo cómo gestionar los permisos con el usuario.
 * @param activity se usará como base para mostrar mensajes de confirmación al usuario,
 * recibir el contenido de los recursos y también para conocer el paquete de la app, para el FileProvider.
 * @constructor Construye una nueva instancia de la clase FotoUtility, siempre se requiere una actividad.
 */
class FotoUtility(private val activity: AppCompatActivity){

    private val printer = Printer(activity)
    private val packageManager = activity.packageManager
    private val layoutInflater = activity.layoutInflater
    private val contentResolver = activity.contentResolver
    private val resources = activity.resources
    /**
     * The authority must match the FileProvider declared in the manifest, or getUriForFile throws.
     */
    private val authority = resources.getString(R.string.authority)

    /**
     * Set only when a camera capture starts. The camera writes the image to this uri, and
     * procesarDatos reports it.
     */
    private var fotoUri: Uri? = null
    private var listener: OnFotoCreateListener? = null

    /**
     * Obtenemos una imagen desde la galería o la cámara, dependiendo de cual
     * indique el usuario.
     * @param listener { OnFotoCreateListener }- escuchamos para conocer cuando se creó una nueva imagen y tener acceso a ella.
     * @param tipo { Constantes.TIPOFOTO } - indicamos que tipo de imagen necesitamos obtener,
     * dejar vacío para dar la selección al usuario.
     */
    fun obtenerImagen(listener: OnFotoCreateListener?,tipo:Constantes.TIPOFOTO = Constantes.TIPOFOTO.CUALQUIERA){
        // Each call replaces the listener, so only the latest caller gets the result. Clearing
        // fotoUri keeps an earlier capture from being reported again.
        this.listener = listener
        fotoUri = null
        when(tipo){
            Constantes.TIPOFOTO.CUALQUIERA -> mostrarDialogoElegirFoto()
            Constantes.TIPOFOTO.GALERIA -> leerGaleria()
            Constantes.TIPOFOTO.CAMARA -> tomarFoto()
        }
    }

    private fun mostrarDialogoElegirFoto(){
        val dialogView = layoutInflater.inflate(R.layout.dialogo_elegir_foto,
            activity.findViewById(R.id.contenedor_dialogo_elegir_foto))
        val dialog = printer.mostrarDialogo(dialogView)
        // If the dialog could not be shown, nothing starts and the listener is not called.
        if(dialog == null){
            return
        }
        dialogView.findViewById<View>(R.id.buttonGaleriaDialogoElegirFoto).setOnClickListener {
            leerGaleria()
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.buttonCamaraDialogoElegirFoto).setOnClickListener {
            tomarFoto()
            dialog.dismiss()
        }
        // Back or a touch outside cancels the dialog and reports null. The buttons call dismiss,
        // which does not fire this listener.
        dialog.setOnCancelListener {
            listener?.onCreated(null)
        }
    }

    private fun leerGaleria(){
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // Request code 101 must match the gallery branch in procesarRequest.
        activity.startActivityForResult(Intent.createChooser(intent,
            resources.getString(R.string.funciones_foto_titulo)),
            101
        )
    }

    private fun tomarFoto(){
        // Without camera permission the capture waits, and procesarPermiso calls tomarFoto again
        // after the user answers.
        if(ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            prepararPermisoCamara()
            return
        }
        val intentTomarFoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Null means no app can take photos, so a toast is shown instead of starting an intent
        // that would fail.
        if(intentTomarFoto.resolveActivity(packageManager) != null){
            var fotoFile: File? = null
            try {
                fotoFile = crearArchivoFoto()
            }catch (e: IOException){
                e.printStackTrace()
                printer.enviarError(e)
                printer.showToast(R.string.funciones_error_creando_archivo)
            }
            // If the file could not be created, fotoFile stays null and no capture starts.
            fotoFile?.also {
                fotoUri = FileProvider.getUriForFile(activity, authority, it)
                intentTomarFoto.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri)
                // Request code 102 must match the camera branch in procesarRequest.
                activity.startActivityForResult(intentTomarFoto,
                    102
                )
            }
        }else{
            printer.showToast(R.string.funciones_error_no_camara_intent)
        }
    }

    private fun crearArchivoFoto(): File{
        // createTempFile adds a random number before ".jpg", so two photos in the same second
        // still get different files.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val fileName = "JPEG_${timeStamp}_"
        // If app-specific storage is unavailable this is null, and createTempFile falls back to
        // the system temp directory.
        val storeDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(fileName,".jpg",storeDir)
    }

    private fun prepararPermisoCamara(){
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.CAMERA)){
            val mensaje = resources.getString(R.string.funciones_permiso_camara)
            printer.mostrarDialogoPermiso(mensaje) {
                pedirPermisoCamara()
            }
        }else{
            pedirPermisoCamara()
        }
    }

    private fun pedirPermisoCamara(){
        // Code 201 is the only one procesarPermiso reacts to.
        ActivityCompat.requestPermissions(activity,
            arrayOf(Manifest.permission.CAMERA), 201
        )
    }

    /**
     * Utilizamos esta función para conocer el resultado de la aceptación del permiso al usuario.
     * @param requestCode { Int } - Código definido o asignado como identificador del request.
     * @param grantResults { IntArray } - Arreglo con el estado de los permisos solicitados.
     */
    fun procesarPermiso(requestCode:Int,grantResults: IntArray){
        // Android sends an empty array when the request is interrupted, and that counts as denied.
        val concedido = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if(requestCode == 201){
            if(concedido){
                tomarFoto()
            }else{
                val msj = resources.getString(R.string.funciones_permiso_camara_explicado)
                // After a denial the dialog leads back to tomarFoto, which asks for the permission
                // again.
                printer.mostrarDialogoPermiso(msj){
                    tomarFoto()
                }
            }
        }
    }

    /**
     * Procesamos lo que recibimos desde el intent, es importante invocar
     * esta función desde onActivityResult.
     * @param requestCode { Int } - código del request, escuchamos el de fotografía y el de galería.
     * @param resultCode { Int } - resultado del intent, verificamos Activity.RESULT_OK.
     * @param data { Intent? } - datos recibidos desde el intent.
     */
    fun procesarRequest(requestCode:Int,resultCode:Int,data:Intent?){
        // Unknown codes are ignored, so the activity can forward every result here.
        when(requestCode){
            101 -> {
                procesarDatos(resultCode, data,false)
            }
            102 -> {
                procesarDatos(resultCode, data,true)
            }
        }
    }

    private fun procesarDatos(resultCode: Int, data: Intent?,esFoto:Boolean){
        if(resultCode == Activity.RESULT_OK){
            if(esFoto){
                // With EXTRA_OUTPUT set, the image is written to fotoUri, so that uri is reported
                // instead of anything in data.
                listener?.onCreated(fotoUri)
                return
            }else{
                data?.let {
                    //Se obtiene la imagen seleccionada de la galería
                    val imageUri = it.data
                    // it.data may be null. It is passed on as is, without the error toast.
                    listener?.onCreated(imageUri)
                    return
                }
            }
        }
        // Reached on cancel, on failure, and for a gallery result with no Intent, so the caller
        // still gets an answer.
        listener?.onCreated(null)
        printer.showToast(R.string.funciones_error_cargar_imagen)
    }
}
