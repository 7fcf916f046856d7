package app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData

/**
 * True while at least one internet-capable network is known, false after the last is lost; null
 * until the first callback.
 */
class NetworkStatusLiveData(context: Context): LiveData<Boolean>(null) {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * A set, because several networks can be up at once and losing one must not report offline.
     */
    private val activeNetworks = HashSet<Network>()
    private lateinit var networkCallback: NetworkCallback

    private fun updateStatus() {
        val status = activeNetworks.size > 0
        if (value != status)
            value = status
    }

    private fun createNetworkCallback(): NetworkCallback {
        return object: NetworkCallback() {
            override fun onAvailable(network: Network) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                if (networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
                    activeNetworks += network

                updateStatus()
            }

            override fun onLost(network: Network) {
                activeNetworks -= network
                updateStatus()
            }
        }
    }

    override fun onActive() {
        // Registered only while observed and unregistered in onInactive, with a fresh callback per
        // activation. Its calls come on the main thread, where the value may be set.
        networkCallback = createNetworkCallback()
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager.registerNetworkCallback(networkRequest, networkCallback, Handler(Looper.getMainLooper()))
    }

    override fun onInactive() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
        // Losses while unregistered go unreported, so the next registration counts the networks
        // that are up then afresh.
        activeNetworks.clear()
    }
}
