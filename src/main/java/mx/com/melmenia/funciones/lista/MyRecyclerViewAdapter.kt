/*
 * Shows the fragment's shared list in a RecyclerView, inflating one layout id for every row
 * whatever the view type. All binding goes to the listener, along with the list's tag, and the
 * adapter keeps no per-row state.
 */
package mx.com.melmenia.funciones.lista

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import mx.com.melmenia.funciones.interfaces.OnListInteractionListener

class MyRecyclerViewAdapter(private val mTAG: String, private val mLayout: Int, private val mValues: List<Parcelable>, private val mListener: OnListInteractionListener?): RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(mLayout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        // With no listener, rows are inflated but stay unbound.
        mListener?.onViewBinded(mTAG, holder.mView, item)
    }

    /**
     * Reads the shared list's current size, so callers notify after each change.
     */
    override fun getItemCount(): Int = mValues.size

    class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView)
}
