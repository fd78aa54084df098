/*
 * Drives ConectarseActivity against Servidor through the PruebaConServidor helpers. It checks the
 * driver profile screen and the connect flow through the location and overlay permissions. It also
 * covers the privacy policy link and logout, and the direct jump to MainActivity when the driver
 * is already working or ConexionService already exists. Session cases cover an expired token that
 * is refreshed, a refresh the server rejects, and tokens the server refuses until the resend
 * limit. Each test first stores a session with guardarSesion, then opens the screen and waits on
 * visible state with esperar or esperarDialogo.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.auth0.android.jwt.JWT
import mx.com.melmenia.funciones.online.TokenManager
import mx.com.melmenia.wiicabparataxistas2.clases.Chofer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import servidor.Servidor

class ConectarseActivityTest : PruebaConServidor() {

    private lateinit var conectarse: ConectarseActivity

    /** Opens the screen with the intent LoginActivity sends. */
    private fun abrirConectarse() {
        // An explicit intent with no extras, so the screen loads everything from the server and
        // the device.
        conectarse = Robolectric.buildActivity(ConectarseActivity::class.java, Intent(app, ConectarseActivity::class.java))
            .setup().get()
    }

    /**
     * The profile container is shown only once the driver's data has loaded, so tests wait on it.
     */
    private fun perfilVisible() = conectarse.findViewById<View>(R.id.contenedorConectarse).isShown

    private fun texto(id: Int) = conectarse.findViewById<TextView>(id).text.toString()

    private fun token() = TokenManager(app).getTokenGuardado()

    /** A fix the GPS provider holds right now (19.43, -99.13). */
    private fun fijarUbicacion() = shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
        LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 19.43; longitude = -99.13; time = System.currentTimeMillis()
            // elapsedRealtimeNanos is set to now so the fix counts as fresh for an age check
            // against elapsed realtime, like GPSUtility's two-minute limit.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })

    @Test
    fun conectarse_muestraAlChoferYAlConectarAbreMainConUbicacionYChofer() {
        guardarSesion()
        fijarUbicacion()
        // Gives the overlay settings intent an activity to resolve to, so opening that screen can
        // be seen via nextStartedActivityForResult.
        instalarAppPara(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${app.packageName}")))
        abrirConectarse()
        esperar { perfilVisible() }
        // Values the server returns for the seeded driver; the vehicle type line joins three
        // fields with ", ".
        assertEquals("Juan Pérez López", texto(R.id.textViewNombreChoferConectarse))
        assertEquals("5512345678", texto(R.id.textViewTelefonoChoferConectarse))
        assertEquals("TX-01", texto(R.id.textViewIDChoferConectarse))
        assertEquals("101", texto(R.id.textViewVehiculoChoferConectarse))
        assertEquals("Nissan, Versa, 2019", texto(R.id.textViewVehiculoTipoChoferConectarse))
        assertEquals("Versión 1.4.0", texto(R.id.textViewVersionConectarse))

        conectarse.findViewById<View>(R.id.botonConectarse).performClick()
        // The system answers the location permission request.
        esperar { shadowOf(conectarse).lastRequestedPermission != null }
        val pedido = shadowOf(conectarse).lastRequestedPermission
        shadowOf(app).grantPermissions(*pedido.requestedPermissions)
        // IntArray(n) is zero-filled and PERMISSION_GRANTED is 0, so every requested permission
        // counts as granted.
        conectarse.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            IntArray(pedido.requestedPermissions.size))
        // The overlay permission: explained, asked in the settings screen, granted there.
        val explicacion = esperarDialogo(R.id.buttonAceptarDialogoAlerta)
        explicacion.findViewById<View>(R.id.buttonAceptarDialogoAlerta).performClick()
        val ajustes = shadowOf(conectarse).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ajustes.action)
        ShadowSettings.setCanDrawOverlays(true)
        // Settings screens answer RESULT_CANCELED, so the activity has to check canDrawOverlays
        // again, which is now true.
        shadowOf(conectarse).receiveResult(ajustes, Activity.RESULT_CANCELED, null)

        val servicio = shadowOf(app).nextStartedService
        val main = shadowOf(conectarse).nextStartedActivity
        assertEquals(ConexionService::class.java.name, servicio.component?.className)
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // The service and MainActivity get the same extras: the fix set by fijarUbicacion and the
        // loaded driver.
        for (intent in listOf(servicio, main)) {
            assertEquals(-99.13, intent.getParcelableExtra<Location>(app.getString(R.string.parametro_ubicacion))!!.longitude, 0.0)
            assertEquals("5512345678", intent.getParcelableExtra<Chofer>(app.getString(R.string.parametro_mis_datos))!!.telefono)
        }
        // Connecting also marks the driver as operating on the server side.
        assertTrue(Servidor.chofer().estadoOperacion)
        assertTrue(conectarse.isFinishing)
    }

    @Test
    fun conectarse_politicaYCerrarSesionConConfirmacion() {
        guardarSesion()
        val politica = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.url_politica)))
        instalarAppPara(politica)
        abrirConectarse()
        esperar { perfilVisible() }
        conectarse.findViewById<View>(R.id.botonPoliticaConectarse).performClick()
        assertEquals(politica.data, shadowOf(conectarse).nextStartedActivity.data)

        conectarse.findViewById<View>(R.id.botonCerrarSesionConectarse).performClick()
        val confirmar = esperarDialogo(R.id.buttonAceptarDialogoConfirmacion)
        // The token is still stored until the confirmation button is pressed; logging out leaves
        // an empty string.
        assertNotEquals("", token())
        confirmar.findViewById<View>(R.id.buttonAceptarDialogoConfirmacion).performClick()
        assertEquals("", token())
        assertEquals(LoginActivity::class.java.name, shadowOf(conectarse).nextStartedActivity.component?.className)
    }

    @Test
    fun conectarse_choferTrabajandoOServicioCorriendoSeConectanSinMostrarElPerfil() {
        guardarSesion()
        fijarUbicacion()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ShadowSettings.setCanDrawOverlays(true)
        // A driver already operating makes the screen connect straight away without showing the
        // profile.
        Servidor.chofer().estadoOperacion = true
        abrirConectarse()
        esperar { conectarse.isFinishing }
        assertFalse(perfilVisible())
        assertEquals(ConexionService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(MainActivity::class.java.name, shadowOf(conectarse).nextStartedActivity.component?.className)

        // With the service already running no second one starts.
        Servidor.chofer().estadoOperacion = false
        // A created ConexionService counts as running, so the screen opens MainActivity without
        // starting another service.
        val servicio = Robolectric.buildService(ConexionService::class.java).create()
        try {
            abrirConectarse()
            esperar { conectarse.isFinishing }
            assertFalse(perfilVisible())
            assertNull(shadowOf(app).nextStartedService)
            assertEquals(MainActivity::class.java.name, shadowOf(conectarse).nextStartedActivity.component?.className)
        } finally {
            // Destroyed in finally so later tests do not see a running service.
            servicio.destroy()
        }
    }

    @Test
    fun sesion_tokenVencidoSeRenuevaAntesDeLaLlamada() {
        // A token whose expiry has already passed, so the app must refresh it before its first
        // call.
        val vencido = Servidor.token(vigencia = -10_000)
        guardarSesion(vencido)
        abrirConectarse()
        esperar { perfilVisible() }
        assertNotEquals(vencido, token())
        assertTrue(JWT(token()).expiresAt!!.time > System.currentTimeMillis())
    }

    @Test
    fun sesion_renovacionRechazadaPideReautentificarYVuelveAlLogin() {
        guardarSesion(Servidor.token(vigencia = -10_000))
        // With the refresh refused, the session cannot be renewed and the re-authentication alert
        // appears instead of the profile.
        Servidor.rechazarRefresh = true
        abrirConectarse()
        val dialogo = esperarDialogo(R.id.buttonAceptarDialogoAlerta)
        assertEquals(app.getString(R.string.funciones_reautentificar_titulo), dialogo.texto(R.id.textViewTituloDialogoAlerta))
        dialogo.findViewById<View>(R.id.buttonAceptarDialogoAlerta).performClick()
        // Accepting the alert clears the stored token and returns to LoginActivity.
        assertEquals("", token())
        assertEquals(LoginActivity::class.java.name, shadowOf(conectarse).nextStartedActivity.component?.className)
        assertFalse(perfilVisible())
    }

    @Test
    fun sesion_tokenInvalidoSeRenuevaYReenviaHastaTresVeces() {
        // A revoked token: the server refuses it, the refreshed one gets through.
        guardarSesion()
        // The stored token is still within its time, but the server refuses it; one refresh and a
        // resend are enough.
        Servidor.revocarTokens()
        abrirConectarse()
        esperar { perfilVisible() }

        // Tokens the server already takes as expired (the app trusts them 2 h more): three sends, two refreshes.
        Servidor.vigenciaToken = -10
        guardarSesion()
        // jti grows by one with each token the server issues, so counting it measures the
        // refreshes.
        val primero = JWT(token()).getClaim("jti").asInt()!!
        abrirConectarse()
        val error = esperarDialogo(R.id.buttonCancelarDialogoError)
        assertTrue(error.texto(R.id.textViewTituloDialogoError).startsWith("Error 401"))
        // Three sends with two refreshes in between end in the 401 error dialog: the first token
        // plus 2.
        assertEquals(primero + 2, JWT(token()).getClaim("jti").asInt())
        assertFalse(perfilVisible())
    }
}
