/*
 * Stores a marker that the system took the VPN away, as a millisecond timestamp in plain text in
 * filesDir/singbox/revoked-at, so it survives a process restart. record writes the marker,
 * revokedAt reads it back and clear removes it.
 */
package ru.zalratec.singbox

import android.content.Context
import java.io.File

/**
 * Отметка о том, что система забрала у приложения VPN. Хранится в файле singbox/revoked-at
 * (время в миллисекундах) и переживает рестарт процесса.
 */
internal object VpnRevoke {

    const val REASON = "revoked_by_system"

    private fun file(context: Context) = File(File(context.filesDir, "singbox"), "revoked-at")

    fun record(context: Context) {
        DiagLog.warn("VpnRevoke", "VPN_REVOKED", "Система забрала VPN: другое VPN-приложение, настройки телефона или чужой «Постоянный VPN». Переподключаться сами не будем")
        runCatching {
            // The warning is logged before the write, so it appears even if creating the folder or
            // writing the file fails silently.
            file(context).apply { parentFile?.mkdirs() }.writeText(System.currentTimeMillis().toString())
        }
    }

    /** Когда забрали — или null, если отметки нет. */
    fun revokedAt(context: Context): Long? = runCatching {
        val f = file(context)
        // Trimmed text that does not parse as a Long gives null, the same result as a missing file
        // or a read error.
        if (!f.exists()) null else f.readText().trim().toLongOrNull()
    }.getOrNull()

    fun clear(context: Context) {
        runCatching { file(context).delete() }
    }
}
