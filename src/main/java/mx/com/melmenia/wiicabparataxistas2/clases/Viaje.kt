/*
 * Builds a trip record from a server JSON object and passes it between Android components as a
 * Parcelable. The public constructor reads nested objects (status, cancellation, request, driver
 * rating, route polyline, addresses, client) through GetValueFromJSON, passing defaults or using
 * the current time where values are absent or unparseable. The private constructor rebuilds the
 * same fields from a Parcel, in the exact order writeToParcel writes them. getCobro then picks
 * which of the two stored prices to charge, based on the payment method.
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

class Viaje: Parcelable {

    val id: Int
    var estado: Int
    var cancelacion: Int
    private val peticion: Int
    val metodoPago: Int
    val timestamp: Long
    val calificacion: Double
    val precio: Double
    private val total: Double
    val distancia: Double
    val duracion: Double
    val polylinea: String
    val origen: Direccion
    val destino: Direccion

    val cliente: Cliente

    /**
     * The default argument lets Viaje() build from an empty JSONObject, so every field then comes
     * from whatever GetValueFromJSON yields for missing keys, plus the explicit defaults passed
     * below.
     */
    constructor(data: JSONObject = JSONObject()) {
        val datosViaje = GetValueFromJSON(data)

        this.id = datosViaje.getInt("idViaje")
        this.estado =  GetValueFromJSON(datosViaje.getObject("estatusViaje")).getInt("idEstatusViaje")

        // The cancellation type stays 0 unless the trip is flagged cancelado. Only then is it read
        // from cancelacion.tipoCancelacion, with 3 passed as the default argument.
        var cancelacion = 0
        if(datosViaje.getBoolean("cancelado")) {
            val datosCancelacion = GetValueFromJSON(datosViaje.getObject("cancelacion"))
            val datosTipoCancelacion = GetValueFromJSON(datosCancelacion.getObject("tipoCancelacion"))
            cancelacion = datosTipoCancelacion.getInt("idTipoCancelacion", 3)
        }
        this.cancelacion = cancelacion

        val datosPeticion = GetValueFromJSON(datosViaje.getObject("peticion"))
        this.peticion = datosPeticion.getInt("idPeticion")

        // The trip-level idMetodoPago is only the default here. An idMetodoPago inside
        // peticion.metodoPago takes precedence over it.
        val metodoPago = datosViaje.getInt("idMetodoPago")
        this.metodoPago = GetValueFromJSON(datosPeticion.getObject("metodoPago")).getInt("idMetodoPago", metodoPago)

        // The pattern expects a UTC instant with milliseconds and a quoted literal Z. Because the
        // pattern treats Z as plain text rather than as a zone, the formatter's zone must be set
        // to UTC, or the time would be read in the device's zone.
        val formatoTimestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        formatoTimestamp.timeZone = TimeZone.getTimeZone("UTC")
        val createdAt = datosViaje.getString("createdAt")
        // A blank string, a ParseException or a null parse result all fall back to the current
        // time, so timestamp is never left unset.
        this.timestamp = if(! createdAt.isBlank()) {
            try {
                formatoTimestamp.parse(createdAt)?.time ?: System.currentTimeMillis()
            } catch (e: ParseException) {
                System.currentTimeMillis()
            }
        } else {
            System.currentTimeMillis()
        }

        this.calificacion = GetValueFromJSON(datosViaje.getObject("puntosChofer"))
            .getDouble("rate", 5.0)

        // precio gets 30.0 as its default, and costoFinal defaults to precio. When no final cost
        // is sent, getCobro therefore returns the same amount for either payment method.
        this.precio = datosViaje.getDouble("costo", 30.0)
        this.total = datosViaje.getDouble("costoFinal", this.precio)

        val datosPolylinea = GetValueFromJSON(datosViaje.getObject("polilineaViaje"))
        this.distancia = datosPolylinea.getDouble("distancia")
        this.duracion = datosPolylinea.getDouble("duracion")
        this.polylinea = datosPolylinea.getString("polilinea")

        this.origen = Direccion(datosPolylinea.getObject("dirInicio"))
        this.destino = Direccion(datosPolylinea.getObject("dirFin"))

        this.cliente = Cliente(datosViaje.getObject("cliente"))
    }

    /**
     * Reads must follow exactly the order writeToParcel writes. A field added in one place but not
     * at the same position in the other shifts every later value.
     */
    private constructor(source: Parcel) {
        this.id = source.readInt()
        this.estado = source.readInt()
        this.cancelacion = source.readInt()
        this.peticion = source.readInt()
        this.metodoPago = source.readInt()
        this.timestamp = source.readLong()
        this.calificacion = source.readDouble()
        this.precio = source.readDouble()
        this.total = source.readDouble()
        this.distancia = source.readDouble()
        this.duracion = source.readDouble()

        // A null string or null nested parcelables become an empty string or default-constructed
        // objects, so the non-null fields always get a value.
        this.polylinea = source.readString() ?: ""

        this.origen = source.readParcelable(Direccion::class.java.classLoader)
            ?: Direccion()

        this.destino = source.readParcelable(Direccion::class.java.classLoader)
            ?: Direccion()

        this.cliente = source.readParcelable(Cliente::class.java.classLoader)
            ?: Cliente()
    }

    // Con metodo de pago 1 se cobra el costo final; en otro caso, el costo original
    fun getCobro() : Double {
        return if(this.metodoPago == 1) {
            this.total
        } else {
            this.precio
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeInt(id)
            writeInt(estado)
            writeInt(cancelacion)
            writeInt(peticion)
            writeInt(metodoPago)
            writeLong(timestamp)
            writeDouble(calificacion)
            writeDouble(precio)
            writeDouble(total)
            writeDouble(distancia)
            writeDouble(duracion)

            writeString(polylinea)

            writeParcelable(origen, flags)
            writeParcelable(destino, flags)
            writeParcelable(cliente, flags)
        }
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that the Parcelable
     * mechanism looks up to call createFromParcel.
     */
    companion object CREATOR : Parcelable.Creator<Viaje> {
        override fun createFromParcel(source: Parcel) = Viaje(source)
        override fun newArray(size: Int) = arrayOfNulls<Viaje>(size)
    }
}
