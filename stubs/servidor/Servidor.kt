// Backend stand-in: a small in-memory replacement for the app's REST and WebSocket server, which
// can't be had here. It listens where R.string.url_servidor and url_web_socket point (127.0.0.1:8080).
// This file holds its state, its lifecycle, the tokens it signs, and the calls tests and the start
// command use: seeding, and what the passenger's side would do.
package servidor

import java.io.IOException
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.logging.Level
import java.util.logging.Logger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject

object Servidor {
    const val PUERTO = 8080
    const val CORREO = "chofer@prueba.mx"
    const val CONTRA = "prueba123"
    val ORIGEN = Lugar(19.4326, -99.1332, "Av. Juárez", "10", "Centro", "06000", "Cuauhtémoc", "CDMX")
    val DESTINO = Lugar(19.4270, -99.1677, "Paseo de la Reforma", "222", "Juárez", "06600", "Cuauhtémoc", "CDMX")
    val ZONA = listOf(19.60 to -99.30, 19.60 to -98.95, 19.25 to -98.95, 19.25 to -99.30)

    val choferes = mutableListOf<Taxista>()
    val viajes = mutableListOf<Recorrido>()
    val solicitudes = mutableListOf<Solicitud>()
    val odometros = mutableListOf<ViajeOdometro>()
    /** E-mails sent to /auth/choferes/forgot that belonged to a driver. */
    val correosRecuperacion = mutableListOf<String>()

    /** What GET /version answers; null answers "Version/NotFound". The app is version 16. */
    @Volatile var version: Int? = 16
    @Volatile var tarifa = Tarifa()
    /** The odometer's zone, (lat, lng) corners; sent to the app as an encoded polyline. */
    @Volatile var zona = ZONA
    /** Commission the company keeps on every trip, for /ganancias. */
    @Volatile var comision = 0.10
    /** Seconds a signed token lasts (the app itself still trusts a token 2 h past its exp). */
    @Volatile var vigenciaToken = 3600L
    /** While true, /auth/choferes/refresh answers 401 to everyone. */
    @Volatile var rechazarRefresh = false

    internal val sockets = LinkedHashMap<Int, WebSocket>()
    @Volatile private var server: MockWebServer? = null
    /** Held so the quieter level sticks: MockWebServer logs every request at INFO. */
    private val registro = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    private var secreto = ByteArray(32)
    private var ids = 0
    private var jti = 0
    private var jtiMinimo = 0

    //  Lifecycle
    /** Starts listening on 127.0.0.1:8080 with fresh state: with semilla, the driver CORREO / CONTRA. */
    fun start(semilla: Boolean = true, version: Int? = 16) {
        shutdown()
        synchronized(this) { reiniciar(semilla, version) }
        server = MockWebServer().apply {
            dispatcher = Rutas
            start(InetAddress.getByName("127.0.0.1"), PUERTO)
        }
    }

    private fun reiniciar(semilla: Boolean, version: Int?) {
        listOf(choferes, viajes, solicitudes, odometros, correosRecuperacion).forEach { it.clear() }
        this.version = version
        tarifa = Tarifa(); zona = ZONA; comision = 0.10; vigenciaToken = 3600L; rechazarRefresh = false
        ids = 0; jti = 0; jtiMinimo = 0; socketsCerrados = 0
        SecureRandom().nextBytes(secreto)
        if (semilla) agregarChofer(CORREO, CONTRA)
    }

    fun shutdown() {
        // Open sockets are dropped, not closed: the app's SocketUtility then reconnects after 60 s.
        synchronized(this) { sockets.clear() }
        val anterior = server ?: return
        server = null
        try { anterior.shutdown() } catch (e: IOException) { e.printStackTrace() }
    }

    //  Seeding
    @Synchronized
    fun agregarChofer(
        email: String, password: String, nombres: String = "Juan", primerApellido: String = "Pérez",
        segundoApellido: String = "López", telefono: String = "5512345678", activo: Boolean = true,
        tipo: Int = 1, tipoNombre: String = "Taxista", foto: String = "", calificacion: Double = 4.8,
        clave: String = "TX-0${choferes.size + 1}", vehiculos: List<Auto> = listOf(Auto())
    ): Taxista = Taxista(choferes.size + 1, email, password, nombres, primerApellido, segundoApellido, telefono,
        activo, tipo, tipoNombre, foto, calificacion, clave, vehiculos).also { choferes.add(it) }

    fun chofer(email: String = CORREO): Taxista =
        choferes.first { it.email.equals(email, ignoreCase = true) }

    /** A trip of the driver's created at creado (epoch ms); finished (estado 6) unless told otherwise. */
    @Synchronized
    fun agregarViaje(
        email: String = CORREO, creado: Long = System.currentTimeMillis(), costo: Double = 85.0,
        metodoPago: Int = 1, estado: Int = 6, cancelacion: Int = 0, costoFinal: Double? = null,
        distancia: Double = 4200.0, duracion: Double = 900.0, calificacion: Double = 5.0,
        cliente: Pasajero = Pasajero(), origen: Lugar = ORIGEN, destino: Lugar = DESTINO
    ): Recorrido = Recorrido(++ids, chofer(email).id, creado, origen, destino, distancia, duracion, costo, metodoPago,
        cliente, tarifa, estado).also {
        it.cancelacion = cancelacion
        it.calificacionChofer = calificacion
        if (estado == 6) it.costoFinal = costoFinal ?: costo
        viajes.add(it)
    }

    /** A metered trip started at inicio (epoch ms); finished with the given km, minutes and cost unless terminado is false. */
    @Synchronized
    fun agregarOdometro(
        email: String = CORREO, inicio: Long = System.currentTimeMillis(), distancia: Double = 6.5,
        duracion: Double = 20.0, costo: Double = 95.0, terminado: Boolean = true
    ): ViajeOdometro = nuevoOdometro(chofer(email), inicio).also {
        if (terminado) {
            it.fin = inicio + (duracion * 60_000).toLong()
            it.distancia = distancia; it.duracion = duracion; it.costo = costo
        }
    }

    internal fun nuevoOdometro(c: Taxista, inicio: Long) =
        ViajeOdometro(++ids, c.id, inicio, tarifa, codificarPolilinea(zona + zona.first())).also { odometros.add(it) }

    //  Tokens: HS256 JWTs with sub, idChofer, jti, iat and exp
    /** A token for the driver, lasting vigencia seconds (negative gives one already expired). */
    @Synchronized
    fun token(email: String = CORREO, vigencia: Long = vigenciaToken): String = token(chofer(email), vigencia)

    /** Every token signed so far stops opening /appChoferes and the socket (refresh still takes them). */
    @Synchronized
    fun revocarTokens() { jtiMinimo = jti + 1 }

    internal fun token(c: Taxista, vigencia: Long = vigenciaToken): String {
        val ahora = System.currentTimeMillis() / 1000
        val cabecera = base64(JSONObject().put("alg", "HS256").put("typ", "JWT"))
        val datos = base64(JSONObject().put("sub", c.id.toString()).put("idChofer", c.id).put("jti", ++jti)
            .put("iat", ahora).put("exp", ahora + vigencia))
        return "$cabecera.$datos.${firmar("$cabecera.$datos")}"
    }

    internal class Claims(val idChofer: Int, val jti: Int, val exp: Long)

    /** The claims of a token (with or without "Bearer ") whose signature is ours, else null. */
    internal fun leerToken(texto: String?): Claims? {
        val partes = texto?.removePrefix("Bearer")?.trim()?.split(".") ?: return null
        val firma = firmar("${partes.getOrNull(0)}.${partes.getOrNull(1)}").toByteArray()
        if (partes.size != 3 || !MessageDigest.isEqual(firma, partes[2].toByteArray())) return null
        return try {
            val json = JSONObject(String(Base64.getUrlDecoder().decode(partes[1]), Charsets.UTF_8))
            Claims(json.getInt("idChofer"), json.getInt("jti"), json.getLong("exp"))
        } catch (e: Exception) { null }
    }

    /** The driver a token opens /appChoferes and the socket for: ours, unexpired, not revoked, active. */
    internal fun choferDeToken(texto: String?): Taxista? {
        val claims = leerToken(texto) ?: return null
        if (claims.exp < System.currentTimeMillis() / 1000 || claims.jti < jtiMinimo) return null
        return choferes.find { it.id == claims.idChofer && it.activo }
    }

    private fun base64(json: JSONObject) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())

    private fun firmar(texto: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secreto, "HmacSHA256")) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(texto.toByteArray()))
    }

    //  Socket
    /** Sends {"action", "payload"} over the driver's socket; false when it has none open. */
    @Synchronized
    fun enviar(c: Taxista, action: String, payload: Any): Boolean =
        sockets[c.id]?.send(JSONObject().put("action", action).put("payload", payload).toString()) ?: false

    @Synchronized
    fun socketAbierto(email: String = CORREO) = sockets.containsKey(chofer(email).id)

    /** Sockets whose close handshake has ended: each side sent its close and got the other's. */
    @Volatile var socketsCerrados = 0

    /** The server ends the driver's socket with the close code [codigo]. */
    @Synchronized
    fun cerrarSocket(codigo: Int, email: String = CORREO) { sockets.remove(chofer(email).id)?.close(codigo, null) }

    internal fun unix() = JSONObject().put("unix", System.currentTimeMillis() / 1000)

    //  Passenger side
    /**
     * A passenger asks for a trip: it is offered to the driver (by e-mail, else the last one whose socket
     * authenticated), who gets "newTrip" and has segundos to answer. Returns the request's id, which is
     * also the id of the trip it becomes. costo defaults to the fare for distancia (m) and duracion (s).
     */
    @Synchronized
    fun solicitarViaje(
        email: String? = null, segundos: Int = 30, origen: Lugar = ORIGEN, destino: Lugar = DESTINO,
        distancia: Double = 4200.0, duracion: Double = 900.0, costo: Double? = null, metodoPago: Int = 1,
        cliente: Pasajero = Pasajero()
    ): Int {
        val c = email?.let { chofer(it) } ?: sockets.keys.lastOrNull()?.let { id -> choferes.first { it.id == id } } ?: chofer()
        val ahora = System.currentTimeMillis()
        val viaje = Recorrido(++ids, c.id, ahora, origen, destino, distancia, duracion,
            costo ?: tarifa.costo(distancia, duracion), metodoPago, cliente, tarifa)
        val solicitud = Solicitud(viaje, ahora + segundos * 1000L)
        solicitudes.add(solicitud)
        enviar(c, "newTrip", solicitud.json())
        return solicitud.id
    }

    /** The passenger cancels: a pending request, or the trip it became. The driver gets "tripCanceled". */
    @Synchronized
    fun cancelarSolicitud(id: Int) {
        val s = solicitud(id)
        if (s.estado == EstadoSolicitud.PENDIENTE) s.estado = EstadoSolicitud.CANCELADA
        else if (s.estado == EstadoSolicitud.ACEPTADA && s.viaje.pendiente) s.viaje.cancelacion = 2
        else return
        enviar(choferes.first { it.id == s.viaje.idChofer }, "tripCanceled", JSONObject().put("idPeticion", id))
    }

    /** Another driver took the request first: the offered one gets "tripOwned". */
    @Synchronized
    fun asignarAOtroChofer(id: Int) {
        val s = solicitud(id)
        if (s.estado != EstadoSolicitud.PENDIENTE) return
        s.estado = EstadoSolicitud.DE_OTRO
        enviar(choferes.first { it.id == s.viaje.idChofer }, "tripOwned", JSONObject().put("idPeticion", id))
    }

    fun solicitud(id: Int): Solicitud = solicitudes.first { it.id == id }

    fun viaje(id: Int): Recorrido = viajes.first { it.id == id }
}
