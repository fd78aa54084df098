/*
 * A comparator that sorts trips by ascending estado value, so a state 2 trip comes before a state
 * 6 trip.
 */
package mx.com.melmenia.wiicabparataxistas2

import mx.com.melmenia.wiicabparataxistas2.clases.Viaje

class EvaluarEstadoComparator: Comparator<Viaje>  {
    //Ordenamos los viajes por estado
    override fun compare(o1: Viaje?, o2: Viaje?): Int {
        return compareValues(o1!!.estado, o2!!.estado)
    }
}
