package mx.com.melmenia.funciones.miscelaneos

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Procesamos la información de un JSONObject.
 */
class GetValueFromJSON{
    /**
     * Public and never null, so callers can read the parsed object directly.
     */
    val jsonObject: JSONObject

    /**
     * @param jsonObject { JSONObject } a procesar.
     */
    constructor(jsonObject: JSONObject){
        this.jsonObject = jsonObject
    }

    /**
     * @param texto { String } en formato texto plano; si no es válido se usa un JSONObject vacío.
     */
    constructor(texto: String){
        // Invalid text gives an empty object instead of an exception, so every getter then returns
        // its default.
        this.jsonObject = try {
            JSONObject(texto)
        }catch (e: JSONException){
            e.printStackTrace()
            JSONObject()
        }
    }

    private fun containsValue(key: String): Boolean{
        // An explicit JSON null counts as missing. getString then returns the default rather than
        // the text "null", and getObject returns the default rather than failing.
        return jsonObject.has(key) && !jsonObject.isNull(key)
    }

    /**
     * @param key { String }- identificador del objeto.
     * @param defaultValue { Boolean }- valor por defecto, false por defecto.
     * @return { Boolean }
     */
    fun getBoolean(key: String,defaultValue: Boolean = false): Boolean{
        if(containsValue(key)){
            return try {
                // Accepts true/false and the strings "true"/"false" in any letter case. Anything
                // else gives the default.
                jsonObject.getBoolean(key)
            }catch (e: JSONException){
                e.printStackTrace()
                defaultValue
            }
        }
        return defaultValue
    }

    /**
     * @param key { String }- identificador del objeto.
     * @param defaultValue { Int }- valor por defecto, -1 por defecto.
     * @return { Int }
     */
    fun getInt(key: String,defaultValue: Int = -1): Int{
        if(containsValue(key)){
            return try {
                // "12" gives 12 and 3.9 gives 3. Non-numeric text gives the default.
                jsonObject.getInt(key)
            }catch (e: JSONException){
                e.printStackTrace()
                defaultValue
            }
        }
        return defaultValue
    }

    /**
     * @param key { String }- identificador del objeto.
     * @param defaultValue { Long }- valor por defecto, 0L por defecto.
     * @return { Long }
     */
    fun getLong(key: String,defaultValue: Long = 0L): Long{
        if(containsValue(key)){
            return try {
                jsonObject.getLong(key)
            }catch (e: JSONException){
                e.printStackTrace()
                defaultValue
            }
        }
        return defaultValue
    }

    /**
     * @param key { String }- identificador del objeto.
     * @param defaultValue { Double }- valor por defecto, 0.0 por defecto.
     * @return { Double }
     */
    fun getDouble(key: String,defaultValue: Double = 0.0): Double{
        if(containsValue(key)){
            return try {
                jsonObject.getDouble(key)
            }catch (e: JSONException){
                e.printStackTrace()
                defaultValue
            }
        }
        return defaultValue
    }

    /**
     * @param key { String }- identificador del objeto.
     * @param defaultValue { String }- valor por defecto, "" por defecto.
     * @return { String }
     */
    fun getString(key: String,defaultValue: String = ""): String{
        if(containsValue(key)){
            return try {
                // Numbers and booleans come back as text, so 5 gives "5".
                jsonObject.getString(key)
            }catch (e: JSONException){
                e.printStackTrace()
                defaultValue
            }
        }
        return defaultValue
    }

    /**
     * @param key { String }- identificador del objeto.
     * @param defaultValue { JSONObject }- valor por defecto, JSONObject() por defecto.
     * @return { JSONObject }
     */
    fun getObject(key: String,defaultValue: JSONObject = JSONObject()): JSONObject{
        // The default expression runs on each call, so callers never share one empty JSONObject.
        if(containsValue(key)){
            return try {
                jsonObject.getJSONObject(key)
            }catch (e: JSONException){
                e.printStackTrace()
                defaultValue
            }
        }
        return defaultValue
    }

    /**
     * @param key { String }- identificador del objeto.
     * @param defaultValue { JSONArray }- valor por defecto, JSONArray() por defecto.
     * @return { JSONArray }
     */
    fun getArray(key: String,defaultValue: JSONArray = JSONArray()): JSONArray{
        // Each call that uses the default gets a new empty JSONArray.
        if(containsValue(key)){
            return try {
                jsonObject.getJSONArray(key)
            }catch (e: JSONException){
                e.printStackTrace()
                defaultValue
            }
        }
        return defaultValue
    }
}
