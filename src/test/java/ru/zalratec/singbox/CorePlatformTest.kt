/*
 * What the core asks of the platform, played through the platform interface that the running
 * service handed to the core, with the device's networks set as Android would have them.
 */
package ru.zalratec.singbox

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import ru.zalratec.mobileapp.AppHost

/**
 * Before each test, a tunnel is brought up over a single Wi-Fi network and the platform interface
 * that the running service holds is taken as core; after each test the tunnel is stopped.
 */
@RunWith(RobolectricTestRunner::class)
class CorePlatformTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = InetAddress.getByName("127.0.0.2")
    private lateinit var host: AppHost
    private lateinit var core: PlatformInterface

    @Before
    fun startTunnel() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The default networks are cleared, so the Wi-Fi set up below is the only network the
        // platform side sees.
        connectivity.clearAllNetworks()
        val wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        connectivity.addNetwork(wifi, info)
        connectivity.setActiveNetworkInfo(info)
        // The Wi-Fi has the internet capability but no NOT_METERED capability, and the monitor
        // test expects it to be reported as expensive.
        connectivity.setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The interface name, address and DNS server set here are what the interface list and the
        // DNS transport read back.
        connectivity.setLinkProperties(wifi, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(InetAddress.getByName("192.168.1.5"), 24))
            addDnsServer(resolver)
        })
        // A null prepare result means consent is already held, so start runs without the consent
        // dialog.
        ShadowVpnService.setPrepareResult(null)
        host = AppHost()
        val vpn = host.module<SingboxModule>("ZalraTecSingbox")
        // The listener is registered so that vpn_notification events get through to the collected
        // events.
        vpn.addListener("vpn_notification")
        host.call { vpn.start("{}", "p", 0.0, 0.0, false, 0.0, 0.0, it) }
        // Waits for the connected state; only then is the running service there for host.core() to
        // read.
        host.awaitEvent("vpn_state") { it.getString("state") == "connected" }
        core = host.core()
    }

    @After
    fun stop() {
        // Stops the tunnel, so the service does not keep running past the test.
        host.call { host.module<SingboxModule>("ZalraTecSingbox").stop(it) }
    }

    @Test
    fun dnsQueriesGoToTheUnderlyingNetworksServer() {
        // A one-shot UDP resolver on port 53 answers with the query reversed, so a true answer can
        // be told apart from an echo.
        DatagramSocket(InetSocketAddress(resolver, 53)).use { server ->
            Thread {
                val packet = DatagramPacket(ByteArray(512), 512)
                server.receive(packet)
                val answer = packet.data.copyOf(packet.length).reversedArray()
                server.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            }.start()

            // [1, 2, 3] comes back as [3, 2, 1], which shows the query reached the network's DNS
            // server and its reply came back.
            assertArrayEquals(byteArrayOf(3, 2, 1), core.localDNSTransport().exchange(byteArrayOf(1, 2, 3)))
        }
    }

    @Test
    fun theInterfaceListHoldsThePhysicalNetworks() {
        val interfaces = core.interfaces
        val wlan = interfaces.next()

        assertEquals("wlan0", wlan.name)
        // No MTU was set in the link properties, so 1500 is the value the platform side reports by
        // default.
        assertEquals(1500, wlan.mtu)
        assertEquals(1, wlan.type)
        // An address is rendered as the address and its prefix length joined by a slash.
        assertEquals("192.168.1.5/24", wlan.addresses.next())
        assertEquals("127.0.0.2", wlan.dnsServer.next())
        // Exactly one interface is listed: the Wi-Fi.
        assertFalse(interfaces.hasNext())
    }

    @Test
    fun theDefaultInterfaceMonitorReportsTheActiveNetwork() {
        val updates = ArrayList<String>()
        val listener = InterfaceUpdateListener { name, _, expensive, _ -> updates.add("$name expensive=$expensive") }

        core.startDefaultInterfaceMonitor(listener)
        // Starting the monitor reports the current default network at once, before any change
        // happens.
        assertEquals(listOf("wlan0 expensive=true"), updates)
        core.closeDefaultInterfaceMonitor(listener)
    }

    @Test
    fun withoutADiskCacheSystemCertificatesAreTheTrustedCAsAndAreCached() {
        // No cache file exists yet, so the certificates come from the platform's trust store and
        // are written to the cache.
        val certificates = core.systemCertificates()
        val pems = List(certificates.len()) { certificates.next() }
        val x509 = CertificateFactory.getInstance("X.509")
        val cas = pems.map { x509.generateCertificate(it.byteInputStream()) as X509Certificate }
        val trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.toList() }

        assertTrue(pems.all { it.startsWith("-----BEGIN CERTIFICATE-----\n") })
        // Only the trusted issuers that are CAs are expected; a basicConstraints value of -1 marks
        // a certificate that is not a CA.
        assertEquals(trusted.filter { it.basicConstraints >= 0 }.toSet(), cas.toSet())
        val cache = JSONArray(File(app.filesDir, "singbox/system_certs_cache.json").readText())
        // The cache holds the same PEM strings in the same order.
        assertEquals(pems, List(cache.length()) { cache.getString(it) })
    }

    @Test
    fun systemCertificatesComeFromTheFreshDiskCache() {
        // A cache written just now counts as fresh; the blank entry is dropped, which leaves two
        // certificates.
        File(app.filesDir, "singbox/system_certs_cache.json").writeText(JSONArray(listOf("PEM-1", " ", "PEM-2")).toString())

        val certificates = core.systemCertificates()
        assertEquals(2, certificates.len())
        assertEquals(listOf("PEM-1", "PEM-2"), listOf(certificates.next(), certificates.next()))
    }

    @Test
    fun aCoreNotificationReachesJavaScriptAndTheSystem() {
        core.sendNotification(Notification().apply {
            identifier = "expiry"
            typeName = "subscription"
            typeID = 2
            title = "Подписка"
            body = "Осталось 3 дня"
        })

        val event = host.awaitEvent("vpn_notification")
        assertEquals("expiry", event.getString("id"))
        assertEquals("Осталось 3 дня", event.getString("body"))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(android.app.Notification.EXTRA_TITLE) }
        // The title appears in the system notification, while the event carries the id and the
        // body.
        assertEquals(true, "Подписка" in shown)
    }

    @Test
    fun packagesAndUidsAreLookedUp() {
        val uid = core.uidByPackageName(app.packageName)

        assertEquals(app.applicationInfo.uid, uid)
        assertEquals(app.packageName, core.packageNameByUid(uid))
        // An unknown package gives uid 0 and no error.
        assertEquals(0, core.uidByPackageName("no.such.package"))
    }
}
