/*
 * Holds an address with coordinates and street details, filled from JSON or from a Parcel. The
 * JSON constructor takes coordinates from a position array when the array has at least two values,
 * and otherwise from separate lat and lng keys. toString builds readable text from the non-empty
 * fields and falls back to the coordinates. The Parcel reads and writes share one order: two
 * doubles, then eight strings.
 */
package mx.com.melmenia.wiicabparataxistas2.clases

import android.os.Parcel
import android.os.Parcelable
import mx.com.melmenia.funciones.miscelaneos.GetValueFromArray
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import org.json.JSONObject

// Clase con objetos de direcciones
class Direccion : Parcelable {
    val latitud: Double
    val longitud: Double
    private val calle: String
    private val numero: String
    private val colonia: String
    private val codigo: String
    private val referencia: String
    private val localidad: String
    private val municipio: String
    private val estado: String

    // Constructor
    constructor(data: JSONObject = JSONObject()) {
        val setData = GetValueFromJSON(data)
        // Lectura de coordenadas
        val coordenadas = setData.getArray("position")
        // With position [19.4, -99.1], latitud becomes 19.4 and longitud becomes -99.1; an empty
        // or one-element array falls through to the lat and lng keys.
        if (coordenadas.length() > 1) {
            val setPosicion = GetValueFromArray(coordenadas)
            latitud = setPosicion.getDouble(0)
            longitud = setPosicion.getDouble(1)
        } else {
            latitud = setData.getDouble("lat")
            longitud = setData.getDouble("lng")
        }
        // Datos de la dirección
        calle = setData.getString("calle")
        numero = setData.getString("numero")
        colonia = setData.getString("colonia")
        codigo = setData.getString("cp")

        referencia = setData.getString("referencia")
        localidad = setData.getString("localidad")
        municipio = setData.getString("municipio")
        estado = setData.getString("estado")
    }

    // Constructor de lectura desde el Parcelable
    private constructor(src: Parcel) {
        latitud = src.readDouble()
        longitud = src.readDouble()

        calle = src.readString() ?: ""
        numero = src.readString() ?: ""
        colonia = src.readString() ?: ""
        codigo = src.readString() ?: ""

        referencia = src.readString() ?: ""
        localidad = src.readString() ?: ""
        municipio = src.readString() ?: ""
        estado = src.readString() ?: ""
    }

    // Función para mostrar en texto la dirección
    override fun toString(): String {
        // Fields are appended in this order, each with its own separator; for example, calle
        // "Reforma", numero "10", an empty colonia and cp "06600" give "Reforma 10 06600".
        val direccion = "".agregarCampo(calle, "")
            .agregarCampo(numero, " ").agregarCampo(colonia, ", ")
            .agregarCampo(codigo, " ").agregarCampo(localidad, ", ")
            .agregarCampo(municipio, " ").agregarCampo(estado, " ")
            .agregarCampo(referencia, ", ")
        // If every text field was skipped, the result is the coordinates, such as "19.4, -99.1".
        return if (direccion.isNotBlank()) direccion else "$latitud, $longitud"
    }

    /**
     * A field is skipped when it is blank or holds the literal text "null" or "undefined"; the
     * first kept field is written without the separator, so the text never begins with one.
     */
    private fun String.agregarCampo(campo: String, espacio: String): String {
        return if (campo.isNotBlank() && campo != "null" && campo != "undefined") {
            if (isBlank()) campo else this + espacio + campo
        } else this
    }

    // Escritura del objeto en el Parcel
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The string writes follow the field order, with referencia before localidad, and the
        // Parcel constructor reads them in that same order.
        dest.writeDouble(latitud)
        dest.writeDouble(longitud)

        dest.writeString(calle)
        dest.writeString(numero)
        dest.writeString(colonia)
        dest.writeString(codigo)

        dest.writeString(referencia)
        dest.writeString(localidad)
        dest.writeString(municipio)
        dest.writeString(estado)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Direccion?> {
        override fun createFromParcel(parcel: Parcel) = Direccion(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Direccion?>(size)
    }
}
