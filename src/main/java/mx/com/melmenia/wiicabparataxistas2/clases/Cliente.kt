/*
 * Holds a customer's id, name, email, phone, photo URL and rating, read from JSON or carried
 * through a Parcel. Both paths use the same field order: one int, four strings and then a double,
 * and writeToParcel keeps that sequence so the private constructor can read it back.
 */
package mx.com.melmenia.wiicabparataxistas2.clases

import android.os.Parcel
import android.os.Parcelable
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import org.json.JSONObject

// Parámetros que representan al cliente
class Cliente : Parcelable {
    val id: Int
    val nombre: String
    private val correo: String
    val telefono: String
    val foto: String
    val calificacion: Double

    // Constructor
    constructor(data: JSONObject = JSONObject()) {
        val setData = GetValueFromJSON(data)
        id = setData.getInt("idCliente")
        nombre = setData.getString("nombre")
        correo = setData.getString("email")

        telefono = setData.getString("telefono")
        foto = setData.getString("imagen_url")
        // The rating lookup passes 5.0 as its second argument, the same way Chofer does.
        calificacion = setData.getDouble("calificacion", 5.0)
    }

    // Constructor de lectura desde el Parcelable
    private constructor(src: Parcel) {
        // The reads mirror writeToParcel exactly, and null strings become empty.
        id = src.readInt()
        nombre = src.readString() ?: ""
        correo = src.readString() ?: ""

        telefono = src.readString() ?: ""
        foto = src.readString() ?: ""
        calificacion = src.readDouble()
    }

    // Escritura del objeto en el Parcel
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(nombre)
        dest.writeString(correo)

        dest.writeString(telefono)
        dest.writeString(foto)
        dest.writeDouble(calificacion)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Cliente?> {
        override fun createFromParcel(parcel: Parcel) = Cliente(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Cliente?>(size)
    }
}
