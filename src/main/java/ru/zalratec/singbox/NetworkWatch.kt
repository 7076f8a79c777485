/*
 * Tracks the device's physical network type and validation flag, and reports real changes to
 * DiagLog and to JS. start takes a first reading and then registers a default-network callback.
 * All three callback hooks feed the synchronized apply. apply swaps VPN capabilities for the best
 * physical network, derives type and flag, and notifies only when either differs. The first
 * reading sets the baseline silently.
 */
package ru.zalratec.singbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
  Следит за физической сетью устройства и сообщает о смене её типа в журнал и в JS.
 */
object NetworkWatch {

    private const val TAG = "NetworkWatch"

    /**
     * Volatile so other threads see the latest value without taking the lock that apply holds
     * while writing.
     */
    @Volatile
    var type = "none"
        private set

    @Volatile
    var validated = false
        private set

    // false до первого замера: первое значение — не смена сети.
    private var known = false
    private var callback: ConnectivityManager.NetworkCallback? = null

    @Synchronized
    private fun apply(connectivity: ConnectivityManager, capabilities: NetworkCapabilities?) {
        val active = physical(connectivity, capabilities)
        val newType =
            NetworkKind.INSTANCE.of(
                active != null,
                active?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
                active?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true,
                active?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true,
            )
        val newValidated = active?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

        // Ничего не поменялось — молчим.
        if (known && newType == type && newValidated == validated) return
        // old is null only on the first reading, which the check below uses to skip notifying.
        val old = if (known) type else null
        type = newType
        validated = newValidated
        known = true
        if (old == null) return // первый замер — не смена

        // The tunnel state is read from the service snapshot only for the log line. The JS event
        // carries just the two types and the flag.
        val tunnelUp = SingboxVpnService.getStateSnapshot()["state"] == "connected"
        DiagLog.write("I", "NETWORK_CHANGED", "$old→$newType validated=$newValidated tunnel=${if (tunnelUp) "up" else "down"}")
        SingboxEventEmitter.sendNetworkChanged(old, newType, newValidated)
    }

    // Пока открыт VPN, колбэк приходит и про сам туннель: берём лучшую физическую сеть
    // с интернетом.
    private fun physical(
        connectivity: ConnectivityManager,
        capabilities: NetworkCapabilities?,
    ): NetworkCapabilities? {
        // Null and non-VPN capabilities pass through unchanged. Null gives NetworkKind.of false
        // for every transport.
        if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return capabilities

        // Among non-VPN networks with internet, the one NetworkKind.rank scores highest wins; if
        // none is left, the result is null.
        return connectivity.allNetworks
            .mapNotNull { connectivity.getNetworkCapabilities(it) }
            .filter { !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
            .maxByOrNull { NetworkKind.INSTANCE.rank(it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI), it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET), it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) }
    }

    @Synchronized
    fun start(context: Context) {
        // Once a callback is registered, repeat calls do nothing. A failed registration leaves
        // callback null, so a later start tries again.
        if (callback != null) return
        val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return

        // This reading before registering sets the baseline, so the callback notifies only when
        // something actually changes.
        apply(connectivity, connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) })

        val cb =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = apply(connectivity, connectivity.getNetworkCapabilities(network))

                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities,
                ) = apply(connectivity, capabilities)

                // После потери спрашиваем про текущую активную сеть, а не про отпущенную.
                override fun onLost(network: Network) =
                    apply(connectivity, connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) })
            }
        try {
            connectivity.registerDefaultNetworkCallback(cb)
            callback = cb
        } catch (t: Exception) {
            // Не фатально: тип сети просто не будет обновляться.
            DiagLog.warn(TAG, "NETWORK_WATCH_FAILED", "Не удалось подписаться на смену сети: тип сети в журнале не обновится", t)
        }
    }
}
