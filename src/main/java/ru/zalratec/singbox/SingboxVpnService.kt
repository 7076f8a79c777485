/*
 * Runs the sing-box core (libbox) inside an Android VpnService and reports its lifecycle to the
 * React Native side through SingboxEventEmitter. The companion object holds state for the whole
 * process: start sends an intent, onStartCommand saves the tunnel in TunnelMemory and goes
 * foreground, and startCore hands off to a background thread. That thread sets up libbox, the
 * auth-refusal gate, the command server and the status, group and URL-test clients, in that order.
 * stopCore tears them down under the service lock, and the running flag with compareAndSet keeps
 * start and teardown from running twice. The PlatformInterface object answers the core's
 * callbacks: opening the TUN, listing interfaces, watching the default network, answering DNS and
 * supplying system certificates.
 */
package ru.zalratec.singbox

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.facebook.react.bridge.Arguments

import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OutboundGroup
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.IdentityHashMap
import java.util.NoSuchElementException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

import round.ForceRound

/**
 * onCreate publishes each instance in the companion's instance field and onDestroy clears it, so
 * the static entry points such as stop, probeTunnel and reopenGate reach the service only while it
 * is alive. Session fields below are reset by endSession and stopCore, not by a new instance.
 */
class SingboxVpnService : VpnService() {

    companion object {
        private const val TAG = "SingboxVpnService"

        private const val ACTION_START = "com.zalratec.singbox.ACTION_START"
        private const val ACTION_STOP = "com.zalratec.singbox.ACTION_STOP"
        private const val EXTRA_CONFIG = "config"
        private const val EXTRA_PROFILE = "profile"
        /**
         * The probe window bounds in milliseconds. onStartCommand reads them with a default of 0,
         * and the URL-test loop passes them to ProbeInterval.nextMs.
         */
        private const val EXTRA_PROBE_MIN = "probeMinMs"
        private const val EXTRA_PROBE_MAX = "probeMaxMs"
        /**
         * The two jitter percentages are sent only together. onStartCommand checks only the
         * presence of the min key to decide whether a RetryJitter exists.
         */
        private const val EXTRA_JITTER_MIN = "retryJitterMinPct"
        private const val EXTRA_JITTER_MAX = "retryJitterMaxPct"

        /** The reason getState shows for a tunnel that died without a stop. */
        const val LOST_REASON = "tunnel_lost"

        /**
         * The session that start began last. Every vpn_state, vpn_probe and vpn_traffic event
         * carries it.
         */
        @Volatile var sessionId: Int = 0
            private set

        /**
         * A null value means no service runs. stop, reportLostTunnel, probeTunnel, reopenGate and
         * getStateSnapshot all branch on it.
         */
        @Volatile private var instance: SingboxVpnService? = null

        // --- state ---
        @Volatile private var currentState: String = "idle"
        @Volatile private var currentReason: String? = null
        /**
         * Epoch milliseconds. Only setState writes it: it is stamped when the state turns
         * connected and cleared on stopped, idle or error.
         */
        @Volatile var connectedAt: Long? = null
            private set
        /** Whether the session's auth-refusal gate holds the probes closed. */
        @Volatile private var gateClosed = false

        // --- URLTest ---
        private val urlTestGroupTag = GroupReport.GROUP_TAG
        /**
         * Set in startCoreInBackground and cleared by stopCore. Every call through it is
         * null-safe, so forceRound and the gate's outbound selection do nothing outside a running
         * session.
         */
        private var urlTestClient: CommandClient? = null
        /**
         * Both the initial delay and the delay between the gate ticker's scheduled ticks.
         */
        private const val GATE_TICK_MS = 2_000L

        private const val CHANNEL_ID = "vpn_pomiru_singbox_channel"
        /**
         * The one id of the foreground notification. startForeground posts it and
         * safeStopForeground removes it with STOP_FOREGROUND_REMOVE.
         */
        private const val NOTIFICATION_ID = 1001

        // --- cache system certs to disk ---
        private const val SYSTEM_CERTS_CACHE_TTL_MS = 7L * 24 * 60 * 60 * 1000 // 7 days
        /**
         * The value is in nanoseconds. The status client and the connections client opened by
         * watchTraffic both use it.
         */
        private const val STATUS_INTERVAL_NS = 2_000_000_000L // 2s

        /**
         * Connected with Libbox.CommandStatus. stopCore disconnects it before it ends the session
         * and closes the command server.
         */
        private var statusClient: CommandClient? = null

        /**
         * Started before any command client is created. stopCore closes it after the session's
         * clients are disconnected.
         */
        private var commandServer: CommandServer? = null

        /**
         * connecting and stopping leave connectedAt as it was. Each call to setState("connected")
         * restamps it, so a repeated ACTION_START while connected moves connectedAt to the time of
         * that repeat.
         */
        private fun setState(state: String, reason: String? = null) {
            currentState = state
            currentReason = reason
            when (state) {
                "connected" -> connectedAt = System.currentTimeMillis()
                "stopped", "idle", "error" -> connectedAt = null
            }
        }

        /**
         * On O and later startForegroundService requires startForeground soon after.
         * onStartCommand calls startAsForeground before starting the core. The profile extra is
         * only added when non-null, so onStartCommand then reads null. The session begins here,
         * before the intent goes out, so the caller can report its id at once.
         */
        fun start(
            context: Context,
            config: String,
            profile: String? = null,
            probeMinMs: Long = 0,
            probeMaxMs: Long = 0,
            retryJitter: RetryJitter? = null
        ) {
            // The increment runs on the caller's thread before the service sees the intent. Every
            // event of this start therefore carries the new id, and a restored start in
            // onStartCommand increments it there instead.
            sessionId++
            val intent = Intent(context, SingboxVpnService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_CONFIG, config)
                if (profile != null) putExtra(EXTRA_PROFILE, profile)
                putExtra(EXTRA_PROBE_MIN, probeMinMs)
                putExtra(EXTRA_PROBE_MAX, probeMaxMs)
                // Without a RetryJitter neither jitter key is put, and onStartCommand then leaves
                // retryJitter null.
                if (retryJitter != null) {
                    putExtra(EXTRA_JITTER_MIN, retryJitter.minPct)
                    putExtra(EXTRA_JITTER_MAX, retryJitter.maxPct)
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * onStopped runs once the core is down. With no running instance this only logs and runs
         * onStopped at once. State and events stay unchanged. A stop that was asked for forgets
         * the saved tunnel.
         */
        fun stop(context: Context, onStopped: () -> Unit) {
            // The saved tunnel is cleared before instance is checked. Even when no service runs,
            // reportLostTunnel will no longer report this tunnel as lost.
            TunnelMemory.clear(context)
            val svc = instance
            if (svc != null) {
                // "stopping" is set and sent here on the caller's thread. requestStopCore then
                // does the teardown and sends "stopped" from its own thread.
                setState("stopping")
                SingboxEventEmitter.sendState("stopping", sessionId = sessionId)
                svc.requestStopCore(stopSelfAfter = true, onStopped = onStopped)
                return
            }
            Log.w(TAG, "stop(): instance is null, service not running")
            onStopped()
        }

        /**
         * A tunnel that TunnelMemory still holds while no instance runs died without a stop.
         * JS does not listen yet when the module is created, so the state keeps it for getState.
         */
        fun reportLostTunnel(context: Context) {
            // A live instance means the tunnel's service still exists, so nothing was lost.
            if (instance != null) return
            val saved = TunnelMemory.load(context) ?: return
            // Only the stored state changes; no event goes out, because JS may not listen yet.
            // getState picks it up through getStateSnapshot.
            setState("stopped", LOST_REASON)
            DiagLog.warn(TAG, "TUNNEL_LOST", "Туннель профиля ${saved.profileId} остановился без команды «стоп»")
        }

        /** The session's gate reopens now and probes again. */
        fun reopenGate() {
            // The gate is driven with SystemClock.elapsedRealtime everywhere: reopen, the
            // scheduled ticks and writeLog. All its times share one monotonic clock that ignores
            // wall-clock changes.
            instance?.gate?.reopen(SystemClock.elapsedRealtime())
        }

        /**
         * Asks GroupReport for news, forces a URL-test round of the auto group and waits up to
         * timeoutMs for the delay of its selected outbound. -1 when none comes or no tunnel runs.
         */
        fun probeTunnel(timeoutMs: Int): Int {
            // Without a service or a session's GroupReport there is nothing to ask, so the caller
            // gets -1 at once.
            val svc = instance ?: return -1
            val report = svc.groupReport ?: return -1
            // The wall-clock time serves as the key of this ask. The same value goes to ask and,
            // on failure, to forget. The report is locked for both because onGroups calls take on
            // a client thread under the same monitor.
            val askedAt = System.currentTimeMillis()
            val answer = CompletableFuture<Int>()
            synchronized(report) { report.ask(askedAt) }
            // The future is registered before forceRound starts the round, so an update from that
            // round can complete it. onGroups completes every waiting future with the delay
            // GroupReport takes.
            svc.probeAnswers.add(answer)
            return try {
                forceRound()
                // This blocks the caller for up to timeoutMs. A timeout, an interrupt or any other
                // exception lands in the catch below and yields -1.
                answer.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            } catch (_: Exception) {
                // The ask is withdrawn from the report so it no longer counts as waiting.
                synchronized(report) { report.forget(askedAt) }
                -1
            } finally {
                // The future leaves the list on every path, answered or not, so later reports do
                // not complete stale callers.
                svc.probeAnswers.remove(answer)
            }
        }

        /** An immediate URL-test round of the auto group, on its own thread. */
        private fun forceRound() {
            // The round runs on a daemon thread so probeTunnel and the gate never block on
            // urlTest. Its errors are swallowed, and a null client makes it a no-op.
            newLifecycleThread {
                try { urlTestClient?.urlTest(urlTestGroupTag) } catch (_: Exception) {}
            }.start()
        }

        /** Threads of the service's lifecycle work; they do not keep the process alive. */
        @JvmStatic
        fun newLifecycleThread(r: Runnable): Thread =
            Thread(r, "singbox-lifecycle").apply { isDaemon = true }

        /**
         * Steps run in order: setup, gate, core start, command server, status client, group
         * client, URL-test loop. "connected" is sent only after all of them succeed. Any exception
         * reports "error", closes what the earlier steps opened and clears running (stopCore), ends
         * the session, drops foreground and stops the service.
         */
        private fun startCoreInBackground(svc: SingboxVpnService, config: String) {
            // Runs on the thread from startCore while that thread holds the service's monitor.
            // stopCore, being synchronized, therefore waits until every step below has finished or
            // failed.
            try {
                // The core's working directory: crash reports that appear in it during setup are
                // the core's last crash.
                val workingDir = File(svc.filesDir, "singbox")
                // The snapshot is taken before Libbox.setup, so CoreReports.afterSetup can tell
                // crash folders that appeared during setup from those already there.
                val crashFoldersBefore = CoreReports.crashFolders(workingDir)
                val setup = SetupOptions().apply {
                    // basePath and workingPath name the same directory under filesDir. It is
                    // created here, before the core uses it.
                    basePath = File(svc.filesDir, "singbox").apply { mkdirs() }.absolutePath
                    tempPath = File(svc.cacheDir, "singbox-temp").apply { mkdirs() }.absolutePath
                    workingPath = File(svc.filesDir, "singbox").absolutePath
                    setIsTVOS(false)
                    setFixAndroidStack(true)
                }

                // Setup has to come before newService. A failure throws into the catch below,
                // which reports "error".
                Libbox.setup(setup)
                // afterSetup yields a value only when it finds a new crash report, and that value
                // is logged as an error. The start still goes on.
                CoreReports.afterSetup(workingDir, crashFoldersBefore)?.let {
                    DiagLog.error(TAG, "CORE_CRASH", "Ядро упало при прошлом запуске: $it")
                }
                // startGate runs before the core starts because writeLog feeds core lines to the
                // gate only once gate is set. It also throws on a config that is not valid JSON,
                // and that turns into an "error" start.
                svc.startGate(config)
                // The core gets platformInterface, through which it calls back into this service,
                // for example openTun to get the TUN descriptor.
                svc.boxService = Libbox.newService(config, svc.platformInterface)
                svc.boxService?.start()

                // 1) Start CommandServer
                val serverHandler = CommandServerHandler()
                // setService ties the server to this session's BoxService. The clients below
                // connect only after it has started.
                commandServer = CommandServer(serverHandler, 10000).apply {
                    setService(svc.boxService)
                    start()
                }

                // 2) Connect status client for traffic ticker
                val handler = CommandClientHandler(svc)
                // Status updates arrive every STATUS_INTERVAL_NS, which is 2 seconds, through a
                // CommandClientHandler bound to this service.
                val options = CommandClientOptions().apply {
                    command = Libbox.CommandStatus
                    statusInterval = STATUS_INTERVAL_NS
                }
                statusClient = CommandClient(handler, options).apply { connect() }

                // 3) URLTest
                urlTestClient = Libbox.newStandaloneCommandClient()
                // Group updates of the auto group go through GroupReport.
                svc.groupClient = CommandClient(
                    CommandClientHandler(svc),
                    CommandClientOptions().apply { command = Libbox.CommandGroup }
                ).apply { connect() }
                // running is checked only between sleeps, so after a stop the loop can run up to
                // one probe interval longer. A failed test is swallowed and the loop goes on. An
                // interrupt during sleep ends the thread.
                Thread {
                    // Example: with a window of 30 to 60 seconds, a stop during a sleep leaves the
                    // thread alive until that sleep ends, and then the loop exits because running
                    // is false.
                    while (svc.running.get()) {
                        try { urlTestClient?.urlTest(urlTestGroupTag) } catch (_: Exception) {}
                        Thread.sleep(ProbeInterval.INSTANCE.nextMs(svc.probeMinMs, svc.probeMaxMs))
                    }
                }.start()

                // Reached only when every step above has succeeded, so JS sees "connected" only
                // once the core and its clients are up.
                setState("connected")
                SingboxEventEmitter.sendState("connected", sessionId = sessionId)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start core", e)
                // The exception message may be null, and it becomes both the stored reason and the
                // event's reason.
                setState("error", e.message)
                SingboxEventEmitter.sendState("error", e.message, sessionId)
                SingboxEventEmitter.sendError("Failed to start core")
                // stopCore clears running, so a later start can run again, and it closes whatever
                // the steps above opened. endSession after it finds the fields already null.
                // stopSelf ends the service because a failed start leaves nothing running.
                svc.stopCore()
                svc.endSession()
                svc.safeStopForeground()
                svc.stopSelf()
            }
        }

        /**
         * Runs on the thread from requestStopCore. stopCore may wait here for a start still
         * holding the monitor. The reason is null for a user stop, "service_destroyed" from
         * onDestroy or VpnRevoke.REASON from onRevoke, and it goes out with "stopped".
         */
        private fun stopCoreInBackground(svc: SingboxVpnService, reason: String?, stopSelfAfter: Boolean) {
            Log.d(TAG, "requestStopCore: stopping core in background")
            svc.stopCore()
            setState("stopped")
            SingboxEventEmitter.sendState("stopped", reason, sessionId)
            if (stopSelfAfter) {
                try {
                    svc.stopSelf()
                } catch (e: Exception) {
                    Log.e(TAG, "stopSelf() failed", e)
                }
            }
        }

        /**
         * Set from the start intent or the saved tunnel, and attached to each traffic event by
         * emitTraffic. It may be null when no profile was given.
         */
        @Volatile private var activeProfileId: String? = null

        /**
         * serviceRunning reflects only whether an instance exists. A service whose core failed but
         * which has not been destroyed yet still counts as running.
         */
        @JvmStatic
        fun getStateSnapshot(): Map<String, Any?> = mapOf(
            "state" to currentState,
            "reason" to currentReason,
            "serviceRunning" to (instance != null),
            "connectedAt" to connectedAt,
            "gateClosed" to gateClosed
        )

        // --- certs loading / caching (PEM strings) ---
        @Volatile private var cachedSystemCertsPem: List<String>? = null
        /**
         * The monitor for loading the certificates. loadSystemCertificatesPem checks the volatile
         * cache once without it and once more inside it.
         */
        private val certsLock = Any()
    }

    private var boxService: BoxService? = null

    // --- the session: probe window, gate, group report ---
    private var probeMinMs = 0L
    private var probeMaxMs = 0L
    /**
     * Handed to the gate driver as its jitter. It stays null when the start carried no jitter
     * extras.
     */
    private var retryJitter: RetryJitter? = null
    /**
     * Null outside a session. writeLog and reopenGate check it, so core lines and reopen requests
     * without a session are dropped.
     */
    private var gate: AuthRefusalGateDriver? = null
    /**
     * A single-thread executor, so the scheduled ticks and the ticks that writeLog submits all run
     * on one thread and driver.tick never runs twice at once.
     */
    private var gateTicker: ScheduledExecutorService? = null
    /**
     * Built in startGate from the tags of outbounds that have a server. watchTraffic resets it and
     * onConnections feeds it.
     */
    private var evidence: TunnelTrafficEvidence? = null
    /**
     * Connected only while the gate wants traffic watched. watchTraffic(false) and endSession
     * disconnect it.
     */
    private var connectionsClient: CommandClient? = null
    /**
     * A new one each session. Every ask, forget and take is done while holding its monitor.
     */
    private var groupReport: GroupReport? = null
    private var groupClient: CommandClient? = null
    /** probeTunnel calls waiting for the next report of the auto group. */
    private val probeAnswers = CopyOnWriteArrayList<CompletableFuture<Int>>()
    /**
     * The raw descriptor that openTun detached from its ParcelFileDescriptor. stopCore adopts and
     * closes it, and -1 means no TUN is held.
     */
    private var tunRawFd: Int = -1

    /**
     * compareAndSet(false, true) in startCore and compareAndSet(true, false) in stopCore make each
     * of start and teardown run once per session.
     */
    private val running = AtomicBoolean(false)

    private val defaultNetCallbacksLock = Any()
    /**
     * Keyed by identity rather than equals, so each listener object the core passes maps to
     * exactly the callback registered for it.
     */
    private val defaultNetCallbacks = IdentityHashMap<InterfaceUpdateListener, ConnectivityManager.NetworkCallback>()

    /**
     * instance is set before any onStartCommand, and the channel is created before
     * startAsForeground posts into it.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        createNotificationChannel()
    }

    /**
     * stopSelfAfter is false because the service is already being destroyed. Any exception is
     * swallowed so that instance is still cleared.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy() called")
        try {
            requestStopCore(stopSelfAfter = false, reason = "service_destroyed")
        } catch (_: Exception) {
        }
        instance = null
        super.onDestroy()
    }

    /**
     * The revoke is recorded and the saved tunnel forgotten, so neither a restore nor
     * reportLostTunnel treats this as a lost tunnel. The stop then carries VpnRevoke.REASON.
     */
    override fun onRevoke() {
        VpnRevoke.record(this)
        TunnelMemory.clear(this)
        requestStopCore(stopSelfAfter = true, reason = VpnRevoke.REASON)
        super.onRevoke()
    }

    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)

    /**
     * A sticky restart delivers a null intent, and the system's always-on start an intent of
     * another action. Both fall into the else branch, which restores the saved tunnel.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // The profile may be null when start was called without one.
                activeProfileId = intent?.getStringExtra(EXTRA_PROFILE)
                val config = intent?.getStringExtra(EXTRA_CONFIG)
                // A blank config gets an error event and ends the service as not sticky, and the
                // stored state stays as it was.
                if (config.isNullOrBlank()) {
                    Log.e(TAG, "Empty config")
                    SingboxEventEmitter.sendError("Empty config")
                    stopSelf()
                    return START_NOT_STICKY
                }
                // A missing extra reads 0.
                probeMinMs = intent.getLongExtra(EXTRA_PROBE_MIN, 0)
                probeMaxMs = intent.getLongExtra(EXTRA_PROBE_MAX, 0)
                retryJitter = if (intent.hasExtra(EXTRA_JITTER_MIN)) {
                    RetryJitter.of(intent.getIntExtra(EXTRA_JITTER_MIN, 0), intent.getIntExtra(EXTRA_JITTER_MAX, 0))
                } else {
                    null
                }
                // The tunnel is saved before going foreground and starting the core, so a sticky
                // restart or the system's always-on start can restore this exact config and
                // session settings.
                TunnelMemory.save(this, config, activeProfileId, probeMinMs, probeMaxMs, retryJitter)
                startAsForeground()
                startCore(config)
            }
            ACTION_STOP -> {
                // The stop path from an intent: it forgets the tunnel like the companion's stop,
                // but has no onStopped callback.
                TunnelMemory.clear(this)
                setState("stopping")
                SingboxEventEmitter.sendState("stopping", sessionId = sessionId)
                requestStopCore(stopSelfAfter = true, reason = null)
            }
            else -> {
                // Only a tunnel saved by a core of the running core's series is restored; any
                // other stays saved for reportLostTunnel.
                val saved = TunnelMemory.load(this)
                // Without a saved tunnel, or with one saved by a core of another series, the
                // service stops and asks not to be restarted.
                if (saved == null || !CoreSeries.isBuiltForCore(saved.coreVersion, Libbox.version())) {
                    stopSelf()
                    return START_NOT_STICKY
                }
                activeProfileId = saved.profileId
                probeMinMs = saved.probeMinMs
                probeMaxMs = saved.probeMaxMs
                retryJitter = saved.retryJitter
                // A restored tunnel opens a new session, so its events do not carry the previous
                // session's id.
                sessionId++
                startAsForeground()
                startCore(saved.config)
            }
        }
        // START_STICKY is returned for start, stop and restored starts. A blank config, or nothing
        // to restore, returns START_NOT_STICKY.
        return START_STICKY
    }

    /**
     * Nothing to stop when running is false: onStopped then runs at once on the caller's thread
     * and no "stopped" event is sent. Otherwise the teardown runs on a new thread, because
     * stopCore can block until a start in progress releases the monitor.
     */
    private fun requestStopCore(stopSelfAfter: Boolean = false, reason: String? = null, onStopped: () -> Unit = {}) {
        if (!running.get()) {
            if (stopSelfAfter) {
                try {
                    stopSelf()
                } catch (_: Exception) {}
            }
            onStopped()
            return
        }
        Thread {
            stopCoreInBackground(this, reason, stopSelfAfter)
            onStopped()
        }.start()
    }

    /**
     * ServiceCompat passes the special-use type only where the platform takes one, so older
     * versions get a plain startForeground.
     */
    private fun startAsForeground() {
        val notification = buildNotification()
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        )
    }

    /**
     * STOP_FOREGROUND_REMOVE also removes the notification. Errors are ignored because stopCore
     * and the failure path may call this more than once.
     */
    private fun safeStopForeground() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
    }

    private fun startCore(config: String) {
        // compareAndSet lets only one start run the core. A repeated ACTION_START while running
        // only re-reports "connected", and its new config is not applied; while the first start
        // still connects, that start reports how it ends.
        if (!running.compareAndSet(false, true)) {
            // The first start is still connecting and will send its own "connected" or "error", so
            // this repeat sends nothing.
            if (currentState == "connecting") return
            // Example: a second ACTION_START after "connected" sends "connected" again with the
            // current sessionId and restamps connectedAt, while the core keeps the first config.
            setState("connected")
            SingboxEventEmitter.sendState("connected", sessionId = sessionId)
            return
        }

        setState("connecting")
        SingboxEventEmitter.sendState("connecting", sessionId = sessionId)
        // The start holds the service's lock, which stopCore waits for; a stop that came first
        // leaves running cleared and the start does nothing.
        Thread { synchronized(this) { if (running.get()) startCoreInBackground(this, config) } }.start()
    }

    @Synchronized
    private fun stopCore() {
        // It waits for a start in progress, so a stop while connecting closes what it opened.
        // compareAndSet makes teardown run at most once. A second caller returns here at once.
        if (!running.compareAndSet(true, false)) return
        try {
            try {
                // The status client is disconnected before the command server closes. A failure is
                // ignored so teardown goes on.
                statusClient?.disconnect()
            } catch (_: Exception) {
            }
            statusClient = null
            urlTestClient = null
            // endSession stops the gate ticker and disconnects the group and connections clients
            // before the server they talk to is closed.
            endSession()
            try {
                commandServer?.close()
            } catch (_: Exception) {
            }
            commandServer = null

            // An exception here is logged, and the finally still drops the reference so a later
            // start begins fresh.
            boxService?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing BoxService", e)
        } finally {
            boxService = null
        }

        try {
            if (tunRawFd >= 0) {
                // adoptFd gives the raw descriptor a ParcelFileDescriptor that owns it, so close
                // releases the TUN. Resetting tunRawFd to -1 keeps a second teardown from closing
                // a reused descriptor number.
                val pfd = ParcelFileDescriptor.adoptFd(tunRawFd)
                pfd.close()
            }
        } catch (_: Exception) {
        } finally {
            tunRawFd = -1
        }

        try {
            // Foreground ends on every teardown, including a stop that does not stop the service.
            safeStopForeground()
        } catch (_: Exception) {
        }
    }

    /**
     * Each traffic event is tagged with the active profile and the current session, so JS can drop
     * updates from an older session.
     */
    fun emitTraffic(uplink: Long, downlink: Long) {
        SingboxEventEmitter.sendTraffic(uplink, downlink, activeProfileId, sessionId)
    }

    /**
     * One gate driver and one GroupReport a session. The gate's selectors are the selector
     * outbounds whose tag starts with TAG_PREFIX: open is their default outbound, else their
     * first; closed is their last. Tunnel traffic is traffic through an outbound with a server.
     */
    private fun startGate(config: String) {
        // A config without "outbounds" gives an empty array: no gate selectors and no proxy tags.
        // Invalid JSON throws here.
        val outbounds = JSONObject(config).optJSONArray("outbounds") ?: JSONArray()
        val selectors = LinkedHashMap<String, GateSelector>()
        val proxies = HashSet<String>()
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            val tag = outbound.optString("tag")
            // Any outbound with a "server" key counts as a proxy, including selectors and gate
            // outbounds.
            if (outbound.has("server")) proxies.add(tag)
            val members = outbound.optJSONArray("outbounds")
            if (outbound.optString("type") == "selector" && tag.startsWith(AuthRefusalGateDriver.TAG_PREFIX) &&
                members != null && members.length() > 0
            ) {
                // Example: a selector with the gate prefix, members ["a","b","c"] and no default
                // opens on "a" and closes on "c"; with default "b" it opens on "b". A single
                // member makes open and closed the same.
                val open = outbound.optString("default").ifEmpty { members.optString(0) }
                selectors[tag] = GateSelector(open, members.optString(members.length() - 1))
            }
        }
        // The gate starts open each session, and getStateSnapshot reflects that until onReport
        // says otherwise.
        gateClosed = false
        evidence = TunnelTrafficEvidence(proxies)
        // GroupReport.isOrdered decides, from the config, how the report treats the auto group.
        groupReport = GroupReport(GroupReport.isOrdered(config))
        // The driver acts only through these callbacks. It switches selectors through
        // urlTestClient, forces a URL-test round, updates gateClosed and sends it to JS, and turns
        // watching of tunnel traffic on or off.
        val driver = AuthRefusalGateDriver(
            selectors,
            select = { group, target -> urlTestClient?.selectOutbound(group, target) },
            forceRound = ForceRound { forceRound() },
            onReport = { closed ->
                gateClosed = closed
                SingboxEventEmitter.sendGate(closed)
            },
            watchTraffic = ::watchTraffic,
            jitter = retryJitter,
        )
        gate = driver
        // With a fixed delay, each tick starts GATE_TICK_MS after the previous one ends. Slow
        // ticks therefore never pile up, and shutdownNow in endSession stops them.
        gateTicker = Executors.newSingleThreadScheduledExecutor(ServiceThreadFactory()).apply {
            scheduleWithFixedDelay({ driver.tick(SystemClock.elapsedRealtime()) }, GATE_TICK_MS, GATE_TICK_MS, TimeUnit.MILLISECONDS)
        }
    }

    /** While the gate wants it, closed connections of the core tell whether the tunnel carries traffic. */
    private fun watchTraffic(want: Boolean) {
        // Every call first drops the old client and resets the evidence. Turning watching on again
        // always starts from a clean record, and want=false leaves it off.
        connectionsClient?.disconnect()
        connectionsClient = null
        evidence?.reset()
        if (!want) return
        val options = CommandClientOptions().apply {
            command = Libbox.CommandConnections
            statusInterval = STATUS_INTERVAL_NS
        }
        connectionsClient = CommandClient(CommandClientHandler(this), options).apply {
            // A failed connect is only logged. The client stays assigned so the next watchTraffic
            // or endSession still disconnects it.
            try { connect() } catch (e: Exception) { Log.w(TAG, "watchTraffic: connect failed", e) }
        }
    }

    fun onConnections(connections: List<io.nekohasekai.libbox.Connection>) {
        // Updates that arrive outside a session, when evidence is null, are ignored.
        val seen = evidence ?: return
        for (connection in connections) {
            // The chain is recorded first, and downlink is checked before the close. A
            // connection's last downlink therefore still counts as tunnel traffic before onClosed
            // is told it ended.
            seen.onConnection(connection.id, connection.chain)
            if (seen.onDownlink(connection.id, connection.downlink)) gate?.onTunnelTraffic()
            if (connection.isClosed) seen.onClosed(connection.id)
        }
    }

    /** A member that GroupReport takes from an update of the auto group goes to JS and to probeTunnel. */
    fun onGroups(groups: List<OutboundGroup>) {
        // Only the group whose tag is GroupReport.GROUP_TAG matters, and updates without it are
        // ignored.
        val auto = groups.firstOrNull { it.tag == GroupReport.GROUP_TAG } ?: return
        val report = groupReport ?: return
        val members = auto.items.map { GroupReport.Member(it.tag, it.urlTestDelay, it.urlTestTime) }
        // take runs under the report's monitor, like ask and forget in probeTunnel. A null result
        // means nothing new to report, and then neither JS nor the waiting probes hear anything.
        val taken = synchronized(report) { report.take(auto.selected, members) } ?: return
        SingboxEventEmitter.sendProbe(taken.delayMs, taken.tag, sessionId)
        // Every waiting probeTunnel call gets the same delay. complete has no effect on a future
        // that is already done.
        for (answer in probeAnswers) answer.complete(taken.delayMs)
    }

    /** Ends what startGate and the group client began. */
    private fun endSession() {
        gateTicker?.shutdownNow()
        gateTicker = null
        gate = null
        gateClosed = false
        connectionsClient?.disconnect()
        connectionsClient = null
        groupClient?.disconnect()
        groupClient = null
        groupReport = null
    }

    // Sends a raw DNS query over UDP to the first upstream server of the underlying network
    fun doSystemDnsExchange(query: ByteArray): ByteArray? {
        // Without an upstream server the query gets no answer.
        val upstream = getUpstreamDnsServers().firstOrNull() ?: return null
        val socket = DatagramSocket()
        try {
            // protect sends this socket's traffic over the underlying network instead of back
            // through the TUN this service opened.
            protect(socket)
            // Waits 2.5 seconds for a reply. A timeout, like any other failure, yields null.
            socket.soTimeout = 2500
            socket.connect(upstream)
            socket.send(DatagramPacket(query, query.size))
            // A reply longer than 4096 bytes is cut to the buffer's size by the UDP receive.
            val buffer = ByteArray(4096)
            val packet = DatagramPacket(buffer, 4096)
            socket.receive(packet)
            // Only the bytes actually received are returned, not the whole buffer.
            return packet.data.copyOfRange(0, packet.length)
        } catch (_: SocketTimeoutException) {
            return null
        } catch (_: Exception) {
            return null
        } finally {
            try {
                socket.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Takes the DNS servers of the first non-VPN network that has any, each on port 53. If none
     * has servers it falls back to the active network when that is not a VPN, and otherwise
     * returns an empty list.
     */
    private fun getUpstreamDnsServers(): List<InetSocketAddress> {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val allNetworks: Array<Network>? = cm.allNetworks
        if (allNetworks != null) {
            for (net in allNetworks) {
                val nc = cm.getNetworkCapabilities(net) ?: continue
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                val lp = cm.getLinkProperties(net) ?: continue
                val servers = lp.dnsServers.map { InetSocketAddress(it, 53) }
                if (servers.isNotEmpty()) return servers
            }
        }

        val active = cm.activeNetwork
        if (active != null) {
            val nc = cm.getNetworkCapabilities(active)
            val lp = cm.getLinkProperties(active)
            if (nc != null && lp != null && !nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                val servers = lp.dnsServers.map { InetSocketAddress(it, 53) }
                if (servers.isNotEmpty()) return servers
            }
        }
        return emptyList()
    }

    /**
     * The core calls these methods while it runs, from its own threads. Members that use the
     * service's state go through the service's fields and locks.
     */
    private val platformInterface = object : PlatformInterface {
        // protect keeps traffic on this socket off the TUN so the core's own connections do not
        // loop back into it. A false result or an exception is only logged.
        override fun autoDetectInterfaceControl(fd: Int) {
            try {
                val ok = protect(fd)
                Log.d(TAG, "autoDetectInterfaceControl: protect($fd) = $ok")
                if (!ok) {
                    Log.e(TAG, "autoDetectInterfaceControl: protect($fd) returned false")
                }
            } catch (e: Throwable) {
                Log.e(TAG, "autoDetectInterfaceControl: error protecting fd=$fd", e)
            }
        }

        override fun clearDNSCache() {
            // no-op
        }

        // Removes and unregisters the callback that startDefaultInterfaceMonitor stored for this
        // listener. An unknown listener leaves nothing to unregister.
        override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return
            val cb = synchronized(defaultNetCallbacksLock) {
                defaultNetCallbacks.remove(listener)
            }
            if (cb != null) {
                try {
                    cm.unregisterNetworkCallback(cb)
                } catch (_: Exception) {
                }
            }
        }

        override fun findConnectionOwner(
            ipProtocol: Int,
            sourceAddress: String,
            sourcePort: Int,
            destinationAddress: String,
            destinationPort: Int
        ): Int {
            return 0
        }

        // Lists only non-VPN networks that have capabilities, link properties and an interface
        // name. A network that fails to convert is skipped and the rest are still returned.
        override fun getInterfaces(): NetworkInterfaceIterator {
            // next throws NoSuchElementException at the end, and len gives the full size whatever
            // has been read.
            fun listToStringIterator(values: List<String>): StringIterator = object : StringIterator {
                var index = 0

                override fun hasNext(): Boolean = index < values.size

                override fun len(): Int = values.size

                override fun next(): String {
                    if (!hasNext()) throw NoSuchElementException()
                    return values[index++]
                }
            }

            // Without a ConnectivityManager the core gets an empty iterator.
            val cm = getSystemService(ConnectivityManager::class.java) ?: run {
                Log.w(TAG, "getInterfaces: ConnectivityManager is null")
                return object : NetworkInterfaceIterator {
                    override fun hasNext(): Boolean = false

                    override fun next(): io.nekohasekai.libbox.NetworkInterface = throw NoSuchElementException()
                }
            }

            val list = ArrayList<io.nekohasekai.libbox.NetworkInterface>()
            for (net in cm.allNetworks) {
                val nc = cm.getNetworkCapabilities(net) ?: continue
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue

                val lp = cm.getLinkProperties(net) ?: continue
                val ifaceName = lp.interfaceName ?: continue

                try {
                    val ni = io.nekohasekai.libbox.NetworkInterface()
                    ni.name = ifaceName
                    // An MTU of 0 or below is reported as 1500.
                    ni.mtu = lp.mtu.takeIf { it > 0 } ?: 1500
                    run {
                        // The index stays 0 when the platform does not know the interface name.
                        var idx = 0
                        try {
                            val platformIf = java.net.NetworkInterface.getByName(ifaceName)
                            if (platformIf != null) idx = platformIf.index
                        } catch (_: Exception) {}
                        ni.index = idx
                    }

                    // Each address is "host/prefix" when the prefix length lies in 1..128, for
                    // example host/24, and the bare host otherwise. Duplicates are dropped.
                    val addrs = lp.linkAddresses.mapNotNull { la ->
                        val host = (la.address)?.hostAddress ?: return@mapNotNull null
                        val prefix = la.prefixLength
                        if (prefix in 1..128) "$host/$prefix" else host
                    }.distinct()
                    ni.addresses = listToStringIterator(addrs)
                    val dns = lp.dnsServers.mapNotNull { it.hostAddress }.distinct()
                    ni.dnsServer = listToStringIterator(dns)

                    val platformIf = try {
                        java.net.NetworkInterface.getByName(ifaceName)
                    } catch (_: Exception) { null }
                    // Flags: 1 up, 2 broadcast, 4 loopback, 8 point-to-point, 0x10 multicast
                    var flags = 0
                    if (platformIf != null) {
                        try { if (platformIf.isUp) flags = flags or 1 } catch (_: Exception) {}
                        try { if (platformIf.supportsMulticast()) flags = flags or 0x10 } catch (_: Exception) {}
                        // Any interface that is neither loopback nor point-to-point is marked
                        // broadcast.
                        try { if (!platformIf.isLoopback && !platformIf.isPointToPoint) flags = flags or 2 } catch (_: Exception) {}
                        try { if (platformIf.isLoopback) flags = flags or 4 } catch (_: Exception) {}
                        try { if (platformIf.isPointToPoint) flags = flags or 8 } catch (_: Exception) {}
                    } else {
                        // When the platform has no such interface, it is reported as up and
                        // multicast.
                        flags = 1 or 0x10
                    }
                    ni.flags = flags

                    // The checks run in order and the first match wins: wifi 1, cellular 2,
                    // ethernet 3, bluetooth 4, anything else 0.
                    ni.type = when {
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 1
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 3
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> 4
                        else -> 0
                    }

                    // Metered means the network lacks NOT_METERED.
                    ni.metered = !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)

                    Log.d(
                        TAG,
                        "getInterfaces: add iface=$ifaceName idx=${ni.index} " +
                            "mtu=${if (lp.mtu > 0) lp.mtu else 1500} " +
                            "addrs=$addrs dns=$dns metered=${ni.metered}"
                    )

                    list.add(ni)
                } catch (e: Exception) {
                    Log.w(TAG, "getInterfaces: failed to build interface for $ifaceName", e)
                }
            }

            Log.d(TAG, "getInterfaces: total ${list.size} interfaces")
            return object : NetworkInterfaceIterator {
                private val iterator = list.iterator()

                override fun hasNext(): Boolean = iterator.hasNext()

                override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
            }
        }

        override fun includeAllNetworks(): Boolean = true

        override fun localDNSTransport(): LocalDNSTransport = LocalDnsTransport(this@SingboxVpnService)

        // Builds the VPN interface from the core's TunOptions. The MTU falls back to 1400 when the
        // core gives 0 or less, and the core gets the raw descriptor.
        override fun openTun(options: TunOptions): Int {
            val builder = Builder()
                .setSession("ZalraTec")
                .setMtu(if (options.getMTU() > 0) options.getMTU() else 1400)

            // asAddress picks the builder call: true adds each prefix as an interface address,
            // false adds it as a route. The family comes from each prefix itself.
            fun addPrefixes(prefixIterator: RoutePrefixIterator, asAddress: Boolean) {
                while (prefixIterator.hasNext()) {
                    val prefix = prefixIterator.next()
                    val address = prefix.address()
                    val prefixLength = prefix.prefix()
                    if (asAddress) {
                        builder.addAddress(address, prefixLength)
                    } else {
                        builder.addRoute(address, prefixLength)
                    }
                }
            }

            // TUN interface addresses
            addPrefixes(options.getInet4Address(), true)
            // Interface addresses come from the IPv4 list first, then the IPv6 list.
            addPrefixes(options.getInet6Address(), true)

            // Routes: both "ranges" and "addresses"
            addPrefixes(options.getInet4RouteRange(), false)
            addPrefixes(options.getInet6RouteRange(), false)
            addPrefixes(options.getInet4RouteAddress(), false)
            addPrefixes(options.getInet6RouteAddress(), false)

            // DNS servers for the TUN interface
            builder.addDnsServer("1.1.1.1")
            builder.addDnsServer("8.8.8.8")

            // Android takes allowed or disallowed apps, never both. With an include list only the
            // listed apps use the VPN, so neither the app itself nor the config's excludes are added.
            val includesApps = options.getIncludePackage()?.hasNext() == true

            // Disallow our own app from VPN
            if (!includesApps) try {
                // addDisallowedApplication throws NameNotFoundException for an unknown package.
                // For the app's own package it is caught and logged.
                builder.addDisallowedApplication(packageName)
                Log.d(TAG, "openTun: disallow own app from VPN: $packageName")
            } catch (e: Exception) {
                Log.w(TAG, "openTun: failed to disallowed application: ${e.message}", e)
            }

            // Apply proxy/exclude settings (in/ex)
            val excludePackage = options.getExcludePackage()
            if (excludePackage != null && !includesApps) {
                while (excludePackage.hasNext()) {
                    val pkg = excludePackage.next()
                    try {
                        builder.addDisallowedApplication(pkg)
                        Log.d(TAG, "openTun: disallow from config: $pkg")
                    } catch (_: android.content.pm.PackageManager.NameNotFoundException) {
                        Log.w(TAG, "openTun: excludePackage not found: $pkg")
                    }
                }
            }

            val includePackage = options.getIncludePackage()
            if (includePackage != null) {
                while (includePackage.hasNext()) {
                    val pkg = includePackage.next()
                    try {
                        builder.addAllowedApplication(pkg)
                        Log.d(TAG, "openTun: allow from config: $pkg")
                    } catch (_: android.content.pm.PackageManager.NameNotFoundException) {
                        // A missing included package is skipped the same way.
                        Log.w(TAG, "openTun: includePackage not found: $pkg")
                    }
                }
            }

            // setMetered exists from Q on, and the TUN is then reported as unmetered.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                builder.setMetered(false)
            }

            // establish returns null when the VPN is not prepared for this app. That becomes an
            // IOException for the core.
            val pfd = builder.establish()
                ?: throw java.io.IOException("Failed to establish TUN interface")

            // detachFd hands the raw descriptor over, so closing the ParcelFileDescriptor
            // afterwards does not close the TUN. stopCore takes it back through tunRawFd.
            val fd = pfd.detachFd()
            try {
                pfd.close()
            } catch (_: Exception) {
            }
            tunRawFd = fd
            return fd
        }

        // Returns the first package sharing the uid, or an empty string when there is none or the
        // lookup fails.
        override fun packageNameByUid(uid: Int): String {
            return try {
                packageManager.getPackagesForUid(uid)?.firstOrNull() ?: ""
            } catch (_: Exception) {
                ""
            }
        }

        override fun readWIFIState(): WIFIState {
            return Libbox.newWIFIState("", "")
        }

        // Sends the core's notification to JS and posts it as a system notification. A failure
        // while building the JS event is swallowed by runCatching, and any later failure is only
        // logged.
        override fun sendNotification(notification: Notification) {
            try {
                val title = notification.title ?: "Sing-box"
                val subtitle = notification.subtitle ?: ""
                val body = notification.body ?: ""
                val openUrl = notification.openURL ?: ""
                val identifier = notification.identifier ?: ""

                // 1) Отправляем событие в JS
                runCatching {
                    val params = Arguments.createMap().apply {
                        putString("id", identifier)
                        putString("typeName", notification.typeName)
                        putInt("typeId", notification.typeID)
                        putString("title", title)
                        putString("subtitle", subtitle)
                        putString("body", body)
                        putString("openUrl", openUrl)
                    }
                    SingboxEventEmitter.sendEvent("vpn_notification", params)
                }
                // JS колбек не мешает системному уведомлению — продолжаем

                // 2) Отрисовываем системное уведомление стандартными средствами
                val contentIntent: PendingIntent = if (!openUrl.isBlank()) {
                    PendingIntent.getActivity(
                        this@SingboxVpnService,
                        0,
                        Intent(Intent.ACTION_VIEW, Uri.parse(openUrl)).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    val intent = packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
                    PendingIntent.getActivity(
                        this@SingboxVpnService,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }

                // Example: subtitle "A" and body "B" give "A\nB". Only a body gives "B", and both
                // blank give "Notification".
                val text = when {
                    !subtitle.isBlank() && !body.isBlank() -> "$subtitle\n$body"
                    !body.isBlank() -> body
                    !subtitle.isBlank() -> subtitle
                    else -> "Notification"
                }

                val systemNotification = NotificationCompat.Builder(this@SingboxVpnService, CHANNEL_ID).apply {
                    setSmallIcon(android.R.drawable.sym_def_app_icon)
                    setContentTitle(title)
                    // The content line shows at most 120 characters, and the expanded style shows
                    // the full text.
                    setContentText(text.take(120))
                    setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    setContentIntent(contentIntent)
                    setAutoCancel(true)
                }.build()

                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The notification id is the hash of the identifier, or of title plus text when
                // there is none. A later notification with the same identifier replaces the
                // earlier one.
                val tag = if (identifier.isBlank()) "$title$text" else identifier
                nm.notify(tag.hashCode(), systemNotification)
            } catch (e: Exception) {
                Log.w(TAG, "sendNotification failed", e)
            }
        }

        // The listener gets one report for the current active network before any callback is
        // registered. Without a ConnectivityManager it gets a single empty report.
        override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
            val cm = getSystemService(ConnectivityManager::class.java) ?: run {
                listener.updateDefaultInterface("", 0, false, false)
                return
            }

            fun update(network: Network?) {
                updateListenerWithNetwork(listener, cm, network)
            }

            // initial
            update(cm.activeNetwork)

            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = update(network)
                // A lost network is answered with whatever network is active now, or an empty
                // report when none is.
                override fun onLost(network: Network) = update(cm.activeNetwork)
                override fun onCapabilitiesChanged(network: Network, nc: NetworkCapabilities) = update(network)
                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) = update(network)
            }

            // A listener that already has a callback returns here without registering a second
            // one, though the initial update above has already been sent.
            synchronized(defaultNetCallbacksLock) {
                if (defaultNetCallbacks.containsKey(listener)) return
                defaultNetCallbacks[listener] = cb
            }

            try {
                // If registration fails, the map entry is removed so closeDefaultInterfaceMonitor
                // has nothing to unregister, and the listener is told there is no default
                // interface.
                cm.registerDefaultNetworkCallback(cb)
            } catch (e: Exception) {
                Log.w(TAG, "startDefaultInterfaceMonitor: registerDefaultNetworkCallback failed", e)
                synchronized(defaultNetCallbacksLock) { defaultNetCallbacks.remove(listener) }
                listener.updateDefaultInterface("", 0, false, false)
            }
        }

        override fun systemCertificates(): StringIterator {
            // The list comes from memory, the disk cache or the CA store, in that order of
            // preference, and the iterator walks it by index.
            val pemList = loadSystemCertificatesPem()
            return object : StringIterator {
                private var index = 0

                override fun hasNext(): Boolean = index < pemList.size

                override fun len(): Int = pemList.size

                override fun next(): String = pemList[index++]
            }
        }

        // Returns 0 when the package is not found or the lookup fails.
        override fun uidByPackageName(packageName: String): Int {
            return try {
                packageManager.getApplicationInfo(packageName, 0).uid
            } catch (_: Exception) {
                0
            }
        }

        override fun underNetworkExtension(): Boolean = false

        override fun usePlatformAutoDetectInterfaceControl(): Boolean = false

        override fun useProcFS(): Boolean = false

        // Every core line also goes to the gate; a line that should close it ticks it at once.
        override fun writeLog(message: String) {
            Log.d(TAG, message)
            val driver = gate ?: return
            // onLine returning true means the line should close the gate. The tick is then queued
            // on the gate's own thread instead of waiting up to GATE_TICK_MS, so it never runs on
            // the core's logging thread.
            if (driver.onLine(message, SystemClock.elapsedRealtime())) {
                gateTicker?.execute { driver.tick(SystemClock.elapsedRealtime()) }
            }
        }
    }

    /**
     * Reports no interface, as an empty name, index 0 and both flags false, for a null network,
     * missing capabilities or link properties, a VPN, a network without INTERNET or one without an
     * interface name.
     */
    fun updateListenerWithNetwork(listener: InterfaceUpdateListener, cm: ConnectivityManager, network: Network?) {
        if (network == null) {
            listener.updateDefaultInterface("", 0, false, false)
            return
        }
        val nc = cm.getNetworkCapabilities(network)
        val lp = cm.getLinkProperties(network)
        if (nc == null || lp == null) {
            listener.updateDefaultInterface("", 0, false, false)
            return
        }

        // Exclude VPN itself
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            || !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        ) {
            listener.updateDefaultInterface("", 0, false, false)
            return
        }

        val ifaceName = lp.interfaceName
        if (ifaceName == null) {
            listener.updateDefaultInterface("", 0, false, false)
            return
        }

        // expensive is true when the network is metered. constrained is true when it lacks
        // NOT_CONGESTED.
        val expensive = !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val constrained = !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)

        var ifaceIndex = 0
        // The index stays 0 when the platform cannot resolve the interface name.
        try {
            val platformIf = java.net.NetworkInterface.getByName(ifaceName)
            if (platformIf != null) ifaceIndex = platformIf.index
        } catch (_: Exception) {}

        listener.updateDefaultInterface(ifaceName, ifaceIndex, expensive, constrained)
    }

    // --- system certs load/cache ---
    private fun loadSystemCertificatesPem(): List<String> {
        // already in memory
        cachedSystemCertsPem?.let { return it }

        // The second check inside the lock keeps two threads that both missed the cache from
        // building the list twice.
        synchronized(certsLock) {
            cachedSystemCertsPem?.let { return it }

            // A fresh disk cache is used as is, without reading the CA store.
            val fromDisk = readSystemCertsFromDisk()
            if (fromDisk != null) {
                cachedSystemCertsPem = fromDisk
                return fromDisk
            }

            // A failed build yields an empty list. It is cached in memory, so this process does
            // not retry, but it is not written to disk.
            val built = try {
                buildSystemCertsFromAndroidCAStore()
            } catch (_: Exception) {
                emptyList()
            }

            cachedSystemCertsPem = built
            if (built.isNotEmpty()) {
                writeSystemCertsToDisk(built)
            }
            return built
        }
    }

    /**
     * The cache lives in the core's base directory, which this call creates if it is missing.
     */
    private fun systemCertsCacheFile(): File {
        val dir = File(filesDir, "singbox").apply { mkdirs() }
        return File(dir, "system_certs_cache.json")
    }

    /**
     * Returns null, which makes the caller rebuild, when the file is missing, older than
     * SYSTEM_CERTS_CACHE_TTL_MS by modification time, unreadable or without any non-blank entry.
     * Example: a file last modified eight days ago exceeds the seven-day limit and is ignored.
     */
    private fun readSystemCertsFromDisk(): List<String>? {
        return try {
            val f = systemCertsCacheFile()
            if (!f.exists()) return null
            val age = System.currentTimeMillis() - f.lastModified()
            if (age > SYSTEM_CERTS_CACHE_TTL_MS) return null
            val arr = JSONArray(f.readText(Charsets.UTF_8))
            ArrayList<String>(arr.length()).apply {
                for (i in 0 until arr.length()) {
                    val pem = arr.optString(i, "")
                    if (!pem.isBlank()) add(pem)
                }
            }.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Write errors are ignored. The next process then finds no file, or an old one, and rebuilds
     * from the CA store.
     */
    private fun writeSystemCertsToDisk(pems: List<String>) {
        try {
            val arr = JSONArray()
            for (p in pems) arr.put(p)
            systemCertsCacheFile().writeText(arr.toString(), Charsets.UTF_8)
        } catch (_: Exception) {
        }
    }

    /**
     * AndroidCAStore holds the platform's trusted certificates, including ones the user added.
     * Certificates whose basicConstraints is below 0 are not CAs and are skipped, and duplicate
     * PEM strings are removed.
     */
    private fun buildSystemCertsFromAndroidCAStore(): List<String> {
        val out = ArrayList<String>(256)
        val ks = KeyStore.getInstance("AndroidCAStore")
        ks.load(null)

        val aliases = ks.aliases()
        while (aliases.hasMoreElements()) {
            val alias = aliases.nextElement()
            val cert = ks.getCertificate(alias)
            val x509 = cert as? X509Certificate ?: continue
            if (x509.basicConstraints < 0) continue // not a CA
            out.add(x509ToPem(x509))
        }
        return out.distinct().toList()
    }

    /**
     * Wraps the DER bytes as PEM with 64 base64 characters a line. Example: 1000 base64 characters
     * give fifteen full lines and one of 40 characters.
     */
    private fun x509ToPem(cert: X509Certificate): String {
        val b64 = Base64.encodeToString(cert.encoded, Base64.NO_WRAP)
        val sb = StringBuilder(b64.length + 80)
        sb.append("-----BEGIN CERTIFICATE-----\n")
        var i = 0
        while (i < b64.length) {
            val end = minOf(i + 64, b64.length)
            sb.append(b64.substring(i, end)).append('\n')
            i = end
        }
        sb.append("-----END CERTIFICATE-----\n")
        return sb.toString()
    }

    /**
     * Channels exist only from O on. Creating an existing channel again leaves it in place, so
     * this runs on every onCreate.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val ch = NotificationChannel(
                CHANNEL_ID,
                "VPN по Миру",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setDescription("VPN foreground service")
            }
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * The foreground notification is ongoing and opens the app's launch intent when tapped.
     */
    private fun buildNotification(): android.app.Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setSmallIcon(R.drawable.ic_vpn_status)
            setLargeIcon(BitmapFactory.decodeResource(resources, applicationInfo.icon))
            setContentTitle("VPN по Миру")
            setContentText("VPN активно через Sing-box")
            setContentIntent(pendingIntent)
            setOngoing(true)
        }.build()
    }
}
