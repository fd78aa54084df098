/*
 * An edit text that checks its text against ordered regex/message pairs after every change, shows
 * the first failing message as the field error and passes the new text to an optional listener.
 */
package mx.com.melmenia.vistas

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import mx.com.melmenia.vistas.interfaces.OnTextChangeListener

/**
 * [AppCompatEditText] extension with built-in validations.
 */
class InputView : AppCompatEditText {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    private var mValidaciones: Array<Pair<Regex, String>>? = null
    private var mListener: OnTextChangeListener? = null

    fun setOnTextChangeListener(listener: OnTextChangeListener?) {
        mListener = listener
    }

    fun setValidaciones(validaciones: Array<Pair<Regex, String>>?) {
        mValidaciones = validaciones
    }

    /**
     * The first rule whose regex does not match the whole text sets the error and stops the check;
     * with no rules, or with all of them passing, the error is cleared.
     */
    fun esValido(): Boolean {
        val validaciones = mValidaciones
        if (validaciones != null) {
            val texto: String = texto()
            for ((regex, mensaje) in validaciones) {
                if (!regex.matches(texto)) {
                    error = mensaje
                    return false
                }
            }
        }
        error = null
        return true
    }

    fun texto(): String = text.toString()

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)

        // The listener runs before validation, so it sees the text before the error is updated.
        mListener?.onTextChanged(text.toString())
        esValido()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dropping the listener on detach means a view attached again forwards text only after a
        // new setOnTextChangeListener.
        mListener = null
    }
}
