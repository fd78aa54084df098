/*
 * Builds a query string in which the first part starts with "?" and later parts with "&". Empty
 * keys and null or empty-string values are skipped.
 */
package mx.com.melmenia.funciones.online

class UrlConstructor(){

    private var url = ""

    private fun agregarIndice(){
        url += if(url.isNotEmpty()) "&" else "?"
    }

    fun agregarCampo(key: String = "", value: Any? = null){
        if(key.isEmpty() || value == null || value is String && value.isEmpty()) return
        agregarIndice()
        url += "$key=$value"
    }

    fun insertar(values: String){
        if(values.isEmpty()) return
        agregarIndice()
        url += values
    }

    fun limpiar(){
        url = ""
    }

    override fun toString(): String {
        // Only spaces are encoded: agregarCampo("a", 1) then ("b", "x y") gives "?a=1&b=x%20y".
        return url.replace(" ", "%20")
    }
}
