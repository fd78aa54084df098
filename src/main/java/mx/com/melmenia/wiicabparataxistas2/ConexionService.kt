/*
 * A bound Android service that keeps a socket connection open and relays GPS positions and server
 * messages between the socket, a notification and the UI. On creation it shows a notification,
 * starts the socket and registers itself through setListener, so location fixes go out over the
 * socket and on to bound listeners. Socket actions either recolor the notification and launch
 * MainActivity, or reach listeners through enviarMensaje. Every message restarts a 30-second
 * watchdog. Odometer updates build up distance, duration and price for the Odometro set through
 * LocalBinder, with timestamps shifted by timeOffset into server time.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.Binder
import android.os.Bundle
import android.os.IBinder

import androidx.core.content.ContextCompat

import com.google.maps.android.PolyUtil

import mx.com.melmenia.funciones.direccion.GPSService
import mx.com.melmenia.funciones.interfaces.OnLocationFoundListener
import mx.com.melmenia.funciones.interfaces.OnSocketMessageListener
import mx.com.melmenia.funciones.interfaces.OnTimerFinishListener
import mx.com.melmenia.funciones.miscelaneos.AsyncTimer
import mx.com.melmenia.funciones.miscelaneos.GetValueFromArray
import mx.com.melmenia.funciones.miscelaneos.GetValueFromJSON
import mx.com.melmenia.funciones.online.SocketUtility
import mx.com.melmenia.wiicabparataxistas2.clases.Odometro

import org.json.JSONException
import org.json.JSONObject

import kotlin.math.max

class ConexionService : GPSService(), OnLocationFoundListener, OnSocketMessageListener {
	private lateinit var mSocket: SocketUtility
	private var conexionTimeout: AsyncTimer? = null
	/**
	 * Milliseconds to add to System.currentTimeMillis() to get server time; procesarTimeOffset
	 * sets it, and odometer timestamps and start durations use it.
	 */
	private var timeOffset: Long = 0
	private lateinit var mainIntent: Intent
	private var colorConectado = Color.BLUE
	private var colorDesconectado = Color.RED
	/**
	 * Keyed by the tag passed to LocalBinder.setListener, so registering a tag again replaces its
	 * listener; null entries are skipped when notifying.
	 */
	private val listeners: HashMap<String, OnConexionListener?> = hashMapOf()

	/**
	 * An id of -1 means no trip is active, and procesarOdometro then does nothing; distance is in
	 * meters, duration in milliseconds, and precioOdometro excludes banderazo.
	 */
	private var dataOdometro: Odometro = Odometro()
	private var ultimaUbicacion: Location? = null
	private var distanciaOdometro: Double = 0.0
	private var duracionOdometro: Long = 0
	private var precioOdometro: Double = 0.0

	override fun onCreate() {
		super.onCreate()
		// Set before the socket starts so that the CORRIENDO guards in enviarMensaje and gotoMain
		// let early messages through.
		CORRIENDO = true
		iniciarVariables()
		iniciar()
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		val extras: Bundle? = intent?.extras

		if (extras != null) {
			// Merging into mainIntent makes later notification taps and gotoMain launches carry
			// these extras, so the PendingIntent is rebuilt right after.
			mainIntent.putExtras(extras)
			actualizarIntent()
			mostrarNotificacion()
		}

		return super.onStartCommand(intent, flags, startId)
	}

	private fun iniciarVariables() {
		mSocket = SocketUtility(this)

		mainIntent = Intent(this, MainActivity::class.java).apply {
			flags = Intent.FLAG_ACTIVITY_NEW_TASK or
					Intent.FLAG_ACTIVITY_CLEAR_TOP or
					Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
			action = Intent.ACTION_SYNC
		}

		colorConectado = ContextCompat.getColor(this, R.color.colorAccent)
		colorDesconectado = ContextCompat.getColor(this, R.color.colorRojo)
	}

	private fun iniciar() {
		notificationBuilder
			.setColor(colorConectado)
			.setContentTitle(resources.getString(R.string.app_name))
			.setSmallIcon(R.drawable.ic_notification)

		actualizarIntent()
		mostrarNotificacion()

		mSocket.iniciarSocket(this)
		setListener(this)
	}

	private fun actualizarIntent() {
		val requestId = System.currentTimeMillis().toInt() / 1000
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
		// keeping stale ones.
		val resultPendingIntent = PendingIntent.getActivity(
			this,
			requestId,
			mainIntent,
			PendingIntent.FLAG_UPDATE_CURRENT
		)
		notificationBuilder.setContentIntent(resultPendingIntent)
	}

	override fun onLocationFind(lastLocation: Location) {
		// Sent as a single string, for example "19.4, -99.1".
		val posicion = "${lastLocation.latitude}, ${lastLocation.longitude}"
		mSocket.enviar("locationUpdate", posicion)
		listeners.values.forEach { it?.onLocationChanged(lastLocation) }
	}

	override fun onMensaje(accion: String, data: String) {
		// "sendDate" and "odometro" both resync the clock offset, and any action not listed is
		// forwarded to the bound listeners.
		when (accion) {
			"Conexion" -> {
				notificationBuilder
					.setColor(colorConectado)
					.setSmallIcon(R.drawable.ic_notification)

				mostrarNotificacion()

				gotoMain(accion, data)
			}
			"Desconexion" -> {
				notificationBuilder
					.setColor(colorDesconectado)
					.setSmallIcon(R.drawable.desconectarse)

				mostrarNotificacion()

				gotoMain(accion, data)
			}

			"newTrip" -> {
				gotoMain(accion, data)
			}

			"tripCanceled" -> {
				gotoMain(accion, data)
			}

			"tripOwned" -> {
				gotoMain(accion, data)
			}

			"sendDate" -> {
				procesarTimeOffset(data)
			}
			"odometro" -> {
				procesarTimeOffset(data)
				procesarOdometro(data)
			}
			//TODO: Procesar todas las acciones.

			else -> {
				enviarMensaje(accion, data)
			}
		}

		// Any message, including unknown actions, counts as proof of life and restarts the
		// watchdog.
		iniciarTimer()
	}

	private fun iniciarTimer() {
		// Cancelling first keeps at most one watchdog pending.
		conexionTimeout?.cancel(true)
		// A late socket message after onDestroy must not start a new watchdog, which would hold
		// AsyncTask's serial executor for 30 s.
		if (!CORRIENDO) return

		enviarMensaje("GPS", "")

		// If 30000 ms pass with no further socket message, MainActivity is launched with id "GPS".
		conexionTimeout = AsyncTimer(30 * 1000, object : OnTimerFinishListener {
			override fun onEnd() {
				gotoMain("GPS", "")
				conexionTimeout = null
			}
		})

		conexionTimeout?.execute()
	}

	private fun enviarMensaje(accion: String, data: String) {
		if (!CORRIENDO) {
			return
		}

		listeners.values.forEach { it?.onMensaje(accion, data) }
	}

	private fun gotoMain(accion: String, data: String) {
		if (!CORRIENDO) {
			return
		}
		// The copy keeps "id" and "data" out of mainIntent, so notification taps don't replay the
		// last action.
		val forgroundIntent = Intent(mainIntent)
			.putExtra("id", accion)
			.putExtra("data", data)

		// A failed launch is only logged, and the service keeps running.
		try {
			startActivity(forgroundIntent)
		} catch (ex: Exception) {
			ex.printStackTrace()
		}
	}

	private fun procesarOdometro(data: String) {
		if (dataOdometro.id != -1) {
			val position = GetValueFromJSON(data)
				.getArray("position")
			val latlng = GetValueFromArray(position)

			// Index 0 of "position" is read as latitude and index 1 as longitude.
			val ubicacion = Location("Dummy")
			val latitud = latlng.getDouble(0)
			ubicacion.latitude = latitud

			val longitud = latlng.getDouble(1)
			ubicacion.longitude = longitud

			// Server-based time keeps durations consistent with odometro.inicio, which
			// activarOdometro also compares against server time.
			ubicacion.time = System.currentTimeMillis() + timeOffset

			val anterior = ultimaUbicacion
			// The first point after activation only becomes the reference and adds no distance or
			// price.
			if (anterior != null) {
				val distancia = ubicacion.distanceTo(anterior).toDouble()
				distanciaOdometro += distancia

				val duracion = ubicacion.time - anterior.time
				duracionOdometro += duracion

				// The zone test uses only the new point, against a polygon decoded from the
				// encoded string on each update, with geodesic edges.
				val dentroZona = PolyUtil.containsLocation(
					latitud,
					longitud,
					PolyUtil.decode(dataOdometro.poligono),
					true
				)

				precioOdometro += dataOdometro.calcularPrecio(distancia, duracion, dentroZona)
			}

			ultimaUbicacion = ubicacion

			val km = distanciaOdometro / 1_000.0
			val tiempo = duracionOdometro.parseTiempo()
			// For example, accumulated 40 plus banderazo 10 gives 50, and a costoMinimo of 60
			// raises it to 60.
			var precio = precioOdometro + dataOdometro.banderazo
			precio = max(dataOdometro.costoMinimo, precio)

			val odometroJson = JSONObject()
				.put("kilometros", km)
				.put("minutos", tiempo.first)
				.put("segundos", tiempo.second)
				.put("precio", precio)
				.toString()

			enviarMensaje("odometro", odometroJson)
		}
	}

	// Convierte milisegundos en (minutos, segundos)
	private fun Long.parseTiempo(): Pair<Long, Long> {
		// For example, 125000 ms is 125 s, which gives (2, 5).
		val totalSegundos = this / 1_000
		val minutos = totalSegundos / 60
		val segundos = totalSegundos % 60

		return Pair(minutos, segundos)
	}

	private fun procesarTimeOffset(data: String) {
		val ahora = System.currentTimeMillis()
		// A missing "unix" falls back to the current server-time estimate, so the offset stays the
		// same apart from rounding down to whole seconds.
		val serverUnix = try {
			val localUnix = (ahora + timeOffset) / 1_000
			GetValueFromJSON(data)
				.getLong("unix", localUnix)
		} catch (ex: JSONException) {
			ex.printStackTrace()
			null
		}

		if (serverUnix != null) {
			// Zero or negative server times leave the offset unchanged.
			if (serverUnix > 0) {
				timeOffset = (serverUnix * 1_000) - ahora
			}
		}

		// Listeners get the offset in milliseconds after every sync, even when it did not change.
		enviarMensaje(
			"sendDate",
			timeOffset.toString()
		)
	}

	//Vinculación del cliente con el servicio.
	inner class LocalBinder : Binder() {
		fun setListener(tag: String, listener: OnConexionListener?) {
			listeners[tag] = listener
		}

		fun estaConectado() = mSocket.enviar("", "")

		fun activarOdometro(odometro: Odometro) {
			// Activating the same id again keeps the accumulated trip state.
			if (odometro.id != dataOdometro.id) {
				ultimaUbicacion = null

				dataOdometro = odometro

				if (dataOdometro.id != -1) {
					val tiempoActual = System.currentTimeMillis() + timeOffset
					// Elapsed time since inicio is counted, so a resumed trip keeps its time, but
					// distance restarts at zero and the price is seeded as if inside the zone.
					duracionOdometro = tiempoActual - odometro.inicio
					distanciaOdometro = 0.0
				} else {
					duracionOdometro = 0
					distanciaOdometro = 0.0
				}

				precioOdometro = dataOdometro.calcularPrecio(distanciaOdometro, duracionOdometro, true)
			}
		}
	}

	private val mBinder = LocalBinder()

	override fun onBind(intent: Intent): IBinder {
		return mBinder
	}

	override fun onUnbind(intent: Intent?): Boolean {
		// After unbinding, messages reach no listener until a client registers again.
		listeners.clear()
		return super.onUnbind(intent)
	}

	override fun onDestroy() {
		super.onDestroy()
		conexionTimeout?.cancel(true)
		mSocket.cerrarSocket()
		// Cleared last, so that late socket messages are ignored by the guards and do not restart
		// the watchdog.
		CORRIENDO = false
	}

	interface OnConexionListener {
		fun onMensaje(accion: String, data: String)
		fun onLocationChanged(location: Location)
	}


	companion object {
		/**
		 * Shared by the whole process; true from onCreate until onDestroy.
		 */
		var CORRIENDO = false
	}
}
