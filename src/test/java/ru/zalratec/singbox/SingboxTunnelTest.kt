/*
 * The tunnel's jobs through ZalraTecSingbox as the React host registers it. AppHost and
 * Robolectric play Android, the test plays JavaScript and, where needed, the core through the
 * platform interface; a loopback listener stands for the proxy's server.
 */
package ru.zalratec.singbox

import com.facebook.react.bridge.JavaOnlyMap
import device.ShadowVpnServiceBuilder
import io.nekohasekai.libbox.Libbox
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import ru.zalratec.mobileapp.AppHost

/**
 * Runs the tunnel end to end through ZalraTecSingbox. Each test launches a host and starts the
 * core with a config whose only proxy points at a loopback listener, then waits for vpn_state and
 * the other events the module emits. Consent is granted before each test, and tearDown stops the
 * tunnel and closes the listener, so every test must call launch for tearDown to find host and
 * vpn. Tests cover start and stop ordering, state reporting, revoke, traffic and url-test events,
 * the refusal gate, sticky restart from saved tunnel memory, lost tunnels and crash log
 * collection.
 */
@RunWith(RobolectricTestRunner::class)
class SingboxTunnelTest {
    /**
     * Connects to this listener complete through its backlog of 50 even though nothing calls
     * accept, which lets url-test measure a delay.
     */
    private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private lateinit var host: AppHost
    private lateinit var vpn: SingboxModule

    /**
     * The gate-main selector defaults to auto, the url-test group over the single vless proxy;
     * port lets a test point the proxy at a refused port.
     */
    private fun config(port: Int = proxy.localPort) = """
        {"inbounds": [{"type": "tun", "tag": "tun-in", "address": ["172.19.0.1/30"], "auto_route": true}],
         "outbounds": [
           {"type": "selector", "tag": "gate-main", "outbounds": ["auto", "block"], "default": "auto"},
           {"type": "urltest", "tag": "auto", "outbounds": ["proxy"]},
           {"type": "vless", "tag": "proxy", "server": "127.0.0.1", "server_port": $port},
           {"type": "block", "tag": "block"}]}
    """

    private fun launch() {
        host = AppHost()
        vpn = host.module("ZalraTecSingbox")
        // Listening on vpn_state lets the module's state events reach host.events.
        vpn.addListener("vpn_state")
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun holdConsent() {
        // A null prepare result makes VpnService.prepare report that consent is already held, so
        // start needs no consent screen.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        // stop settles even when nothing runs, so tests that never started a tunnel are also safe
        // to tear down this way.
        host.call { vpn.stop(it) }
        proxy.close()
    }

    /** Starts a tunnel and waits until it is connected; gives its session. */
    private fun startTunnel(config: String = config(), profile: String = "profile-1"): Int {
        val started = host.call { vpn.start(config, profile, 0.0, 0.0, false, 0.0, 0.0, it) }
        val session = (started.value as JavaOnlyMap).get("sessionId") as Int
        // Only the connected state of this start's session counts, so events from an earlier
        // session are ignored.
        host.awaitEvent("vpn_state") { it.getString("state") == "connected" && it.get("sessionId") == session }
        return session
    }

    private fun state() = host.call { vpn.getState(it) }.value as JavaOnlyMap

    private fun service() = host.service(SingboxVpnService::class.java)!!

    private fun states() = host.events.filter { it.first == "vpn_state" }.map { it.second as JavaOnlyMap }

    @Test
    fun startWithConsentHeldOpensTheTunAndConnects() {
        launch()
        val session = startTunnel()

        // Exactly two states are emitted, both carrying the new session.
        assertEquals(listOf("connecting", "connected"), states().map { it.getString("state") })
        assertTrue(states().all { it.get("sessionId") == session })
        val tun = ShadowVpnServiceBuilder.established
        assertEquals(listOf("172.19.0.1/30"), tun.addresses)
        // auto_route gives the default IPv4 route, and the app's own package is disallowed, so its
        // traffic stays outside the tunnel.
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
        assertTrue(RuntimeEnvironment.getApplication().packageName in tun.disallowedApplications)
    }

    @Test
    fun anIncludeListAloneChoosesTheAppsOfTheTunnel() {
        launch()
        // Android's builder refuses to mix allowed and disallowed lists, so with an include list
        // the app's own package is not excluded.
        startTunnel(config().replace("\"auto_route\": true", "\"auto_route\": true, \"include_package\": [\"org.example.browser\"]"))

        val tun = ShadowVpnServiceBuilder.established
        assertEquals(listOf("org.example.browser"), tun.allowedApplications)
        assertEquals(emptyList<String>(), tun.disallowedApplications)
    }

    @Test
    fun aConfigThatIsNotJsonReportsAnError() {
        launch()
        host.call { vpn.start("not json", "p", 0.0, 0.0, false, 0.0, 0.0, it) }

        host.awaitEvent("vpn_state") { it.getString("state") == "error" }
        assertEquals("error", state().getString("state"))
    }

    @Test
    fun stopSettlesOnceTheCoreIsDownAndAlsoWhenNothingRuns() {
        launch()
        startTunnel()

        assertTrue(host.call { vpn.stop(it) }.isSettled)
        // stop settles only after the stopped state, so by then the whole sequence has been
        // emitted.
        assertEquals(listOf("connecting", "connected", "stopping", "stopped"), states().map { it.getString("state") })
        assertEquals(false, state().get("serviceRunning"))
        assertTrue(host.call { vpn.stop(it) }.isSettled)
    }

    @Test
    fun aStopWhileConnectingWaitsForTheStartAndLeavesNoCoreRunning() {
        launch()
        host.call { vpn.start(config(), "p", 0.0, 0.0, false, 0.0, 0.0, it) }
        // The stop is issued while the start is still connecting.
        assertTrue(host.call { vpn.stop(it) }.isSettled)

        // Well past the start thread's own work, which ends in "connected" or nothing.
        Thread.sleep(1_500)
        // pump delivers the events queued while sleeping, so the last state seen is the final one.
        host.pump()
        assertEquals("stopped", states().last().getString("state"))
        assertEquals(false, state().get("serviceRunning"))
    }

    @Test
    fun getStateTellsStateServiceAndConnectionTime() {
        launch()
        assertEquals("idle", state().getString("state"))
        startTunnel()

        val state = state()
        assertEquals("connected", state.getString("state"))
        assertEquals(true, state.get("serviceRunning"))
        assertNotNull(state.get("connectedAt"))
        assertEquals(false, state.get("gateClosed"))
        // revokedAt is absent, not null, when no revoke happened.
        assertFalse(state.hasKey("revokedAt"))
    }

    @Test
    fun aRevokeStopsTheTunnelAndIsKeptUntilAcknowledged() {
        launch()
        startTunnel()

        service().onRevoke()
        // The revoke ends the tunnel with a stopped state carrying VpnRevoke.REASON.
        host.awaitEvent("vpn_state") { it.getString("state") == "stopped" && it.getString("reason") == VpnRevoke.REASON }
        assertNotNull(state().get("revokedAt"))
        // The saved tunnel is cleared, so a later sticky restart has nothing to restore.
        assertNull(TunnelMemory.load(app))

        host.call { vpn.acknowledgeRevoke(it) }
        assertFalse(state().hasKey("revokedAt"))
    }

    @Test
    fun trafficOnTheTunReachesJavaScriptWithProfileAndSession() {
        launch()
        val session = startTunnel(profile = "home")

        // 1200 bytes are written straight into the tun's descriptor, which the core counts as
        // uplink.
        ShadowVpnServiceBuilder.apps.fileDescriptor.let { java.io.FileOutputStream(it).write(ByteArray(1200)) }
        val traffic = host.awaitEvent("vpn_traffic") { (it.get("uplinkBytes") as Double) >= 1200 }
        assertEquals("home", traffic.getString("activeProfile"))
        assertEquals(session, traffic.get("sessionId"))
    }

    @Test
    fun theFirstUrlTestRoundReportsTheAutoGroup() {
        launch()
        val session = startTunnel()

        val probe = host.awaitEvent("vpn_probe")
        assertEquals("proxy", probe.getString("outbound"))
        assertTrue(probe.get("delayMs") as Int > 0)
        assertEquals(session, probe.get("sessionId"))
    }

    @Test
    fun probeTunnelGivesTheDelayOfTheSelectedOutbound() {
        launch()
        // With no tunnel running, probeTunnel resolves -1.
        assertEquals(-1, host.call { vpn.probeTunnel(1000, it) }.value)
        startTunnel()

        assertTrue(host.call { vpn.probeTunnel(5000, it) }.value as Int > 0)
    }

    @Test
    fun probeTunnelGivesMinusOneWhenNoDelayComes() {
        launch()
        val closed = ServerSocket(0).run { localPort.also { close() } }
        // The proxy points at a freed port, so no delay arrives within the 1000 ms wait.
        startTunnel(config(closed))

        assertEquals(-1, host.call { vpn.probeTunnel(1000, it) }.value)
    }

    @Test
    fun refusalLinesCloseTheGateAndReopenGateOpensIt() {
        launch()
        startTunnel()
        // The first url-test report arrives before any refusal is written.
        host.awaitEvent("vpn_probe")
        val refusal = "outbound/vless[proxy]: authentication failed, status code: 401"

        host.core().writeLog(refusal)
        // The shadow clock moves CLOSE_AFTER_MS between the two refusals, the span that closes the
        // gate.
        ShadowSystemClock.advanceBy(Duration.ofMillis(AuthRefusalGate.CLOSE_AFTER_MS))
        host.core().writeLog(refusal)
        host.awaitEvent("vpn_gate") { it.get("closed") == true }
        assertEquals(true, state().get("gateClosed"))

        host.call { vpn.reopenGate(it) }
        host.awaitEvent("vpn_gate") { it.get("closed") == false }
        assertEquals(false, state().get("gateClosed"))
    }

    @Test
    fun aStickyRestartRestoresTheSavedTunnel() {
        launch()
        val first = startTunnel(profile = "saved")
        // The service is killed without a stop, leaving the saved tunnel in place for the restart.
        host.kill(SingboxVpnService::class.java)

        host.restartSticky(SingboxVpnService::class.java)
        // The restored tunnel runs under a new session, which is told apart from the first.
        host.awaitEvent("vpn_state") { it.getString("state") == "connected" && it.get("sessionId") != first }
        assertEquals("saved", TunnelMemory.load(app)!!.profileId)
        assertEquals("connected", state().getString("state"))
    }

    @Test
    fun aTunnelOfAnotherCoreSeriesIsNotRestoredButReportedLost() {
        val saved = File(File(app.filesDir, "singbox").apply { mkdirs() }, "last-tunnel.json")
        // The saved coreVersion 0.9.0 differs in series from the running core.
        saved.writeText(JSONObject().put("config", config()).put("profileId", "old").put("coreVersion", "0.9.0").toString())
        launch()

        host.restartSticky(SingboxVpnService::class.java)
        assertNull(host.service(SingboxVpnService::class.java))
        assertEquals(SingboxVpnService.LOST_REASON, state().getString("reason"))
        // The restart starts no service and reports the tunnel as lost, but the saved file is
        // kept.
        assertTrue(saved.exists())
    }

    @Test
    fun aTunnelThatDiedWithoutAStopShowsAsLost() {
        // The tunnel is saved but never stopped, as if the process had died.
        TunnelMemory.save(app, config(), "lost", 0, 0, null)

        launch()
        val state = state()
        assertEquals("stopped", state.getString("state"))
        assertEquals(SingboxVpnService.LOST_REASON, state.getString("reason"))
        assertTrue(diagnostics().contains("TUNNEL_LOST"))
    }

    @Test
    fun aCrashLogTheCoreLeftGoesToTheDiagnosticsAndOldReportsArePruned() {
        launch()
        val working = File(app.filesDir, "singbox")
        val reports = File(working, "crash_reports")
        // Three old crash report folders are already present before the start.
        for (old in listOf("2020-01-01T00-00-00", "2020-01-02T00-00-00", "2020-01-03T00-00-00")) {
            File(reports, old).mkdirs()
        }
        // A crash output file left in the working directory must be picked up when the tunnel
        // starts.
        File(working, Libbox.CRASH_OUTPUT).writeText("panic: runtime error\ngoroutine 1")

        startTunnel()
        assertTrue(diagnostics().lines().any { it.contains("  E  vpn  CORE_CRASH  ") && it.contains("panic: runtime error ⏎ goroutine 1") })
        // The reports are pruned to CoreReports.KEEP, and the oldest folder is removed.
        assertEquals(CoreReports.KEEP, reports.list()!!.size)
        assertFalse(File(reports, "2020-01-01T00-00-00").exists())
    }

    @Test
    fun tunnelMemoryKeepsWhatARestoreNeedsAndRefusesABrokenFile() {
        launch()
        TunnelMemory.save(app, "{}", null, 5_000, 9_000, RetryJitter(-10, 20))

        // The saved record round-trips whole and is stamped with the running core's version.
        assertEquals(TunnelMemory.Saved("{}", null, 5_000, 9_000, RetryJitter(-10, 20), Libbox.version()), TunnelMemory.load(app))
        val file = File(app.filesDir, "singbox/last-tunnel.json")
        // A non-numeric jitter bound makes the whole file unreadable, so load returns null.
        file.writeText(JSONObject(file.readText()).put("retryJitterMinPct", "many").toString())
        assertNull(TunnelMemory.load(app))
    }

    /**
     * All the day files are joined, so the check finds a line in whichever day it was written.
     */
    private fun diagnostics() =
        File(app.filesDir, "diagnostics").listFiles()!!.joinToString("") { it.readText() }
}
