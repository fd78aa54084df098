/*
 * Holds a vehicle's number, make, model, type, plates and year, read from a JSON object with
 * nested objects and a plate array, or rebuilt from a Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order, and toString shows make, model and year.
 */
package mx.com.melmenia.wiicabparataxistas2.clases

import android.os.Parcel
import android.os.Parcelable
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import org.json.JSONObject

class Vehiculo : Parcelable {

    val id: Int
    val numero: String

    private val marca: String
    private val modelo: String
    private val tipo: String

    private val placas: Array<String>
    private val anio: Int

    constructor(data: JSONObject = JSONObject()) {

        val json = GetValueFromJSON(data)

        this.id = json.getInt("idVehiculo")
        this.numero = json.getString("numeroVehiculo")

        // Make, model and vehicle type are each nested objects, and only their "nombre" value is
        // kept.
        this.marca = GetValueFromJSON(json.getObject("marca")).getString("nombre")

        this.modelo = GetValueFromJSON(json.getObject("modelo")).getString("nombre")

        this.tipo = GetValueFromJSON(json.getObject("tipoVehiculo")).getString("nombre")

        // Este objeto es un array
        val arregloPlacas = json.getArray("placas")
        // The array is sized to the JSON array and filled with "" so every slot is set before the
        // loop writes the real values.
        val placas = Array(arregloPlacas.length()) { "" }

        for (i in 0 until arregloPlacas.length()) {
            // Each element of "placas" is an object whose own "placas" key holds the plate text.
            placas[i] = GetValueFromJSON(arregloPlacas.getJSONObject(i)).getString("placas")
        }

        this.placas = placas

        // anio is read from "vehicleYear" and is the last value shown by toString.
        this.anio = json.getInt("vehicleYear")

    }

    /**
     * For example, a make "A", model "B" and year 2019 give "A, B, 2019".
     */
    override fun toString(): String {
        return "$marca, $modelo, $anio"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(numero)
        dest.writeString(marca)
        dest.writeString(modelo)
        dest.writeString(tipo)
        // The plate array is written with its length, which createStringArray reads back in the
        // constructor.
        dest.writeStringArray(placas)
        dest.writeInt(anio)
    }

    private constructor(src: Parcel) {
        this.id = src.readInt()
        this.numero = src.readString() ?: ""
        this.marca = src.readString() ?: ""
        this.modelo = src.readString() ?: ""
        this.tipo = src.readString() ?: ""
        // A null array from the Parcel becomes an empty array, so placas is never null.
        this.placas = src.createStringArray() ?: arrayOf()
        this.anio = src.readInt()
    }

    companion object CREATOR : Parcelable.Creator<Vehiculo> {
        override fun createFromParcel(parcel: Parcel): Vehiculo {
            return Vehiculo(parcel)
        }

        override fun newArray(size: Int): Array<Vehiculo?> {
            return arrayOfNulls(size)
        }
    }

}
