/*
 * Shows a paged list of Parcelable items in a RecyclerView inside a SwipeRefreshLayout, and swaps
 * to a TextView message when the list is empty. The attached context must implement
 * OnListInteractionListener; it hears of row binding, end of list and pull-to-refresh, each with
 * this fragment's tag. It then feeds data back through insertar or establecer and ends the loading
 * state through actualizar. The fragment owns the data list and the adapter reads it directly, so
 * every change is followed by a notify call. query builds limit and page parameters from the
 * loaded count, and marcarFinal stops end-of-list requests once a total is reached.
 */
package mx.com.melmenia.funciones.lista

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlin.jvm.JvmStatic

import mx.com.melmenia.funciones.R
import mx.com.melmenia.funciones.interfaces.OnListInteractionListener

class ListaFragment : Fragment() {

    /**
     * Both flags gate the scroll listener, which requests more only when neither is set.
     */
    internal var isLastPage = false
    internal var isLoading = false
    internal var listener: OnListInteractionListener? = null
    private var mAdapter: MyRecyclerViewAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var textView: TextView? = null

    /**
     * The adapter holds this same list, so it is cleared and refilled in place and never replaced.
     */
    private val data = ArrayList<Parcelable>()
    private var columnCount = 1
    internal var pageSize = 10
    internal var mTAG = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnListInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays -1 when the arguments lack ARG_LAYOUT, and the adapter inflates whatever id it
        // receives.
        var layoutId = -1
        data.clear()
        arguments?.also {
            columnCount = it.getInt(ARG_COLUMN_COUNT, columnCount)
            pageSize = it.getInt(ARG_PAGE_SIZE, pageSize)
            layoutId = it.getInt(ARG_LAYOUT, -1)
            mTAG = it.getString(ARG_TAG) ?: mTAG
        }
        // onAttach runs before onCreate, so the listener is already set when the adapter takes it.
        mAdapter = MyRecyclerViewAdapter(mTAG, layoutId, data, listener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lista, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout = view.findViewById(R.id.contenedorLista)
        recyclerView = view.findViewById(R.id.vistaLista)
        textView = view.findViewById(R.id.textViewLista)

        // A columnCount of 1 or less gives a single column. GridLayoutManager extends
        // LinearLayoutManager, so findFirstVisibleItemPosition works for either choice.
        val manager = if (columnCount <= 1) {
            LinearLayoutManager(context)
        } else {
            GridLayoutManager(context, columnCount)
        }
        recyclerView?.layoutManager = manager
        recyclerView?.adapter = mAdapter
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = manager.childCount
                val totalItemCount = manager.itemCount
                val firstVisibleItemPosition = manager.findFirstVisibleItemPosition()

                if (!isLoading && !isLastPage) {
                    // Example with pageSize 10: 10 items loaded, 6 visible from position 4, gives
                    // 6+4 >= 10, so the next page is requested. With only 7 items loaded, 7 < 10
                    // blocks the request, so a short first page is never extended.
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount
                        && firstVisibleItemPosition >= 0
                        && totalItemCount >= pageSize) {
                        // isLoading is set before the callback, so later scroll events don't
                        // request the same page again until actualizar clears it.
                        refrescar()
                        listener?.onEndReached(mTAG)
                    }
                }
            }
        })
        swipeRefreshLayout?.setOnRefreshListener {
            listener?.onRefresh(mTAG)
        }
        // Sets visibility from whatever the list already holds and clears any loading state.
        actualizar()
    }

    /**
     * The loading state set here is cleared only by actualizar, which establecer also calls.
     */
    fun refrescar() {
        isLoading = true
        swipeRefreshLayout?.isRefreshing = true
    }

    /**
     * With the default total of 0 the check is always true, so a bare call marks the last page.
     * With 25 items loaded and a total of 30, it is false.
     */
    fun marcarFinal(total: Int = 0) {
        isLastPage = length() >= total
    }

    fun length() = data.size

    fun query(limpiar: Boolean = false): String {
        // Example: pageSize 10 with 20 items loaded gives 1 + 20/10 = 3, so "limit=10&page=3".
        // limpiar forces page 1.
        val page = if(limpiar) 1 else (1 + (length() / pageSize))
        return "limit=$pageSize&page=$page"
    }

    /**
     * marcarFinal() with no total sets isLastPage, and it stays set until marcarFinal gets a
     * larger total.
     */
    fun limpiar() {
        data.clear()
        marcarFinal()
        mAdapter?.notifyDataSetChanged()
        recyclerView?.visibility = View.GONE
        textView?.visibility = View.VISIBLE
    }

    /**
     * Only one row is notified, and isLoading stays set until actualizar runs.
     */
    fun insertar(item: Parcelable) {
        data.add(item)
        textView?.visibility = View.GONE
        recyclerView?.visibility = View.VISIBLE
        mAdapter?.notifyItemInserted(length()-1)
    }

    /**
     * Replaces the contents. By default paging stops, because isLastPage is set.
     */
    fun establecer(items: ArrayList<Parcelable>, marcarFinal: Boolean = true) {
        data.clear()
        data.addAll(items)
        if(marcarFinal) {
            isLastPage = true
        }
        actualizar()
    }

    /**
     * Same as the ArrayList overload, for any List.
     */
    fun establecer(items: List<Parcelable>, marcarFinal: Boolean = true) {
        data.clear()
        data.addAll(items)
        if(marcarFinal) {
            isLastPage = true
        }
        actualizar()
    }

    /**
     * Returns the live list, not a copy, so changes to it show after the next notify.
     */
    fun actualizar(): ArrayList<Parcelable> {
        mAdapter?.notifyDataSetChanged()
        if(mAdapter != null && mAdapter!!.itemCount>0) {
            textView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        }else {
            recyclerView?.visibility = View.GONE
            textView?.visibility = View.VISIBLE
        }
        isLoading = false
        swipeRefreshLayout?.isRefreshing = false
        return data
    }

    /**
     * Has no effect before onViewCreated, because the view fields are still null.
     */
    fun setMensaje(texto: String, color: Int = Color.BLACK){
        textView?.setTextColor(color)
        textView?.text = texto
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        // Removing the scroll listener stops end-of-list callbacks after detach.
        recyclerView?.clearOnScrollListeners()
    }

    companion object {
        const val ARG_COLUMN_COUNT = "column-count"
        const val ARG_PAGE_SIZE = "page-size"
        const val ARG_LAYOUT = "resource"
        const val ARG_TAG = "tag"

        @JvmStatic
        fun newInstance(tag: String, resource: Int, pageSize: Int = 10, columnCount: Int = 1) =
            ListaFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                    putInt(ARG_PAGE_SIZE, pageSize)
                    putInt(ARG_LAYOUT, resource)
                    putString(ARG_TAG, tag)
                }
            }
    }
}
