/*
 * Holds a driver's earnings summary: weekly earnings, totals for cash, card and odometer trips,
 * commissions, surcharges and a grand total, read from JSON or moved through a Parcel. The three
 * commission figures are added into one value when the JSON is read. The Parcel form is seven
 * doubles, written and read in the same order.
 */
package mx.com.melmenia.wiicabparataxistas2.clases

import android.os.Parcel
import android.os.Parcelable
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import org.json.JSONObject

// Parámetros de ganancias
class Ganancia : Parcelable {
    /**
     * This value comes from gananciaSemana and is kept private, so it is only carried through the
     * Parcel.
     */
    private val valor: Double
    val efectivo: Double
    val tarjeta: Double
    val odometro: Double
    val comision: Double
    val recargos: Double
    val total: Double

    // Constructor
    constructor(data: JSONObject = JSONObject()) {
        val setData = GetValueFromJSON(data)
        valor = setData.getDouble("gananciaSemana")
        efectivo = setData.getDouble("totalEfectivo")
        tarjeta = setData.getDouble("totalTarjeta")
        odometro = setData.getDouble("totalOdometro")
        // The card, cash and odometer commissions are added into one figure; for example, 10.0,
        // 5.0 and 2.5 give 17.5. The separate parts are not kept.
        comision = setData.getDouble("comisionTarjeta") +
                setData.getDouble("comisionEfectivo") +
                setData.getDouble("comisionOdometro")
        // Surcharges are read from comisionRecargos and kept separate from comision.
        recargos = setData.getDouble("comisionRecargos")
        total = setData.getDouble("total")
    }

    // Constructor de lectura desde el Parcelable
    private constructor(src: Parcel) {
        // All seven fields are doubles, so a reordered read cannot fail; it would just assign the
        // wrong amount to a field, which is why this order must match writeToParcel.
        valor = src.readDouble()
        efectivo = src.readDouble()
        tarjeta = src.readDouble()
        odometro = src.readDouble()
        comision = src.readDouble()
        recargos = src.readDouble()
        total = src.readDouble()
    }

    // Escritura del objeto en el Parcel
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(valor)
        dest.writeDouble(efectivo)
        dest.writeDouble(tarjeta)
        dest.writeDouble(odometro)
        dest.writeDouble(comision)
        dest.writeDouble(recargos)
        dest.writeDouble(total)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Ganancia?> {
        override fun createFromParcel(parcel: Parcel) = Ganancia(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Ganancia?>(size)
    }
}
