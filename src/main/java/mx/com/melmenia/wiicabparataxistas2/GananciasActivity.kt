/*
 * Shows an earnings summary for one date, taken entirely from the launching intent with no
 * download. The date string and a Ganancia are read from the extras. Each amount is formatted as
 * money with a fixed + or - prefix set by its role, and the total gets a sign and color from its
 * own value.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.os.Bundle
import android.view.MenuItem

import androidx.core.content.ContextCompat

import kotlin.math.abs

import kotlinx.android.synthetic.main.activity_ganancias.*

import mx.com.melmenia.funciones.miscelaneos.GetValueFromIntent
import mx.com.melmenia.funciones.ui.BasicActivity
import mx.com.melmenia.wiicabparataxistas2.clases.Ganancia

class GananciasActivity : BasicActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ganancias)

        iniciarVistas()
    }

    private fun iniciarVistas() {
        setSupportActionBar(toolbarGanancias)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val extras = GetValueFromIntent(intent)

        // The date is shown exactly as received, with no parsing.
        val fecha = extras.getString(getString(R.string.parametro_fecha))
        textViewFechaGanancias.text = fecha

        // A missing or wrong-typed extra falls back to an empty Ganancia().
        val ganancias = extras.getParcelable(getString(R.string.parametro_ganancias)) as? Ganancia ?: Ganancia()

        textViewTotalGanancias.text = getString(R.string.formato_dinero, ganancias.total)
        textViewPagoEfectivoGanancias.text = getString(R.string.formato_dinero, ganancias.efectivo)
        // Card payments get a + prefix, and odometer, commission and surcharges get a -, whatever
        // their own sign; cash has no prefix.
        textViewPagoTarjetaGanancias.text = "+ ${getString(R.string.formato_dinero, ganancias.tarjeta)}"
        textViewPagoOdometroGanancias.text = "- ${getString(R.string.formato_dinero, ganancias.odometro)}"
        textViewPagoComisionGanancias.text = "- ${getString(R.string.formato_dinero, ganancias.comision)}"
        textViewPagoOtrosGanancias.text = "- ${getString(R.string.formato_dinero, ganancias.recargos)}"

        // The total is printed as its absolute value with the sign as a prefix: -35.5 shows "- "
        // plus 35.5 in red, and 0 shows no sign in grey.
        val (signo, color) = when {
            ganancias.total > 0.0 -> "+ " to R.color.colorVerde
            ganancias.total < 0.0 -> "- " to R.color.colorRojo
            else -> "" to R.color.colorGrisFuerte
        }
        textViewPagoTotalGanancias.text = signo + getString(R.string.formato_dinero, abs(ganancias.total))
        textViewPagoTotalGanancias.setTextColor(ContextCompat.getColor(this, color))

        // Nothing is loaded here, so the wait indicator is hidden as soon as the views are filled.
        cuadroEspera.ocultar()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home closes the screen, and the item is still passed on to the superclass.
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
