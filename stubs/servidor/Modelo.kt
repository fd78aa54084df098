// Backend stand-in: a small in-memory replacement for the app's REST and WebSocket server, which
// can't be had here. This file holds its records and the JSON shapes the app's classes read
// (clases/Chofer, Viaje, Peticion, Odometro, Pago...). Its names differ from the app's (Taxista for Chofer,
// Recorrido for Viaje, Lugar for Direccion, Pasajero for Cliente, Auto for Vehiculo) so tests can import both.
package servidor

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** Dates go both ways as ISO 8601 UTC with milliseconds, the pattern Viaje, Odometro and HistorialActivity use. */
private fun formato() =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

fun fecha(ms: Long): String = formato().format(ms)

fun leerFecha(texto: String): Long? = try { formato().parse(texto)?.time } catch (e: Exception) { null }

internal fun r2(x: Double) = Math.round(x * 100) / 100.0

/** Google's encoded polyline, the format PolyUtil.decode reads. */
fun codificarPolilinea(puntos: List<Pair<Double, Double>>): String {
    val sb = StringBuilder()
    var previo = longArrayOf(0, 0)
    for ((lat, lng) in puntos) {
        val actual = longArrayOf(Math.round(lat * 1e5), Math.round(lng * 1e5))
        for (i in 0..1) {
            val d = actual[i] - previo[i]
            var v = if (d < 0) (d shl 1).inv() else d shl 1
            while (v >= 0x20) {
                sb.append(((0x20L or (v and 0x1f)) + 63).toInt().toChar())
                v = v shr 5
            }
            sb.append((v + 63).toInt().toChar())
        }
        previo = actual
    }
    return sb.toString()
}

class Lugar(
    val lat: Double, val lng: Double,
    val calle: String = "", val numero: String = "", val colonia: String = "",
    val cp: String = "", val municipio: String = "", val estado: String = ""
) {
    fun json(): JSONObject = JSONObject().put("position", JSONArray().put(lat).put(lng))
        .put("lat", lat).put("lng", lng).put("calle", calle).put("numero", numero).put("colonia", colonia)
        .put("cp", cp).put("municipio", municipio).put("estado", estado)
}

class Pasajero(
    val id: Int = 1, val nombre: String = "Ana Torres", val telefono: String = "5587654321",
    val email: String = "ana@prueba.mx", val foto: String = "", val calificacion: Double = 4.5
) {
    fun json(): JSONObject = JSONObject().put("idCliente", id).put("nombre", nombre).put("email", email)
        .put("telefono", telefono).put("imagen_url", foto).put("calificacion", calificacion)
}

class Auto(
    val numero: String = "101", val marca: String = "Nissan", val modelo: String = "Versa",
    val tipo: String = "Sedán", val placas: List<String> = listOf("ABC-123-D"), val anio: Int = 2019
) {
    fun json(id: Int): JSONObject = JSONObject().put("idVehiculo", id).put("numeroVehiculo", numero)
        .put("marca", JSONObject().put("nombre", marca)).put("modelo", JSONObject().put("nombre", modelo))
        .put("tipoVehiculo", JSONObject().put("nombre", tipo))
        .put("placas", JSONArray(placas.map { JSONObject().put("placas", it) })).put("vehicleYear", anio)
}

/** Per km and per minute inside the zone, on the highway (kmCarretera, minCarretera), minimum fare and flag drop. */
class Tarifa(
    val costoKm: Double = 8.0, val costoMin: Double = 2.0, val kmCarretera: Double = 10.0,
    val minCarretera: Double = 2.5, val tarifaMinima: Double = 35.0, val banderazo: Double = 13.0
) {
    /** distancia in metres, duracion in seconds, as trips keep them. */
    fun costo(distancia: Double, duracion: Double) =
        r2(maxOf(tarifaMinima, banderazo + distancia / 1000 * costoKm + duracion / 60 * costoMin))

    fun json(): JSONObject = JSONObject().put("costoKm", costoKm).put("costoMin", costoMin)
        .put("kmCarretera", kmCarretera).put("minCarretera", minCarretera)
        .put("tarifaMinima", tarifaMinima).put("banderazo", banderazo)
}

class Taxista(
    val id: Int, val email: String, var password: String, val nombres: String, val primerApellido: String,
    val segundoApellido: String, val telefono: String, var activo: Boolean, val tipo: Int, val tipoNombre: String,
    val foto: String, val calificacion: Double, val clave: String, val vehiculos: List<Auto>
) {
    @Volatile var estadoOperacion = false
    @Volatile var estadoOdometro = false
    /** Last "locationUpdate" from the app's socket, (lat, lng). */
    @Volatile var ubicacion: Pair<Double, Double>? = null

    fun json(estatusViaje: Int): JSONObject = JSONObject().put("idChofer", id)
        .put("estatusViaje", JSONObject().put("idEstatusViaje", estatusViaje))
        .put("activo", activo).put("castigado", false)
        .put("estadoOperacion", estadoOperacion).put("estadoOdometro", estadoOdometro)
        .put("nombres", nombres).put("primerApellido", primerApellido).put("segundoApellido", segundoApellido)
        .put("email", email).put("telefono", telefono).put("imagen_url", foto).put("calificacion", calificacion)
        .put("clave", JSONArray().put(JSONObject().put("idClave", id).put("codigo", id).put("prefijo", "WC").put("clave", clave)))
        .put("tipoChofer", JSONObject().put("idTipoChofer", tipo).put("nombre", tipoNombre))
        .put("vehiculo", JSONArray(vehiculos.mapIndexed { i, v -> v.json(id * 100 + i + 1) }))
}

/**
 * estado: 1-2 going to the pickup, 3 waiting there, 4-5 on the way, 6 finished. cancelacion: 0 none,
 * 1 by the driver, 2 by the client, 3 by the admin. metodoPago: 1 cash (Viaje.getCobro charges costoFinal),
 * 2 card (charges the quoted costo). distancia in metres, duracion in seconds.
 */
class Recorrido(
    val id: Int, val idChofer: Int, val creado: Long, val origen: Lugar, val destino: Lugar,
    val distancia: Double, val duracion: Double, val costo: Double, val metodoPago: Int,
    val cliente: Pasajero, val tarifa: Tarifa, var estado: Int = 2
) {
    var cancelacion = 0
    var costoFinal: Double? = null
    /** The rating the driver got on this trip (puntosChofer). */
    var calificacionChofer = 5.0
    /** What the driver sent to /grade. */
    var calificacionCliente: Double? = null
    var comentario: String? = null

    val pendiente get() = estado < 6 && cancelacion == 0
    val terminado get() = estado == 6 && cancelacion == 0
    val cobro get() = if (metodoPago == 1) costoFinal ?: costo else costo

    fun json(conPagos: Boolean = true): JSONObject {
        val json = JSONObject().put("idViaje", id).put("idChofer", idChofer)
            .put("estatusViaje", JSONObject().put("idEstatusViaje", estado))
            .put("cancelado", cancelacion != 0)
            .put("cancelacion", if (cancelacion == 0) JSONObject.NULL else
                JSONObject().put("tipoCancelacion", JSONObject().put("idTipoCancelacion", cancelacion)))
            .put("peticion", JSONObject().put("idPeticion", id).put("metodoPago", JSONObject().put("idMetodoPago", metodoPago)))
            .put("idMetodoPago", metodoPago).put("createdAt", fecha(creado))
            .put("puntosChofer", JSONObject().put("rate", calificacionChofer))
            .put("puntosCliente", if (calificacionCliente == null) JSONObject.NULL else
                JSONObject().put("rate", calificacionCliente).put("comentario", comentario ?: ""))
            .put("costo", costo).put("costoFinal", costoFinal ?: JSONObject.NULL)
            .put("polilineaViaje", JSONObject().put("distancia", distancia).put("duracion", duracion)
                .put("polilinea", codificarPolilinea(listOf(origen.lat to origen.lng, destino.lat to destino.lng)))
                .put("dirInicio", origen.json()).put("dirFin", destino.json()))
            .put("cliente", cliente.json())
        // A finished trip has one payment: what was charged and the fare it was charged with.
        if (conPagos) json.put("pagos", JSONArray().apply {
            if (terminado) put(JSONObject().put("idPago", id).put("costoViaje", cobro).put("tarifa", tarifa.json()))
        })
        return json
    }
}

enum class EstadoSolicitud { PENDIENTE, ACEPTADA, RECHAZADA, CANCELADA, DE_OTRO }

/** A passenger's request offered to one driver; its id becomes the trip's id when accepted. */
class Solicitud(val viaje: Recorrido, val limite: Long) {
    val id get() = viaje.id
    var estado = EstadoSolicitud.PENDIENTE
    /** Still unanswered past its deadline: answering it now gives "Peticiones/RequestCanceled". */
    val vencida get() = estado == EstadoSolicitud.PENDIENTE && System.currentTimeMillis() > limite
    /** The intento values the app reported to /recibir and /mostrar. */
    val recibida = mutableListOf<Int>()
    val mostrada = mutableListOf<Int>()

    fun json(): JSONObject = JSONObject().put("idPeticion", id).put("intento", 1)
        .put("tiempoRespuesta", limite / 1000).put("costoViaje", viaje.costo).put("direccion", viaje.origen.json())
}

/** A metered trip. The app reports distancia in km and duracion in minutes when finishing it. */
class ViajeOdometro(val id: Int, val idChofer: Int, val inicio: Long, val tarifa: Tarifa, val zona: String) {
    var fin: Long? = null
    var distancia = 0.0
    var duracion = 0.0
    var costo = 0.0

    fun json(): JSONObject = tarifa.json().put("idViajeOdometro", id).put("inicio", fecha(inicio))
        .put("fin", fin?.let { fecha(it) } ?: JSONObject.NULL).put("poligonoZona", zona)
        .put("distancia", distancia).put("duracion", duracion).put("costo", costo)
}
