/*
 * The rules the tunnel's jobs rest on: the auth-refusal gate and its driver, the group report,
 * the core's series, crash report folders, retry jitter, the probe interval and tunnel traffic.
 * Plain JVM tests: these parts take their time and input as parameters.
 */
package ru.zalratec.singbox

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Exercises the tunnel's timing and bookkeeping rules as plain functions of a supplied clock and
 * input. It covers the refusal gate's streak, probe back-off and reopen, and the driver that turns
 * gate state into selector switches and reports. It also covers the once-per-run group report,
 * core version matching, crash report ordering and pruning, jitter and probe interval bounds, and
 * which traffic counts as tunnel evidence. Each test builds its own objects, so no state is shared
 * between tests.
 */
class RulesTest {

    @Test
    fun aRefusalStreakClosesTheGateOnlyOnceItSpansCloseAfter() {
        val gate = AuthRefusalGate()
        // The second refusal comes QUIET_MS + 1 after the first, so the streak restarts there with
        // a span of zero and the gate must stay open.
        gate.onRefusal(0)
        gate.onRefusal(AuthRefusalGate.QUIET_MS + 1)
        assertFalse("a gap longer than QUIET_MS starts a new streak", gate.shouldClose(AuthRefusalGate.QUIET_MS + 1))

        // This refusal is exactly CLOSE_AFTER_MS after the restarted streak began, and the
        // assertion expects that span to be enough to close.
        gate.onRefusal(AuthRefusalGate.QUIET_MS + 1 + AuthRefusalGate.CLOSE_AFTER_MS)
        assertTrue(gate.shouldClose(AuthRefusalGate.QUIET_MS + 1 + AuthRefusalGate.CLOSE_AFTER_MS))
    }

    @Test
    fun probeStepsGrowAfterEachCloseUpToTheLastAndReopenRestartsThem() {
        val gate = AuthRefusalGate()
        var now = 0L
        // Six close-and-probe cycles, each moving the clock to the scheduled probe so the next
        // close starts from it; each recorded wait is the step between a close and its probe.
        val waits = (1..6).map {
            gate.close(now)
            val wait = gate.nextProbeAt() - now
            now = gate.nextProbeAt()
            gate.openForProbe(now)
            wait
        }
        // The steps double from 30 s to 240 s, then hold at 600 s instead of doubling to 480 s.
        assertEquals(listOf(30_000L, 60_000L, 120_000L, 240_000L, 600_000L, 600_000L), waits)

        // A reopen between two closes restarts the back-off, so the following close waits the
        // first 30 s step again.
        gate.close(now)
        gate.reopen(now)
        gate.close(now)
        assertEquals(now + 30_000L, gate.nextProbeAt())
    }

    @Test
    fun aProbeFailsOnOneRefusalAndSucceedsAfterCloseAfterWithoutOne() {
        val gate = AuthRefusalGate()
        gate.close(0)
        gate.openForProbe(30_000)
        // While probing, a single refusal is enough for shouldClose, unlike the open gate, where
        // the streak must span CLOSE_AFTER_MS.
        gate.onRefusal(31_000)
        assertTrue(gate.shouldClose(31_000))

        gate.close(31_000)
        gate.openForProbe(100_000)
        // Only the time is passed, with no refusal since the probe opened, and the gate ends up
        // neither closed nor probing.
        gate.noteTime(100_000 + AuthRefusalGate.CLOSE_AFTER_MS)
        assertFalse(gate.closed || gate.probing)
    }

    @Test
    fun jitterSpreadsTheProbeStep() {
        // With both bounds at 50 percent the jitter is fixed at +50 percent, so the first 30_000
        // ms step becomes 45_000 ms.
        val gate = AuthRefusalGate(RetryJitter(50, 50))
        gate.close(0)
        assertEquals(45_000L, gate.nextProbeAt())
    }

    @Test
    fun theDriverReportsOnlyOnceTheSelectorsFollowAndRetriesAFailedSwitch() {
        val selected = ArrayList<String>()
        val reports = ArrayList<Boolean>()
        var failNext = true
        var rounds = 0
        // select throws once, on the first switch to block, standing in for a busy core;
        // forceRound counts forced url-test rounds and onReport records each reported closed
        // state.
        val driver = AuthRefusalGateDriver(
            mapOf("gate-main" to GateSelector(open = "auto", closed = "block")),
            select = { group, target ->
                if (target == "block" && failNext) {
                    failNext = false
                    throw IllegalStateException("core busy")
                }
                selected.add("$group=$target")
            },
            forceRound = { rounds++ },
            onReport = { reports.add(it) },
        )
        // The first tick puts the selector on its open target and reports nothing, because the
        // gate itself has not changed.
        driver.tick(0)
        assertEquals(listOf("gate-main=auto"), selected)
        assertEquals(emptyList<Boolean>(), reports)

        driver.onLine("authentication failed, status code: 401", 0)
        // Two refusals CLOSE_AFTER_MS apart close the gate, and onLine returns true for the line
        // that closes it.
        assertTrue(driver.onLine("authentication failed, status code: 401", AuthRefusalGate.CLOSE_AFTER_MS))
        // The switch to block throws here, so nothing is reported and the next tick tries the
        // switch again.
        driver.tick(AuthRefusalGate.CLOSE_AFTER_MS)
        assertEquals("a failed switch reports nothing", emptyList<Boolean>(), reports)
        driver.tick(AuthRefusalGate.CLOSE_AFTER_MS + 1)
        assertEquals(listOf("gate-main=auto", "gate-main=block"), selected)
        assertEquals(listOf(true), reports)

        driver.onTunnelTraffic()
        assertTrue("traffic cannot open a closed gate", driver.closed)
        // 30_001 ms after the close is past the first 30 s probe step, so this tick opens a probe
        // and forces one url-test round.
        driver.tick(AuthRefusalGate.CLOSE_AFTER_MS + 30_001)
        assertEquals("a due probe forces a round", 1, rounds)
        // An availability line from the auto url-test during the probe ends it, and the next tick
        // reports false.
        driver.onLine("outbound/urltest[auto]: outbound proxy available: 12ms", AuthRefusalGate.CLOSE_AFTER_MS + 30_002)
        driver.tick(AuthRefusalGate.CLOSE_AFTER_MS + 30_003)
        assertEquals(listOf(true, false), reports)
    }

    @Test
    fun groupReportTellsEachRunOnceAndWaitsForOneAfterARequest() {
        val report = GroupReport()
        val run1 = listOf(GroupReport.Member("a", 40, 100), GroupReport.Member("b", 0, 100))
        // Each Member is built from a tag, a delay and a date; a member with a delay of 0 is never
        // told.
        assertEquals("a", report.take("a", run1)!!.tag)
        assertNull("the same run is told once", report.take("a", run1))
        assertNull("a failed member is never told", report.take("b", run1))

        // After this request, a run dated 100 is refused and one dated 101 is told.
        report.ask(101_000)
        assertNull("a run older than the request", report.take("a", run1))
        assertEquals(55, report.take("a", listOf(GroupReport.Member("a", 55, 101)))!!.delayMs)
    }

    @Test
    fun anOrderedGroupDatesARunByItsSelectedMember() {
        val members = listOf(GroupReport.Member("a", 40, 100), GroupReport.Member("b", 30, 200))
        val unordered = GroupReport().apply { ask(150_000) }
        val ordered = GroupReport(ordered = true).apply { ask(150_000) }

        // The unordered group accepts this run, while the ordered one dates it by the selected
        // member a, dated 100, and refuses it after the request.
        assertEquals("a", unordered.take("a", members)!!.tag)
        assertNull(ordered.take("a", members))
    }

    @Test
    fun onlyABooleanOrderedOnTheAutoUrltestCounts() {
        fun config(ordered: String) = """{"outbounds": [{"type": "urltest", "tag": "auto", "ordered": $ordered}]}"""
        // Only a JSON boolean counts; the string "true" and text that is not JSON both give false.
        assertTrue(GroupReport.isOrdered(config("true")))
        assertFalse(GroupReport.isOrdered(config("\"true\"")))
        assertFalse(GroupReport.isOrdered("not json"))
    }

    @Test
    fun aSavedTunnelFitsACoreOfTheSameMajorAndMinor() {
        // A leading v and a suffix after the patch number are tolerated, and only major and minor
        // must match.
        assertTrue(CoreSeries.isBuiltForCore("v1.11.0", "1.11.4-beta"))
        assertFalse(CoreSeries.isBuiltForCore("1.10.0", "1.11.0"))
        // A missing saved version, or a core version that does not parse, never fits.
        assertFalse(CoreSeries.isBuiltForCore(null, "1.11.0"))
        assertFalse(CoreSeries.isBuiltForCore("1.11", "unknown"))
    }

    @Test
    fun crashReportsAreOrderedByTimeAndNumberAndOnlyTheNewestAreKept() {
        // The names mix dated folders, a numbered same-second pair and an undated "notes" entry.
        val names = listOf("2024-05-01T10-00-00-10", "notes", "2024-05-01T10-00-00", "2024-05-01T10-00-00-2", "2024-04-30T23-59-59")
        // The undated name is dropped, and the numbered suffixes sort as numbers, so -2 comes
        // before -10.
        assertEquals(
            listOf("2024-04-30T23-59-59", "2024-05-01T10-00-00", "2024-05-01T10-00-00-2", "2024-05-01T10-00-00-10"),
            CoreReports.ordered(names),
        )

        val working = Files.createTempDirectory("core").toFile()
        names.forEach { File(working, "${CoreReports.OOM_DIRECTORY}/$it").mkdirs() }
        // Of the four dated folders only the oldest is removed, and the undated notes folder is
        // left alone; prune returns true here.
        assertTrue(CoreReports.prune(working))
        assertEquals(
            setOf("notes", "2024-05-01T10-00-00", "2024-05-01T10-00-00-2", "2024-05-01T10-00-00-10"),
            File(working, CoreReports.OOM_DIRECTORY).list()!!.toSet(),
        )
        working.deleteRecursively()
    }

    @Test
    fun aNewCrashLogIsReadUpToTheLimit() {
        val working = Files.createTempDirectory("core").toFile()
        val before = setOf("2024-05-01T10-00-00")
        File(working, "${CoreReports.CRASH_DIRECTORY}/2024-05-01T10-00-00").mkdirs()
        // A crash folder already listed in before is not new, so no log is returned.
        assertNull(CoreReports.newCrashLog(working, before))

        File(working, "${CoreReports.CRASH_DIRECTORY}/2024-05-02T10-00-00").mkdirs()
        File(working, "${CoreReports.CRASH_DIRECTORY}/2024-05-02T10-00-00/${CoreReports.CRASH_LOG_NAME}")
            .writeText("x".repeat(CoreReports.READ_LIMIT + 10))
        // The new folder's log is longer than READ_LIMIT, and only READ_LIMIT characters come
        // back.
        assertEquals(CoreReports.READ_LIMIT, CoreReports.newCrashLog(working, before)!!.length)
        working.deleteRecursively()
    }

    @Test
    fun retryJitterStaysWithinItsBounds() {
        // A lower bound of -51 and a minimum above the maximum are both refused with null.
        assertNull(RetryJitter.of(-51, 0))
        assertNull(RetryJitter.of(10, 5))
        val jitter = RetryJitter.of(-20, 20)!!
        // With bounds of -20 and 20 percent, a base of 1000 stays within 800 to 1200 across 50
        // draws.
        repeat(50) { assertTrue(jitter.jittered(1000) in 800..1200) }
    }

    @Test
    fun theProbeIntervalFallsBackOutsideItsWindow() {
        // A minimum of 3_000 ms, and a minimum above the maximum, both fall back to DEFAULT_MS.
        assertEquals(ProbeInterval.DEFAULT_MS, ProbeInterval.INSTANCE.nextMs(3_000, 20_000))
        assertEquals(ProbeInterval.DEFAULT_MS, ProbeInterval.INSTANCE.nextMs(20_000, 10_000))
        // A valid 5_000 to 6_000 window yields values inside it on every one of 50 draws.
        repeat(50) { assertTrue(ProbeInterval.INSTANCE.nextMs(5_000, 6_000) in 5_000..6_000) }
    }

    @Test
    fun onlyDownlinkOfTunnelledConnectionsIsEvidence() {
        val evidence = TunnelTrafficEvidence(setOf("proxy"))
        // Connection 1 goes out direct only, and connection 2's chain passes through the tunnelled
        // tag proxy.
        evidence.onConnection("1", listOf("direct"))
        evidence.onConnection("2", listOf("gate-main", "proxy"))

        assertFalse(evidence.onDownlink("1", 500))
        // Zero downlink bytes are not evidence, even on a tunnelled connection.
        assertFalse(evidence.onDownlink("2", 0))
        assertTrue(evidence.onDownlink("2", 500))
        evidence.onClosed("2")
        // After onClosed, the connection is forgotten and its downlink no longer counts.
        assertFalse(evidence.onDownlink("2", 500))
    }
}
