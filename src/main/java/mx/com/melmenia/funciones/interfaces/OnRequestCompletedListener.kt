package mx.com.melmenia.funciones.interfaces

import org.json.JSONObject

/**
 * Success always carries a JSONObject, and failure carries an Int and String pair.
 */
interface OnRequestCompletedListener {
    fun onSuccess(data: JSONObject)
    fun onError(error: Pair<Int, String>)
}
