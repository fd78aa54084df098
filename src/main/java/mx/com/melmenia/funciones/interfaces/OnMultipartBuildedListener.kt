package mx.com.melmenia.funciones.interfaces

import okhttp3.Request

/**
 * Receives the built OkHttp Request; there is no error callback.
 */
interface OnMultipartBuildedListener {
    fun onCompleted(request: Request)
}
