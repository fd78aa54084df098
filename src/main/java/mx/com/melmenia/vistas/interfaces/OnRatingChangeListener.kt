package mx.com.melmenia.vistas.interfaces

/**
 * Interfaz para conocer cuando cambia la calificación.
 */

interface OnRatingChangeListener {
    /**
     * Llamado cuando la calificación cambia.
     * @param currentRating Calificación actual.
     */
    fun onRateChanged(currentRating: Float)
}
