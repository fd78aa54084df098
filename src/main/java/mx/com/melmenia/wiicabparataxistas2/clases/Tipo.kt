/*
 * Holds a driver type's id and name, read from JSON or restored from a Parcel in the same field
 * order it was written.
 */
package mx.com.melmenia.wiicabparataxistas2.clases

import android.os.Parcel
import android.os.Parcelable
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import org.json.JSONObject

class Tipo : Parcelable {

    val id: Int
    val valor: String

    constructor(data: JSONObject = JSONObject()) {

        val json = GetValueFromJSON(data)

        this.id = json.getInt("idTipoChofer")
        this.valor = json.getString("nombre")

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(valor)
    }

    /**
     * A null name from the Parcel becomes "" to keep valor non-null.
     */
    private constructor(src: Parcel) {
        this.id = src.readInt()
        this.valor = src.readString() ?: ""
    }

    companion object CREATOR : Parcelable.Creator<Tipo> {
        override fun createFromParcel(parcel: Parcel): Tipo {
            return Tipo(parcel)
        }

        override fun newArray(size: Int): Array<Tipo?> {
            return arrayOfNulls(size)
        }
    }

}
