/*
 * Holds a driver's key record: its id, a numeric code, a prefix and the key value, read from JSON
 * or restored from a Parcel. The Parcel constructor and writeToParcel must use the same order: two
 * ints, then two strings.
 */
package mx.com.melmenia.wiicabparataxistas2.clases

import android.os.Parcel
import android.os.Parcelable
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import org.json.JSONObject

// Representación de la clave del chofer
class Clave : Parcelable {
    private val id: Int
    private val codigo: Int
    private val llave: String
    val valor: String

    // Constructor
    constructor(data: JSONObject = JSONObject()) {
        val setData = GetValueFromJSON(data)
        id = setData.getInt("idClave")
        codigo = setData.getInt("codigo", 0)
        llave = setData.getString("prefijo")
        valor = setData.getString("clave")
    }

    // Constructor de lectura desde el Parcelable
    private constructor(src: Parcel) {
        id = src.readInt()
        codigo = src.readInt()
        // Strings written as null are read back as empty strings.
        llave = src.readString() ?: ""
        valor = src.readString() ?: ""
    }

    // Escritura del objeto en el Parcel
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(codigo)
        dest.writeString(llave)
        dest.writeString(valor)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Clave?> {
        override fun createFromParcel(parcel: Parcel) = Clave(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Clave?>(size)
    }
}
