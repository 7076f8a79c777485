/*
 * The core's local DNS: each raw query goes out over the underlying network, outside the tunnel,
 * through the service.
 */
package ru.zalratec.singbox

import io.nekohasekai.libbox.LocalDNSTransport

class LocalDnsTransport(private val svc: SingboxVpnService) : LocalDNSTransport {
    override fun exchange(query: ByteArray): ByteArray? = svc.doSystemDnsExchange(query)
}
