package mx.com.melmenia.funciones.miscelaneos

import android.content.Intent
import android.os.Parcelable

/**
 * Procesamos la información recibida desde los intents que invocamos en la aplicación.
 * @param intent { Intent? } del que se leen los extras.
 */
class GetValueFromIntent(
    private val intent: Intent?
){

    private fun containsValue(key: String): Boolean{
        // A null intent has no extras, so every getter returns its default.
        return intent?.hasExtra(key) ?: false
    }

    /**
     * @param key { String }- identificador del objeto.
     * @param defaultValue { Boolean }- valor por defecto, false por defecto.
     * @return { Boolean }
     */
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean{
        if(containsValue(key)){
            // If the extra holds another type, the Bundle returns the given default instead of
            // throwing.
            val valor = intent?.getBooleanExtra(key, defaultValue)
            if(valor != null){
                return valor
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
            // Same as getBoolean: a wrong-typed extra yields defaultValue.
            val valor = intent?.getIntExtra(key, defaultValue)
            if(valor != null){
                return valor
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
            val valor = intent?.getLongExtra(key, defaultValue)
            if(valor != null){
                return valor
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
            val valor = intent?.getDoubleExtra(key, defaultValue)
            if(valor != null){
                return valor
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
            // getStringExtra gives null for a non-string or null-valued extra, and that falls back
            // to defaultValue.
            val valor = intent?.getStringExtra(key)
            if(valor != null){
                return valor
            }
        }
        return defaultValue
    }

    /**
     * @param key { String }- identificador del objeto.
     * @param defaultValue { Parcelable? }- valor por defecto, null por defecto.
     * @return { Parcelable? }
     */
    fun getParcelable(key: String,defaultValue: Parcelable? = null): Parcelable?{
        if(containsValue(key)){
            // Any Parcelable type is accepted, so callers cast the result themselves.
            val valor = intent?.getParcelableExtra<Parcelable>(key)
            if(valor != null){
                return valor
            }
        }
        return defaultValue
    }
}
