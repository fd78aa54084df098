/*
 * Single callback with no arguments, signalling that a timer finished.
 */
package mx.com.melmenia.funciones.interfaces

interface OnTimerFinishListener {
    fun onEnd()
}
