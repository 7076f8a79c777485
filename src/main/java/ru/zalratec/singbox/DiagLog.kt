/*
 * Appends one-line diagnostic records to a per-day UTC file in a "diagnostics" folder, and error
 * and warn also send them to Android Log. attach must run first; until then, or if the folder
 * could not be made, write returns at once. All file and date work happens inside the synchronized
 * write, so threads share one lock and the two formatters.
 */
package ru.zalratec.singbox

import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
  Журнал движка (diagnostics/diag-YYYY-MM-DD.log).
  Формат строки: время  уровень  домен  код  ключ  сообщение.
  Пишет с любого потока; здесь только append.
 */
object DiagLog {

    @Volatile
    private var dir: File? = null

    /** Без каталога журнал молчит. */
    fun attach(filesDir: File) {
        // If making the folder fails, dir is null, which turns logging off instead of throwing
        // from attach.
        dir =
            runCatching { File(filesDir, "diagnostics").apply { mkdirs() } }
                .getOrNull()
    }

    fun error(tag: String, code: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
        write("E", code, withCause(message, throwable))
    }

    fun warn(tag: String, code: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
        write("W", code, withCause(message, throwable))
    }

    // Колонки — см. раскладку в заголовке модуля.
    @Synchronized
    fun write(level: String, code: String, message: String) {
        val target = dir ?: return
        val now = Date()
        val file = File(target, "diag-${dayFormat.format(now)}.log")
        // Newlines become " ⏎ " so each record stays on one line. The key column is "#" plus six
        // hex digits derived from the code.
        val line =
            "${stampFormat.format(now)}  $level  vpn  $code  ${key(code)}  ${message.replace("\n", " ⏎ ")}\n"
        try {
            FileOutputStream(file, true).use { it.write(line.toByteArray(Charsets.UTF_8)) }
        } catch (t: Throwable) {
            // Журнал — best-effort: сбой записи не должен мешать вызывающему.
        }
    }

    /**
      Хвост из шести hex-цифр FNV-1a над «vpn:код»; режем после форматирования в восемь.
    */
    private fun key(code: String): String {
        var h = -0x7ee3623b // 0x811c9dc5 FNV-1a offset
        for (b in "vpn:$code".toByteArray(Charsets.UTF_8)) {
            h = (h xor (b.toInt() and 0xff)) * 0x01000193 // FNV prime
        }
        // %x prints the Int as unsigned two's-complement hex, so a negative hash still gives eight
        // digits before the last six are kept.
        return "#" + String.format("%08x", h).takeLast(6)
    }

    private fun withCause(message: String, throwable: Throwable?): String {
        if (throwable == null) return message
        return "$message: ${throwable.javaClass.simpleName}: ${throwable.message}"
    }

    /**
     * Both formats use UTC, so the file's day and the timestamp agree. SimpleDateFormat is not
     * thread-safe, so it is only touched inside the synchronized write.
     */
    private val stampFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    private val dayFormat =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
}
