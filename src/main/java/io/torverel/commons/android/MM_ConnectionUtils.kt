/*
 * Reports whether the active network uses Wi-Fi or cellular transport; a missing connectivity
 * service, no active network or unknown capabilities each give false.
 */
package io.torverel.commons.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object MM_ConnectionUtils {

    fun isConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
        val network = connectivityManager.activeNetwork ?: return false
        val connection = connectivityManager.getNetworkCapabilities(network) ?: return false
        // A network with neither transport, such as Ethernet alone, counts as not connected.
        return connection.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                connection.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }
}
