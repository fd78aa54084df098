/*
 * Frame container whose measured size keeps a width-to-height ratio, 16:9 unless layout attributes
 * override it. The constructors read the ratio factors once, and every onMeasure pass then derives
 * an exact width and height from them.
 */
package mx.com.melmenia.vistas

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Contenedor rectangular que conserva la proporción factorAncho:factorAlto (16:9 por defecto).
 */

class LayoutRectangular : FrameLayout {
    /**
     * These defaults stay in place when the view is built in code or the attributes omit a factor.
     */
    private var factorAncho = 16
    private var factorAlto = 9

    constructor(context: Context) : super(context) {
        iniciarVista(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        iniciarVista(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        iniciarVista(context, attrs, defStyle)
    }

    /**
     * Recupera los factores de proporción declarados en los atributos de la Vista.
     */

    private fun iniciarVista(context: Context, attrs: AttributeSet?, defStyle: Int) {
        if (attrs == null) return
        val atributos = context.theme.obtainStyledAttributes(
                attrs, R.styleable.FactorRectangular, defStyle, defStyle)
        // Each factor falls back to its current value, and the finally block recycles the typed
        // array even if reading throws.
        try {
            factorAlto = atributos.getInteger(R.styleable.FactorRectangular_factorAlto, factorAlto)
            factorAncho = atributos.getInteger(R.styleable.FactorRectangular_factorAncho, factorAncho)
        } finally {
            atributos.recycle()
        }
    }

    /**
     * Ajusta la medición para que ancho y alto respeten la proporción configurada dentro del espacio disponible.
     */

    override fun onMeasure(widthMeasureSpecification: Int, heightMeasureSpecification: Int) {
        val ancho = MeasureSpec.getSize(widthMeasureSpecification)
        val alto = MeasureSpec.getSize(heightMeasureSpecification)
        // This is the height that the full available width would need; with width 1080 and a 16:9
        // ratio, 1080*9/16 gives 607 by integer division.
        val altoCalculado = ancho * factorAlto / factorAncho
        val size = if (altoCalculado > alto) {
            alto
        } else {
            altoCalculado
        }
        // The width is rebuilt from the chosen height, so integer division can shrink it: 607/9 is
        // 67, and 67*16 gives 1072, not 1080.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec((size / factorAlto) * factorAncho, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        )
    }
}
