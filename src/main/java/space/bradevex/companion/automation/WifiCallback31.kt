package space.bradevex.companion.automation

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Network callback built with FLAG_INCLUDE_LOCATION_INFO (SDK 31+), so the
 * capabilities it receives carry the Wi-Fi details. Only create it on SDK 31
 * and up.
 */
internal object WifiCallback31 {
    /**
     * Calls changed on every capabilities update and lost when the network goes. The flag
     * constructor exists only on SDK 31 and up.
     */
    fun make(
        changed: (Network, NetworkCapabilities) -> Unit,
        lost: (Network) -> Unit,
    ): ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback(
        ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO,
    ) {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            changed(network, caps)
        }

        override fun onLost(network: Network) = lost(network)
    }
}
