/*
 * Hands what the core's command clients report to the service: traffic totals, updates of the
 * outbound groups and the core's closed connections, each client getting only its own kind.
 */
package ru.zalratec.singbox

import android.util.Log

import io.nekohasekai.libbox.Connection
import io.nekohasekai.libbox.OutboundGroup
import io.nekohasekai.libbox.StatusMessage

class CommandClientHandler(private val svc: SingboxVpnService) : io.nekohasekai.libbox.CommandClientHandler {

    override fun connected() {
        Log.d(TAG, "command client connected")
    }

    override fun disconnected(message: String?) {
        Log.d(TAG, "command client disconnected: $message")
    }

    override fun writeStatus(message: StatusMessage) {
        svc.emitTraffic(message.uplinkTotal, message.downlinkTotal)
    }

    override fun writeGroups(groups: List<OutboundGroup>) {
        svc.onGroups(groups)
    }

    override fun writeConnections(connections: List<Connection>) {
        svc.onConnections(connections)
    }

    private companion object {
        const val TAG = "CommandClientHandler"
    }
}
