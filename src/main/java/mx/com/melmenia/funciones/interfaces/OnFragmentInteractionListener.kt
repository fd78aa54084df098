/*
 * Callbacks for a bound view with its item, and for an id-keyed value.
 */
package mx.com.melmenia.funciones.interfaces

import android.os.Parcelable
import android.view.View

interface OnFragmentInteractionListener {
    fun onViewBinded(view: View, item: Parcelable?)
    fun onSendValue(id: Int, valor: Any?)
}
