/*
 * Does the host's part around the app under Robolectric, for the tests and the start example:
 * Robolectric creates the application from the manifest; this installs the device's keystore and
 * CA store, resumes the launcher activity, starts and stops the services the app asks for, answers the VPN consent dialog and collects every
 * event the app sends to JavaScript.
 */
package ru.zalratec.mobileapp

import android.app.Activity
import android.app.Service
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import device.AndroidCAStoreProvider
import device.AndroidKeyStoreProvider
import io.nekohasekai.libbox.PlatformInterface
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import ru.zalratec.singbox.DiagLog
import ru.zalratec.singbox.NetworkWatch
import ru.zalratec.singbox.SingboxEventEmitter
import ru.zalratec.singbox.SingboxVpnService

class AppHost(private val onEvent: (String, Any?) -> Unit = { _, _ -> }) {
    val app = RuntimeEnvironment.getApplication()
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0
    val host: ReactHost
    val activityController: ActivityController<MainActivity>
    val activity: Activity

    init {
        freshProcess()
        AndroidKeyStoreProvider.install()
        AndroidCAStoreProvider.install()
        host = (app as ReactApplication).reactHost
        host.currentReactContext.setEventSink { name, data ->
            events.add(name to data)
            onEvent(name, data)
        }
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = activityController.get()
    }

    /**
     * The app's process-wide objects as a new process has them: Robolectric runs every test in
     * one JVM, where they would keep the last test's state.
     */
    private fun freshProcess() {
        fun reset(cls: Class<*>, vararg fields: Pair<String, Any?>) {
            for ((name, value) in fields) cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        reset(
            SingboxVpnService::class.java,
            "instance" to null, "currentState" to "idle", "currentReason" to null, "connectedAt" to null,
            "gateClosed" to false, "activeProfileId" to null, "cachedSystemCertsPem" to null,
        )
        reset(SingboxEventEmitter::class.java, "reactContext" to null, "hasListeners" to false)
        reset(NetworkWatch::class.java, "type" to "none", "validated" to false, "known" to false, "callback" to null)
        reset(DiagLog::class.java, "dir" to null)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> module(name: String): T = host.nativeModules.getValue(name) as T

    /** The service of that class while it runs. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(cls: Class<T>): T? = services[cls.name]?.get() as T?

    /** What the running VPN service handed the core to talk to the platform. */
    fun core(): PlatformInterface = SingboxVpnService::class.java.getDeclaredField("platformInterface")
        .apply { isAccessible = true }.get(service(SingboxVpnService::class.java)) as PlatformInterface

    /** Runs the main looper and starts and stops the services the app asked for, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services[name]
                ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().also { services[name] = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        for ((name, controller) in services.entries.toList()) {
            if (shadowOf(controller.get()).isStoppedBySelf) {
                services.remove(name)
                controller.destroy()
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The service dies without a stop, as when the system kills the process. */
    fun kill(cls: Class<out Service>) {
        services.remove(cls.name)?.destroy()
    }

    /** The system starts the service again with no intent, as after a sticky kill. */
    @Suppress("UNCHECKED_CAST")
    fun restartSticky(cls: Class<out Service>) {
        services[cls.name] = Robolectric.buildService(cls as Class<Service>, null).create().also { it.startCommand(0, ++startId) }
        pump()
    }

    /** Answers the VPN consent dialog the app opened; after OK the app holds consent. */
    fun answerConsent(ok: Boolean) {
        val shadowActivity = shadowOf(activity)
        val dialog = generateSequence { shadowActivity.nextStartedActivityForResult }.firstOrNull { it.requestCode >= 0 }
            ?: error("no consent dialog is open")
        if (ok) ShadowVpnService.setPrepareResult(null)
        shadowActivity.receiveResult(dialog.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        pump()
    }

    /** Whether an activity started for a result, such as the consent dialog, waits for it. */
    fun dialogOpen(): Boolean =
        shadowOf(activity).peekNextStartedActivityForResult()?.let { it.requestCode >= 0 } == true

    /** Calls a promise method and pumps until it settles or the time is up. */
    fun call(timeoutMs: Long = 10_000, method: (PromiseImpl) -> Unit): PromiseImpl =
        settle(PromiseImpl().also(method), timeoutMs)

    /** Pumps until the promise settles or the time is up. */
    fun settle(promise: PromiseImpl, timeoutMs: Long = 10_000): PromiseImpl {
        val until = System.currentTimeMillis() + timeoutMs
        while (!promise.await(20) && System.currentTimeMillis() < until) pump()
        pump()
        return promise
    }

    /** Pumps until an event of that name matches, then gives its payload. */
    fun awaitEvent(name: String, timeoutMs: Long = 10_000, match: (JavaOnlyMap) -> Boolean = { true }): JavaOnlyMap {
        val until = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < until) {
            events.firstOrNull { it.first == name && match(it.second as JavaOnlyMap) }?.let { return it.second as JavaOnlyMap }
            pump()
            Thread.sleep(20)
        }
        error("no $name event came: $events")
    }
}
