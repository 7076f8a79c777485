/*
 * Sends tunnel, probe, traffic, network and gate events to JS as device events, and also writes
 * state changes to DiagLog. Every sender builds a WritableMap and goes through sendEvent.
 * sendEvent drops the event silently unless a context has been set and listeners are on.
 */
package ru.zalratec.singbox

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap

object SingboxEventEmitter {

    /**
     * Volatile so senders on any thread see the latest context and listener flag.
     */
    @Volatile private var reactContext: ReactApplicationContext? = null
    @Volatile private var hasListeners = false

    fun setReactContext(context: ReactApplicationContext) {
        reactContext = context
    }

    /** Без подписчиков события не шлются. */
    fun setHasListeners(has: Boolean) {
        hasListeners = has
    }

    fun sendState(state: String, reason: String? = null, sessionId: Int) {
        val code = if (state == "error") "E" else "I"
        val tail = if (reason == null) "" else ", причина: $reason"
        // Example: state "error" with reason "x" in session 3 logs level E, code TUNNEL_ERROR,
        // "сеанс 3, причина: x". Any other state logs level I.
        DiagLog.write(code, "TUNNEL_${state.uppercase()}", "сеанс $sessionId$tail")

        val payload = Arguments.createMap()
        payload.putString("state", state)
        payload.putInt("sessionId", sessionId)
        reason?.let { payload.putString("reason", it) }
        // Момент подключения; null — момента ещё нет.
        val at = SingboxVpnService.connectedAt
        // Long values here and in sendTraffic go out as doubles, because WritableMap has no long
        // setter. Doubles hold whole numbers exactly up to 2^53.
        if (at != null) payload.putDouble("connectedAt", at.toDouble())
        sendEvent("vpn_state", payload)
    }

    fun sendError(message: String) {
        val payload = Arguments.createMap()
        payload.putString("message", message)
        sendEvent("vpn_error", payload)
    }

    /** Результат пробы узла: задержка и причина, если она есть. */
    fun sendProbe(delayMs: Int, outbound: String?, sessionId: Int, reason: String? = null) {
        val payload = Arguments.createMap()
        payload.putInt("delayMs", delayMs)
        payload.putString("outbound", outbound)
        payload.putInt("sessionId", sessionId)
        // A null reason or outbound is sent as an explicit null field, unlike sendState, which
        // omits a missing reason.
        payload.putString("reason", reason)
        sendEvent("vpn_probe", payload)
    }

    /**
      Смена физической сети устройства.
     */
    fun sendNetworkChanged(
        from: String,
        to: String,
        validated: Boolean,
    ) {
        val payload = Arguments.createMap()
        payload.putString("from", from)
        payload.putString("to", to)
        payload.putBoolean("validated", validated)
        payload.putDouble("at", System.currentTimeMillis().toDouble())
        sendEvent("network_changed", payload)
    }

    /**
      Шлюз туннеля закрыт или открыт.
     */
    fun sendGate(closed: Boolean) {
        val payload = Arguments.createMap()
        payload.putBoolean("closed", closed)
        // The reason is always "auth"; only the closed flag varies.
        payload.putString("reason", "auth")
        sendEvent("vpn_gate", payload)
    }

    fun sendTraffic(
        up: Long,
        down: Long,
        profile: String?,
        sessionId: Int,
    ) {
        val payload = Arguments.createMap()
        payload.putDouble("uplinkBytes", up.toDouble())
        payload.putDouble("downlinkBytes", down.toDouble())
        payload.putString("activeProfile", profile)
        payload.putInt("sessionId", sessionId)
        sendEvent("vpn_traffic", payload)
    }

    /** Best-effort: без подписчиков или контекста событие пропадает. */
    fun sendEvent(name: String, payload: WritableMap? = null) {
        // With no listeners nothing is sent. The context is read once into a local, so a
        // concurrent change cannot affect this call.
        if (!hasListeners) return
        val context = reactContext ?: return
        // Ловим Throwable, а не только RuntimeException: ошибка отправки событий не должна
        // ронять процесс VpnService.
        try {
            context.emitDeviceEvent(name, payload)
        } catch (t: Throwable) {
        }
    }
}
