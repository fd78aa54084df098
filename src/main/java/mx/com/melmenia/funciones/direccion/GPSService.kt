package mx.com.melmenia.funciones.direccion

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import mx.com.melmenia.funciones.interfaces.OnLocationFoundListener
import mx.com.melmenia.funciones.ui.PushUtility

/**
 * Base service that listens to the GPS and network providers from onCreate until onDestroy and
 * passes every location to the listener given to setListener. Subclasses fill in
 * notificationBuilder (a small icon is required) and call mostrarNotificacion to stay in the
 * foreground.
 */
abstract class GPSService : Service() {

    /**
     * Built on first use, on the silent channel of PushUtility. It needs the service's context, so
     * it must not be used before onCreate.
     */
    val notificationBuilder: NotificationCompat.Builder by lazy {
        PushUtility(this).crearBuilderPredeterminado()
    }
    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    private var mListener: OnLocationFoundListener? = null

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            mListener?.onLocationFind(location)
        }

        // Devices before API 30 declare these as abstract, so they are implemented here.
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Without the fine location permission no updates are requested, since a service cannot ask
     * for it. Every existing provider is registered, even a disabled one, so updates begin once the
     * user switches it on. Updates arrive on the main thread, as often as each provider produces
     * them (no minimum time or distance), about once a second for GPS.
     */
    override fun onCreate() {
        super.onCreate()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            locationManager.allProviders
                .filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER }
                .forEach { locationManager.requestLocationUpdates(it, 0L, 0f, locationListener, mainLooper) }
        }
    }

    /**
     * Receives every location while the service runs; null stops passing them on.
     */
    fun setListener(listener: OnLocationFoundListener?) {
        mListener = listener
    }

    /**
     * Shows the current state of notificationBuilder as the foreground notification. Calling it
     * again replaces the notification in place.
     */
    fun mostrarNotificacion() {
        try {
            startForeground(NOTIFICACION_ID, notificationBuilder.build())
        } catch (e: IllegalStateException) {
            // Android 12 and later refuse to start a foreground service from the background, for
            // example after a sticky restart; the service goes on without the notification.
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        locationManager.removeUpdates(locationListener)
        mListener = null
    }

    companion object {
        /**
         * PushUtility's ids are the current time in seconds, so a small fixed id does not clash.
         */
        private const val NOTIFICACION_ID = 1
    }
}
