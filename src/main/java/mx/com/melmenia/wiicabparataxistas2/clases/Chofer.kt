/*
 * Builds a driver record from a server JSON object and lets Android pass it between components as
 * a Parcelable. The JSON constructor reads flat fields through GetValueFromJSON and hands the
 * nested objects to Clave, Tipo and Vehiculo. The private Parcel constructor rebuilds the same
 * fields, and it must read them in exactly the order writeToParcel writes them. The CREATOR
 * companion connects Android's unmarshalling to that constructor, and toString gives the driver's
 * full name.
 */
package mx.com.melmenia.wiicabparataxistas2.clases

import android.content.res.Resources
import android.os.Parcel
import android.os.Parcelable
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import mx.com.melmenia.wiicabparataxistas2.R
import org.json.JSONObject

// Referencia al chofer para poder obtener información de su estado y vehículo
class Chofer : Parcelable {
    val id: Int
    private val estado: Int
    private val habilitado: Boolean
    val trabajando: Boolean
    val enOdometro: Boolean
    private val nombre: String
    private val apellidoPaterno: String
    private val apellidoMaterno: String
    val correo: String
    val telefono: String
    val foto: String
    val calificacion: Double
    val clave: Clave
    val tipo: Tipo
    val vehiculos: Array<Vehiculo>

    // Constructor
    constructor(data: JSONObject, resources: Resources) {
        // Se agrega la clase 'GetValueFromJSON' para obtener valores de manera más corta en el JSON
        val setData = GetValueFromJSON(data)
        // The localized text is passed only to the first-name lookup, so only nombre is given it.
        val desconocido = resources.getString(R.string.nombre_desconocido)
        id = setData.getInt("idChofer")
        // The status id sits inside the estatusViaje object, so that object gets its own
        // GetValueFromJSON wrapper to read idEstatusViaje.
        estado = GetValueFromJSON(setData.getObject("estatusViaje")).getInt("idEstatusViaje")
        // The driver is enabled only when activo is true and castigado is false; for example,
        // activo true with castigado true gives false.
        habilitado = setData.getBoolean("activo", true) && !setData.getBoolean("castigado")
        trabajando = setData.getBoolean("estadoOperacion")
        enOdometro = setData.getBoolean("estadoOdometro")

        nombre = setData.getString("nombres", desconocido)
        apellidoPaterno = setData.getString("primerApellido")
        apellidoMaterno = setData.getString("segundoApellido")

        correo = setData.getString("email")
        telefono = setData.getString("telefono")
        foto = setData.getString("imagen_url")
        calificacion = setData.getDouble("calificacion", 5.0)
        // Objetos y arreglos anidados
        clave = Clave(setData.getArray("clave").let { if (it.length() > 0) it.getJSONObject(0) else JSONObject() })
        tipo = Tipo(setData.getObject("tipoChofer"))
        // Each element of the vehiculo array becomes one Vehiculo at the same index, and an empty
        // array gives an empty vehiculos; org.json's getJSONObject throws a JSONException if an
        // element is not an object.
        vehiculos = setData.getArray("vehiculo").let { array ->
            Array(array.length()) { i ->
                Vehiculo(array.getJSONObject(i))
            }
        }
    }

    // Constructor de lectura desde el Parcelable
    private constructor(src: Parcel) {
        // Each read must match the position of its write in writeToParcel, because a Parcel holds
        // no field names; if two reads of the same type are swapped, the values are silently
        // assigned to the wrong fields.
        id = src.readInt()
        estado = src.readInt()
        // The three flags travel as one array; Parcel.readBooleanArray throws if the stored length
        // differs from 3.
        val array = BooleanArray(3)
        src.readBooleanArray(array)
        habilitado = array[0]
        trabajando = array[1]
        enOdometro = array[2]

        // A string written as null comes back null, so it is replaced with an empty string to keep
        // the non-null type.
        nombre = src.readString() ?: ""
        apellidoPaterno = src.readString() ?: ""
        apellidoMaterno = src.readString() ?: ""

        correo = src.readString() ?: ""
        telefono = src.readString() ?: ""
        foto = src.readString() ?: ""
        calificacion = src.readDouble()

        // If no object was stored, the result is a Clave built from an empty JSONObject through
        // its default argument.
        clave = src.readParcelable(Clave::class.java.classLoader) ?: Clave()
        tipo = src.readParcelable(Tipo::class.java.classLoader) ?: Tipo()

        // A null array written by writeTypedArray is read back as null here, and it becomes an
        // empty array.
        vehiculos = src.createTypedArray(Vehiculo.CREATOR) ?: arrayOf()
    }

    /**
     * The parts are joined with single spaces, so nombre "Ana" with both surnames empty gives
     * "Ana" followed by two spaces.
     */
    override fun toString(): String = "$nombre $apellidoPaterno $apellidoMaterno"

    // Escritura del objeto en el Parcel
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(estado)
        // Index 0 holds habilitado, 1 holds trabajando and 2 holds enOdometro, the same layout the
        // Parcel constructor unpacks.
        dest.writeBooleanArray(BooleanArray(3) {
            when (it) {
                0 -> habilitado
                1 -> trabajando
                else -> enOdometro
            }
        })

        dest.writeString(nombre)
        dest.writeString(apellidoPaterno)
        dest.writeString(apellidoMaterno)

        dest.writeString(correo)
        dest.writeString(telefono)
        dest.writeString(foto)
        dest.writeDouble(calificacion)

        // writeParcelable stores each nested object's class name along with its fields, which is
        // why the reader passes a class loader.
        dest.writeParcelable(clave, flags)
        dest.writeParcelable(tipo, flags)

        dest.writeTypedArray(vehiculos, flags)
    }

    override fun describeContents(): Int = 0

    /**
     * The companion is named CREATOR so Android's Parcelable lookup finds it as the class's static
     * CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<Chofer?> {
        override fun createFromParcel(parcel: Parcel) = Chofer(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Chofer?>(size)
    }
}
