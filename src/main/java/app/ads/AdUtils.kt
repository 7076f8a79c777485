/*
 * Pairs native-library helpers with static conversions. Instance methods read a Flagged value's
 * flags, ask SoLoader about a library, and recover from load errors by re-preparing unpacking
 * sources. The companion holds stateless utilities: a binary search for a dot-joined name among
 * sorted newline-separated lines, URI shortening, overflow and scroll-event name mapping, and
 * turning an ad request error into a map.
 */
package app.ads

import android.net.Uri
import android.util.Log
import app.flags.Flagged
import app.libraries.LibraryCheck
import app.marking.Marker
import app.recovery.SoRecovery
import app.scroll.ScrollEventType
import app.style.Overflow
import com.facebook.soloader.G_2
import com.facebook.soloader.SoLoader
import com.facebook.soloader.b_2
import com.facebook.soloader.x_2
import com.facebook.soloader.y_2
import com.facebook.soloader.z_2
import com.yandex.mobile.ads.common.AdRequestError
import java.nio.charset.StandardCharsets
import java.util.Locale

class AdUtils : LibraryCheck, SoRecovery,
    Marker {
    override fun flagsOf(flags: Any): Int {
        return (flags as Flagged).flags()
    }

    override fun isLibraryPresent(name: String): Boolean {
        return SoLoader.m(0, name)
    }

    /**
     * Handles only y_2 errors that are not x_2, with c used only in logs. d(2) runs on every G_2
     * source that is not a b_2; the first exception returns false, leaving earlier sources
     * processed. True is returned even if no source qualified.
     */
    override fun recover(e: UnsatisfiedLinkError?, soSources: Array<z_2?>): Boolean {
        if (e !is y_2 || e is x_2) {
            return false
        }
        val errorLibName = (e as y_2).c
        Log.e("SoLoader", "Reunpacking NonApk UnpackingSoSources due to " + e + if (errorLibName == null) "" else ", retrying for specific library $errorLibName")
        for (soSource in soSources) {
            if (soSource is G_2 && soSource !is b_2) {
                val errorXDP = soSource
                try {
                    Log.e("SoLoader", "Runpacking " + soSource.b())
                    errorXDP.d(2)
                } catch (ex: Exception) {
                    Log.e(
                        "SoLoader",
                        "Encountered an exception while reunpacking " + soSource.b() + " for library " + errorLibName + ": ",
                        ex)
                    return false
                }
            }
        }
        return true
    }

    companion object {
        @JvmField
        var instance: AdUtils? = null

        @JvmStatic
        fun searchSuffixRule(value: ByteArray, suffix: Array<ByteArray>, start: Int): String? {
            var low = 0
            var high = value.size
            while (low < high) {
                // Move back to the start of the line holding the midpoint.
                var mid = (low + high) / 2
                while (mid > -1 && value[mid] != '\n'.code.toByte()) {
                    mid--
                }
                val lineStart = mid + 1
                var offset = 1
                while (value[lineStart + offset] != '\n'.code.toByte()) {
                    offset++
                }
                val lineEnd = lineStart + offset
                val lineLength = lineEnd - lineStart

                // Compare the line with the labels joined by '.'.
                var labelIndex = start
                var expectDot = false
                var labelByte = 0
                var lineByte = 0
                var compareResult = 0
                while (true) {
                    val labelChar: Int
                    if (expectDot) {
                        labelChar = '.'.code
                        expectDot = false
                    } else {
                        labelChar = suffix[labelIndex][labelByte].toInt() and 0xff
                    }
                    // Positive means the target sorts after this line, negative before it.
                    compareResult = labelChar - (value[lineStart + lineByte].toInt() and 0xff)
                    if (compareResult != 0) {
                        break
                    }
                    lineByte++
                    labelByte++
                    if (lineByte == lineLength) {
                        break
                    }
                    if (suffix[labelIndex].size != labelByte) {
                        continue
                    }
                    if (labelIndex == suffix.size - 1) {
                        break
                    }
                    // labelByte becomes -1 so the dot step's increment brings it to 0 at the new
                    // label's first byte.
                    labelIndex++
                    labelByte = -1
                    expectDot = true
                }
                if (compareResult >= 0) {
                    if (compareResult > 0) {
                        // Target sorts after this line, so the search resumes past its newline.
                        low = lineEnd + 1
                        continue
                    }
                    // All compared bytes matched and one side is always used up, so the longer
                    // side sorts later. Example: target com.example against line com ends with 7
                    // label bytes against 0 line bytes, so the search moves past that line.
                    val lineRemaining = lineLength - lineByte
                    var labelRemaining = suffix[labelIndex].size - labelByte
                    labelIndex++
                    while (labelIndex < suffix.size) {
                        labelRemaining += suffix[labelIndex].size
                        labelIndex++
                    }
                    if (labelRemaining >= lineRemaining) {
                        if (labelRemaining <= lineRemaining) {
                            // Found a match.
                            return String(value, lineStart, lineLength, StandardCharsets.UTF_8)
                        }
                        low = lineEnd + 1
                        continue
                    }
                }
                // Target sorts before this line; high drops to the newline before it, or to -1 for
                // the first line, ending the loop.
                high = mid
            }
            return null
        }

        @JvmStatic
        fun truncateUri(uri: Uri): String {
            // Over 30 characters keeps the first 30 plus an ellipsis, so 31 characters become 33;
            // 30 or fewer pass unchanged.
            return uri.toString().let { s -> if (s.length > 30) s.substring(0, 30) + "..." else s }
        }

        @JvmStatic
        fun parseOverflow(overflow: String): Overflow? {
            // Case is ignored under Locale.ROOT, so Hidden gives HIDDEN; other values give null.
            return when (overflow.lowercase(Locale.ROOT)) {
                "visible" -> Overflow.VISIBLE
                "hidden" -> Overflow.HIDDEN
                "scroll" -> Overflow.SCROLL
                else -> null
            }
        }

        /**
         * Returns the event name for the given scroll event type.
         *
         * @param type scroll event type to create the event name from
         * @return event name for the given scroll event type
         */
        @JvmStatic
        fun scrollEventName(type: ScrollEventType): String {
            // Mapping uses declaration order, so reordering the enum's constants changes names; an
            // ordinal above 4 throws.
            return when (type.ordinal) {
                0 -> "topScrollBeginDrag"
                1 -> "topScrollEndDrag"
                2 -> "topScroll"
                3 -> "topMomentumScrollBegin"
                4 -> "topMomentumScrollEnd"
                else -> throw NoWhenBranchMatchedException()
            }
        }

        @JvmStatic
        fun errorToMap(error: AdRequestError?): LinkedHashMap<String, Any?> {
            // A null error throws at !! before any map is built.
            val errorMap = linkedMapOf<String, Any?>(
                "code" to error!!.getCode(),
                "description" to error.getDescription()
            )
            val adUnitId = error.getAdUnitId()
            // Insertion order keeps code and description first; adUnitId is added only when
            // non-null.
            if (adUnitId != null) {
                errorMap.put("adUnitId", adUnitId)
            }
            return errorMap
        }
    }
}
