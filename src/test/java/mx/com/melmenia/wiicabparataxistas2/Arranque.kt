/*
 * Starts Servidor, launches LoginActivity with the launcher's MAIN intent and prints the views
 * that are shown, asserting nothing. Servidor is shut down in finally even if launching throws.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servidor.Servidor

/**
 * The README's start command, not a test: starts the backend stand-in seeded with one driver,
 * opens LoginActivity as the launcher does and prints what its screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {

    @Test
    fun iniciar() {
        Servidor.start()
        try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
            // Each round sleeps 50 ms of real time for network answers and then runs 100 ms of
            // main looper time. Thirty rounds give about 1.5 s of real time and 3 s of looper
            // time.
            repeat(30) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            println("Backend stand-in: ${Servidor.CORREO} / ${Servidor.CONTRA}")
            println("${activity.javaClass.simpleName}:")
            imprimir(activity.window.decorView, "  ")
        } finally {
            Servidor.shutdown()
        }
    }

    private fun imprimir(vista: View, sangria: String) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!vista.isShown) return
        val id = if (vista.id != View.NO_ID) vista.resources.getResourceEntryName(vista.id) else ""
        val texto = (vista as? TextView)?.let { " \"${it.text}\"" + if (it.hint != null) " (${it.hint})" else "" } ?: ""
        // Views without an id or text print no line, but their children are still walked below.
        if (id.isNotEmpty() || texto.isNotEmpty()) println("$sangria${vista.javaClass.simpleName} $id$texto")
        if (vista is ViewGroup) for (i in 0 until vista.childCount) imprimir(vista.getChildAt(i), "$sangria  ")
    }
}
