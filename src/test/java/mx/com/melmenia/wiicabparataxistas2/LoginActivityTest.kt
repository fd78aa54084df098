/*
 * Exercises LoginActivity from launch onward: the version check and splash, the form's validation
 * and the server's replies, showing the password, recovery through RecordarContraActivity, and
 * repeating a failed call. Each test sets up Servidor first (version, drivers, running or stopped)
 * and then opens the screen. abrirLogin stores the activity in login, which vista, iniciarSesion
 * and abierta all read, so it must run before them. Dialogs are picked out by a button id through
 * esperarDialogo, and where the login went is read from the next activity it started.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import com.auth0.android.jwt.JWT
import mx.com.melmenia.funciones.online.TokenManager
import mx.com.melmenia.vistas.InputView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import servidor.Servidor

class LoginActivityTest : PruebaConServidor() {

    private lateinit var login: LoginActivity

    /** Opens the login as the launcher does; with [esperarSplash], runs until the start is over. */
    private fun abrirLogin(esperarSplash: Boolean = true): LoginActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        if (esperarSplash) esperar { !splash().isShowing }
        return login
    }

    /** The launcher's splash: the one plain Dialog (the others are AlertDialogs). */
    private fun splash() = ShadowDialog.getShownDialogs().first { it.javaClass == Dialog::class.java }

    private fun <T : View> vista(id: Int): T = login.findViewById(id)

    private fun iniciarSesion(correo: String, contra: String) {
        vista<InputView>(R.id.inputViewCorreoLogin).setText(correo)
        vista<InputView>(R.id.inputViewContraLogin).setText(contra)
        vista<View>(R.id.textViewIniciarSesionLogin).performClick()
    }

    /**
     * Null when nothing more was started; each call pops one recorded intent.
     */
    private fun abierta() = shadowOf(login).nextStartedActivity?.component?.className

    @Test
    fun unErrorSinAtraparSeReportaUnaVezTrasAbrirVariasPantallas() {
        // Saved so finally can restore the process-wide handler for later tests.
        val antes = Thread.getDefaultUncaughtExceptionHandler()
        val recibidos = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> recibidos += e }
        try {
            // Two LoginActivities are created before the failure, yet one uncaught exception must
            // reach the recorder once and be logged once as "Error = falla".
            repeat(2) { Robolectric.buildActivity(LoginActivity::class.java).setup() }
            // Calls whatever handler is installed after the activities ran, not the recorder
            // directly, so the assertions see what that handler does with the error.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("falla"))
            assertEquals(1, recibidos.size)
            assertEquals(1, ShadowLog.getLogs().count { it.msg == "Error = falla" })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(antes)
        }
    }

    @Test
    fun arranque_versionAnteriorRenuevaLaSesionYAbreConectarse() {
        // With version 15 and a saved token, the start shows the splash, replaces the token with a
        // new one, and goes on to ConectarseActivity.
        Servidor.version = 15
        val token = Servidor.token()
        guardarSesion(token)
        abrirLogin(esperarSplash = false)
        assertTrue(ShadowDialog.getShownDialogs().any { it.javaClass == Dialog::class.java })
        esperar { login.isFinishing }
        assertEquals(ConectarseActivity::class.java.name, abierta())
        assertNotEquals(token, TokenManager(login).getTokenGuardado())
    }

    @Test
    fun arranque_versionMayorPideActualizarDesdeLaTienda() {
        Servidor.version = 17
        guardarSesion()
        val tienda = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=mx.com.melmenia.wiicabparataxistas2"))
        // Gives the store intent an app to resolve to, so accepting the dialog can start it.
        instalarAppPara(tienda)
        abrirLogin(esperarSplash = false)
        val dialogo = esperarDialogo(R.id.buttonAceptarDialogoGenerico)
        assertEquals(login.getString(R.string.funciones_error_version_minima), dialogo.texto(R.id.textViewTituloDialogoGenerico))
        dialogo.findViewById<View>(R.id.buttonAceptarDialogoGenerico).performClick()
        // The store opens, and the session is not refreshed on to ConectarseActivity.
        assertEquals(tienda.data, shadowOf(login).nextStartedActivity.data)
        // The store intent was already popped on the line above, so null here means nothing else
        // was started.
        assertNull(abierta())
    }

    @Test
    fun arranque_sinVersionNiSesionDejaElFormularioSinSplash() {
        // With no version and no saved session, the form stays up, nothing is started and no
        // dialog is left showing.
        Servidor.version = null
        abrirLogin()
        assertNull(abierta())
        assertFalse(login.isFinishing)
        assertTrue(vista<View>(R.id.inputViewCorreoLogin).isShown)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun login_correoSinArrobaSeCompletaYEntra() {
        Servidor.agregarChofer("taxista@gmail.com", "secreta1")
        abrirLogin()
        val correo = vista<InputView>(R.id.inputViewCorreoLogin)
        correo.setText("taxista")
        correo.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertEquals("taxista@gmail.com", correo.texto())
        vista<InputView>(R.id.inputViewContraLogin).setText("secreta1")
        vista<View>(R.id.textViewIniciarSesionLogin).performClick()
        esperar { login.isFinishing }
        assertEquals(login.getString(R.string.iniciar_sesion_exito), ShadowToast.getTextOfLatestToast())
        assertEquals(ConectarseActivity::class.java.name, abierta())
        // The saved token is read as a JWT whose idChofer claim must match the driver that logged
        // in.
        val token = JWT(TokenManager(login).getTokenGuardado())
        assertEquals(Servidor.chofer("taxista@gmail.com").id, token.getClaim("idChofer").asInt())
    }

    @Test
    fun login_camposVaciosOMalFormadosMarcanSuErrorYNoEnvian() {
        abrirLogin()
        val casos = listOf(
            Triple("", Servidor.CONTRA, R.string.correo_obligatorio),
            Triple("chofer@prueba", Servidor.CONTRA, R.string.correo_error),
            Triple(Servidor.CORREO, "", R.string.contra_obligatoria),
            Triple(Servidor.CORREO, "abc", R.string.contra_error))
        for ((correo, contra, mensaje) in casos) {
            iniciarSesion(correo, contra)
            // The email cases keep Servidor.CONTRA, so a password equal to it selects the email
            // field; for example, ("", CONTRA) must mark correo_obligatorio on the email field.
            val campo = vista<InputView>(if (contra == Servidor.CONTRA) R.id.inputViewCorreoLogin else R.id.inputViewContraLogin)
            assertEquals(login.getString(mensaje), campo.error)
            // Sending shows the wait box first: nothing shows, nothing was sent.
            assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        }
        // None of the four attempts stored a token.
        assertEquals("", TokenManager(login).getTokenGuardado())
    }

    @Test
    fun login_credencialErroneaOCuentaDeshabilitadaMuestranSuDialogo() {
        Servidor.agregarChofer("baja@prueba.mx", Servidor.CONTRA, activo = false)
        abrirLogin()
        // A wrong password shows the credential alert; after it is accepted, the disabled account
        // shows the user alert, and neither stores a token or closes the screen.
        iniciarSesion(Servidor.CORREO, "otraContra")
        val credencial = esperarDialogo(R.id.buttonAceptarDialogoAlerta)
        assertEquals(login.getString(R.string.iniciar_sesion_error_credencial), credencial.texto(R.id.textViewTituloDialogoAlerta))
        credencial.findViewById<View>(R.id.buttonAceptarDialogoAlerta).performClick()
        iniciarSesion("baja@prueba.mx", Servidor.CONTRA)
        val usuario = esperarDialogo(R.id.buttonAceptarDialogoAlerta)
        assertEquals(login.getString(R.string.iniciar_sesion_error_usuario), usuario.texto(R.id.textViewTituloDialogoAlerta))
        assertEquals("", TokenManager(login).getTokenGuardado())
        assertFalse(login.isFinishing)
    }

    @Test
    fun login_ojoMuestraYOcultaLaContra() {
        abrirLogin()
        val contra = vista<InputView>(R.id.inputViewContraLogin)
        assertTrue(contra.transformationMethod is PasswordTransformationMethod)
        vista<View>(R.id.imageViewVerContraLogin).performClick()
        assertFalse(contra.transformationMethod is PasswordTransformationMethod)
        vista<View>(R.id.imageViewVerContraLogin).performClick()
        assertTrue(contra.transformationMethod is PasswordTransformationMethod)
    }

    @Test
    fun recuperarContra_abreConElCorreoEscritoYCierraTrasEnviar() {
        abrirLogin()
        vista<InputView>(R.id.inputViewCorreoLogin).setText(Servidor.CORREO)
        // The email typed in the login travels in the intent that RecordarContraActivity is built
        // from.
        vista<View>(R.id.textViewRecordarContraLogin).performClick()
        val intent = shadowOf(login).nextStartedActivity
        val recordar = Robolectric.buildActivity(RecordarContraActivity::class.java, intent).setup().get()
        assertEquals(Servidor.CORREO, recordar.findViewById<InputView>(R.id.inputViewCorreoRecordarContra).texto())
        recordar.findViewById<View>(R.id.textViewIniciarSesionRecordarContra).performClick()
        val exito = esperarDialogo(R.id.buttonAceptarDialogoGenerico)
        assertEquals(recordar.getString(R.string.recuperar_contra_exito), exito.texto(R.id.textViewTituloDialogoGenerico))
        // Exactly one recovery request reached the server, for that email; accepting the success
        // dialog closes the screen.
        assertEquals(listOf(Servidor.CORREO), Servidor.correosRecuperacion)
        exito.findViewById<View>(R.id.buttonAceptarDialogoGenerico).performClick()
        assertTrue(recordar.isFinishing)
    }

    @Test
    fun recuperarContra_correoDesconocidoMuestraError() {
        // Opens recovery directly, with the email in parametro_correo; an unknown email leaves the
        // screen open and records no request.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val intent = Intent(app, RecordarContraActivity::class.java)
            .putExtra(app.getString(R.string.parametro_correo), "nadie@prueba.mx")
        val recordar = Robolectric.buildActivity(RecordarContraActivity::class.java, intent).setup().get()
        recordar.findViewById<View>(R.id.textViewIniciarSesionRecordarContra).performClick()
        val error = esperarDialogo(R.id.buttonAceptarDialogoGenerico)
        assertEquals(recordar.getString(R.string.recuperar_contra_error), error.texto(R.id.textViewTituloDialogoGenerico))
        error.findViewById<View>(R.id.buttonAceptarDialogoGenerico).performClick()
        assertFalse(recordar.isFinishing)
        assertTrue(Servidor.correosRecuperacion.isEmpty())
    }

    @Test
    fun llamadaFallida_sinRedYConErrorSeReintentaLaMismaLlamada() {
        abrirLogin()
        val red = shadowOf(login.getSystemService(ConnectivityManager::class.java))
        // Server stopped and network off: the login call shows the no-connection dialog first.
        Servidor.shutdown()
        red.setDefaultNetworkActive(false)
        iniciarSesion(Servidor.CORREO, Servidor.CONTRA)
        val sinConexion = esperarDialogo(R.id.buttonAceptarDialogoSinConexion)
        // With the network back but the server still down, accepting retries the call, which now
        // ends in the connection-error dialog.
        red.setDefaultNetworkActive(true)
        sinConexion.findViewById<View>(R.id.buttonAceptarDialogoSinConexion).performClick()
        val error = esperarDialogo(R.id.buttonCancelarDialogoError)
        assertEquals(login.getString(R.string.funciones_error_conexion), error.texto(R.id.textViewTituloDialogoError))
        Servidor.start()
        // With the server restarted, this button repeats the same login call, which succeeds and
        // opens ConectarseActivity.
        error.findViewById<View>(R.id.buttonCancelarDialogoError).performClick()
        esperar { login.isFinishing }
        assertEquals(ConectarseActivity::class.java.name, abierta())
    }
}
