/*
 * Lets a driver ask for a password-recovery email by sending the typed address to the server.
 * onCreate builds the helpers before wiring the views, because the listeners set up in
 * iniciarVistas use them. The Done key and the button both lead to recuperarContra, which checks
 * the field, shows the waiting box and POSTs the address to /auth/choferes/forgot. On success, a
 * dialog is shown whose callback closes the screen; a 404 shows an error dialog instead.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import com.android.volley.Request
import kotlinx.android.synthetic.main.activity_recordar_contra.*
import mx.com.melmenia.funciones.interfaces.OnRequestCompletedListener
import mx.com.melmenia.funciones.miscelaneos.GetValueFromIntent
import mx.com.melmenia.funciones.online.RequestUtility
import mx.com.melmenia.funciones.online.TokenManager
import mx.com.melmenia.funciones.online.TokenUtility
import mx.com.melmenia.funciones.ui.BasicActivity
import mx.com.melmenia.funciones.ui.TecladoUI
import mx.com.melmenia.vistas.clases.Regexer
import org.json.JSONObject

class RecordarContraActivity : BasicActivity() {

    private lateinit var tecladoUI: TecladoUI
    private lateinit var mTokenUtility: TokenUtility
    private lateinit var mTokenManager: TokenManager
    private lateinit var mRequestUtility: RequestUtility

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recordar_contra)
        iniciarVariables()
        iniciarVistas()
    }

    /**
     * Must run before iniciarVistas, since the listeners created there use tecladoUI and
     * recuperarContra uses mRequestUtility.
     */
    private fun iniciarVariables(){
        mTokenUtility = TokenUtility(this)
        mTokenManager = TokenManager(this)
        mRequestUtility = RequestUtility(this)
        tecladoUI = TecladoUI(this)
    }

    private fun iniciarVistas(){
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        contenedorRecordarContra.setOnClickListener {
            tecladoUI.ocultarTeclado()
        }

        val regexer = Regexer()
        // The field is prefilled with an address passed by the screen that opened this one.
        val correoPasado = GetValueFromIntent(intent).getString(getString(R.string.parametro_correo))
        inputViewCorreoRecordarContra.setText(correoPasado)
        inputViewCorreoRecordarContra.setOnEditorActionListener { v, actionId, event ->
            var manejado = false
            // Enter on a hardware keyboard reports IME_NULL, which has the same value 0 as
            // IME_ACTION_UNSPECIFIED, so it also submits.
            if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED){
                val correo = inputViewCorreoRecordarContra.texto()
                // Sin dominio, se completa con @gmail.com
                if(!correo.contains("@")){
                    inputViewCorreoRecordarContra.setText("$correo@gmail.com")
                }
                manejado = true
                recuperarContra()
            }
            // True marks the action as consumed; any other action returns false and keeps the
            // keyboard's default handling.
            manejado
        }
        inputViewCorreoRecordarContra.setOnFocusChangeListener { v, hasFocus ->
            val color = if(hasFocus) ContextCompat.getColor(this, R.color.colorPrimary)
            else ContextCompat.getColor(this, R.color.colorGrisMedio)
            imageViewIconoCorreoRecordarContra.setColorFilter(color)
        }
        // Each pair is a pattern and the message for it, with the emptiness check listed before
        // the format check.
        inputViewCorreoRecordarContra.setValidaciones(
            arrayOf(
                Pair(regexer.regexVacio, getString(R.string.correo_obligatorio)),
                Pair(regexer.regexCorreo, getString(R.string.correo_error))
            )
        )

        textViewIniciarSesionRecordarContra.setOnClickListener {
            recuperarContra()
        }

        // The waiting box starts hidden and is shown only while a request is running.
        cuadroEspera.ocultar()
    }

    private fun recuperarContra(){
        // Invalid input stops here with the keyboard reopened on the field, so no request is sent.
        if(inputViewCorreoRecordarContra.esValido()){
            tecladoUI.ocultarTeclado()
        } else {
            tecladoUI.mostrarTeclado(inputViewCorreoRecordarContra)
            return
        }

        val nombreSolicitud = getString(R.string.recuperar_contra)
        cuadroEspera.mostrar(getString(R.string.recuperar_contra_espera))
        val body = JSONObject()
        // The text is read at this point, so the request includes any domain added by the editor
        // listener.
        body.put("email", inputViewCorreoRecordarContra.text.toString())

        val peticion = mRequestUtility.crearPeticion("/auth/choferes/forgot", false)
        peticion.metodo = Request.Method.POST
        peticion.params = body
        // 404 is listed as a special error code; onError below turns it into the error dialog.
        peticion.erroresEspeciales = arrayOf(
            Pair(404, null)
        )
        mRequestUtility.ejecutar(
            peticion,
            object : OnRequestCompletedListener {
                override fun onSuccess(data: JSONObject) {
                    cuadroEspera.ocultar()
                    mostrarDialogoExitoRecuperarContra()
                }

                override fun onError(error: Pair<Int?, String?>?) {
                    // Any other error code gets no dialog here and only hides the waiting box.
                    when (error?.first) {
                        404 -> mostrarDialogoErrorRecuperarContra()
                    }
                    cuadroEspera.ocultar()
                }
            },
            nombreSolicitud,
            {
                // The retry callback starts the whole flow again, so validation and the waiting
                // box run again as well.
                recuperarContra()
            }
        )
    }

    private fun mostrarDialogoExitoRecuperarContra(){
        printer.mostrarDialogoGenerico(
            getString(R.string.recuperar_contra_exito),
            getString(R.string.recuperar_contra_mensaje),
            {finish()}
        )
    }

    private fun mostrarDialogoErrorRecuperarContra(){
        printer.mostrarDialogoGenerico(
            getString(R.string.recuperar_contra_error),
            getString(R.string.recuperar_contra_error_mensaje),
            {}
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // The toolbar's up arrow acts as the back button, and the item is still passed to
            // super.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The request helper is finished along with the activity.
        mRequestUtility.finish()
    }
}
