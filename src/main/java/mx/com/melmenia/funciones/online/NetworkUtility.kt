/*
 * Reports whether the device is on Wi-Fi, mobile data or disconnected, and reads the hardware
 * address of the wlan0 interface. getConnectivityStatus picks a query path by API level: on
 * Marshmallow and later it checks the transports of the active network, and before that the legacy
 * active network info. Either helper returns null when there is no usable network, which the
 * caller turns into DISCONNECTED. The stored Context is used only to fetch the connectivity
 * service.
 */
package mx.com.melmenia.funciones.online

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.net.NetworkInterface
import java.util.Collections

class NetworkUtility {
    private var context : Context;

    constructor(context: Context) {
        this.context = context;
    }

    enum class NetworkStatus { WIFI, MOBILE, DISCONNECTED }

    /**
     * Método utilizado para obtener la dirección física (MAC) de la interfaz wlan0.
     * Regresa una cadena vacía si la interfaz no tiene dirección física y
     * 02:00:00:00:00:00 si no se encuentra la interfaz o si ocurre un error.
     */
    fun getMAC() : String {
        try {
            for (nif in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.name.equals("wlan0", ignoreCase = true)) {
                    val macBytes: ByteArray = nif.hardwareAddress ?: return ""
                    val mac = StringBuilder()
                    for (b in macBytes) {
                        // Each byte becomes two uppercase hex digits plus a colon, so bytes 0x0A
                        // and 0xFF give "0A:FF:", and the trailing colon is removed below to give
                        // "0A:FF".
                        mac.append(String.format("%02X:", b))
                    }
                    // Guards a zero-length address, which has no trailing colon to drop.
                    if (mac.isNotEmpty()) {
                        mac.deleteCharAt(mac.length - 1)
                    }
                    return mac.toString()
                }
            }
        } catch (ex: Exception) {
            // se regresa la MAC por defecto
        }
        return "02:00:00:00:00:00"
    }

    fun sinConexion () : Boolean {
        return getConnectivityStatus() ==  NetworkStatus.DISCONNECTED
    }

    fun getConnectivityStatus(): NetworkStatus {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        // Stays null when the service is not a ConnectivityManager, so the fallback reports
        // DISCONNECTED.
        var result: NetworkStatus? = null

        if (cm is ConnectivityManager) {
            result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getNetworkStatusForMarshmallow(cm)
            } else {
                getNetworkStatus(cm)
            }
        }

        return result ?: NetworkStatus.DISCONNECTED
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun getNetworkStatusForMarshmallow(cm: ConnectivityManager): NetworkStatus? {
        val network = cm.activeNetwork ?: return null
        val capabilities = cm.getNetworkCapabilities(network) ?: return null
        // Wi-Fi is tested first, so a network with both transports reports WIFI; any other
        // transport yields null.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return NetworkStatus.WIFI
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return NetworkStatus.MOBILE
        return null
    }

    @SuppressLint("MissingPermission")
    private fun getNetworkStatus(cm: ConnectivityManager): NetworkStatus? {
        val networkInfo = cm.activeNetworkInfo ?: return null
        // A network that is not connected, or whose type is neither Wi-Fi nor mobile, falls
        // through to null.
        if (networkInfo.isConnected) {
            if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                // connected to wifi
                return NetworkStatus.WIFI
            } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                // connected to the mobile provider's data plan
                return NetworkStatus.MOBILE
            }
        }

        return null
    }
}
