/*
 * Paints a disc in the middle of the view and fills the rest of its bounds with a second color.
 * The constructors read the colors and the radius from layout attributes and then set up two
 * Paints. onDraw rebuilds one circular Path on each pass and uses it both to fill the area outside
 * the circle and to clip a final color fill. setRadio changes the radius and requests a redraw.
 */
package mx.com.melmenia.vistas

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * Vista que pinta un círculo central y cubre con un color el área fuera de él.
 * [R.styleable.Marco_colorExterno] => [colorExterno] 
 * [R.styleable.Marco_colorInterno] => [colorInterno]
 * [R.styleable.Marco_radio] => [radio]
 */

class Marco : View {
    private var colorInterno: Int = 0
    /**
     * Zero means no fixed radius, so onDraw derives one from the view's size.
     */
    private var radio: Float = 0f
    private var colorExterno = Color.BLACK

    private var mPath: Path = Path()
    private var mCirclePaint: Paint = Paint()
    private var mRectanglePaint: Paint = Paint()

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
     * Lee los atributos declarados de la Vista y prepara los Paint usados al dibujar.
     */

    private fun iniciarVista(context: Context, attrs: AttributeSet?, defStyle: Int) {
        if (attrs == null) {
            // The Paints still get the default colors when there are no attributes to read.
            iniciarPaints()
            return
        }

        val atributos = context.theme.obtainStyledAttributes(
                attrs, R.styleable.Marco, defStyle, defStyle)
        try {
            colorExterno = atributos.getColor(R.styleable.Marco_colorExterno, colorExterno)
            colorInterno = atributos.getColor(R.styleable.Marco_colorInterno, colorInterno)
            // getDimension returns the radius already converted to pixels.
            radio = atributos.getDimension(R.styleable.Marco_radio, radio)
        } finally {
            atributos.recycle()
        }
        iniciarPaints()
    }

    private fun iniciarPaints() {
        mCirclePaint.color = colorInterno
        mCirclePaint.strokeWidth = 0F

        mRectanglePaint.color = colorExterno
        mRectanglePaint.strokeWidth = 0F
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The same Path is reused on every draw, so it must be cleared first or circles from
        // earlier passes would pile up.
        mPath.reset()

        val ancho = width.toFloat()
        val alto = height.toFloat()
        val centroX = ancho / 2f
        val centroY = alto / 2f
        // Sin radio declarado, el círculo ocupa el lado menor descontando el padding inferior
        val datoRadio = if (radio == 0F) {
            // For a 400x300 view with paddingBottom 10, the centre is (200,150) and the radius is
            // 150-10=140.
            Math.min(centroX, centroY) - paddingBottom
        } else radio
        mPath.addCircle(centroX, centroY, datoRadio, Path.Direction.CW)

        // The inverse fill rule makes the path cover everything outside the circle instead of
        // inside it.
        mPath.fillType = Path.FillType.INVERSE_EVEN_ODD

        canvas.drawCircle(centroX, centroY, datoRadio, mCirclePaint)
        canvas.drawPath(mPath, mRectanglePaint)

        canvas.clipPath(mPath)
        canvas.drawColor(colorExterno)
    }

    fun setRadio(radio: Float) {
        this.radio = radio
        postInvalidate()
    }

}
