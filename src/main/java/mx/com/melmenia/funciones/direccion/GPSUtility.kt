package mx.com.melmenia.funciones.direccion

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import mx.com.melmenia.funciones.R
import mx.com.melmenia.funciones.interfaces.OnLocationFoundListener
import mx.com.melmenia.funciones.ui.Printer

/**
 * Gets the device location from the platform LocationManager (GPS and network providers). When the
 * location permission is missing or location is switched off, it asks the user and goes on once
 * the activity forwards the answer to procesarPermiso or procesarRequest.
 * @param activity receives the permission and settings results, and must pass them on.
 * @param continuo true keeps reporting every new location until detener(); false stops after the
 * first one.
 */
class GPSUtility(private val activity: Activity, private val continuo: Boolean) {

    private val printer = Printer(activity)
    private val resources = activity.resources
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Null when nothing is pending, so late answers and updates after detener() are ignored.
     */
    private var listener: OnLocationFoundListener? = null
    /**
     * Set once the user denies the permission. If the system then stops showing its request
     * ("don't ask again"), the permission can only be granted from the app's settings screen.
     */
    private var permisoNegado = false

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            entregar(location)
        }

        // Devices before API 30 declare these as abstract, so they are implemented here.
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Asks for a location; the listener may be called right away with a recent last known fix.
     * Each call replaces the listener, so only the latest caller gets the result.
     */
    fun obtenerUbicacion(listener: OnLocationFoundListener) {
        this.listener = listener
        buscarUbicacion()
    }

    private fun buscarUbicacion() {
        if (ContextCompat.checkSelfPermission(activity, PERMISO) != PackageManager.PERMISSION_GRANTED) {
            if (permisoNegado || ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISO)) {
                printer.mostrarDialogoPermiso(resources.getString(R.string.funciones_permiso_ubicacion)) {
                    pedirPermiso()
                }
            } else {
                pedirPermiso()
            }
            return
        }

        val proveedores = locationManager.getProviders(true).filter { it in PROVEEDORES }
        if (proveedores.isEmpty()) {
            // Location is switched off; procesarRequest checks again when the user comes back.
            printer.mostrarDialogoPermiso(resources.getString(R.string.funciones_activar_ubicacion)) {
                abrirConfiguracion(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            return
        }

        // A fix younger than EDAD_MAXIMA answers at once; otherwise the first update does.
        val ahora = SystemClock.elapsedRealtimeNanos()
        val reciente = proveedores
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .filter { ahora - it.elapsedRealtimeNanos <= EDAD_MAXIMA }
            .maxByOrNull { it.elapsedRealtimeNanos }
        if (reciente != null) {
            entregar(reciente)
            if (!continuo) return
        }

        // Registering the same LocationListener again replaces its earlier request, so repeated
        // calls never duplicate updates. No minimum time or distance: every fix is reported.
        proveedores.forEach {
            locationManager.requestLocationUpdates(it, 0L, 0f, locationListener, activity.mainLooper)
        }
    }

    private fun entregar(location: Location) {
        val actual = listener ?: return
        if (!continuo) detener()
        actual.onLocationFind(location)
    }

    private fun pedirPermiso() {
        if (permisoNegado && !ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISO)) {
            abrirConfiguracion(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
            )
        } else {
            // Android 12 ignores a request for fine location alone, so coarse is asked for too.
            ActivityCompat.requestPermissions(activity,
                arrayOf(PERMISO, Manifest.permission.ACCESS_COARSE_LOCATION), PERMISO_UBICACION
            )
        }
    }

    private fun abrirConfiguracion(intent: Intent) {
        try {
            activity.startActivityForResult(intent, CONFIGURACION_UBICACION)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Call from onRequestPermissionsResult. Only request code PERMISO_UBICACION is handled; a denial
     * shows the explanation dialog again, whose button asks once more.
     * @param requestCode { Int } - the request's code.
     * @param grantResults { IntArray } - results in request order; the first one is fine location.
     */
    fun procesarPermiso(requestCode: Int, grantResults: IntArray) {
        if (requestCode != PERMISO_UBICACION || listener == null) return
        // An empty array, from an interrupted request, counts as denied.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            permisoNegado = true
        }
        buscarUbicacion()
    }

    /**
     * Call from onActivityResult. Settings screens always answer RESULT_CANCELED, so resultCode is
     * not used: permission and location are simply checked again.
     * @param requestCode { Int } - the request's code; only CONFIGURACION_UBICACION is handled.
     * @param resultCode { Int } - the intent's result, ignored.
     */
    @Suppress("UNUSED_PARAMETER")
    fun procesarRequest(requestCode: Int, resultCode: Int) {
        if (requestCode == CONFIGURACION_UBICACION && listener != null) {
            buscarUbicacion()
        }
    }

    /**
     * Stops the location updates and forgets the listener. Safe to call more than once.
     */
    fun detener() {
        listener = null
        locationManager.removeUpdates(locationListener)
    }

    companion object {
        private const val PERMISO = Manifest.permission.ACCESS_FINE_LOCATION
        private val PROVEEDORES = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        /**
         * Must not clash with the other codes of the activity: 103 (overlay) in ConectarseActivity,
         * 201 and 202 in FotoUtility and ArchivoUtility.
         */
        private const val PERMISO_UBICACION = 203
        private const val CONFIGURACION_UBICACION = 104
        /**
         * Two minutes, in nanoseconds.
         */
        private const val EDAD_MAXIMA = 2 * 60 * 1_000_000_000L
    }
}
