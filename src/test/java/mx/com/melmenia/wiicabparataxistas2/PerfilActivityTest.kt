/*
 * Checks that PerfilActivity, opened from MainActivity's menu, first shows the Chofer it was
 * handed and replaces it with Servidor's data on pull-to-refresh. It also checks that closing the
 * session stops ConexionService, leaves an empty stored token and opens LoginActivity.
 * MainActivity is built directly with the location and profile extras that ConectarseActivity
 * passes, without the connect flow in conectar.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import mx.com.melmenia.funciones.online.TokenManager
import mx.com.melmenia.wiicabparataxistas2.clases.Chofer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import servidor.Servidor

class PerfilActivityTest : PruebaConServidor() {


    /**
     * Pulling down shows the spinner; SwipeRefreshLayout calls its listener when the spinner's animation
     * ends on a drawn frame, which Robolectric doesn't draw, so the test calls it.
     */
    private fun tirarHaciaAbajo(vista: SwipeRefreshLayout) {
        vista.isRefreshing = true
        // Reads SwipeRefreshLayout's private mListener by reflection, so this depends on that
        // field name in the library.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(vista)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun perfil_desdeElMenuSeRecargaYCierraSesion() {
        guardarSesion()
        // MainActivity as ConectarseActivity opens it, with the profile as it was when connecting.
        val alConectar = Chofer(Servidor.chofer().json(0).put("telefono", "5500000000"), app.resources)
        val ubicacion = Location("gps").apply { latitude = 19.43; longitude = -99.13 }
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra(app.getString(R.string.parametro_ubicacion), ubicacion)
            .putExtra(app.getString(R.string.parametro_mis_datos), alConectar)).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view_main).menu.performIdentifierAction(R.id.nav_perfil, 0)
        // PerfilActivity is built from the very intent MainActivity started, extras included.
        val perfil = Robolectric.buildActivity(PerfilActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val telefono = perfil.findViewById<TextView>(R.id.textViewTelefonoChoferPerfil)
        assertEquals("5500000000", telefono.text.toString())
        assertEquals(Servidor.CORREO, perfil.findViewById<TextView>(R.id.textViewCorreoChoferPerfil).text.toString())

        val refrescar = perfil.findViewById<SwipeRefreshLayout>(R.id.refreshPerfil)
        tirarHaciaAbajo(refrescar)
        // Waits both for the server's phone and for the spinner to stop, so the refresh's
        // completion is checked too.
        esperar { telefono.text.toString() == "5512345678" && !refrescar.isRefreshing }

        perfil.findViewById<View>(R.id.botonCerrarSesionPerfil).performClick()
        esperarDialogo(R.id.buttonAceptarDialogoConfirmacion).findViewById<View>(R.id.buttonAceptarDialogoConfirmacion).performClick()
        assertEquals(ConexionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // After logout the stored token must read back as an empty string.
        assertEquals("", TokenManager(app).getTokenGuardado())
        assertEquals(LoginActivity::class.java.name, shadowOf(perfil).nextStartedActivity.component?.className)
    }
}
