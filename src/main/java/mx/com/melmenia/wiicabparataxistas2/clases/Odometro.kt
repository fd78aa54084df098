/*
 * Holds one trip's fare settings, built from a server JSON object or rebuilt from a Parcel, and
 * prices a stretch of travel from its distance and elapsed time. The JSON constructor reads every
 * field through GetValueFromJSON, and the Parcel constructor reads back exactly what writeToParcel
 * wrote, so the two must list fields in the same order. Zone and highway rates stay private and
 * are reached only through calcularPrecio.
 */
package mx.com.melmenia.wiicabparataxistas2.clases

import android.os.Parcel
import android.os.Parcelable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import org.json.JSONObject

class Odometro: Parcelable {

    val id: Int
    val inicio: Long

    private val costoDistanciaEnZona: Double
    private val costoDistanciaEnCarretera: Double

    private val costoTiempoEnZona: Double
    private val costoTiempoEnCarretera: Double

    val costoMinimo: Double
    val banderazo: Double
    val poligono: String

    constructor(data: JSONObject = JSONObject()) {

        val json = GetValueFromJSON(data)

        this.id = json.getInt("idViajeOdometro")

        // The pattern expects UTC timestamps with milliseconds and a literal Z, so the formatter's
        // zone is set to UTC to match.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        val inicioStr = json.getString("inicio")
        // The current time is the fallback when "inicio" is blank, fails to parse, or parse
        // returns null.
        var startTime = System.currentTimeMillis()
        if (inicioStr.isNotBlank()) {
            try { startTime = sdf.parse(inicioStr)?.time ?: startTime }
            catch (ignored: ParseException) {}
        }
        this.inicio = startTime

        this.poligono = json.getString("poligonoZona")
        this.costoDistanciaEnZona = json.getDouble("costoKm")
        this.costoTiempoEnZona = json.getDouble("costoMin")
        this.costoDistanciaEnCarretera = json.getDouble("kmCarretera")
        this.costoTiempoEnCarretera = json.getDouble("minCarretera")
        this.costoMinimo = json.getDouble("tarifaMinima")
        this.banderazo = json.getDouble("banderazo")

    }

    /**
     * Divides distance by 1000 and time by 60000, then applies the zone or highway rates; e.g.
     * 2500 and 300000 at costoKm 10 and costoMin 2 give 2.5*10 + 5*2 = 35. banderazo and
     * costoMinimo are not added here.
     */
    fun calcularPrecio(distancia: Double, tiempo: Long, enZona: Boolean): Double {

        val distanciaKm = distancia / 1000
        val tiempoMin = tiempo.toDouble() / 60000

        return if (enZona)
            distanciaKm * costoDistanciaEnZona + tiempoMin * costoTiempoEnZona
        else
            distanciaKm * costoDistanciaEnCarretera + tiempoMin * costoTiempoEnCarretera

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order must match the private Parcel constructor field for field, or values land in the
     * wrong properties.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeLong(inicio)
        dest.writeDouble(costoDistanciaEnZona)
        dest.writeDouble(costoDistanciaEnCarretera)
        dest.writeDouble(costoTiempoEnZona)
        dest.writeDouble(costoTiempoEnCarretera)
        dest.writeDouble(costoMinimo)
        dest.writeDouble(banderazo)
        dest.writeString(poligono)
    }

    private constructor(src: Parcel) {
        this.id = src.readInt()
        this.inicio = src.readLong()
        this.costoDistanciaEnZona = src.readDouble()
        this.costoDistanciaEnCarretera = src.readDouble()
        this.costoTiempoEnZona = src.readDouble()
        this.costoTiempoEnCarretera = src.readDouble()
        this.costoMinimo = src.readDouble()
        this.banderazo = src.readDouble()
        // A null string from the Parcel becomes an empty poligono so the property stays non-null.
        this.poligono = src.readString() ?: ""
    }

    companion object CREATOR : Parcelable.Creator<Odometro> {
        override fun createFromParcel(parcel: Parcel): Odometro {
            return Odometro(parcel)
        }

        override fun newArray(size: Int): Array<Odometro?> {
            return arrayOfNulls(size)
        }
    }

}
