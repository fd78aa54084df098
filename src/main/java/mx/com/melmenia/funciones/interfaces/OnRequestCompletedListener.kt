package mx.com.melmenia.funciones.interfaces

import org.json.JSONObject

/**
 * Success always carries a JSONObject, and failure carries a nullable pair of nullable code and type.
 */
interface OnRequestCompletedListener {
    fun onSuccess(data: JSONObject)
    fun onError(error: Pair<Int?, String?>?)
}
