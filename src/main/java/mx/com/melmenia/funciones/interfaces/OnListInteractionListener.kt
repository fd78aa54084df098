/*
 * Tagged list callbacks: a row was bound, the end was reached, or a refresh was pulled.
 */
package mx.com.melmenia.funciones.interfaces

import android.os.Parcelable
import android.view.View

interface OnListInteractionListener {
    fun onViewBinded(tag: String, view: View, item: Parcelable?)
    fun onEndReached(tag: String)
    fun onRefresh(tag: String)
}
