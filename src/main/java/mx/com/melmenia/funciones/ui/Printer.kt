package mx.com.melmenia.funciones.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.android.volley.NetworkResponse
import com.android.volley.VolleyError

import io.sentry.Sentry

import mx.com.melmenia.funciones.R
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import mx.com.melmenia.funciones.online.NetworkUtility
import mx.com.melmenia.funciones.online.TokenManager

import org.json.JSONException
import org.json.JSONObject

import java.security.MessageDigest

class Printer(private val activity: Activity) {
    /**
     * localClassName has every "Activity" replaced, so "MainActivity" logs under the tag
     * "MainLog".
     */
    private val printTAG = activity.localClassName.replace("Activity", "")+"Log"
    private val resources = activity.resources
    private val context = activity.applicationContext
    private val layoutInflater: LayoutInflater = activity.layoutInflater
    private val networkUtility = NetworkUtility(context)
    private val displayUtility = DisplayUtility(resources)
    private val tokenManager = TokenManager(activity)
    /**
     * This starts as an empty toast so that the first showToast call has something to cancel.
     */
    private var toast = Toast.makeText(context, "", Toast.LENGTH_SHORT)
    /**
     * Code 408 makes showError check connectivity before it picks a dialog. printException returns
     * this same object for any VolleyError that has no network response.
     */
    private val errorInternet: Error = Error(
        titulo = resources.getString(R.string.funciones_error_conexion),
        codigo = 408,
        mensaje = resources.getString(R.string.funciones_mensaje_timeout)
    )

    // CONTROL DE ERRORES
    /**
     * Imprimirá el error tomando en cuenta los parámetros recibidos.
     *
     * Por parámetro se debe enviar nombre de la función donde ocurrió,
     * así como la función que debe realizarse al cerrar el diálogo de errores.
     */
    fun showError(functionName: String, function: () -> Unit): Pair<Int, String>? = showError(null, functionName, function)

    /**
     * Imprimirá el error tomando en cuenta los parámetros recibidos.
     *
     * Por parametro se debe enviar el error, nombre de la función donde ocurrió,
     * así como la función que debe realizar al cerrar el diálogo de errores.
     */
    fun showError(exception: Exception?,
                  functionName: String,
                  function: () -> Unit): Pair<Int, String>? = showError(exception, emptyArray(), functionName, function)


    /**
     * Imprimirá el error tomando en cuenta los parámetros recibidos.
     *
     * Por parametro se debe enviar el error, los posibles errores que se deben manejar de manera especial,
     * el nombre de la función donde ocurrió,
     * así como la función que debe realizar al cerrar el diálogo de errores.
     *
     * El array de errores especiales, maneja pares de código y tipo. Por cada error
     * que se considere especial, se debe agregar un par.
     *
     * El código, debe ser un Int y el tipo un String, ambos nulos si no se necesita cada uno.
     *
     * Si desea atrapar un error con código nulo y tipo "NO_ENCONTRADO", debe agregar el par (null, "NO_ENCONTRADO") <br>
     * Si desea atrapar un error con código 400 y cualquier tipo, debe agregar el par (400, null) <br>
     * Si desea atrapar un error con código 412 y tipo "PRECIOS_DIFERENTE" agregue el par (412, "PRECIOS_DIFERENTE")
     *
     */
    fun showError(exception: Exception?,
                  specialErrors: Array<Pair<Int?, String?>>,
                  functionName: String,
                  function: () -> Unit): Pair<Int, String>? {
        // A special match returns early. No dialog is shown and nothing is sent to Sentry, so the
        // caller must handle the returned (code, type) pair. A null return means the error was
        // handled here.
        val error = printException(exception, functionName)
        val especialTratado = esEspecial(specialErrors, error)
        if(especialTratado != null)
            return especialTratado
        when(error.codigo){
            // A 408 comes from errorInternet or from a server status of 408. Neither path reports
            // to Sentry.
            408 -> {
                if (networkUtility.sinConexion()) mostrarDialogoSinConexion (function)
                else mostrarDialogoError (error, function)
            }
            else -> {
                mostrarDialogoError (error, function)
                // error.excepcion is the original exception for Volley responses and for other exceptions.
                // If it is null, enviarError only logs "Error Desconocido".
                enviarError(error.excepcion)
            }
        }
        return null
    }

    /**
     * null in a pair acts as a wildcard, and pairs are checked in order. The first match returns
     * the error's own code and type, not the pattern's. For example, an error of 412 with
     * "PRECIOS_DIFERENTE" matches (412, null) and returns (412, "PRECIOS_DIFERENTE").
     */
    private fun esEspecial(errores: Array<Pair<Int?, String?>>, error: Error): Pair<Int, String>? {
        if(errores.isEmpty()) return null
        val codigoError = error.codigo
        val tipoError = error.tipo
        for(especial in errores){
            val codigo = especial.first
            val tipo = especial.second
            // A (null, null) pair would match everything, so it is skipped rather than treated as
            // a catch-all.
            if(codigo == null && tipo == null) continue
            if(codigo != null && codigo != codigoError) continue
            if(tipo != null && tipo != tipoError) continue
            return Pair(codigoError, tipoError)
        }
        return null
    }

    private fun mostrarDialogoSinConexion(function: () -> Unit){
        val cuadroDialogo: View = layoutInflater
            .inflate(R.layout.dialogo_sin_conexion, activity.findViewById(R.id.contenedor_dialogo_sin_conexion))
        val dialogo = mostrarDialogo(cuadroDialogo, false)

        // If mostrarDialogo returns null, no listeners are set and the callback never runs.
        if (dialogo != null) {
            cuadroDialogo.findViewById<View>(R.id.buttonCancelarDialogoSinConexion).setOnClickListener {
                dialogo.dismiss()
            }
            // In this dialog the accept button runs the callback and cancel only dismisses.
            cuadroDialogo.findViewById<View>(R.id.buttonAceptarDialogoSinConexion).setOnClickListener {
                dialogo.dismiss()
                function()
            }
        }
    }

    private fun mostrarDialogoError(error: Error, function: () -> Unit){
        val cuadroDialogo: View = layoutInflater.inflate(R.layout.dialogo_error,
            activity.findViewById(R.id.contenedor_dialogo_error))
        val dialogo = mostrarDialogo(cuadroDialogo, false)

        if (dialogo != null) {
            val textViewTitulo = cuadroDialogo.findViewById<TextView>(R.id.textViewTituloDialogoError)
            textViewTitulo.text = error.titulo

            val textViewMensaje = cuadroDialogo.findViewById<TextView>(R.id.textViewMensajeDialogoError)
            // A blank message hides the view, so no empty space is left under the title.
            if (error.mensaje.isNotBlank()) textViewMensaje.text = error.mensaje
            else textViewMensaje.visibility = View.GONE

            // In this dialog the cancel button runs the callback and accept only dismisses.
            cuadroDialogo.findViewById<View>(R.id.buttonCancelarDialogoError).setOnClickListener {
                dialogo.dismiss()
                function()
            }
            cuadroDialogo.findViewById<View>(R.id.buttonAceptarDialogoError).setOnClickListener {
                dialogo.dismiss()
            }
        }
    }

    // DIALOGOS
    /**
     * Muestra el diálogo de reautentificación; al aceptar se redirige al login.
     *
     * Éste diálogo no tiene otra forma de cerrarse a menos que se reautentifique.
     */
    fun mostrarDialogoReautentificar() {
        val mensaje = resources.getString(R.string.funciones_reautentificar_mensaje)
        val titulo = resources.getString(R.string.funciones_reautentificar_titulo)
        // The alert is not cancelable, so the only way out is its button, which leads to login.
        mostrarDialogoAlerta(titulo, mensaje) {
            gotoLogin()
        }
    }

    /**
     * Muestra un diálogo de confirmación que preguntará si realmente desea cerrar sesión.
     * Si decide cerrar sesión, se ejecuta la función recibida y se redirige al inicio de sesión.
     *
     */
    fun mostrarDialogoCerrarSesion(function: () -> Unit = {}){
        val titulo = resources.getString(R.string.funciones_cerrar_sesion)
        val mensaje = resources.getString(R.string.funciones_cerrar_sesion_mensaje)
        // The callback runs before gotoLogin, while the token is still stored.
        mostrarDialogoConfirmacion(titulo, mensaje){
            function()
            gotoLogin()
        }
    }

    /**
     * Muestra un diálogo de alerta donde se establece un mensaje personalizado.
     *
     * Al presionar el botón, se ejecutará la función recibida.
     *
     * @param mensaje El mensaje que se desea mostrar.
     * @param function Función que se realizará al oprimir el botón aceptar.
     */
    fun mostrarDialogoPermiso(mensaje: String, function:()->Unit) {
        val titulo = resources.getString(R.string.funciones_permiso_titulo)
        mostrarDialogoAlerta(titulo, mensaje, function)
    }

    /**
     * Muestra un diálogo de alerta con un título y un mensaje, que no se cierra al oprimir fuera del mismo.
     *
     * Al aceptar, se ejecutará el lambda que ha sido recibido por parámetro.
     *
     * @param function Función que se desea realizar al aceptar.
     * @param mensaje Mensaje que se desea mostrar en el diálogo.
     */
    fun mostrarDialogoAlerta(titulo: String, mensaje: String, function: () -> Unit){

        val cuadroDialogo: View = layoutInflater.inflate(R.layout.dialogo_alerta,
            activity.findViewById(R.id.contenedor_dialogo_alerta))
        val dialogo = mostrarDialogo(cuadroDialogo, false)

        if (dialogo != null) {
            cuadroDialogo.findViewById<TextView>(R.id.textViewTituloDialogoAlerta).text = titulo
            cuadroDialogo.findViewById<TextView>(R.id.textViewMensajeDialogoAlerta).text = mensaje

            cuadroDialogo.findViewById<View>(R.id.buttonAceptarDialogoAlerta).setOnClickListener {
                dialogo.dismiss()
                function()
            }
        }
    }

    /**
     * Muestra un diálogo de alerta donde se preguntará al usuario un cuadro de confirmación.
     *
     * Se debe especificar el mensaje que se desea mostrar en el cuadro de diálogo.
     *
     * Al confirmar, se ejecutará el lambda que ha sido recibido por parámetro.
     *
     * @param function Función que se desea realizar al confirmar.
     * @param mensaje Mensaje de la pregunta que se desea mostrar en el diálogo.
     */
    fun mostrarDialogoConfirmacion(titulo: String, mensaje: String, function: () -> Unit){

        val cuadroDialogo: View = layoutInflater.inflate(R.layout.dialogo_confirmacion,
            activity.findViewById(R.id.contenedor_dialogo_confirmacion))
        // The default cancelable is true, so tapping outside closes the dialog without running the
        // callback.
        val dialogo = mostrarDialogo(cuadroDialogo)

        if (dialogo != null) {
            cuadroDialogo.findViewById<TextView>(R.id.textViewTituloDialogoConfirmacion).text = titulo
            cuadroDialogo.findViewById<TextView>(R.id.textViewMensajeDialogoConfirmacion).text = mensaje

            cuadroDialogo.findViewById<View>(R.id.buttonCancelarDialogoConfirmacion)
                .setOnClickListener { dialogo.dismiss() }
            cuadroDialogo.findViewById<View>(R.id.buttonAceptarDialogoConfirmacion).setOnClickListener {
                dialogo.dismiss()
                function()
            }
        }
    }

    /**
     * Muestra un diálogo genérico.
     *
     * Se debe especificar el mensaje que se desea mostrar en el cuadro de diálogo y se ejecutará
     * el lambda que ha sido recibido por parámetro al aceptar.
     *
     * @param function Función que se realizará al confirmar el diálogo.
     * @param mensaje Mensaje que se desea mostrar en el diálogo genérico.
     */
    fun mostrarDialogoGenerico(titulo: String, mensaje: String, function: () -> Unit){

        val cuadroDialogo: View = layoutInflater.inflate(R.layout.dialogo_generico,
            activity.findViewById(R.id.contenedor_dialogo_generico))
        // This dialog is cancelable, so it can close without running the callback.
        val dialogo = mostrarDialogo(cuadroDialogo, true)

        if (dialogo != null) {
            cuadroDialogo.findViewById<TextView>(R.id.textViewTituloDialogoGenerico).text = titulo
            cuadroDialogo.findViewById<TextView>(R.id.textViewMensajeDialogoGenerico).text = mensaje

            cuadroDialogo.findViewById<View>(R.id.buttonAceptarDialogoGenerico).setOnClickListener {
                dialogo.dismiss()
                function()
            }
        }
    }

    /**
     * Muestra un diálogo de alerta para que se pueda mostrar información requerida.
     *
     * Se debe recibir el inputView (diseño) que se mostrará dentro del diálogo.
     *
     * Será centrado y usará la animación FuncionesDialogAnimation.
     *
     * @param inputView Generalmente se infla el diseño antes de pasarlo por parámetro.
     * @param cancelable Indica si el diálogo se cierra al oprimir fuera del mismo.
     * Por default es true.
     * @param ancho Ancho en dp que se establecerá al diálogo.
     * @return El diálogo que se ha mostrado, o null si no pudo mostrarse.
     */
    fun mostrarDialogo(inputView: View, cancelable: Boolean = true, ancho: Int = 280): AlertDialog?{
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(cancelable)
        builder.setView(inputView)
        val dialogo = builder.create()
        // Gravity, animation and transparent background are set before show(), so the first
        // appearance already uses them.
        dialogo.window?.let { window ->
            val layoutParams = window.attributes
            layoutParams.gravity = Gravity.CENTER
            layoutParams.windowAnimations = R.style.FuncionesDialogAnimation
            window.attributes = layoutParams
            window.setBackgroundDrawableResource(R.drawable.cuadro_transparente)
        }
        try {
            dialogo.show()
            // Width and height are applied after show(), so the window size set while the dialog
            // is shown does not replace them.
            dialogo.window?.let { window ->
                val layoutParameter = window.attributes
                layoutParameter.width = displayUtility.convertirDPaPX(ancho)
                layoutParameter.height = WindowManager.LayoutParams.WRAP_CONTENT
                window.attributes = layoutParameter
                // If the window is null at this point, null is returned even though show() already
                // ran.
                return dialogo
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
        return null
    }

    /**
     * Borra el token guardado y redirige al login de la aplicación, si existe.
     */
    fun gotoLogin(){
        // The token is erased first, so it is gone even when no login screen is found or the
        // launch fails.
        tokenManager.borrarToken()
        var clazz: Class<*>? = null
        try {
            // The lookup is by name, so it only finds a LoginActivity placed directly in the
            // application package. Otherwise clazz stays null and no screen opens.
            clazz = Class.forName(activity.packageName+".LoginActivity")
        }catch (e: Exception){
            clazz = null
        }

        clazz?.let { clase ->
            val intent = Intent(context, clase)
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to screens
            // that needed the erased token.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
            try { activity.startActivity(intent) }
            catch (e: ActivityNotFoundException) { e.printStackTrace() }
        }
    }

    /**
     * Método que hará la debida revisión de la excepción recibida.
     *
     * Si es VolleyError, obtendrá y revisará varios datos que fueron enviados por el servidor cuando hay un error.
     *
     * También recibe por parámetro el nombre de la función donde se imprimirá.
     *
     * @param exception La excepción que se desea imprimir.
     * Debe ser una excepción del response donde falló la llamada a la API.
     * @param functionName El nombre de la función donde se imprime la excepción.
     * Muy útil para debuguear.
     * @return Retornará un objeto Error donde tendrá todos los datos impresos,
     * por si se desea mostrar alguno al usuario o debuguear el error.
     */
    private fun printException(exception: Exception?, functionName: String = ""): Error {
        if(exception is VolleyError) {
            val response: NetworkResponse? = exception.networkResponse
            // A VolleyError without a response is treated as a timeout or missing connection.
            return if(response != null) {
                val codigo = response.statusCode
                // The title gets the HTTP status and the function name, for example 500 and
                // "cargarDatos".
                val titulo = resources.getString(R.string.funciones_error_llamada, codigo, functionName)
                val mensaje = resources.getString(R.string.funciones_mensaje_error)
                val data = response.data
                val jsonObject = if(data != null) {
                        // The body is decoded as UTF-8 and logged before parsing, so malformed
                        // bodies are still visible in the log.
                        val dataString = String(data, Charsets.UTF_8)
                        printLog("Data = $dataString")
                        // A body that is not JSON is wrapped as {"message": body}, so its raw text
                        // becomes detalle.
                        try { JSONObject(dataString) }
                        catch (e: JSONException) { e.printStackTrace(); JSONObject().put("message", dataString) }
                    } else { JSONObject() }
                val dataJSON = GetValueFromJSON(jsonObject)
                val detalle = dataJSON.getString("message")
                val tipo = dataJSON.getString("type")
                Error(titulo, codigo, mensaje, detalle, tipo, exception)
            } else {
                printError("TimeOutException")
                errorInternet
            }
        }else {
            // A null exception also lands here, and the resulting Error keeps code -1.
            printError("UncaughtException")

            val titulo = resources.getString(R.string.funciones_error_llamada_desconocido, functionName)
            val error = Error(titulo)
            error.excepcion = exception
            return error
        }
    }

    /**
     * Enviará el error a Sentry.
     *
     * También agregará a Sentry una huella (SHA-256) del token que se encuentra guardado del usuario.
     *
     * @param exception Excepción que se desea imprimir en Sentry.
     */
    fun enviarError(exception: Throwable?) {
        exception?.let { e ->
            e.printStackTrace()
            printError("Error = "+e.message)

            val token = tokenManager.getTokenGuardado()
            // Only a SHA-256 hex fingerprint of the token goes into the breadcrumb, never the
            // token itself.
            Sentry.addBreadcrumb(huellaToken(token))
            Sentry.captureException(e)

        } ?: run{
            printError("Error Desconocido")
        }
    }

    private fun huellaToken(token: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
        // "%02x" keeps leading zeros and formats negative bytes as unsigned (0x0a becomes "0a", -1
        // becomes "ff"). The 32 digest bytes always give 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    //IMPRESIONES DE Logs
    /**
     * Método que mostrará el mensaje con un log TAG en nivel INFO
     *
     * @param mensaje Mensaje que se desea mostrar.
     */
    fun printLog(mensaje: String) { Log.i(printTAG, mensaje) }

    /**
     * Método que mostrará el mensaje con un log TAG en nivel ERROR
     *
     * @param mensaje Mensaje que se desea mostrar.
     */
    fun printError(mensaje: String) { Log.e(printTAG, mensaje) }

    /**
     * Método que mostrará el mensaje en un toast.
     *
     * Se recibe el int del mensaje del archivo strings.
     *
     * @param idMensaje El int del id donde se encuentra el mensaje a mostrar.
     */
    fun showToast(idMensaje: Int){
        // The previous toast is cancelled so rapid calls replace it instead of queueing behind it.
        toast.cancel()
        toast = Toast.makeText(context, resources.getString(idMensaje), Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * Método que mostrará el mensaje en un toast.
     *
     * Se recibe el mensaje como String.
     *
     * @param mensaje El la String que se desea mostrar.
     */
    fun showToast(mensaje: String){
        toast.cancel()
        toast = Toast.makeText(context, mensaje, Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * Clase que define el formato de un error
     */
    private class Error (
        val titulo: String,
        val codigo: Int = -1,
        val mensaje: String = "",
        val detalle: String = "",
        val tipo: String = "",
        var excepcion: Throwable? = null
    )
}
