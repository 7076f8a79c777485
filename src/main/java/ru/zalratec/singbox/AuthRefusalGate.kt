/*
 * The gate moves between three states: open, possibly tracking a refusal streak; closed, waiting
 * for probeAt; and probing, open for a trial round. Callers feed refusals, successes and times,
 * ask shouldClose, then call close; a driver later checks nextProbeAt and calls openForProbe.
 * Every state method is synchronized, so log lines and timer ticks may arrive on different
 * threads.
 */
package ru.zalratec.singbox

/**
 * Gate over the urltest probes, fed by sing-box core lines.
 *
 * Refusals that keep coming for [CLOSE_AFTER_MS] close the gate; refusals further apart
 * than [QUIET_MS] start a new streak. A closed gate is probed again after the steps of
 * [PROBE_STEPS_MS]; a probe without refusal for [CLOSE_AFTER_MS], or a success line,
 * opens it again.
 *
 * Time enters through parameters, not from the system clock.
 */
class AuthRefusalGate(
    /** Spreads the probe steps of [close]; `null` — the exact steps. */
    private val retryJitter: RetryJitter? = null,
) {

    companion object {
        const val QUIET_MS = 60_000L
        const val CLOSE_AFTER_MS = 60_000L

        /** Delays before probing a closed gate, one step further after each close. */
        val PROBE_STEPS_MS = longArrayOf(30_000L, 60_000L, 120_000L, 240_000L, 600_000L)

        private const val REFUSAL_MARKER = "authentication failed, status code:"
        private const val URLTEST_MARKER = "outbound/urltest["
        private const val AVAILABLE_MARKER = " available: "

        /**
         * A plain substring match; the status code that follows is not inspected.
         */
        fun isRefusal(line: String): Boolean = line.contains(REFUSAL_MARKER)

        /** A urltest line that marks an outbound as available. */
        fun isSuccess(line: String): Boolean =
            line.contains(URLTEST_MARKER) && line.contains(AVAILABLE_MARKER)
    }

    /**
     * closed and probing are never both true: close clears probing, openForProbe clears closed and
     * onSuccess clears both.
     */
    var closed: Boolean = false
        @Synchronized get
        private set
    var probing: Boolean = false
        @Synchronized get
        private set

    private var hasRefusal = false
    private var firstRefusalAt = 0L
    private var lastRefusalAt = 0L

    private var openedAt = 0L
    private var probeRefused = false

    private var step = 0
    /**
     * Long.MAX_VALUE means no probe is scheduled.
     */
    private var probeAt = Long.MAX_VALUE

    @Synchronized
    fun onRefusal(now: Long) {
        // Refusals while closed are dropped, so they cannot start or extend a streak.
        if (closed) return
        when {
            // During a probe a single refusal marks it failed, and shouldClose then answers true
            // at once.
            probing -> probeRefused = true
            // A refusal within QUIET_MS of the previous one extends the current streak;
            // after a longer silence a new streak starts.
            else -> {
                // Refusals at 0, 50_000 and 100_000 keep firstRefusalAt at 0; a refusal at 0 then
                // one at 70_000 starts a new streak at 70_000, since the 70_000 gap exceeds
                // QUIET_MS.
                if (!hasRefusal || now - lastRefusalAt > QUIET_MS) {
                    hasRefusal = true
                    firstRefusalAt = now
                }
                lastRefusalAt = now
            }
        }
    }

    /** Resets the gate to open with no refusals and the first probe step. */
    @Synchronized
    fun onSuccess() {
        closed = false
        probing = false
        hasRefusal = false
        probeRefused = false
        step = 0
        probeAt = Long.MAX_VALUE
    }

    /** True while the gate is open and a probe or a refusal streak is running. */
    @Synchronized
    fun needsRound(): Boolean = !closed && (probing || hasRefusal)

    /** Opens the gate for a probe that started at [now]. */
    @Synchronized
    fun openForProbe(now: Long) {
        closed = false
        probing = true
        probeRefused = false
        openedAt = now
        probeAt = Long.MAX_VALUE
    }

    @Synchronized
    fun shouldClose(now: Long): Boolean =
        !closed && when {
            probeRefused -> true
            probing -> false
            // The span uses refusal times only, not now, so one refusal never closes; in the 0,
            // 50_000, 100_000 example the span reaches 100_000 ≥ 60_000 and the gate closes.
            hasRefusal -> lastRefusalAt - firstRefusalAt >= CLOSE_AFTER_MS
            else -> false
        }

    @Synchronized
    fun close(now: Long) {
        closed = true
        probing = false
        hasRefusal = false
        probeRefused = false
        // step picks the delay before the next probe and grows after each close: the first close
        // waits 30_000, the second 60_000, and the fifth and later stay at 600_000. openForProbe
        // keeps step, so failed probes keep escalating until onSuccess or reopen resets it.
        val base = PROBE_STEPS_MS[step]
        // retryJitter may shift the base delay; without it the step value is used as is.
        probeAt = now + (retryJitter?.jittered(base) ?: base)
        if (step < PROBE_STEPS_MS.size - 1) step++
    }

    /** When a closed gate should be probed next; `Long.MAX_VALUE` while it is open. */
    @Synchronized
    fun nextProbeAt(): Long = if (closed) probeAt else Long.MAX_VALUE

    /** Restarts the probe steps and opens a probe, if the gate is closed or probing. */
    @Synchronized
    fun reopen(now: Long) {
        // An open, idle gate is left untouched, so its step is not reset.
        if (!closed && !probing) return
        step = 0
        openForProbe(now)
    }

    /**
     * A probe without refusal for [CLOSE_AFTER_MS] counts as a success; a refusal streak
     * silent for longer than [QUIET_MS] expires. Called before [shouldClose].
     */
    @Synchronized
    fun noteTime(now: Long) {
        when {
            // A probe opened at 10_000 with no refusal reaches 60_000 by noteTime(70_000) and
            // becomes a full success, which also resets step.
            probing && !probeRefused && now - openedAt >= CLOSE_AFTER_MS -> onSuccess()
            // Dropping a stale streak makes needsRound false, so forced rounds stop once refusals
            // go quiet.
            !closed && !probing && hasRefusal && now - lastRefusalAt > QUIET_MS -> hasRefusal = false
            else -> Unit
        }
    }
}
