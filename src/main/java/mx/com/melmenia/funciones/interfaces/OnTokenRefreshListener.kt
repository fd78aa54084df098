/*
 * Receives a refreshed token, or an error pair that defaults to null.
 */
package mx.com.melmenia.funciones.interfaces

interface  OnTokenRefreshListener{
    fun  onSuccess(token: String)
    fun onError(error: Pair<Int?, String?>? = null)
}
