/*
 * ZalraTecSingbox's jobs beside the tunnel, through the module as the React host registers it,
 * with the host's state set as Android would have it.
 */
package ru.zalratec.singbox

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkInfo
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import ru.zalratec.mobileapp.AppHost

/**
 * Drives the ZalraTecSingbox module through AppHost under Robolectric, shaping the device's
 * networks with shadow connectivity state before the calls. The helpers build capability sets and
 * register networks, and status resolves getNetworkStatus and reads the resulting map. Tests cover
 * which network the status describes and the network_changed event with its diagnostics line. They
 * also cover listener counting for events, the TCP probe, the directory paths, the diagnostics
 * line format, and which settings screen each open call starts.
 */
@RunWith(RobolectricTestRunner::class)
class SingboxModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The network tests call clearAllNetworks first, so only the networks they add are seen.
     */
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    /**
     * Every network has the internet capability unless told otherwise; validated and captive
     * portal are off by default.
     */
    private fun capabilities(vararg transports: Int, internet: Boolean = true, validated: Boolean = false, captive: Boolean = false): NetworkCapabilities {
        val caps = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(caps).addTransportType(it) }
        if (internet) shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED)
        if (captive) shadowOf(caps).addCapability(NET_CAPABILITY_CAPTIVE_PORTAL)
        return caps
    }

    /** A network of the device; the last one added with active is the default network. */
    private fun network(id: Int, caps: NetworkCapabilities, active: Boolean = false): Network {
        val network = ShadowNetwork.newInstance(id)
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, id, 0, true, NetworkInfo.State.CONNECTED)
        connectivity.addNetwork(network, info)
        connectivity.setNetworkCapabilities(network, caps)
        if (active) connectivity.setActiveNetworkInfo(info)
        return network
    }

    /**
     * getNetworkStatus is run through host.call, and the value it resolves is read as a map.
     */
    private fun status(host: AppHost) =
        host.call { host.module<SingboxModule>("ZalraTecSingbox").getNetworkStatus(it) }.value as JavaOnlyMap

    @Test
    fun networkStatusPicksTheValidatedPhysicalNetwork() {
        connectivity.clearAllNetworks()
        // A validated VPN, an unvalidated wifi network and a validated cellular network: the VPN
        // is skipped as not physical, and the status describes cellular.
        network(100, capabilities(TRANSPORT_VPN, validated = true))
        network(101, capabilities(TRANSPORT_WIFI))
        network(102, capabilities(TRANSPORT_CELLULAR, validated = true))
        val status = status(AppHost())

        assertEquals(true, status.get("validated"))
        assertEquals(true, status.get("available"))
        assertEquals("[\"cellular\"]", status.get("transports").toString())
    }

    @Test
    fun aCaptivePortalIsNotAvailable() {
        connectivity.clearAllNetworks()
        // A captive portal network still has the internet capability, yet the status marks it
        // unavailable.
        network(101, capabilities(TRANSPORT_WIFI, captive = true))
        val status = status(AppHost())

        assertEquals(true, status.get("internet"))
        assertEquals(false, status.get("available"))
        assertEquals(true, status.get("captivePortal"))
    }

    @Test
    fun noPhysicalNetworkMeansNoNetwork() {
        connectivity.clearAllNetworks()
        // With only a VPN present, the status reports no network and an empty transports array.
        network(100, capabilities(TRANSPORT_VPN, validated = true))
        val status = status(AppHost())

        assertEquals(false, status.get("hasNetwork"))
        assertEquals(0, (status.get("transports") as JavaOnlyArray).size())
    }

    @Test
    fun aChangeOfThePhysicalNetworkIsSentAndLogged() {
        connectivity.clearAllNetworks()
        // Cellular is the default network before the host starts, so subscribing produces no
        // event.
        network(102, capabilities(TRANSPORT_CELLULAR, validated = true), active = true)
        val host = AppHost()
        host.module<SingboxModule>("ZalraTecSingbox").addListener("network_changed")
        assertTrue(host.events.isEmpty())

        // Wifi becomes the active network, and every registered callback is fed the capability
        // change, as the platform would do.
        val wifi = network(101, capabilities(TRANSPORT_WIFI, validated = true), active = true)
        connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(wifi, capabilities(TRANSPORT_WIFI, validated = true)) }
        val change = host.awaitEvent("network_changed")
        assertEquals("cellular", change.getString("from"))
        assertEquals("wifi", change.getString("to"))
        assertEquals(true, change.get("validated"))
        val log = File(app.filesDir, "diagnostics").listFiles()!!.single().readText()
        // No tunnel was started, so the logged line shows tunnel=down after the cellular→wifi
        // change.
        assertTrue(log.contains("NETWORK_CHANGED") && log.contains("cellular→wifi validated=true tunnel=down"))
    }

    @Test
    fun eventsReachJavaScriptOnlyWhileSomeoneListens() {
        val host = AppHost()
        val vpn = host.module<SingboxModule>("ZalraTecSingbox")
        // This error is sent before anyone listens and must be dropped.
        SingboxEventEmitter.sendError("unheard")

        vpn.addListener("vpn_error")
        // Removing three listeners after adding one leaves none, and a single later addListener is
        // enough to hear events again.
        vpn.removeListeners(3)
        SingboxEventEmitter.sendError("still unheard")
        assertTrue(host.events.isEmpty())

        vpn.addListener("vpn_error")
        SingboxEventEmitter.sendError("heard")
        // Only the error sent while a listener was counted reaches the host.
        assertEquals(listOf("heard"), host.events.map { (it.second as JavaOnlyMap).getString("message") })
    }

    @Test
    fun probeTcpMeasuresAConnectAndGivesMinusOneWhenRefused() {
        val host = AppHost()
        val vpn = host.module<SingboxModule>("ZalraTecSingbox")
        // A loopback listener with a backlog of 1 accepts a connect without anyone calling accept.
        val open = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // The port is taken and then freed, so a connect to it is refused.
        val closed = ServerSocket(0).run { localPort.also { close() } }

        assertTrue(host.call { vpn.probeTcp("127.0.0.1", open.localPort, 2000, it) }.value as Int >= 0)
        assertEquals(-1, host.call { vpn.probeTcp("127.0.0.1", closed, 2000, it) }.value)
        open.close()
    }

    @Test
    fun directoriesExistUnderTheFilesDirectory() {
        val host = AppHost()
        val vpn = host.module<SingboxModule>("ZalraTecSingbox")

        // Both paths come back under filesDir, and both directories exist once the calls resolve.
        val diagnostics = File(host.call { vpn.getDiagnosticsDir(it) }.value as String)
        val datasets = File(host.call { vpn.getDatasetsDir(it) }.value as String)
        assertEquals(File(app.filesDir, "diagnostics"), diagnostics)
        assertEquals(File(app.filesDir, "singbox/datasets"), datasets)
        assertTrue(diagnostics.isDirectory && datasets.isDirectory)
    }

    @Test
    fun resetProfileResolvesFalse() {
        val host = AppHost()
        assertEquals(false, host.call { host.module<SingboxModule>("ZalraTecSingbox").resetProfile(it) }.value)
    }

    @Test
    fun diagnosticsAreOneLineARecordInTheFileOfTheDay() {
        AppHost()
        // The message holds a newline, which must not split the record.
        DiagLog.write("W", "TEST_CODE", "first\nsecond")

        // The log file is named by the UTC day, so the test formats the same day in UTC.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val line = File(app.filesDir, "diagnostics/diag-$day.log").readText()
        // Fields are separated by two spaces: a UTC timestamp with milliseconds, the level, vpn,
        // the code, a six-digit hex tag, and the message with its newline shown as ⏎.
        assertTrue(line.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z  W  vpn  TEST_CODE  #[0-9a-f]{6}  first ⏎ second\n")))
    }

    @Test
    fun settingsScreensOpenFromTheActivity() {
        val host = AppHost()
        val vpn = host.module<SingboxModule>("ZalraTecSingbox")
        // The shadow activity records every started intent, and each nextStartedActivity takes the
        // next one in order.
        val started = shadowOf(host.activity)

        host.call { vpn.openVpnSettings(it) }
        assertEquals(Settings.ACTION_VPN_SETTINGS, started.nextStartedActivity.action)
        host.call { vpn.openBatterySettings(it) }
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started.nextStartedActivity.action)
        host.call { vpn.openAppDetailsSettings(it) }
        val details = started.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:${app.packageName}", details.dataString)
    }

    @Test
    fun batterySettingsFallBackToAppDetailsWhereTheScreenIsMissing() {
        val host = AppHost()
        // With checkActivities on, an intent that no registered activity resolves cannot start;
        // only an app details screen for package URIs is registered.
        shadowOf(app).checkActivities(true)
        val details = ComponentName("com.android.settings", "AppDetails")
        shadowOf(app.packageManager).addActivityIfNotPresent(details)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            details,
            android.content.IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            },
        )

        val result = host.call { host.module<SingboxModule>("ZalraTecSingbox").openBatterySettings(it) }
        // The call still settles without an error code, starting the app details screen in place
        // of the missing battery screen.
        assertTrue(result.toString(), result.isSettled && result.code == null)
        val started: Intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
    }
}
