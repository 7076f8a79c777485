/*
 * Keeps the last tunnel config, together with its profile id, probe window, retry jitter and core
 * version, as one JSON object in filesDir/singbox/last-tunnel.json, so the service can restore it
 * on start. save writes the JSON to a .tmp file in the same folder and then renames it over the
 * main file. load rebuilds Saved from that JSON and returns null if the file is missing, the
 * config is blank or anything throws. clear deletes this file and also configuration.json in the
 * same folder.
 */
package ru.zalratec.singbox

import android.content.Context
import io.nekohasekai.libbox.Libbox
import java.io.File
import org.json.JSONObject

/**
 * Последний сохранённый конфиг туннеля (singbox/last-tunnel.json) с параметрами, которые нужны
 * для восстановления на старте службы.
 */
internal object TunnelMemory {

    /** Всё, что нужно не изобретать на старте службы. */
    data class Saved(
        val config: String,
        val profileId: String?,
        val probeMinMs: Long,
        val probeMaxMs: Long,
        val retryJitter: RetryJitter?,
        /** Версия ядра, которое писало файл. null — в файле версии нет. */
        val coreVersion: String?
    )

    private fun file(context: Context) = File(File(context.filesDir, "singbox"), "last-tunnel.json")

    private fun coreCopy(context: Context) = File(File(context.filesDir, "singbox"), "configuration.json")

    fun clear(context: Context) {
        /**
         * Each delete has its own runCatching, so a failure on the first file still lets the
         * second be deleted.
         */
        runCatching { file(context).delete() }
        runCatching { coreCopy(context).delete() }
    }

    fun load(context: Context): Saved? = runCatching {
        val file = file(context)
        if (!file.exists()) return@runCatching null
        val json = JSONObject(file.readText())
        // optString gives an empty string for a missing key, so a missing or blank config makes
        // the whole result null.
        val config = json.optString("config").ifBlank { return@runCatching null }
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // gives a null profileId.
        val profileId = if (json.isNull("profileId")) null else json.optString("profileId")
        Saved(
            config = config,
            profileId = profileId,
            probeMinMs = json.optLong("probeMinMs", 0),
            probeMaxMs = json.optLong("probeMaxMs", 0),
            retryJitter = if (json.has("retryJitterMinPct") && json.has("retryJitterMaxPct")) {
                // Jitter is rebuilt only when both bounds are present; a non-numeric value makes
                // getInt throw, and then the whole load returns null.
                RetryJitter.of(json.getInt("retryJitterMinPct"), json.getInt("retryJitterMaxPct"))
            } else {
                null
            },
            coreVersion = if (json.has("coreVersion") && !json.isNull("coreVersion")) {
                json.optString("coreVersion")
            } else {
                null
            }
        )
    }.onFailure {
        // Any exception ends up here and is only logged, so callers just see null.
        DiagLog.warn("TunnelMemory", "TUNNEL_LOAD_FAILED", "Конфиг для восстановления не читается", it)
    }.getOrNull()

    fun save(
        context: Context,
        config: String,
        profileId: String?,
        probeMinMs: Long,
        probeMaxMs: Long,
        retryJitter: RetryJitter?
    ) {
        runCatching {
            val file = file(context)
            // Creates the singbox folder so the first save can write the .tmp file.
            file.parentFile?.mkdirs()
            val json = JSONObject().apply {
                put("config", config)
                // JSONObject.NULL keeps the key present; load turns it back into a null profileId
                // through isNull.
                put("profileId", profileId ?: JSONObject.NULL)
                put("probeMinMs", probeMinMs)
                put("probeMaxMs", probeMaxMs)
                // Stamps the version of the running core, which load later returns as coreVersion.
                put("coreVersion", Libbox.version())
                // Jitter keys are written only when jitter is set, which matches load's rule that
                // both must be present.
                retryJitter?.let {
                    put("retryJitterMinPct", it.minPct)
                    put("retryJitterMaxPct", it.maxPct)
                }
            }
            // Пишем во временный файл рядом, потом переименовываем в основной.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json.toString())
            tmp.renameTo(file)
        }.onFailure {
            // Failures are swallowed after logging; the caller gets no signal that nothing was
            // saved.
            DiagLog.warn("TunnelMemory", "TUNNEL_SAVE_FAILED", "Не записан конфиг для восстановления", it)
        }
    }
}
