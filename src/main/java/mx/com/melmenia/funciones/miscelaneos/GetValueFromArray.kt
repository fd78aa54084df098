package mx.com.melmenia.funciones.miscelaneos

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Procesamos la información de un JSONArray.
 * @param jsonArray { JSONArray } a procesar.
 */
class GetValueFromArray(private val jsonArray: JSONArray){

    /**
     * Valid indices run from 0 to size() - 1. With 3 elements, 0 to 2 are read, and -1 or 3 return
     * the default without throwing. Unlike GetValueFromJSON, a JSON null element is not filtered
     * out here.
     */
    private fun containsValue(indice: Int): Boolean{
        return size() > indice && indice >= 0
    }

    /**
     * @return { Int } - número de elementos en el array.
     */
    fun size(): Int{
        return jsonArray.length()
    }

    /**
     * @param indice { Int } - posición del valor que necesitamos obtener.
     * @param defaultValue { Boolean } - cargar valor específico por defecto, por defecto false.
     * @return { Boolean }
     */
    fun getBoolean(indice: Int, defaultValue: Boolean = false): Boolean{
        if(containsValue(indice)){
            // A value org.json cannot coerce to the requested type throws and yields the default.
            return try {
                jsonArray.getBoolean(indice)
            }catch (e: JSONException){
                e.printStackTrace()
                defaultValue
            }
        }
        return defaultValue
    }

    /**
     * @param indice { Int } - posición del valor que necesitamos obtener.
     * @param defaultValue { Int } - cargar valor específico por defecto, por defecto -1.
     * @return { Int }
     */
    fun getInt(indice: Int,defaultValue: Int = -1): Int{
        if(containsValue(indice)){
            return try {
                // org.json coerces numbers and numeric text, so "12" gives 12 and 3.9 gives 3.
                jsonArray.getInt(indice)
            }catch (e: JSONException){
                e.printStackTrace()
                defaultValue
            }
        }
        return defaultValue
    }

    /**
     * @param indice { Int } - posición del valor que necesitamos obtener.
     * @param defaultValue { Long } - cargar valor específico por defecto, por defecto 0L.
     * @return { Long }
     */
    fun getLong(indice: Int,defaultValue: Long = 0L): Long{
        if(containsValue(indice)){
            // Same coercion as getInt, so 3.9 gives 3.
            return try {
                jsonArray.getLong(indice)
            }catch (e: JSONException){
                e.printStackTrace()
                defaultValue
            }
        }
        return defaultValue
    }

    /**
     * @param indice { Int } - posición del valor que necesitamos obtener.
     * @param defaultValue { Double } - cargar valor específico por defecto, por defecto 0.0.
     * @return { Double }
     */
    fun getDouble(indice: Int,defaultValue: Double = 0.0): Double{
        if(containsValue(indice)){
            return try {
                jsonArray.getDouble(indice)
            }catch (e: JSONException){
                e.printStackTrace()
                defaultValue
            }
        }
        return defaultValue
    }

    /**
     * @param indice { Int } - posición del valor que necesitamos obtener.
     * @param defaultValue { String } - cargar valor específico por defecto, por defecto "".
     * @return { String }
     */
    fun getString(indice: Int,defaultValue: String = ""): String{
        if(containsValue(indice)){
            return try {
                // Non-string values come back as text, so 5 gives "5".
                jsonArray.getString(indice)
            }catch (e: JSONException){
                e.printStackTrace()
                defaultValue
            }
        }
        return defaultValue
    }

    /**
     * @param indice { Int } - posición del valor que necesitamos obtener.
     * @param defaultValue { JSONObject } - cargar valor específico por defecto, por defecto JSONObject().
     * @return { JSONObject }
     */
    fun getObject(indice: Int,defaultValue: JSONObject = JSONObject()): JSONObject{
        // The default expression runs on each call, so callers never share one empty JSONObject.
        if(containsValue(indice)){
            return try {
                jsonArray.getJSONObject(indice)
            }catch (e: JSONException){
                e.printStackTrace()
                defaultValue
            }
        }
        return defaultValue
    }

    /**
     * @param indice { Int } - posición del valor que necesitamos obtener.
     * @param defaultValue { JSONArray } - cargar valor específico por defecto, por defecto JSONArray().
     * @return { JSONArray }
     */
    fun getArray(indice: Int,defaultValue: JSONArray = JSONArray()): JSONArray{
        // As in getObject, each call that uses the default gets a new empty JSONArray.
        if(containsValue(indice)){
            return try {
                jsonArray.getJSONArray(indice)
            }catch (e: JSONException){
                e.printStackTrace()
                defaultValue
            }
        }
        return defaultValue
    }
}
