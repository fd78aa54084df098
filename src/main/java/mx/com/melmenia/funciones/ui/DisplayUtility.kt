/*
 * Converts between dp and pixels using the screen density, and reads the default display's size.
 */
package mx.com.melmenia.funciones.ui

import android.content.res.Resources
import android.graphics.Point
import android.util.DisplayMetrics
import android.view.WindowManager

@Suppress("DEPRECATION")
class DisplayUtility(private val resources: Resources) {

    /**
     * px = dp × densityDpi / 160, truncated. For example, 260 dp at 480 dpi gives 780.
     */
    fun convertirDPaPX(dp: Int): Int = (dp * resources.displayMetrics.densityDpi * 1.0 / DisplayMetrics.DENSITY_DEFAULT).toInt()

    /**
     * Also truncates, so a round trip can come back one unit short.
     */
    fun convertirPXaDP(px: Int): Int = (px * DisplayMetrics.DENSITY_DEFAULT * 1.0 / resources.displayMetrics.densityDpi).toInt()

    fun obtenerDimensionDeVentada(windowManager: WindowManager): Point {
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size
    }

}
