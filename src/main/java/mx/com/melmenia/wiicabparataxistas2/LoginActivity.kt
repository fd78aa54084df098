/*
 * Runs the driver sign-in screen: on start it asks the server for the minimum required app
 * version, then either sends the user to the store listing or tries to refresh a saved session and
 * jump straight to ConectarseActivity. If that refresh fails, the form stays up and login() posts
 * the typed email and password. On success it saves the returned token and moves on. Setup order
 * matters: iniciarVariables fills the lateinit helpers that iniciarVistas and the network calls
 * use. The wait box (cuadroEspera) is shown before each request and hidden on each path that does
 * not leave the screen.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.inputmethod.EditorInfo

import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.activity_login.*

import mx.com.melmenia.funciones.interfaces.OnRequestCompletedListener
import mx.com.melmenia.funciones.interfaces.OnTokenRefreshListener
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import mx.com.melmenia.funciones.online.RequestUtility
import mx.com.melmenia.funciones.online.TokenManager
import mx.com.melmenia.funciones.online.TokenUtility
import mx.com.melmenia.funciones.ui.BasicActivity
import mx.com.melmenia.funciones.ui.TecladoUI
import mx.com.melmenia.vistas.InputView
import mx.com.melmenia.vistas.clases.Regexer

import org.json.JSONObject

/**
 * Allows building text by concatenation, as in the email completion below.
 */
@SuppressLint("SetTextI18n")
class LoginActivity : BasicActivity() {
    /**
     * These lateinit helpers are only assigned in iniciarVariables, so touching them before
     * onCreate would throw.
     */
    private lateinit var mTokenUtility : TokenUtility
    private lateinit var mTokenManager : TokenManager
    private lateinit var mRequestUtility: RequestUtility
    private lateinit var mRequestManager : RequestManager
    private lateinit var tecladoUI : TecladoUI

    /**
     * Tracks whether the password is shown; it starts hidden and each tap on the eye icon flips
     * it.
     */
    private var contraVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Helpers must exist before the views and the version request use them, so this call comes
        // first.
        iniciarVariables()
        iniciarVistas()
        actualizarVersion()
    }

    private fun iniciarVariables(){
        mTokenUtility = TokenUtility(this)
        mTokenManager = TokenManager(this)
        mRequestUtility = RequestUtility(this)
        // Glide's request manager is bound to this activity's lifecycle.
        mRequestManager = Glide.with(this)
        tecladoUI = TecladoUI(this)
    }

    private fun iniciarVistas(){
        mRequestManager
                .asBitmap()
                .load(R.drawable.logo_principal)
                .apply(RequestOptions().centerInside())
                .into(imageViewLogoLogin)

        // Tapping the empty background closes the soft keyboard.
        contenedorLogin.setOnClickListener {
            tecladoUI.ocultarTeclado()
        }

        // A single Regexer supplies the patterns for both fields.
        val regexer = Regexer()

        // IME_NULL also accepts the hardware Enter key.
        inputViewCorreoLogin.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_NULL){
                val correo = inputViewCorreoLogin.texto()
                // Without a domain, the address is completed as a Gmail one
                if (!correo.contains("@"))
                    inputViewCorreoLogin.setText("$correo@gmail.com")
                inputViewContraLogin.requestFocus()
                return@setOnEditorActionListener true
            }
            // Returning false leaves other editor actions to the default handling.
            false
        }
        // The mail icon is tinted with the primary colour while the field has focus and grey
        // otherwise.
        inputViewCorreoLogin.setOnFocusChangeListener { v, hasFocus ->
            val idColor = if (hasFocus) R.color.colorPrimary else R.color.colorGrisMedio
            val color = ContextCompat.getColor(this,idColor)
            imageViewIconoCorreoLogin.setColorFilter(color)
        }
        // Each pair couples a pattern with the message for it, and the empty check is listed
        // before the format check.
        inputViewCorreoLogin.setValidaciones(arrayOf(
                Pair(regexer.regexVacio,getString(R.string.correo_obligatorio)),
                Pair(regexer.regexCorreo,getString(R.string.correo_error))
        ))

        inputViewContraLogin.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL){
                login()
                return@setOnEditorActionListener true
            }
            false
        }
        inputViewContraLogin.setOnFocusChangeListener { v, hasFocus ->
            val idColor = if (hasFocus) R.color.colorPrimary else R.color.colorGrisMedio
            val color = ContextCompat.getColor(this,idColor)
            imageViewIconoContraLogin.setColorFilter(color)
        }
        inputViewContraLogin.setValidaciones(arrayOf(
                Pair(regexer.regexVacio,getString(R.string.contra_obligatoria)),
                Pair(regexer.regexContra,getString(R.string.contra_error))
        ))

        imageViewVerContraLogin.setOnClickListener {
            // Each tap swaps both the eye image and the input type between visible and masked
            // text.
            contraVisible = !contraVisible
            if (contraVisible) {
                imageViewVerContraLogin.setImageResource(R.drawable.ojo_abierto)
                inputViewContraLogin.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
            }
            else{
                imageViewVerContraLogin.setImageResource(R.drawable.ojo_cerrado)
                inputViewContraLogin.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            }
            // Changing the input type can move the cursor, so it is put back after the last
            // character.
            inputViewContraLogin.setSelection(inputViewContraLogin.texto().length)
        }

        textViewRecordarContraLogin.setOnClickListener {
            gotoRecuperarContra()
        }

        textViewIniciarSesionLogin.setOnClickListener {
            login()
        }
    }

    private fun actualizarVersion(){
        val nombreFuncion = getString(R.string.funciones_actualizar_version)
        cuadroEspera.mostrar(nombreFuncion)

        val peticion = mRequestUtility.crearPeticion("/version?type=chofer&so=android", false)
        // Version/NotFound is listed as an expected error, and onError below treats it as "no
        // minimum version" and continues.
        peticion.erroresEspeciales = arrayOf(Pair(null,"Version/NotFound"))
        mRequestUtility.ejecutar(peticion, object : OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {
                // Hidden first, so the session refresh's own wait box stays up.
                cuadroEspera.ocultar()
                // A missing "version" falls back to 1. For example, 17 shows the update dialog,
                // while 16 or 1 goes on to the session refresh.
                val versionInteger = GetValueFromJSON(data).getInt("version",1)
                // The server requires a newer version than the installed one (16)
                if (16<versionInteger){
                    val titulo = getString(R.string.funciones_error_version_minima)
                    val mensajito = getString(R.string.funciones_error_version_minima_mensaje)
                    // The dialog's action only opens the store listing, so the flow stops here
                    // until the app is updated.
                    printer.mostrarDialogoGenerico(titulo, mensajito) { gotoPlayStore() }
                }else actualizarSesion()
            }

            override fun onError(error: Pair<Int?, String?>?) {
                cuadroEspera.ocultar()
                // Any other error just hides the box; the trailing lambda gives ejecutar a way to
                // re-run the whole check.
                if (error?.second == "Version/NotFound") actualizarSesion()
            }

        }, nombreFuncion) { actualizarVersion() }
    }

    private fun actualizarSesion() {
        cuadroEspera.mostrar(R.string.funciones_actualizar_sesion)
        mTokenUtility.getTokenActualizado(object : OnTokenRefreshListener{
            override fun onSuccess(token: String) {
                // On success the screen is replaced without hiding the box here.
                gotoConectarse()
            }

            override fun onError(error: Pair<Int?, String?>?) {
                // A failed refresh stops the background service and clears both overlays, leaving
                // the login form usable.
                terminarServicio()
                cuadroEspera.ocultar()
                launcher.ocultar()
            }

        },true,true,false)
    }

    private fun terminarServicio() {
        // Failures to stop the service are printed and otherwise ignored.
        try {
            stopService(Intent(this, ConexionService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun login(){
        // Fields are checked in order, email then password, and the keyboard opens on the first
        // invalid one, so no request is sent.
        if (!inputViewCorreoLogin.esValido()){
            tecladoUI.mostrarTeclado(inputViewCorreoLogin)
            return
        }
        if (!inputViewContraLogin.esValido()){
            tecladoUI.mostrarTeclado(inputViewContraLogin)
            return
        }

        tecladoUI.ocultarTeclado()
        val nombreFuncion = getString(R.string.iniciar_sesion)
        val mensaje = getString(R.string.iniciar_sesion_espera)
        cuadroEspera.mostrar(mensaje)

        // The body carries the fields' current text exactly as typed.
        val parametros = JSONObject()
                .put("email",inputViewCorreoLogin.texto())
                .put("password",inputViewContraLogin.texto())

        val peticion = mRequestUtility.crearPeticion("/auth/choferes/login", false)
        peticion.params = parametros
        peticion.metodo = Request.Method.POST
        // These two auth codes are expected failures and are routed to onError instead of a
        // generic error.
        peticion.erroresEspeciales = arrayOf(Pair(null,"Auth/BadEmailOrPassword"),Pair(null,"Auth/AccountIsDisabled"))
        mRequestUtility.ejecutar(peticion, object : OnRequestCompletedListener{
            override fun onSuccess(data: JSONObject) {
                val token = GetValueFromJSON(data).getString("token")
                // A blank or missing token counts as failure and offers a retry through login().
                if (token.isNotBlank()){
                    printer.showToast(R.string.iniciar_sesion_exito)
                    // The token is stored and any running ConexionService is stopped before the
                    // next screen opens.
                    mTokenManager.guardarToken(token)
                    terminarServicio()
                    gotoConectarse()
                }else{
                    cuadroEspera.ocultar()
                    printer.showError(nombreFuncion){ login() }
                }
            }

            override fun onError(error: Pair<Int?, String?>?) {
                cuadroEspera.ocultar()
                // A null error only hides the box. BadEmailOrPassword shows the credential dialog,
                // and every other code, including AccountIsDisabled, shows the user dialog.
                error?.run {
                    if (error.second=="Auth/BadEmailOrPassword")
                        mostrarDialogoErrorCredencial()
                    else mostrarDialogoErrorUsuario()
                }
            }

        }, nombreFuncion){
            login()
        }

    }

    private fun mostrarDialogoErrorCredencial(){
        val titulo = getString(R.string.iniciar_sesion_error_credencial)
        val mensaje = getString(R.string.iniciar_sesion_error_credencial_mensaje)
        // The dialog's action is empty, so dismissing it just returns to the form.
        printer.mostrarDialogoAlerta(titulo,mensaje){ }
    }

    private fun mostrarDialogoErrorUsuario(){
        val titulo = getString(R.string.iniciar_sesion_error_usuario)
        val mensaje = getString(R.string.iniciar_sesion_error_usuario_mensaje)
        printer.mostrarDialogoAlerta(titulo,mensaje){ }
    }

    private fun gotoRecuperarContra(){
        // Whatever is in the email field, even if invalid, is passed to the recovery screen under
        // the key from resources.
        val correoAgregado = inputViewCorreoLogin.texto()
        val intent = Intent(this,RecordarContraActivity::class.java)
                .putExtra(getString(R.string.parametro_correo),correoAgregado)
        abrirIntent(intent)
    }

    private fun gotoConectarse(){
        abrirIntent(Intent(this,ConectarseActivity::class.java))
        // Finishing removes this screen, so Back from the next screen does not return to login.
        finish()
    }

    internal fun gotoPlayStore(){
        // Points to this package's store listing.
        val link = "https://play.google.com/store/apps/details?id=mx.com.melmenia.wiicabparataxistas2"
        abrirIntent(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(link) })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets the request helper release its work when the activity is destroyed.
        mRequestUtility.finish()
    }
}
