/*
 * Holds a payment's trip total and its tariff figures, read from JSON or rebuilt from a Parcel.
 * The Parcel constructor reads back fields in the same order writeToParcel writes them.
 */
package mx.com.melmenia.wiicabparataxistas2.clases

import android.os.Parcel
import android.os.Parcelable
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import org.json.JSONObject

class Pago: Parcelable {

    val id: Int
    private val total: Double
    val distancia: Double
    val duracion: Double
    val banderazo: Double

    constructor(data: JSONObject = JSONObject()) {

        val json = GetValueFromJSON(data)

        this.id = json.getInt("idPago")
        this.total = json.getDouble("costoViaje")

        // The rates come from the nested "tarifa" object, so distancia and duracion hold its
        // "costoKm" and "costoMin" values.
        val tarifa = json.getObject("tarifa")
        val jsonTarifa = GetValueFromJSON(tarifa)
        this.distancia = jsonTarifa.getDouble("costoKm")
        this.duracion = jsonTarifa.getDouble("costoMin")
        this.banderazo = jsonTarifa.getDouble("banderazo")

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the private Parcel constructor exactly.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeDouble(total)
        dest.writeDouble(distancia)
        dest.writeDouble(duracion)
        dest.writeDouble(banderazo)
    }

    private constructor(src: Parcel) {
        this.id = src.readInt()
        this.total = src.readDouble()
        this.distancia = src.readDouble()
        this.duracion = src.readDouble()
        this.banderazo = src.readDouble()
    }

    companion object CREATOR: Parcelable.Creator<Pago> {
        override fun createFromParcel(parcel: Parcel): Pago {
            return Pago(parcel)
        }

        override fun newArray(size: Int): Array<Pago?> {
            return arrayOfNulls(size)
        }
    }

}
