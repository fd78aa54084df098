/*
 * Checks PushUtility's two notification kinds as Robolectric's NotificationManager records them.
 * Ongoing ones go to the silent channel with an indeterminate progress bar and the ongoing flag.
 * Ordinary ones go to "wiicab_service" with title and text. The test then checks that cancel
 * removes one notification, clearOngoing removes only the ongoing ones and clear removes the rest.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.app.Notification
import android.app.NotificationManager
import mx.com.melmenia.funciones.ui.PushUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushUtilityTest : PruebaConServidor() {

    @Test
    fun publicaEnSusCanalesYLasQuita() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val nm = activity.getSystemService(NotificationManager::class.java)
        val manager = shadowOf(nm)
        val push = PushUtility(activity)

        val conectado = push.mostrarOngoingPush("Conectado", true)
        val enCurso = manager.getNotification(conectado)
        assertEquals("wiicab_service_silencioso", enCurso.channelId)
        assertEquals("Conectado", enCurso.extras.getString(Notification.EXTRA_TITLE))
        // Sin ícono pequeño el sistema rechaza la notificación (Robolectric no lo revisa)
        assertNotNull(enCurso.smallIcon)
        assertTrue(enCurso.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(enCurso.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        // The silent channel is expected to carry no sound.
        assertNull(nm.getNotificationChannel("wiicab_service_silencioso").sound)
        push.cancel(conectado)
        assertEquals(0, manager.size())

        push.mostrarOngoingPush("Subiendo", false)
        // El id es la hora del reloj en segundos: la siguiente notificación va en otro segundo
        Thread.sleep(1100)
        push.mostrarPush("Nuevo viaje", "Un pasajero te espera")
        // Two entries remain only because the second id falls in a later second than the first.
        assertEquals(2, manager.size())
        // The ordinary notification is told apart by lacking FLAG_ONGOING_EVENT.
        val normal = manager.allNotifications.single { it.flags and Notification.FLAG_ONGOING_EVENT == 0 }
        assertEquals("wiicab_service", normal.channelId)
        assertEquals("Nuevo viaje", normal.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(normal.smallIcon)
        assertEquals("Un pasajero te espera", normal.extras.getString(Notification.EXTRA_TEXT))
        push.clearOngoing()
        // clearOngoing must leave exactly the ordinary notification behind.
        assertEquals(listOf(normal), manager.allNotifications)
        push.clear()
        assertEquals(0, manager.size())
    }
}
