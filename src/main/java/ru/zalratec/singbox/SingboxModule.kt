/*
 * Exposes a VPN tunnel service to JavaScript as the native module ZalraTecSingbox, and every
 * bridge call settles a promise with a result or a string error code. Starting the tunnel may
 * first need the system VPN consent dialog. In that case start stores the promise and its
 * parameters in the pending fields, and onActivityResult later reads them to start
 * SingboxVpnService or reject. Other methods read service state and network capabilities, return
 * directories, open settings screens, or run blocking probes on new threads. The listener count
 * decides whether SingboxEventEmitter emits events.
 */
package ru.zalratec.singbox

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.provider.Settings

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Created by SingboxPackage; it registers itself as a lifecycle and activity listener so that the
 * consent dialog's result comes back to onActivityResult.
 */
class SingboxModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), LifecycleEventListener, ActivityEventListener {

  init {
    // Register lifecycle and activity listeners so we can handle onActivityResult
    reactContext.addLifecycleEventListener(this)
    reactContext.addActivityEventListener(this)
    // Wire emitter to React context
    SingboxEventEmitter.setReactContext(reactContext)
    // Attach the diagnostics log to the app's files directory.
    DiagLog.attach(reactContext.filesDir)
    // Start watching network transitions.
    NetworkWatch.start(reactContext)
    // Report a previously lost tunnel, if any.
    SingboxVpnService.reportLostTunnel(reactContext)
  }

  /**
   * Number of active JavaScript subscriptions; addListener and removeListeners keep it at zero or
   * above and tell the emitter whether it is positive.
   */
  private var listenerCount: Int = 0
  /**
   * Start request waiting on the consent dialog; start writes these pending fields together and
   * onActivityResult reads them. Only one request is held, so a second start while the dialog is
   * open replaces the stored promise.
   */
  private var pendingPromise: Promise? = null
  private var pendingConfig: String? = null
  private var pendingProfile: String? = null
  /**
   * Probe bounds in ms, truncated from the JavaScript doubles, so 1500.9 becomes 1500.
   */
  private var pendingProbeMinMs: Long = 0
  private var pendingProbeMaxMs: Long = 0
  private var pendingRetryJitter: RetryJitter? = null

  /**
   * Name that JavaScript uses to look up this module.
   */
  override fun getName(): String = "ZalraTecSingbox"

  @ReactMethod
  fun openVpnSettings(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_VPN_SETTINGS)
      // NEW_TASK is required when the application context, not an activity, launches the screen.
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      val activity = reactContext.currentActivity
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        reactContext.startActivity(intent)
      }
      promise.resolve(null)
    } catch (e: ActivityNotFoundException) {
      promise.reject("VPN_SETTINGS_UNAVAILABLE", "ACTION_VPN_SETTINGS not available on this device", e)
    } catch (t: Throwable) {
      promise.reject("VPN_SETTINGS_ERROR", t.message, t)
    }
  }

  // The config string is passed to the service as is.
  @ReactMethod
  fun start(
    config: String,
    profile: String,
    probeMinMs: Double,
    probeMaxMs: Double,
    jitterEnabled: Boolean,
    jitterMinPct: Double,
    jitterMaxPct: Double,
    promise: Promise
  ) {
    // Build the retry jitter only when it is enabled.
    val retryJitter = if (jitterEnabled) {
      // Doubles are truncated toward zero, so a jitter range of -20.7 to 20.9 becomes -20 to 20.
      RetryJitter.of(jitterMinPct.toInt(), jitterMaxPct.toInt())
    } else {
      null
    }

    val activity = reactContext.currentActivity
    // An activity is required even when consent is already held, because the dialog path needs
    // startActivityForResult.
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Current activity is null")
      return
    }

    try {
      // prepare returns null when this app already holds VPN consent, and otherwise returns the
      // intent for the system dialog.
      val prepIntent = VpnService.prepare(reactContext)
      if (prepIntent != null) {
        // Need permission: stash all params and launch system dialog
        pendingPromise = promise
        pendingConfig = config
        pendingProfile = profile
        pendingProbeMinMs = probeMinMs.toLong()
        pendingProbeMaxMs = probeMaxMs.toLong()
        pendingRetryJitter = retryJitter
        // The promise stays unsettled until onActivityResult sees REQ_VPN_PREPARE.
        activity.startActivityForResult(prepIntent, REQ_VPN_PREPARE)
        return
      }

      // Already have permission: start service immediately
      SingboxVpnService.start(
        reactContext,
        config,
        profile,
        probeMinMs = probeMinMs.toLong(),
        probeMaxMs = probeMaxMs.toLong(),
        retryJitter = retryJitter
      )
      // Resolves with the service's current session id.
      promise.resolve(sessionPayload())
    } catch (e: Exception) {
      // If startActivityForResult threw after the request was stored, clearing it keeps a later
      // dialog result from settling this rejected promise.
      pendingPromise = null
      pendingConfig = null
      promise.reject("START_ERROR", e)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try {
      // The promise resolves only when the service invokes the callback, not when this call
      // returns.
      SingboxVpnService.stop(reactContext) { promise.resolve(null) }
    } catch (e: Exception) {
      promise.reject("STOP_ERROR", e)
    }
  }

  // Always resolves false.
  @ReactMethod
  fun resetProfile(promise: Promise) {
    promise.resolve(false)
  }

  @ReactMethod
  fun getState(promise: Promise) {
    try {
      // Snapshot entries are read with safe casts, so a missing or mistyped value falls back to
      // idle, null or false instead of throwing.
      val st = SingboxVpnService.getStateSnapshot()
      val map: WritableMap = Arguments.createMap()
      map.putString("state", (st["state"] as? String) ?: "idle")
      map.putString("reason", st["reason"] as? String)
      map.putBoolean("serviceRunning", (st["serviceRunning"] as? Boolean) ?: false)
      // Long timestamps are passed as double.
      (st["connectedAt"] as? Long)?.let { map.putDouble("connectedAt", it.toDouble()) }
      // Kill-switch gate state.
      map.putBoolean("gateClosed", (st["gateClosed"] as? Boolean) ?: false)
      // Time of an unacknowledged VPN revoke, if any.
      VpnRevoke.revokedAt(reactContext)?.let { map.putDouble("revokedAt", it.toDouble()) }
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("GET_STATE_ERROR", e)
    }
  }

  // Clears the unacknowledged revoke flag.
  @ReactMethod
  fun acknowledgeRevoke(promise: Promise) {
    VpnRevoke.clear(reactContext)
    promise.resolve(null)
  }

  // Diagnostics file directory.
  @ReactMethod
  fun getDiagnosticsDir(promise: Promise) {
    try {
      val dir = File(reactContext.filesDir, "diagnostics")
      // mkdirs does nothing when the directory already exists, so repeated calls return the same
      // path.
      dir.mkdirs()
      promise.resolve(dir.absolutePath)
    } catch (e: Exception) {
      promise.reject("DIAGNOSTICS_DIR", e)
    }
  }

  // Datasets directory under the app's files directory.
  @ReactMethod
  fun getDatasetsDir(promise: Promise) {
    try {
      val dir = File(reactContext.filesDir, "singbox/datasets")
      // Creates the nested singbox and datasets directories in one call if they are absent.
      dir.mkdirs()
      promise.resolve(dir.absolutePath)
    } catch (t: Throwable) {
      promise.reject("DATASETS_DIR", t.message, t)
    }
  }

  // Reports the status of the underlying network.
  @ReactMethod
  fun getNetworkStatus(promise: Promise) {
    try {
      promise.resolve(networkStatus())
    } catch (e: Exception) {
      promise.reject("NETWORK_STATUS_ERROR", e)
    }
  }

  // Pick the underlying (non-VPN) network: capability heuristic — the non-VPN
  // network reporting INTERNET (+ VALIDATED), preferred over any other.
  private fun networkStatus(): WritableMap? {
    // When the connectivity service is unavailable this returns null, so getNetworkStatus resolves
    // null.
    val cm = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: return null

    // VPN transports are filtered out so the tunnel itself is never picked.
    val candidates = cm.allNetworks
      .mapNotNull { n -> cm.getNetworkCapabilities(n) }
      .filter { !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }

    // prefer a validated INTERNET network, then any INTERNET network
    val pick = candidates.firstOrNull { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
      it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
      ?: candidates.firstOrNull { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
      ?: candidates.firstOrNull()

    // Example: if Wi-Fi has INTERNET but not VALIDATED and cellular has both, cellular is picked,
    // so internet and validated are both true.
    val internet = pick != null && pick.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    val captive = pick != null && pick.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
    val transports = Arguments.createArray()
    // Lists only the picked network's transports, in the fixed order wifi, cellular, ethernet,
    // bluetooth.
    pick?.let { caps ->
      listOf(
        NetworkCapabilities.TRANSPORT_WIFI to "wifi",
        NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
        NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
        NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
      ).forEach { (transport, tag) ->
        if (caps.hasTransport(transport)) transports.pushString(tag)
      }
    }

    val map = Arguments.createMap()
    // Connection type as tracked by NetworkWatch.
    map.putString("type", NetworkWatch.type)
    // Wi-Fi with INTERNET and CAPTIVE_PORTAL reports internet true but available false.
    map.putBoolean("available", internet && !captive)
    // False when no non-VPN network reports capabilities; every other flag is then false and
    // transports is empty.
    map.putBoolean("hasNetwork", pick != null)
    map.putArray("transports", transports)
    map.putBoolean("internet", internet)
    map.putBoolean("validated", pick?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
    map.putBoolean("captivePortal", captive)
    return map
  }

  private fun sessionPayload(): WritableMap {
    val map = Arguments.createMap()
    map.putInt("sessionId", SingboxVpnService.sessionId)
    return map
  }

  // Re-opens the kill-switch gate.
  @ReactMethod
  fun reopenGate(promise: Promise) {
    SingboxVpnService.reopenGate()
    promise.resolve(null)
  }

  // Probes the running tunnel on a background thread; resolves -1 on failure.
  @ReactMethod
  fun probeTunnel(timeoutMs: Int, promise: Promise) {
    // Runs off the bridge thread because the probe may block for up to timeoutMs; any exception
    // resolves -1 instead of rejecting.
    Thread {
      try {
        promise.resolve(SingboxVpnService.probeTunnel(timeoutMs))
      } catch (e: Exception) {
        promise.resolve(-1)
      }
    }.start()
  }

  // TCP liveness probe: raw socket connect, resolves the elapsed ms.
  // Any connect error resolves -1 instead of rejecting.
  @ReactMethod
  fun probeTcp(host: String, port: Int, timeoutMs: Int, promise: Promise) {
    Thread {
      // Timing starts before InetSocketAddress resolves host, so the elapsed time includes the
      // name lookup as well as the connect.
      val startedAt = System.nanoTime()
      try {
        Socket().use { socket ->
          socket.connect(InetSocketAddress(host, port), timeoutMs)
          // Nanoseconds are converted to whole milliseconds, so 42_700_000 ns gives 42.
          promise.resolve(((System.nanoTime() - startedAt) / 1_000_000).toInt())
        }
      } catch (e: Exception) {
        promise.resolve(-1)
      }
    }.start()
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // eventName is ignored, so every subscription counts the same.
    listenerCount++
    SingboxEventEmitter.setHasListeners(listenerCount > 0)
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    listenerCount -= count
    // The clamp stops extra removals from driving the count below zero.
    if (listenerCount < 0) listenerCount = 0
    SingboxEventEmitter.setHasListeners(listenerCount > 0)
  }

  // ActivityEventListener
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
    // Other request codes are ignored.
    if (requestCode == REQ_VPN_PREPARE) {
      val promise = pendingPromise
      val cfg = pendingConfig
      // Clearing before the start means a repeated result cannot settle the same promise twice.
      pendingPromise = null
      pendingConfig = null
      if (promise != null) {
        // A missing config with RESULT_OK also falls through to the denied branch.
        if (resultCode == Activity.RESULT_OK && cfg != null) {
          try {
            // Permission granted; start service with the original profile.
            SingboxVpnService.start(
              reactContext,
              cfg,
              pendingProfile,
              probeMinMs = pendingProbeMinMs,
              probeMaxMs = pendingProbeMaxMs,
              retryJitter = pendingRetryJitter
            )
            promise.resolve(sessionPayload())
          } catch (e: Exception) {
            promise.reject("START_ERROR", e)
          }
        } else {
          promise.reject("VPN_PERMISSION_DENIED", "User denied VPN permission")
        }
      }
    }
  }

  /**
   * Empty because only activity results are handled.
   */
  override fun onNewIntent(intent: Intent) {}

  // LifecycleEventListener
  override fun onHostResume() {}
  override fun onHostPause() {}
  override fun onHostDestroy() {}

  // Settings deep-links: started from the current activity if there is one,
  // otherwise from the application context.

  @ReactMethod
  fun openBatterySettings(promise: Promise) {
    try {
      // Stage 1: ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS.
      val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      // Uses the activity when one is shown and the application context otherwise; the NEW_TASK
      // flag covers the latter case.
      val ctx = reactContext.currentActivity ?: reactContext
      ctx.startActivity(intent)
      promise.resolve(null)
    } catch (_: ActivityNotFoundException) {
      // Stage 2: fall back to the app-details screen.
      openAppDetailsSettings(promise)
    } catch (t: Throwable) {
      promise.reject("BATTERY_SETTINGS_ERROR", t.message, t)
    }
  }

  @ReactMethod
  fun openAppDetailsSettings(promise: Promise) {
    try {
      val packageName = reactContext.packageName
      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
      // The package URI selects this app's own details page.
      intent.data = Uri.parse("package:$packageName")
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      val ctx = reactContext.currentActivity ?: reactContext
      ctx.startActivity(intent)
      promise.resolve(null)
    } catch (t: Throwable) {
      promise.reject("APP_DETAILS_SETTINGS_ERROR", t.message, t)
    }
  }

  companion object {
    /**
     * Request code that onActivityResult matches to recognise the consent dialog's result.
     */
    private const val REQ_VPN_PREPARE = 4242
  }
}
