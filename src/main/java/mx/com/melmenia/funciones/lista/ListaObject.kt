/*
 * Parses a paged JSON response: "count" becomes total, defaulting to 0, and "rows" is wrapped in a
 * GetValueFromArray.
 */
package mx.com.melmenia.funciones.lista

import mx.com.melmenia.funciones.miscelaneos.GetValueFromArray
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON

import org.json.JSONObject

class ListaObject(objeto: JSONObject){

    val total: Int
    val array: GetValueFromArray

    init {
        val json = GetValueFromJSON(objeto)
        this.total = json.getInt("count", 0)
        this.array = GetValueFromArray(json.getArray("rows"))
    }
}
