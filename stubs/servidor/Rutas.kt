// Backend stand-in: a small in-memory replacement for the app's REST and WebSocket server, which
// can't be had here. This file answers the REST calls the app makes (funciones/online/RequestUtility,
// TokenUtility) and serves the WebSocket on /socket (funciones/online/SocketUtility).
// Errors answer a non-2xx status with {"type", "message"}, which Printer and RequestUtility read.
package servidor

import java.util.Base64
import okhttp3.HttpUrl
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private class Falla(val codigo: Int, val tipo: String, mensaje: String) : Exception(mensaje)

internal object Rutas : Dispatcher() {
    /** What a driver's photo path (imagen_url, loaded relative to url_servidor) answers: a 1x1 PNG. */
    private val PNG = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(Falla(400, "Request/Invalid", "Sin URL"))
        val partes = url.pathSegments.filter { it.isNotEmpty() }
        if (partes == listOf("socket")) return MockResponse().withWebSocketUpgrade(Conexion())
        if (partes.firstOrNull() == "fotos")
            return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(PNG))
        val body = try { JSONObject(request.body.readUtf8()) } catch (e: JSONException) { JSONObject() }
        // Numeric segments are ids: "PUT /appChoferes/viajes/7/status" is routed as ".../#/status".
        val id = partes.firstNotNullOfOrNull { it.toIntOrNull() } ?: -1
        val ruta = "${request.method} /" + partes.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        return try {
            val respuesta = synchronized(Servidor) { responder(ruta, id, url, body, request.getHeader("Authorization")) }
            MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(respuesta.toString())
        } catch (e: Falla) {
            error(e)
        } catch (e: Exception) {
            error(Falla(500, "Server/Error", e.toString()))
        }
    }

    private fun error(e: Falla) = MockResponse().setResponseCode(e.codigo)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(JSONObject().put("type", e.tipo).put("message", e.message).toString())

    private fun responder(ruta: String, id: Int, url: HttpUrl, body: JSONObject, autorizacion: String?): JSONObject {
        when (ruta) {
            "GET /version" -> return JSONObject().put("version",
                Servidor.version ?: throw Falla(404, "Version/NotFound", "No hay versión mínima"))
            "POST /auth/choferes/login" -> {
                val c = Servidor.choferes.find {
                    it.email.equals(body.optString("email").trim(), true) && it.password == body.optString("password")
                } ?: throw Falla(401, "Auth/BadEmailOrPassword", "Correo o contraseña incorrectos")
                if (!c.activo) throw Falla(403, "Auth/AccountIsDisabled", "La cuenta está deshabilitada")
                return JSONObject().put("token", Servidor.token(c))
            }
            "POST /auth/choferes/refresh" -> {
                // An expired or revoked token of ours is what refresh is for; only forged or unknown ones fail.
                val claims = Servidor.leerToken(autorizacion)
                if (Servidor.rechazarRefresh || claims == null) throw Falla(401, "Auth/TokenNotFound", "Token desconocido")
                val c = Servidor.choferes.find { it.id == claims.idChofer }
                    ?: throw Falla(401, "Auth/AccountNotFound", "La cuenta no existe")
                if (!c.activo) throw Falla(403, "Auth/AccountIsDisabled", "La cuenta está deshabilitada")
                return JSONObject().put("token", Servidor.token(c))
            }
            "POST /auth/choferes/forgot" -> {
                val c = Servidor.choferes.find { it.email.equals(body.optString("email").trim(), true) }
                    ?: throw Falla(404, "Auth/AccountNotFound", "No hay un chofer con ese correo")
                Servidor.correosRecuperacion.add(c.email)
                return JSONObject().put("message", "Se enviaron instrucciones a ${c.email}")
            }
        }
        if (!ruta.contains(" /appChoferes/")) throw Falla(404, "Route/NotFound", "No existe $ruta")
        val c = Servidor.choferDeToken(autorizacion) ?: throw Falla(401, "Auth/InvalidToken", "Token inválido o expirado")
        return when (ruta) {
            "GET /appChoferes/me" -> choferJson(c)
            "PUT /appChoferes/me/conectar" -> { c.estadoOperacion = true; choferJson(c) }
            "PUT /appChoferes/me/desconectar" -> { c.estadoOperacion = false; choferJson(c) }
            "GET /appChoferes/viajes" -> listarViajes(c, url)
            "GET /appChoferes/viajes/#" -> viaje(c, id).json()
            "PUT /appChoferes/viajes/#/recibir" -> solicitud(c, id).apply { recibida.add(body.optInt("intento", 1)) }.json()
            "PUT /appChoferes/viajes/#/mostrar" -> solicitud(c, id).apply { mostrada.add(body.optInt("intento", 1)) }.json()
            "PUT /appChoferes/viajes/#/peticion" -> responderSolicitud(solicitud(c, id), body.optInt("idAccion"))
            "PUT /appChoferes/viajes/#/status" -> {
                val v = pendiente(viaje(c, id))
                val estado = body.optInt("estado", -1)
                if (estado !in v.estado..6) throw Falla(400, "Viajes/InvalidStatus", "No se puede pasar de ${v.estado} a $estado")
                v.estado = estado
                // Finishing fixes the final cost: the fare for the trip's route.
                if (estado == 6) v.costoFinal = v.tarifa.costo(v.distancia, v.duracion)
                v.json()
            }
            "PUT /appChoferes/viajes/#/cancelar" -> pendiente(viaje(c, id)).apply { cancelacion = 1 }.json()
            "PUT /appChoferes/viajes/#/grade" -> {
                val v = viaje(c, id)
                if (!v.terminado) throw Falla(409, "Viajes/NotFinished", "El viaje no ha terminado")
                val calificacion = body.optDouble("calificacion", -1.0)
                if (calificacion !in 0.0..5.0) throw Falla(400, "Viajes/InvalidGrade", "Calificación inválida")
                v.calificacionCliente = calificacion
                v.comentario = body.optString("comentario", "")
                v.json()
            }
            "GET /appChoferes/ganancias" -> ganancias(c, url)
            "POST /appChoferes/odometro/conectar" -> { c.estadoOdometro = true; choferJson(c) }
            "PUT /appChoferes/odometro/desconectar" -> { c.estadoOdometro = false; choferJson(c) }
            "POST /appChoferes/odometro/viaje" -> {
                if (!c.estadoOdometro) throw Falla(409, "Odometro/NotConnected", "El odómetro no está activo")
                (odometroActual(c) ?: Servidor.nuevoOdometro(c, System.currentTimeMillis())).json()
            }
            "GET /appChoferes/odometro/actual" -> odometroActual(c)?.json() ?: JSONObject()
            "PUT /appChoferes/odometro/viaje/#" -> {
                val o = Servidor.odometros.find { it.id == id && it.idChofer == c.id }
                    ?: throw Falla(404, "Odometro/NotFound", "No existe el viaje de odómetro $id")
                if (o.fin != null) throw Falla(409, "Odometro/AlreadyFinished", "El viaje de odómetro ya terminó")
                o.fin = System.currentTimeMillis()
                o.distancia = body.optDouble("distancia", 0.0)
                o.duracion = body.optDouble("duracion", 0.0)
                o.costo = body.optDouble("costo", 0.0)
                o.json()
            }
            else -> throw Falla(404, "Route/NotFound", "No existe $ruta")
        }
    }

    internal fun choferJson(c: Taxista) = c.json(Servidor.viajes.lastOrNull { it.idChofer == c.id && it.pendiente }?.estado ?: 0)

    internal fun odometroActual(c: Taxista) = Servidor.odometros.lastOrNull { it.idChofer == c.id && it.fin == null }

    private fun viaje(c: Taxista, id: Int) = Servidor.viajes.find { it.id == id && it.idChofer == c.id }
        ?: throw Falla(404, "Viajes/NotFound", "No existe el viaje $id")

    private fun pendiente(v: Recorrido) =
        if (v.pendiente) v else throw Falla(409, "Viajes/NotPending", "El viaje ya terminó o fue cancelado")

    private fun solicitud(c: Taxista, id: Int) = Servidor.solicitudes.find { it.id == id && it.viaje.idChofer == c.id }
        ?: throw Falla(404, "Peticiones/NotFound", "No existe la petición $id")

    /** idAccion 3 accepts (the request becomes the driver's trip), 1 rejects. */
    private fun responderSolicitud(s: Solicitud, accion: Int): JSONObject {
        if (s.estado == EstadoSolicitud.CANCELADA || s.vencida)
            throw Falla(410, "Peticiones/RequestCanceled", "La petición fue cancelada o expiró")
        if (s.estado != EstadoSolicitud.PENDIENTE) throw Falla(409, "Peticiones/AlreadyAnswer", "La petición ya fue respondida")
        return when (accion) {
            3 -> { s.estado = EstadoSolicitud.ACEPTADA; Servidor.viajes.add(s.viaje); s.viaje.json() }
            1 -> { s.estado = EstadoSolicitud.RECHAZADA; s.json() }
            else -> throw Falla(400, "Peticiones/InvalidAction", "Acción desconocida $accion")
        }
    }

    /** startDate and endDate come as the app sends them, ISO 8601 UTC; both ends count. */
    private fun rango(url: HttpUrl): (Long) -> Boolean {
        val (desde, hasta) = listOf("startDate", "endDate").map { nombre ->
            url.queryParameter(nombre)?.let { leerFecha(it) ?: throw Falla(400, "Request/InvalidDate", "Fecha inválida: $it") }
        }
        return { t -> (desde == null || t >= desde) && (hasta == null || t <= hasta) }
    }

    /** {"count", "rows"}, newest first; pendiente and cancelado filter when given, limit and page (from 1) page. */
    private fun listarViajes(c: Taxista, url: HttpUrl): JSONObject {
        val enRango = rango(url)
        val pendiente = url.queryParameter("pendiente")
        val cancelado = url.queryParameter("cancelado")
        val lista = Servidor.viajes.filter {
            it.idChofer == c.id && enRango(it.creado) &&
                (pendiente == null || it.pendiente == (pendiente == "1")) &&
                (cancelado == null || (it.cancelacion != 0) == (cancelado == "1"))
        }.sortedWith(compareByDescending<Recorrido> { it.creado }.thenByDescending { it.id })
        val limit = url.queryParameter("limit")?.toIntOrNull() ?: lista.size
        val page = url.queryParameter("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val filas = if (limit > 0) lista.drop((page - 1) * limit).take(limit) else lista
        return JSONObject().put("count", lista.size).put("rows", JSONArray(filas.map { it.json(false) }))
    }

    /**
     * Finished trips and metered trips started in the range. Cash trips and metered fares stay with the
     * driver; card trips are collected by the company, which keeps `comision` of every one. total is
     * what the company owes the driver: card minus every commission minus surcharges (none here).
     */
    private fun ganancias(c: Taxista, url: HttpUrl): JSONObject {
        val enRango = rango(url)
        val viajes = Servidor.viajes.filter { it.idChofer == c.id && it.terminado && enRango(it.creado) }
        val efectivo = r2(viajes.filter { it.metodoPago == 1 }.sumOf { it.cobro })
        val tarjeta = r2(viajes.filter { it.metodoPago != 1 }.sumOf { it.cobro })
        val odometro = r2(Servidor.odometros.filter { it.idChofer == c.id && it.fin != null && enRango(it.inicio) }
            .sumOf { it.costo })
        val comisiones = listOf(efectivo, tarjeta, odometro).map { r2(it * Servidor.comision) }
        return JSONObject().put("gananciaSemana", r2(efectivo + tarjeta + odometro))
            .put("totalEfectivo", efectivo).put("totalTarjeta", tarjeta).put("totalOdometro", odometro)
            .put("comisionEfectivo", comisiones[0]).put("comisionTarjeta", comisiones[1])
            .put("comisionOdometro", comisiones[2]).put("comisionRecargos", 0.0)
            .put("total", r2(tarjeta - comisiones.sum()))
    }
}

/**
 * One app socket. The app sends "authenticate" (the token) first, then "locationUpdate" ("lat, lng").
 * Each location answers "odometro" ({"position", "unix"}) while a metered trip runs, else "sendDate"
 * ({"unix"}), which keeps the app's 30-second watchdog (ConexionService) fed.
 */
private class Conexion : WebSocketListener() {
    private var chofer: Taxista? = null

    override fun onMessage(webSocket: WebSocket, text: String) {
        val json = try { JSONObject(text) } catch (e: JSONException) { return }
        val payload = json.optString("payload")
        synchronized(Servidor) {
            when (json.optString("action")) {
                "authenticate" -> {
                    val c = Servidor.choferDeToken(payload)
                    if (c == null) { webSocket.close(4001, "Auth/InvalidToken"); return }
                    chofer = c
                    Servidor.sockets.remove(c.id)
                    Servidor.sockets[c.id] = webSocket
                    Servidor.enviar(c, "sendDate", Servidor.unix())
                }
                "locationUpdate" -> {
                    val c = chofer ?: return
                    val (lat, lng) = payload.split(",").map { it.trim().toDoubleOrNull() ?: return }
                        .takeIf { it.size == 2 } ?: return
                    c.ubicacion = lat to lng
                    if (Rutas.odometroActual(c) != null)
                        Servidor.enviar(c, "odometro", Servidor.unix().put("position", JSONArray().put(lat).put(lng)))
                    else Servidor.enviar(c, "sendDate", Servidor.unix())
                }
                else -> {}
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        olvidar(webSocket)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Servidor.socketsCerrados++
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
        olvidar(webSocket)
    }

    private fun olvidar(webSocket: WebSocket) {
        synchronized(Servidor) { chofer?.let { if (Servidor.sockets[it.id] === webSocket) Servidor.sockets.remove(it.id) } }
    }
}
