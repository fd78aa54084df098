package mx.com.melmenia.funciones.interfaces

import okhttp3.Request

/**
 * Receives the built OkHttp Request, or null when it could not be built; there is no error callback.
 */
interface OnMultipartBuildedListener {
    fun onCompleted(request: Request?)
}
