/*
 * Spreads a retry delay by a random whole percentage, with bounds that of keeps within -50..50.
 */
package ru.zalratec.singbox

/**
  Случайный разброс задержки повтора в процентах: от [minPct] до [maxPct].
 */
data class RetryJitter(val minPct: Int, val maxPct: Int) {
    /** [base], сдвинутый на случайный процент из [minPct]..[maxPct]: 0 — ровно базовая, +33 — на треть дольше. */
    fun jittered(base: Long): Long {
        val pct = (minPct..maxPct).random()

        // Integer math truncates: base 1000 with pct -20 gives 800, and with pct 33 gives 1330.
        return base * (100 + pct) / 100
    }

    companion object {
        private const val FLOOR_PCT = -50

        private const val CEILING_PCT = 50

        /** null — границы вне `-50 ≤ min ≤ max ≤ 50`. */
        fun of(min: Int, max: Int): RetryJitter? =
            if (min < FLOOR_PCT || max > CEILING_PCT || min > max) null else RetryJitter(min, max)
    }
}
