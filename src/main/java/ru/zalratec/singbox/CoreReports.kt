/*
 * Handles the report folders the core writes. A caller snapshots crashFolders before starting the
 * core; afterSetup then finds a crash folder that appeared since, reads the start of its go.log
 * and prunes both report kinds down to the newest KEEP. Folder names are ordered by the NAME
 * pattern, and names that do not match are never returned or deleted.
 */
package ru.zalratec.singbox

import java.io.File
import java.io.FileInputStream

/**
 * Crash and OOM report folders that the Go runtime of the core writes into its working
 * directory: `crash_reports/<timestamp>[-<number>]/go.log` and `oom_reports/`.
 */
object CoreReports {
    const val CRASH_LOG_NAME = "go.log"

    /** How many report folders of each kind are kept. */
    const val KEEP = 3

    const val CRASH_DIRECTORY = "crash_reports"

    const val OOM_DIRECTORY = "oom_reports"

    /** Only the first bytes of a crash log are read. */
    const val READ_LIMIT = 16 * 1024

    /** Report folder name: a timestamp with an optional numeric suffix without leading zeros. */
    private val NAME = "^(\\d{4}-\\d{2}-\\d{2}T\\d{2}-\\d{2}-\\d{2})(?:-([1-9]\\d{0,8}))?$".toRegex()

    /**
     * Returns the crash log that appeared since [before] was taken, then prunes old report folders.
     *
     * @param workingDir the working directory of the core.
     */
    fun afterSetup(workingDir: File, before: Set<String>): String? {
        // The new log is read first, because pruning could delete its folder if it sorts among the
        // oldest.
        val result = newCrashLog(workingDir, before)
        // Read the new crash log before old folders are pruned.
        prune(workingDir)
        return result
    }

    /** Names of the crash report folders; empty when the directory cannot be listed. */
    fun crashFolders(workingDir: File): Set<String> =
        File(workingDir, CRASH_DIRECTORY).list()?.toSet() ?: emptySet()

    /** Deletes the folders beyond [KEEP] of each kind; `false` if any of them could not be deleted. */
    fun prune(workingDir: File): Boolean {
        var fine = true

        for (kind in listOf(CRASH_DIRECTORY, OOM_DIRECTORY)) {
            // A missing or unlistable directory is skipped and does not count as a failure.
            val entries = File(workingDir, kind).list()?.toList() ?: continue
            for (name in toPrune(entries)) {
                // A failed delete does not stop pruning; the remaining folders are still tried.
                if (!File(File(workingDir, kind), name).deleteRecursively()) fine = false
            }
        }

        return fine
    }

    /**
     * The start of `go.log` in the newest crash folder that is not in [before]; `null` when
     * there is none or nothing could be read.
     */
    fun newCrashLog(workingDir: File, before: Set<String>): String? {
        // A new folder whose name does not match NAME is ignored here.
        val name = newestAdded(File(workingDir, CRASH_DIRECTORY).list()?.toList().orEmpty(), before) ?: return null

        // Logs longer than 16384 bytes are cut off; a UTF-8 character split at the cut decodes as
        // a replacement character.
        val bytes = ByteArray(READ_LIMIT)
        var total = 0
        // A failed read keeps whatever was read so far.
        runCatching {
            FileInputStream(File(File(File(workingDir, CRASH_DIRECTORY), name), CRASH_LOG_NAME)).use { input ->
                // read() may return fewer bytes than asked for.
                while (total < bytes.size) {
                    val read = input.read(bytes, total, bytes.size - total)
                    if (read < 0) break
                    total += read
                }
            }
        }
        return if (total == 0) null else String(bytes, 0, total, Charsets.UTF_8)
    }

    /** The newest recognized name in [after] that is not in [before]. */
    fun newestAdded(after: List<String>, before: Set<String>): String? =
        ordered(after.filter { it !in before }).lastOrNull()

    /** Names that match [NAME], oldest first by timestamp and then by number; others are left out. */
    fun ordered(names: List<String>): List<String> =
        names
            .mapNotNull { name ->
                val match = NAME.matchEntire(name) ?: return@mapNotNull null
                // A name without a suffix gets 0 and so sorts before its "-1" sibling. The
                // zero-padded, fixed-width timestamps sort correctly as strings, and the suffix
                // compares as a number, so "-10" comes after "-2".
                Triple(name, match.groupValues[1], match.groupValues[2].toIntOrNull() ?: 0)
            }
            .sortedWith(compareBy<Triple<String, String, Int>>({ it.second }, { it.third }))
            .map { it.first }

    /** The recognized folders beyond the newest [keep]. */
    fun toPrune(names: List<String>, keep: Int = KEEP): List<String> = ordered(names).dropLast(keep)
}
