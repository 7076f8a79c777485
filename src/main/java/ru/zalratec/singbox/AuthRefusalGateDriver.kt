/*
 * Wraps an AuthRefusalGate and turns its state into actions. onLine and onTunnelTraffic only feed
 * the gate; all closing, probing, selector switching, reporting, forced rounds and traffic
 * watching happen in tick, which the caller must run regularly with its own clock. reopen restarts
 * the schedule and runs tick at once. The applied, reported, lastRoundAt and watching fields
 * remember what was last done so each action fires only on change.
 */
package ru.zalratec.singbox

import round.ForceRound

/**
 * Drives an [AuthRefusalGate] from sing-box log lines and the caller's clock: switches the
 * selectors between their open and closed targets, reports the gate state once the switch
 * is applied, and forces urltest rounds through [forceRound].
 */
class AuthRefusalGateDriver(
    private val selectors: Map<String, GateSelector>,
    private val select: (group: String, target: String) -> Unit,
    private val forceRound: ForceRound,
    private val onReport: (closed: Boolean) -> Unit,
    /**
     * Minimum interval of forced rounds while the gate needs them. null — rounds are forced
     * only when a probe opens or a reopen asks for one.
     */
    private val roundEveryMs: Long? = null,
    private val onSwitchFailed: (Exception) -> Unit = {},
    private val watchTraffic: (Boolean) -> Unit = {},
    jitter: RetryJitter? = null,
) {
    companion object {
        const val TAG_PREFIX = "gate"
    }

    private val gate = AuthRefusalGate(jitter)

    /** Whether the gate is currently closed. */
    val closed: Boolean get() = gate.closed
    // null means unknown, so the first tick always switches the selectors, since null differs from
    // both false and true.
    private var applied: Boolean? = null
    // Starts false, so a gate that is open on the first tick is not reported.
    private var reported = false

    /** Previous forced round. */
    private var lastRoundAt = Long.MIN_VALUE / 2
    private var roundWanted = false

    /** Feeds one core log line; returns whether the gate should close. */
    fun onLine(line: String, now: Long): Boolean {
        when {
            AuthRefusalGate.isRefusal(line) -> gate.onRefusal(now)
            AuthRefusalGate.isSuccess(line) -> gate.onSuccess()
            else -> return false
        }
        // The driver does not close here; the answer is only for the caller, and the real close
        // waits for the next tick.
        return gate.shouldClose(now)
    }

    /** Traffic through an open tunnel counts as a success. */
    fun onTunnelTraffic() {
        // Ignored while closed, so traffic cannot open a closed gate; during a probe it ends the
        // probe as a success.
        if (!gate.closed) gate.onSuccess()
    }

    /** Restarts the probe schedule and forces a round at once. */
    @Synchronized
    fun reopen(now: Long) {
        // Same guard as the gate's own reopen, so roundWanted is not set when there is nothing to
        // reopen.
        if (!gate.closed && !gate.probing) return
        gate.reopen(now)
        roundWanted = true
        tick(now)
    }

    /** Advances the gate to [now] and applies its state to the selectors. */
    @Synchronized
    fun tick(now: Long) {
        // Expire stale probe and refusal state before the gate is read.
        gate.noteTime(now)
        // Closing takes priority over opening a probe.
        val doClose = gate.shouldClose(now)
        if (doClose) gate.close(now)
        // A due probe opens the gate for one round.
        val doProbe = !doClose && gate.closed && now >= gate.nextProbeAt()
        // A gate closed at 0 with probeAt 30_000 stays closed at a tick at 29_999; at 30_000 it
        // opens for a probe, the selectors move to their open targets and a round is forced.
        if (doProbe) gate.openForProbe(now)

        // Switch the selectors only when the gate state differs from what was applied.
        val isClosed = gate.closed
        // The loop is not atomic: if select throws midway, earlier groups are already switched,
        // and applied = null makes the next tick apply the whole map again.
        if (applied != isClosed) {
            try {
                for ((group, entry) in selectors) {
                    select(group, if (isClosed) entry.closed else entry.open)
                }
                applied = isClosed
            } catch (e: Exception) {
                // Forget the applied state so the next tick tries again.
                applied = null
                onSwitchFailed(e)
            }
        }
        // Report only once the selectors match the gate state.
        val actuallyClosed = gate.closed || gate.probing
        if (applied == isClosed && actuallyClosed != reported) {
            reported = actuallyClosed
            onReport(actuallyClosed)
        }

        if (doProbe || roundWanted) {
            // A new probe or a reopen forces a round right away.
            roundWanted = false
            // A forced round restarts the roundEveryMs interval.
            lastRoundAt = now
            forceRound.invoke()
        } else if (roundEveryMs != null && gate.needsRound() && now - lastRoundAt >= roundEveryMs) {
            // Otherwise rounds are forced at most every roundEveryMs while the gate needs them.
            lastRoundAt = now
            forceRound.invoke()
        }

        // Traffic is watched only while the gate needs rounds.
        val want = gate.needsRound()
        // watchTraffic is called only when the wish changes, never on every tick.
        if (want != watching) {
            watching = want
            watchTraffic(want)
        }
    }

    // Starts false, so the first tick calls watchTraffic only if the gate already needs rounds.
    private var watching = false
}
