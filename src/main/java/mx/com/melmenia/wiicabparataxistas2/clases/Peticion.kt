/*
 * Holds one ride request, read from JSON or restored from a Parcel, including its pickup address
 * as a nested Direccion. writeToParcel and the Parcel constructor share one field order, and the
 * address travels as its own Parcelable.
 */
package mx.com.melmenia.wiicabparataxistas2.clases

import android.os.Parcel
import android.os.Parcelable
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import org.json.JSONObject

class Peticion: Parcelable {

    val id: Int
    val intento: Int
    val fecha: Long
    private val precio: Double
    val inicio: Direccion

    constructor(data: JSONObject = JSONObject()) {

        val json = GetValueFromJSON(data)

        this.id = json.getInt("idPeticion")
        this.intento = json.getInt("intento")
        // fecha takes the "tiempoRespuesta" value as a Long.
        this.fecha = json.getLong("tiempoRespuesta")
        this.precio = json.getDouble("costoViaje")

        this.inicio = Direccion(json.getObject("direccion"))

    }

    private constructor(src: Parcel) {
        this.id = src.readInt()
        this.intento = src.readInt()
        this.fecha = src.readLong()
        this.precio = src.readDouble()
        // Direccion's class loader is passed so the nested Parcelable can be recreated; a null
        // result falls back to Direccion().
        this.inicio = src.readParcelable(Direccion::class.java.classLoader) ?: Direccion()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(intento)
        dest.writeLong(fecha)
        dest.writeDouble(precio)
        // The nested address is written last, so it must also be read last.
        dest.writeParcelable(inicio, flags)
    }

    companion object CREATOR : Parcelable.Creator<Peticion> {
        override fun createFromParcel(parcel: Parcel): Peticion {
            return Peticion(parcel)
        }

        override fun newArray(size: Int): Array<Peticion?> {
            return arrayOfNulls(size)
        }
    }

}
