/*
 * Draws a row of star bitmaps as a rating and, unless it is an indicator, lets touch set that
 * rating. The bar is a ViewGroup whose single StarView child paints one full, half or empty bitmap
 * per Star in mData, and each Star keeps its value and pixel span. Touches go through a
 * GestureDetector to onScrollChange, which turns the x position into a stepped rating for
 * setRating, which then updates every star and redraws. onMeasure may shrink the star sizes to
 * fit, and onSizeChanged then positions the star view and recomputes each star's rect.
 */
package mx.com.melmenia.vistas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import mx.com.melmenia.vistas.interfaces.OnRatingChangeListener
import kotlin.math.ceil
import kotlin.math.max

class CustomRatingBar : ViewGroup{
    private val mData = ArrayList<Star>()
    private var starOnID = R.drawable.ic_star_black_24dp
    private var starHalfID = R.drawable.ic_star_half_black_24dp
    private var starOffID = R.drawable.ic_star_border_black_24dp
    private var numStars = 5
    private var stepSize = 1f
    private var starHeight = 24f
    private var starWidth = 24f
    private var isIndicator = false
    private var center = false
    private var rating = 0f
    private var minRate = 0f
    private var starPadding = 0f
    /**
     * Color 0 (transparent) means no tint; see setTint.
     */
    private var tintColor = 0

    /**
     * Source rect covering the whole full-star bitmap, also used to draw the half and empty
     * bitmaps.
     */
    private var mStarBitmapBounds: Rect? = null
    private var estrellaLlena: Bitmap? = null
    private var estrellaMedia: Bitmap? = null
    private var estrellaVacia: Bitmap? = null
    private var mStarsPaint: Paint? = null
    private var mDetector: GestureDetector? = null
    private var mStarView: StarView? = null
    private var mListener: OnRatingChangeListener? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        val a = context.theme.obtainStyledAttributes(
            attrs, R.styleable.Star, 0, 0
        )
        try {
            isIndicator = a.getBoolean(R.styleable.Star_isIndicator, isIndicator)
            center = a.getBoolean(R.styleable.Star_center, center)
            numStars = a.getInteger(R.styleable.Star_numStars, numStars)
            rating = a.getFloat(R.styleable.Star_rating, rating)
            minRate = a.getFloat(R.styleable.Star_minRate, minRate)
            stepSize = a.getFloat(R.styleable.Star_stepSize, stepSize)
            // Dimension defaults are dp values scaled by densityDpi/160, so 24 at 480 dpi becomes
            // 72 px; values given in XML come back from getDimension already in pixels.
            starHeight = a.getDimension(
                R.styleable.Star_starHeight,
                starHeight * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
            )
            starWidth = a.getDimension(
                R.styleable.Star_starWidth,
                starWidth * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
            )
            starPadding = a.getDimension(
                R.styleable.Star_starPadding,
                starPadding * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
            )
            starOnID = a.getResourceId(R.styleable.Star_startONDrawable, starOnID)
            starHalfID = a.getResourceId(R.styleable.Star_startHALFDrawable, starHalfID)
            starOffID = a.getResourceId(R.styleable.Star_startOFFDrawable, starOffID)
            tintColor = a.getColor(R.styleable.Star_tintColor, tintColor)

        } finally {
            a.recycle()
        }
        init()
    }


    /**
     * Realiza la inicializacion del componente
     */
    private fun init() {
        setLayerToSW(this)
        val r = resources
        // Each star drawable is decoded once and copied into a mutable ARGB_8888 bitmap.
        estrellaLlena = BitmapFactory.decodeResource(r, starOnID).copy(Bitmap.Config.ARGB_8888, true)
        estrellaVacia = BitmapFactory.decodeResource(r, starOffID).copy(Bitmap.Config.ARGB_8888, true)
        estrellaMedia = BitmapFactory.decodeResource(r, starHalfID).copy(Bitmap.Config.ARGB_8888, true)
        mStarsPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mStarsPaint!!.style = Paint.Style.FILL
        // Must follow the paint's creation, since setTint works through mStarsPaint.
        setTint(tintColor)
        mStarBitmapBounds = Rect(0, 0, estrellaLlena?.width ?: 0, estrellaLlena?.height ?: 0)
        if (numStars > 0) {
            var i = 0
            do {
                // Star i is full while rating - i is 1 or more; a fraction becomes half only when
                // it is at least stepSize, else full. With rating 2.5 and stepSize 0.5 the stars
                // are 1, 1, 0.5, 0, 0; with stepSize 1 the third star shows full.
                if (i < rating) {
                    val value = rating - i
                    addStar(if (value > 0 && value < 1 && value >= stepSize) 0.5f else 1f)
                } else {
                    addStar(0f)
                }
                i++
            } while (i < numStars)
        }

        // The star view is the only child and does all the drawing.
        mStarView = StarView(context)
        addView(mStarView)
        mDetector = GestureDetector(context, GestureListener())
        mDetector?.setIsLongpressEnabled(false)
    }

    private fun onDataChanged() {
        // Lays stars out left to right, each starWidth wide with starPadding after it and ends
        // truncated to Int; with width 72 and padding 8 the spans are 0–72, 80–152, 160–232. It
        // runs again after resizing so the rects follow scaled sizes.
        var start = 0
        for (star in mData) {
            star.mStart = start
            star.mEnd = (start + starWidth).toInt()
            val bounds = RectF(star.mStart.toFloat(), 0f, star.mStart + starWidth, starHeight)
            star.rectF = bounds
            start = (star.mEnd + starPadding).toInt()
        }
    }

    private fun setLayerToSW(v: View) {
        if (!v.isInEditMode) {
            // Software layer except in the layout editor preview.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }
    }

    /**
     * Lays out nothing; the star view gets its bounds in onSizeChanged.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When the detector does not consume the event, an ACTION_UP falls back to performClick so
        // click listeners still run.
        var processed = mDetector?.onTouchEvent(event) ?: false
        if (!processed) {
            val action = event.action
            when (action) {
                MotionEvent.ACTION_UP -> processed = performClick()
            }
        }
        return processed
    }

    override fun performClick(): Boolean {
        val result = super.performClick()
        Log.i("performClick", "" + result)
        return result
    }

    private inner class GestureListener: GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Consuming flings means a fling's ACTION_UP does not also trigger performClick.
            return true
        }

        /**
         * Returning true from onDown lets the detector keep the gesture; touching also sets the
         * rating. Touch x is taken relative to the star view, where the star rects lie.
         */
        override fun onDown(e: MotionEvent): Boolean {
            if (!isIndicator) {
                onScrollChange(e.x - (mStarView?.left ?: 0))
            }
            return true
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (!isIndicator) {
                // Uses e2, the current pointer position, so dragging updates the rating
                // continuously.
                onScrollChange(e2.x - (mStarView?.left ?: 0))
            }
            return true
        }
    }

    private fun onScrollChange(scrollX: Float) {
        // Sums a part for each star starting left of x: 1 for a star x has passed, else
        // ceil(distance into the star / (stepSize * width)) * stepSize. With width 72, step 0.5
        // and x 100, star one gives 1 and star two has 20/36, rounded up to 1, so 0.5, for a total
        // of 1.5; an x inside a padding gap counts only passed stars.
        var valorStep = 0f
        for (data in mData) {
            if (scrollX <= data.mStart) continue
            val anchoEstrella = data.mEnd - data.mStart
            val longitud = scrollX - data.mStart
            val anchoPaso = stepSize * anchoEstrella
            val value = ceil((longitud / anchoPaso).toDouble()).toFloat()
            valorStep += if (scrollX > data.mEnd) {
                1.0f
            } else {
                value * stepSize
            }
        }

        setRating(valorStep)
    }

    fun setRating(calificacion: Float) {
        // Clamped below by minRate only; the listener hears the value on every call, even if
        // unchanged, before the stars are updated.
        rating = Math.max(minRate, calificacion)
        mListener?.onRateChanged(rating)
        var i = 0
        if (numStars > 0) {
            // Same full/half/empty rule as init; indexes mData up to numStars, so mData must hold
            // at least numStars stars.
            do {
                if (i < rating) {
                    val difValorStar = rating - i
                    mData[i].mValue = if (difValorStar > 0 && difValorStar < 1 && difValorStar >= stepSize) 0.5f else 1f
                } else {
                    mData[i].mValue = 0f
                }
                i++
            } while (i < numStars)
        }
        refresh()
    }

    private inner class StarView(context: Context) : View(context) {
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            for (data in mData) {
                var bitmap: Bitmap? = estrellaVacia
                // Only the exact values 1 and 0.5 pick the full and half bitmaps; anything else
                // draws empty, and stars without a rect yet are skipped.
                if (data.mValue == 1f) {
                    bitmap = estrellaLlena
                } else if (data.mValue == 0.5f) {
                    bitmap = estrellaMedia
                }

                val rect = data.rectF
                if (bitmap != null && rect != null)
                    canvas.drawBitmap(bitmap, mStarBitmapBounds, rect, mStarsPaint)
            }
        }
    }

    private fun refresh() {
        // Removing and re-adding the star view is what makes it redraw with the new star values.
        mStarView?.let {
            removeView(it)
            addView(it)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec)
        var widgetWidth = MeasureSpec.getSize(widthMeasureSpec)

        // Total row width: 5 stars of 72 px with 8 px padding give 5 * 80 - 8 = 392.
        val allWidth = (starWidth + starPadding) * numStars - starPadding

        val horizontalPadding = paddingLeft.toFloat() + paddingRight.toFloat()

        if (layoutParams.width == LayoutParams.WRAP_CONTENT) {
            widgetWidth = (allWidth + horizontalPadding).toInt()
        } else if (layoutParams.width == LayoutParams.MATCH_PARENT) {
            widgetWidth = MeasureSpec.getSize(widthMeasureSpec)
            // calculate needed scale
            val anchoDisponible = max(widgetWidth - horizontalPadding, 1.0f)

            // Star width, height and padding shrink by one factor and stay shrunk, so later
            // measure passes see sizes that already fit; 392 px into 300 gives a scale of about
            // 0.77. Available width is at least 1 so the scale stays positive.
            if (allWidth > anchoDisponible) {
                val scale = anchoDisponible / allWidth

                starWidth *= scale
                starHeight *= scale
                starPadding *= scale
            }
        }

        // Wrap height is one star plus vertical padding; otherwise the spec size is used as is.
        val widgetHeight = if (layoutParams.height == LayoutParams.WRAP_CONTENT) {
            (starHeight + paddingTop + paddingBottom).toInt()
        } else {
            height
        }

        setMeasuredDimension(widgetWidth, widgetHeight)

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        val allHeight = starHeight + paddingTop + paddingBottom
        // onLayout is empty, so the star view is positioned only here. Centering uses the bar's
        // own width.
        val allWidth = starWidth * numStars + starPadding * (numStars - 1)
        val rect = RectF(0f, 0f, allWidth, allHeight)
        if (layoutParams.width != LayoutParams.WRAP_CONTENT && center) {
            // With w 400 and a row of 392, the star view starts at paddingLeft + 4.
            rect.offsetTo(paddingLeft.toFloat() + (w - allWidth) / 2, paddingTop.toFloat())
        } else
            rect.offsetTo(paddingLeft.toFloat(), paddingTop.toFloat())
        mStarView?.layout(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
        // Star rects are recomputed here so sizes scaled in onMeasure take effect.
        onDataChanged()
    }

    fun addStar(value: Float) {
        // Appends a star and recomputes every star's span.
        val star = Star()
        star.mValue = value
        mData.add(star)
        onDataChanged()
    }

    fun getRating(): Float = rating

    fun setTint(color: Int) {
        // Transparent clears the filter; any other color replaces each bitmap pixel's color while
        // keeping the bitmap's alpha (SRC_IN).
        if (color == Color.TRANSPARENT)
            mStarsPaint?.colorFilter = null
        else mStarsPaint?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun setOnRatingChangeListenerListener(listener: OnRatingChangeListener) {
        mListener = listener
    }

    private class Star {
        /**
         * 0, 0.5 or 1, as set by init and setRating; mStart and mEnd are the pixel span inside the
         * star view, and rectF is its drawing target.
         */
        var mValue: Float = 0f
        var mStart: Int = 0
        var mEnd: Int = 0
        var rectF: RectF? = null
    }
}
