/*
 * Bundles many unrelated roles into one class: an integer kind fixed at construction decides the
 * role, and the untyped fields primary and secondary hold that role's state. The roles include
 * forwarding ad events to a React Native emitter, WebSocket upgrade and extension negotiation, an
 * image memory cache that counts hits and misses, and incremental charset decoding. Others are a
 * size-bucketed bitmap pool, drawable decoding by resource ID, flow collection, app set ID lookup
 * with a daily task, action mode forwarding, React prop setting and ConstraintSet XML parsing.
 * Methods cast the two fields to what their role needs, so call each method only on an instance
 * built by the matching constructor.
 */
@file:Suppress("UNCHECKED_CAST")

package app.bridge

import actionmode.Mode
import actionmode.ModeCallback
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.util.SparseArray
import android.util.SparseIntArray
import android.util.Xml
import android.view.ActionMode
import android.view.Menu
import android.view.View
import androidx.core.view.K_2
import androidx.core.view.V
import appset.AppSetFeatures
import availability.ApiFeature
import availability.Availability
import availability.BaseAvailability
import callbacks.SwitchingContinuation
import com.airbnb.lottie.LottieAnimationView
import com.facebook.react.bridge.JSApplicationIllegalArgumentException
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.B0_2
import com.facebook.react.uimanager.C0_2
import com.facebook.react.uimanager.O0_2
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.z0_2
import com.google.android.gms.common.api.Status
import com.horcrux.svg.G0_2
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandexmobileads.app_open.YandexAppOpenAdModule
import com.yandexmobileads.interstitial.YandexInterstitialAdModule
import com.yandexmobileads.rewarded.YandexRewardedAdModule
import common.CacheStatsTracker
import common.ImageMemoryCache
import common.ImpressionDataMapper
import compat.CompatCallback
import compat.CompatDelegate
import compat.ModeFadeListener
import constraints.AttributeParser
import constraints.ConstraintCollection
import constraints.ConstraintEntry
import converters.AdErrorMapper
import decoding.Decoder
import diagnostics.Diagnostics
import errors.StatusException
import events.EventNames
import filters.CacheKeyFilter
import flowinternal.CollectAbortException
import flowinternal.GuardedCollector
import flows.AbortingCollector
import flows.DataCollector
import flows.DataFlow
import http.HttpCall
import http.HttpCallback
import http.HttpRequest
import http.HttpResponse
import images.DecodedImage
import images.DrawableImage
import images.EncodedImageData
import images.ImageQuality
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import logging.AppLog
import maps.SmallMap
import menus.MenuAdapter
import menus.MenuModel
import modes.ModeCallbackAdapter
import options.DecodeOptions
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import owner.Owner
import pool.BitmapBucketMap
import probes.CacheProbe
import refs.SharedRef
import support.AppSetRemoteCall
import support.BucketEntry
import tasks.ContinuationListener
import tasks.TaskExecutors
import tasks.TaskImpl
import tasks.TaskSource
import uris.UriSchemes
import util.HttpUtil
import websocket.NegotiatedExtensions
import websocket.WebSocketConnection

/**
 * One instance can be handed to any of these interfaces, but it works only for those whose casts
 * match its kind. The ad listener methods branch on kind 2 (app open) and kind 5 (interstitial),
 * and treat every other kind as rewarded (kind 6).
 */
class TypedHelper : AppOpenAdEventListener, InterstitialAdEventListener, RewardedAdEventListener, HttpCallback,
    z0_2, ModeCallback, ImageMemoryCache, DataFlow, Decoder {

    companion object {
        /**
         * Holds the single kind 0 instance that the Context constructor creates lazily for kind 7.
         * Creating that instance starts the daily scheduled task, so keeping one shared copy means
         * this code schedules the task once, however many kind 7 instances are built.
         */
        @JvmField
        var sharedInstance: TypedHelper? = null

        /**
         * Opens the private preferences file that holds app set ID data; storeAppSetLastUsedTime
         * writes into it.
         */
        @JvmStatic
        fun getAppSetPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE)
        }

        /**
         * Writes the current wall-clock time with commit(), which blocks until the write finishes
         * and reports whether it succeeded, so a failure can be surfaced. A failed commit is
         * logged with the package name and then thrown as AppSetException, which callers must
         * handle.
         */
        @JvmStatic
        @Throws(AppSetException::class)
        fun storeAppSetLastUsedTime(context: Context) {
            val sharedPrefs = getAppSetPreferences(context)
            val lastUsedTimeMillis = System.currentTimeMillis()
            if (!sharedPrefs.edit().putLong("app_set_id_last_used_time", lastUsedTimeMillis).commit()) {
                val packageName = context.packageName.toString()
                Log.e(
                    "AppSet",
                    if (packageName.isNotEmpty()) "Failed to store app set ID last used time for App $packageName"
                    else "Failed to store app set ID last used time for App "
                )
                throw AppSetException("Failed to store the app set ID last used time.")
            }
        }

        /**
         * Decides whether a bitmap may be used again. Null is rejected silently, recycled and
         * immutable bitmaps are rejected with a log line, and anything else passes. Recycled is
         * checked first, so a bitmap that is both recycled and immutable is logged as recycled.
         * getPooledBitmap calls this on every bitmap it takes out of the pool.
         */
        @JvmStatic
        fun canReuseBitmap(bitmap: Bitmap?): Boolean {
            if (bitmap == null) {
                return false
            }
            return if (bitmap.isRecycled) {
                AppLog.logFormatted(
                    "BitmapPoolBackend",
                    "Cannot reuse a recycled bitmap: %s",
                    bitmap
                )
                false
            } else if (!bitmap.isMutable) {
                AppLog.logFormatted(
                    "BitmapPoolBackend",
                    "Cannot reuse an immutable bitmap: %s",
                    bitmap
                )
                false
            } else {
                true
            }
        }
    }

    /**
     * Fixed role selector. The shown constructors set 2, 5 and 6 for the ad listeners, 3 for
     * paired int and float arrays, 7 for app set lookup, 13 for an Owner and 14 for a view
     * manager. They set 16 for action modes, 20 for a string with a list, 21 for charset decoding,
     * 22 for the bitmap pool, 26 for weak maps, 27 for resources and 28 for a SparseIntArray.
     */
    @JvmField
    val kind: Int

    /**
     * Mutable because several constructors delegate with null and fill it in afterwards; its
     * runtime type depends entirely on kind.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Also serves as changing state for some roles: decodeBytes replaces it after each call with
     * the bytes it could not decode yet.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Every other constructor delegates here first, so kind is assigned before any kind-specific
     * setup in a constructor body runs.
     */
    constructor(primary: Any?, kind: Int, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Builds an instance of the given kind with both fields left null.
     */
    constructor(kind: Int, flag: Boolean) : this(null, kind, null)

    /**
     * Kind 7 becomes an app set ID client linked to the shared scheduler. Any other kind becomes
     * the scheduler itself, keeping the context in primary and a single-thread executor in
     * secondary.
     */
    constructor(c: Context, kind: Int) : this(null, kind, null) {
        when (kind) {
            7 -> {
                val availability = BaseAvailability.instance
                this.primary = AppSetClient(c, availability)
                // Locking the class object makes the null check and the assignment one step, so
                // concurrent kind 7 constructions create at most one shared instance. The nested
                // construction uses kind 0, never enters this branch, and so does not take the
                // lock again.
                synchronized(TypedHelper::class.java) {
                    if (sharedInstance == null) {
                        // Passes the application context, so the long-lived shared instance holds
                        // no reference to a shorter-lived context given by the caller.
                        sharedInstance = TypedHelper(c.applicationContext, 0)
                    }
                    this.secondary = sharedInstance
                }
            }

            else -> {
                // Only the single-thread executor is kept on the instance; the scheduled executor
                // is held just by this local variable and the schedule it runs.
                val executor = Executors.newSingleThreadScheduledExecutor()
                this.secondary = Executors.newSingleThreadExecutor()
                this.primary = c
                // Runs ScheduledTask at once and then every 86400 seconds, that is daily, at a
                // fixed rate, with this instance passed to it.
                executor.scheduleAtFixedRate(
                    ScheduledTask(0, this),
                    0L,
                    86400L,
                    TimeUnit.SECONDS
                )
            }
        }
    }

    /**
     * Kind 20: primary keeps the string that logString records, and the empty list collects the
     * lines that add builds.
     */
    constructor(c: String) : this(c, 20, ArrayList<String>())

    /**
     * Kind 27: the concurrent map is the source-to-resource-ID cache that resolveResourceId fills,
     * while decode loads drawables from the Resources held in primary.
     */
    constructor(c: Resources) : this(c, 27, ConcurrentHashMap<String, Any>())

    /**
     * Kind 21 gets a new decoder per instance, since a CharsetDecoder keeps state and is not meant
     * to be shared between threads. secondary starts null, meaning no bytes are carried over yet.
     */
    constructor(c: Charset) : this(c.newDecoder(), 21, null)

    /**
     * Kinds 2, 5 and 6 keep the ad ID in primary, sent as adId with every event. They keep the ad
     * module in secondary; it emits the events and deletes the ad on dismissal.
     */
    constructor(d: YandexAppOpenAdModule, c: String) : this(c, 2, d)

    constructor(d: YandexInterstitialAdModule, c: String) : this(c, 5, d)

    constructor(d: YandexRewardedAdModule, c: String) : this(c, 6, d)

    /**
     * Kind 14: f looks prop setters up by name in the value computed here from the view manager's
     * class and stored in secondary.
     */
    constructor(c: ViewManager) : this(c, 14, C0_2.c(c.javaClass))

    /**
     * Copies two parallel lists into primitive arrays sized by the first list, unboxing each
     * element. An element of the wrong type throws ClassCastException, and a second list shorter
     * than the first throws IndexOutOfBoundsException. For example, [10, 20] and [0.0f, 1.0f] give
     * primary [10, 20] and secondary [0.0, 1.0].
     */
    constructor(c: ArrayList<*>, c2: ArrayList<*>) : this(null, 3, null) {
        val length = c.size
        this.primary = IntArray(length)
        this.secondary = FloatArray(length)
        for (n in 0 until length) {
            (this.primary as IntArray)[n] = c[n] as Int
            (this.secondary as FloatArray)[n] = c2[n] as Float
        }
    }

    /**
     * Spreads two ints over the floats 0 and 1; the three-int form below adds 0.5 for the middle
     * value.
     */
    constructor(start: Int, end: Int) : this(intArrayOf(start, end), 3, floatArrayOf(0.0f, 1.0f))

    constructor(start: Int, center: Int, end: Int) :
        this(intArrayOf(start, center, end), 3, floatArrayOf(0.0f, 0.5f, 1.0f))

    /**
     * Kind 13 keeps the Owner in secondary and leaves primary null.
     */
    constructor(d: Owner) : this(null, 13, d)

    /**
     * Kind 22 is the bitmap pool: a set of pooled items plus the bucket map that getPooledBitmap
     * and takeFromBitmapPool use. Kind 26 holds the two maps that dispatchStatus reads, and kind
     * 28 holds a SparseIntArray with the Availability instance. Any other kind gets two empty
     * Rects.
     */
    constructor(kind: Int) : this(null, kind, null) {
        when (kind) {
            22 -> {
                this.primary = HashSet<Any?>()
                this.secondary = BitmapBucketMap()
            }
            26 -> {
                // Weak keys let entries disappear once their keys are no longer referenced
                // elsewhere. The synchronized wrappers match dispatchStatus, which locks each map
                // while copying it.
                this.primary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
                this.secondary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
            }
            28 -> {
                val availability = Availability.instance
                this.primary = SparseIntArray()
                this.secondary = availability
            }
            else -> {
                this.primary = Rect()
                this.secondary = Rect()
            }
        }
    }

    /**
     * Kind 16: the adapter in primary wraps modes and menus for the framework callback. The
     * delegate in secondary owns the action mode views that onModeDestroyed tears down.
     */
    constructor(d: CompatDelegate, c: ModeCallbackAdapter) : this(c, 16, d)

    /**
     * Evicts one item from the tail bucket of the pool's list. getPooledBitmap moves each bucket
     * it uses to the head, so buckets it has not touched lately drift toward the tail. Returns
     * null when the pool has no buckets; a taken item is also removed from the set of pooled
     * items.
     */
    fun takeFromBitmapPool(): Any? {
        val bucketMap = this.secondary as BitmapBucketMap
        // The bucket map and the item set use separate locks, the map first and then this, and
        // neither method holds both at once, so there is no nested locking between the two.
        val taken = synchronized(bucketMap) {
            val bucket = bucketMap.tail as BucketEntry?
            if (bucket == null) null else {
                val any = bucket.values.pollLast()
                // An emptied bucket is unlinked and removed from the sparse array. If the tail
                // bucket was already empty, pollLast yields null, the bucket is removed, and null
                // is returned even when other buckets still hold items.
                if (bucket.values.isEmpty()) {
                    bucketMap.unlink(bucket)
                    (bucketMap.buckets as SparseArray<*>).remove(bucket.key)
                }
                any
            }
        }
        if (taken != null) {
            synchronized(this) {
                (this.primary as HashSet<Any?>).remove(taken)
            }
            return taken
        }
        return taken
    }

    /**
     * Fails pending work with the given status. Each map is copied under its own lock, so
     * iteration runs on a snapshot and the task callbacks run without holding either lock. An
     * entry is acted on when force is set or its Boolean value is true.
     */
    fun dispatchStatus(force: Boolean, status: Status) {
        val pendingCalls = synchronized(this.primary as Map<*, *>) {
            HashMap(this.primary as Map<*, *>)
        }
        val pendingTasks = synchronized(this.secondary as Map<*, *>) {
            HashMap(this.secondary as Map<*, *>)
        }
        for ((key, value) in pendingCalls) {
            if (force || value as Boolean) {
                // Keys of this map can never be notified here.
                key!!.javaClass
                throw ClassCastException()
            }
        }
        // Tasks whose flag is false are skipped unless force is set; the rest get a
        // StatusException that wraps status.
        for ((key, value) in pendingTasks) {
            if (!force && !(value as Boolean)) {
                continue
            }
            (key as TaskSource).setError(StatusException(status))
        }
    }

    /**
     * Accepts any command and does nothing, so commands sent to these views have no effect; d
     * forwards here as well.
     */
    override fun a(view: View, commandName: String, args: ReadableArray) {
        // No commands are handled.
    }

    /**
     * Runs when the WebSocket upgrade request gets its response. It checks the upgrade and opens
     * the streams, negotiates Sec-WebSocket-Extensions, records the outcome on the connection,
     * closes the socket if the offer is not acceptable, and then starts the reader loop. primary
     * holds the connection and secondary holds the original request.
     */
    override fun handleResponse(call: HttpCall, response: HttpResponse) {
        val webSocket = this.primary as WebSocketConnection
        val exchange = response.exchange
        val streams = try {
            webSocket.checkUpgrade(response, exchange)
            exchange!!.newWebSocketStreams()
        } catch (e: IOException) {
            // On an upgrade failure, marks the exchange finished with an error when one exists and
            // fails the socket with the response for context. It then closes the response and
            // returns, so no streams are used.
            exchange?.bodyComplete(-1L, true, true, null)
            webSocket.fail(e, response)
            HttpUtil.closeQuietly(response)
            return
        }
        // Scans every header line named Sec-WebSocket-Extensions, so parameters split over several
        // lines combine into one result, and a repeat across lines is flagged like a repeat within
        // one line.
        val headers = response.headers
        val size = headers.size()
        var compressionEnabled = false
        var clientMaxWindowBits: Int? = null
        var clientNoContextTakeover = false
        var serverMaxWindowBits: Int? = null
        var serverNoContextTakeover = false
        var unexpectedValues = false
        for (i in 0 until size) {
            if (!headers.name(i).equals("Sec-WebSocket-Extensions", ignoreCase = true)) {
                continue
            }
            val header = headers.value(i)
            var pos = 0
            // Each pass handles one comma-separated extension. For 'permessage-deflate;
            // server_max_window_bits=10', the token is permessage-deflate and the parameter sets
            // serverMaxWindowBits to 10. Since 10 lies in 8..15, the socket stays open.
            while (pos < header.length) {
                val extensionEnd = HttpUtil.delimiterOffset(header, ',', pos)
                val extensionTokenEnd = HttpUtil.delimiterOffset(header, ';', pos, extensionEnd)
                val extensionToken = HttpUtil.trimSubstring(pos, extensionTokenEnd, header)
                // Stepping one past the token end moves pos to the parameters after the ';', or
                // past the ',' when the extension has no parameters.
                pos = extensionTokenEnd + 1
                if (extensionToken.equals("permessage-deflate", ignoreCase = true)) {
                    // A second permessage-deflate offer is flagged, but its parameters are still
                    // parsed into the same variables.
                    if (compressionEnabled) {
                        unexpectedValues = true
                    }
                    while (pos < extensionEnd) {
                        val parameterEnd = HttpUtil.delimiterOffset(header, ';', pos, extensionEnd)
                        val equals = HttpUtil.delimiterOffset(header, '=', pos, parameterEnd)
                        val name = HttpUtil.trimSubstring(pos, equals, header)
                        var value: String?
                        if (equals < parameterEnd) {
                            value = HttpUtil.trimSubstring(equals + 1, parameterEnd, header)
                            // Unwraps quoted values, so "10" becomes 10. Requiring a length of at
                            // least 2 keeps a lone quote character from being cut to a negative
                            // range.
                            if (value.length >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                                value = value.substring(1, value.length - 1)
                            }
                        } else {
                            value = null
                        }
                        pos = parameterEnd + 1
                        when {
                            name.equals("client_max_window_bits", ignoreCase = true) -> {
                                if (clientMaxWindowBits != null) {
                                    unexpectedValues = true
                                }
                                // A missing or non-numeric value leaves null and is flagged. A
                                // second occurrence is flagged even when both are valid, and the
                                // later value wins.
                                clientMaxWindowBits = value?.toIntOrNull()
                                if (clientMaxWindowBits == null) {
                                    unexpectedValues = true
                                }
                            }
                            name.equals("client_no_context_takeover", ignoreCase = true) -> {
                                if (clientNoContextTakeover) {
                                    unexpectedValues = true
                                }
                                // The takeover flags must appear bare: any value after '=', even
                                // an empty one, is flagged.
                                if (value != null) {
                                    unexpectedValues = true
                                }
                                clientNoContextTakeover = true
                            }
                            name.equals("server_max_window_bits", ignoreCase = true) -> {
                                if (serverMaxWindowBits != null) {
                                    unexpectedValues = true
                                }
                                serverMaxWindowBits = value?.toIntOrNull()
                                if (serverMaxWindowBits == null) {
                                    unexpectedValues = true
                                }
                            }
                            name.equals("server_no_context_takeover", ignoreCase = true) -> {
                                if (serverNoContextTakeover) {
                                    unexpectedValues = true
                                }
                                if (value != null) {
                                    unexpectedValues = true
                                }
                                serverNoContextTakeover = true
                            }
                            else -> unexpectedValues = true
                        }
                    }
                    compressionEnabled = true
                } else {
                    // Any extension other than permessage-deflate is flagged, which closes the
                    // socket below.
                    unexpectedValues = true
                }
            }
        }
        // Stores the extensions before the acceptance check, so the connection carries the
        // negotiated values even when it is about to be closed.
        webSocket.extensions = NegotiatedExtensions(
            compressionEnabled,
            clientMaxWindowBits,
            clientNoContextTakeover,
            serverMaxWindowBits,
            serverNoContextTakeover,
            unexpectedValues
        )
        val serverBits = serverMaxWindowBits
        // Only a server window size in 8..15 is accepted; anything else closes the socket.
        if (unexpectedValues || clientMaxWindowBits != null || (serverBits != null && serverBits !in 8..15)) {
            // Holds the connection's lock while the queue is cleared and the close is issued.
            // Execution still goes on to set up the reader below.
            synchronized(webSocket) {
                webSocket.messageQueue.clear()
                webSocket.close(1010, "unexpected Sec-WebSocket-Extensions in response header")
            }
        }
        // Any exception from setup, the open callback or the read loop fails the socket without a
        // response.
        try {
            // Joins the user agent with the redacted request URL from secondary, and passes the
            // result to initReaderAndWriter together with the streams.
            val name = HttpUtil.userAgent + " WebSocket " + (this.secondary as HttpRequest).url.redact()
            webSocket.initReaderAndWriter(name, streams)
            webSocket.listener.onOpen(webSocket, response)
            webSocket.loopReader()
        } catch (e: Exception) {
            webSocket.fail(e, null)
        }
    }

    /**
     * containsEntry and removeMatching go straight to the wrapped cache without touching the stats
     * tracker; only get and put are counted.
     */
    override fun containsEntry(probe: CacheProbe): Boolean {
        return (this.primary as ImageMemoryCache).containsEntry(probe)
    }

    /**
     * Forwards to a, so commands for Lottie views are ignored too.
     */
    override fun d(lottieAnimationView: LottieAnimationView, s: String, readableArray: ReadableArray) {
        return this.a(lottieAnimationView, s, readableArray)
    }

    override fun removeMatching(filter: CacheKeyFilter): Int {
        return (this.primary as ImageMemoryCache).removeMatching(filter)
    }

    /**
     * Sets one React prop by name. The setter is found in secondary's table, and its method is
     * invoked reflectively on the view manager in primary. An unknown prop name is ignored. When
     * the setter's d is null, the call gets the view and the result of the setter's a for the raw
     * value; otherwise d is passed between those two.
     */
    override fun f(view0: View, s: String, any: Any?) {
        val delegate = this.secondary as B0_2
        val c = this.primary as ViewManager
        val viewManagerSetter = delegate.a[s] as O0_2?
        if (viewManagerSetter != null) {
            val obj = viewManagerSetter.a
            val value = viewManagerSetter.d
            try {
                val array: Array<Any?>
                if (value == null) {
                    array = O0_2.e.get() as Array<Any?>
                    array[0] = view0
                    array[1] = viewManagerSetter.a(view0.context, any)
                } else {
                    array = O0_2.f.get() as Array<Any?>
                    array[0] = view0
                    array[1] = value
                    array[2] = viewManagerSetter.a(view0.context, any)
                }
                viewManagerSetter.c.invoke(c, *array)
                // Nulls the slots after the call, so the array keeps no reference to the view or
                // the value.
                Arrays.fill(array, null)
            } catch (e: Throwable) {
                // Any failure, including one from reflection or from computing the value, is
                // logged and rethrown as JSApplicationIllegalArgumentException naming the prop and
                // the view manager.
                AppLog.logWithClass(
                    ViewManager::class.java,
                    "Error while updating prop $obj",
                    e
                )
                throw JSApplicationIllegalArgumentException(
                    "Error while updating property '$obj' of a view managed by: " + c.name,
                    e
                )
            }
        }
    }

    /**
     * A transport failure before any response fails the connection with a null response.
     */
    override fun handleFailure(call: HttpCall, e: IOException) {
        (this.primary as WebSocketConnection).fail(e, null)
    }

    /**
     * Counts each lookup as a hit or a miss by whether the wrapped cache returned null, then
     * returns that result unchanged.
     */
    override fun get(key: Any?): SharedRef? {
        val statsTracker = this.secondary as CacheStatsTracker
        val mResult = (this.primary as ImageMemoryCache).get(key)
        if (mResult == null) {
            statsTracker.onCacheMiss(key)
            return mResult
        } else {
            statsTracker.onCacheHit(key)
            return mResult
        }
    }

    /**
     * Counts the put before it reaches the wrapped cache, so it is counted even if the cache's put
     * then throws.
     */
    override fun put(key: Any?, value: SharedRef?): SharedRef? {
        (this.secondary as CacheStatsTracker).onCachePut(key)
        return (this.primary as ImageMemoryCache).put(key, value)
    }

    /**
     * Appends 'name: value' using the value's toString and returns this for chaining; for example,
     * add(3, 'count') stores 'count: 3'. Valid only for kind 20, whose secondary is the list.
     */
    fun add(value: Any, name: String): TypedHelper {
        val text = value.toString()
        (this.secondary as ArrayList<String>).add("$name: $text")
        return this
    }

    /**
     * Decodes one chunk of a byte stream whose multi-byte characters may be split across calls.
     * Only the first n bytes of byteArray are used, placed after any bytes held over from the last
     * call. With a UTF-8 decoder, [0x41, 0xC3] returns A and keeps 0xC3. A following [0xA9] is
     * joined into [0xC3, 0xA9] and returns é.
     */
    fun decodeBytes(byteArray: ByteArray, n: Int): String {
        var data: ByteArray = byteArray
        var num: Int = n
        val pending = this.secondary as ByteArray?
        if (pending != null) {
            val firstPartialResult = ByteArray(pending.size + n)
            System.arraycopy(pending, 0, firstPartialResult, 0, pending.size)
            System.arraycopy(byteArray, 0, firstPartialResult, pending.size, n)
            num += pending.size
            data = firstPartialResult
        }
        var decodeBuffer = ByteBuffer.wrap(data, 0, num)
        var leftover: ByteArray? = null
        var decoded = false
        var trimmed = 0
        var result: CharBuffer? = null
        // An incomplete multi-byte sequence at the end is cut off and kept for the next call.
        while (!decoded && trimmed < 4) {
            // Attempts run with 0, 1, 2 and 3 trailing bytes cut, so at most three bytes are
            // carried over. A decoder from newDecoder reports malformed input by default, and that
            // report is the exception caught here.
            try {
                result = (this.primary as CharsetDecoder).decode(decodeBuffer)
                decoded = true
            } catch (ex: CharacterCodingException) {
                trimmed++
                decodeBuffer = ByteBuffer.wrap(data, 0, num - trimmed)
            }
        }
        if (decoded && trimmed > 0) {
            leftover = ByteArray(trimmed)
            System.arraycopy(data, num - trimmed, leftover, 0, trimmed)
        }
        // Set even when decoding failed, so a failed call also drops any bytes held over from
        // before instead of retrying them.
        this.secondary = leftover
        var text = ""
        // An undecodable chunk gives an empty string. An empty chunk with nothing held over
        // decodes to an empty string without error.
        if (!decoded) {
            AppLog.logMessage("ReactNative", "failed to decode string from byte array")
            return ""
        }
        if (result != null) {
            // decode returns a buffer positioned at 0, so its length is the number of decoded
            // characters in the backing array.
            val array = result.array()
            text = String(array, 0, result.length)
        }
        return text
    }

    fun logString() {
        Diagnostics.record((this.primary as String) + "")
    }

    /**
     * Kind 27 image decoding: resolves the encoded image's source URI to a resource ID and loads
     * that drawable without a theme. Any failure, including a missing source, an unsupported URI
     * or a missing resource, is logged and returns null, as does a null drawable.
     */
    override fun decode(
        encodedImage: EncodedImageData,
        length: Int,
        quality: ImageQuality?,
        options: DecodeOptions
    ): DecodedImage? {
        return try {
            val sourceString = encodedImage.source ?: throw IllegalStateException("No source in encoded image")
            val resourceId = this.resolveResourceId(sourceString)
            val drawable: Drawable? = (this.primary as Resources).getDrawable(resourceId, null)
            drawable?.let {
                val image = DrawableImage()
                image.drawable = it
                image
            }
        } catch (e: Throwable) {
            AppLog.logThrowable("XmlFormatDecoder", "Cannot decode xml", e)
            null
        }
    }

    /**
     * Takes one item from the bucket keyed n and moves that bucket to the head of the list, which
     * sets takeFromBitmapPool's eviction order. The item leaves the pool set before the reuse
     * check, so one that fails canReuseBitmap is dropped rather than put back. A reusable bitmap
     * is erased to color 0, fully transparent, before it is handed out. An emptied bucket stays in
     * the list.
     */
    fun getPooledBitmap(n: Int): Bitmap? {
        val bucketMap = this.secondary as BitmapBucketMap
        val pollFirst = synchronized(bucketMap) {
            val bucket = (bucketMap.buckets as SparseArray<BucketEntry>).get(n)
            if (bucket == null) null else {
                val value = bucket.values.pollFirst()
                // Identity check: a bucket already at the head stays in place. Otherwise it is
                // unlinked and reinserted in front, becoming both head and tail when it was the
                // only bucket.
                if ((bucketMap.head as BucketEntry?) !== bucket) {
                    bucketMap.unlink(bucket)
                    val head = bucketMap.head as BucketEntry?
                    if (head == null) {
                        bucketMap.head = bucket
                        bucketMap.tail = bucket
                    } else {
                        bucket.next = head
                        head.prev = bucket
                        bucketMap.head = bucket
                    }
                }
                value
            }
        }
        if (pollFirst != null) {
            synchronized(this) {
                (this.primary as HashSet<Any?>).remove(pollFirst)
            }
        }
        val bitmap = pollFirst as Bitmap?
        if (bitmap != null && canReuseBitmap(bitmap)) {
            bitmap.eraseColor(0)
            return bitmap
        }
        return null
    }

    /**
     * Kind 23 runs the block in primary against a collector guarded by the current coroutine
     * context, and releases it in finally even when the block throws. It then collects the flow in
     * secondary into the same downstream collector, so the block's values come first. Other kinds
     * collect primary through an AbortingCollector built from the function in secondary.
     */
    override suspend fun collect(collector: DataCollector) {
        when (this.kind) {
            23 -> {
                val guarded = GuardedCollector(collector, coroutineContext)
                try {
                    (this.primary as suspend (GuardedCollector) -> Unit).invoke(guarded)
                } finally {
                    guarded.releaseIntercepted()
                }
                (this.secondary as DataFlow).collect(collector)
            }
            else -> {
                val upstream = this.primary as DataFlow
                val aborting = AbortingCollector(this.secondary as Function2<Any?, Any?, Any?>, collector)
                try {
                    upstream.collect(aborting)
                } catch (e: CollectAbortException) {
                    // Only the abort raised by this collector ends collection quietly.
                    if (e.owner !== aborting) {
                        // An abort owned by another collector is rethrown, so the collector that
                        // raised it can catch it further up.
                        throw e
                    }
                }
            }
        }
    }

    /**
     * Requests the app set ID through the client in primary when the availability check returns 0.
     * Any other result gives a task that has already failed with a StatusException of status code
     * 17. Either task is chained to a continuation on the default executor, and the caller
     * receives the continuation's result task rather than the raw one.
     */
    fun fetchAppSetIdInfo(): TaskImpl {
        val client = this.primary as AppSetClient
        val task: TaskImpl
        if (client.availability.checkAvailability(client.context, 212800000) == 0) {
            val builder = com.google.android.material.bottomsheet.g_2()
            builder.e = arrayOf<ApiFeature>(AppSetFeatures.appSetId)
            builder.d = AppSetRemoteCall()
            builder.c = false
            builder.b = 27601
            task = client.execute(0, builder.a())
        } else {
            val error = StatusException(Status(17, null, null, null))
            task = TaskImpl()
            task.setException(error)
        }
        val continuation = SwitchingContinuation(2, this)
        val executor = TaskExecutors.defaultExecutor
        val result = TaskImpl()
        val listener = ContinuationListener(executor, continuation, result)
        task.listeners.add(listener)
        task.dispatchListeners()
        return result
    }

    fun resolveResourceId(source: String): Int {
        val cache = this.secondary as ConcurrentHashMap<String, Any>
        var cached = cache[source]
        if (cached == null) {
            val uri = Uri.parse(source)
            if ("res" != UriSchemes.schemeOf(uri) && "android.resource" != UriSchemes.schemeOf(uri)) {
                throw IllegalStateException("Unsupported uri $uri")
            }
            val pathSegments: List<String> = uri.pathSegments
            val lastSegment = pathSegments.lastOrNull()
            val resourceId = lastSegment?.toIntOrNull()
                ?: throw IllegalStateException("Unable to read resource ID from " + uri.path)
            // Two threads may parse the same source at once; both store the same value, so the
            // race only repeats work.
            cache[source] = resourceId
            cached = resourceId
        }
        return (cached as Number).toInt()
    }

    /**
     * Click event: kind 2 reports under AppOpen, kind 5 under Interstitial and any other kind
     * under Rewarded, each with the ad ID as adId.
     */
    override fun s() {
        when (kind) {
            2 -> {
                val d = secondary as YandexAppOpenAdModule
                d.eventNameProvider.javaClass
                val eventName = EventNames.build("AppOpen", "onAdClicked")
                val map = G0_2.j("adId", primary as String)
                d.eventEmitter.a(eventName, map)
            }
            5 -> {
                val d2 = this.secondary as YandexInterstitialAdModule
                d2.eventNameProvider.javaClass
                val b = EventNames.build("Interstitial", "onAdClicked")
                val map = G0_2.j("adId", this.primary as String)
                d2.eventEmitter.a(b, map)
            }
            else -> {
                val d3 = this.secondary as YandexRewardedAdModule
                d3.eventNameProvider.javaClass
                val b2 = EventNames.build("Rewarded", "onAdClicked")
                val map2 = G0_2.j("adId", this.primary as String)
                d3.eventEmitter.a(b2, map2)
            }
        }
    }

    /**
     * Dismissal: the event is emitted first and the module then deletes the ad by its ID, so the
     * event goes out before the ad's record is removed.
     */
    override fun t() {
        when (kind) {
            2 -> {
                val d = secondary as YandexAppOpenAdModule
                d.eventNameProvider.javaClass
                val eventName = EventNames.build("AppOpen", "onAdDismissed")
                val c = primary as String
                val map = G0_2.j("adId", c)
                d.eventEmitter.a(eventName, map)
                d.deleteAd(c)
            }
            5 -> {
                val d2 = this.secondary as YandexInterstitialAdModule
                d2.eventNameProvider.javaClass
                val b = EventNames.build("Interstitial", "onAdDismissed")
                val c2 = this.primary as String
                val map2 = G0_2.j("adId", c2)
                d2.eventEmitter.a(b, map2)
                d2.deleteAd(c2)
            }
            else -> {
                val d3 = this.secondary as YandexRewardedAdModule
                d3.eventNameProvider.javaClass
                val b2 = EventNames.build("Rewarded", "onAdDismissed")
                val c3 = this.primary as String
                val map3 = G0_2.j("adId", c3)
                d3.eventEmitter.a(b2, map3)
                d3.deleteAd(c3)
            }
        }
    }

    /**
     * Kind 4 prints as primary(secondary); for example, f and x give f(x). Other kinds use the
     * default Object form.
     */
    override fun toString(): String {
        return when (kind) {
            4 -> (primary as String) + "(" + (secondary as String) + ")"
            else -> super.toString()
        }
    }

    /**
     * Failure to show: the adId map also carries the error as converted by AdErrorMapper.
     */
    override fun u(error: AdError) {
        when (kind) {
            2 -> {
                val d0 = this.secondary as YandexAppOpenAdModule
                d0.eventNameProvider.javaClass
                val b = EventNames.build("AppOpen", "onAdFailedToShow")
                val map: MutableMap<String, Any?> = mutableMapOf("adId" to this.primary as String)
                map["error"] = AdErrorMapper.toMap(error)
                d0.eventEmitter.a(b, map)
            }
            5 -> {
                val d2 = this.secondary as YandexInterstitialAdModule
                d2.eventNameProvider.javaClass
                val b2 = EventNames.build("Interstitial", "onAdFailedToShow")
                val map2: MutableMap<String, Any?> = mutableMapOf("adId" to this.primary as String)
                map2["error"] = AdErrorMapper.toMap(error)
                d2.eventEmitter.a(b2, map2)
            }
            else -> {
                val d3 = this.secondary as YandexRewardedAdModule
                d3.eventNameProvider.javaClass
                val b3 = EventNames.build("Rewarded", "onAdFailedToShow")
                val map3: MutableMap<String, Any?> = mutableMapOf("adId" to this.primary as String)
                map3["error"] = AdErrorMapper.toMap(error)
                d3.eventEmitter.a(b3, map3)
            }
        }
    }

    /**
     * Impression: impressionData is added only when present, so the event may lack that key.
     */
    override fun v(impressionData: ImpressionData?) {
        when (kind) {
            2 -> {
                val d = secondary as YandexAppOpenAdModule
                d.eventNameProvider.javaClass
                val eventName = EventNames.build("AppOpen", "onAdImpression")
                val map: MutableMap<String, Any?> = mutableMapOf("adId" to primary as String)
                if (impressionData != null) {
                    map["impressionData"] = ImpressionDataMapper.toMap(impressionData)
                }
                d.eventEmitter.a(eventName, map)
            }
            5 -> {
                val d2 = secondary as YandexInterstitialAdModule
                d2.eventNameProvider.javaClass
                val b = EventNames.build("Interstitial", "onAdImpression")
                val map2: MutableMap<String, Any?> = mutableMapOf("adId" to primary as String)
                if (impressionData != null) {
                    map2["impressionData"] = ImpressionDataMapper.toMap(impressionData)
                }
                d2.eventEmitter.a(b, map2)
            }
            else -> {
                val d3 = secondary as YandexRewardedAdModule
                d3.eventNameProvider.javaClass
                val b2 = EventNames.build("Rewarded", "onAdImpression")
                val map3: MutableMap<String, Any?> = mutableMapOf("adId" to primary as String)
                if (impressionData != null) {
                    map3["impressionData"] = ImpressionDataMapper.toMap(impressionData)
                }
                d3.eventEmitter.a(b2, map3)
            }
        }
    }

    /**
     * Shown event, with only adId in the payload.
     */
    override fun w() {
        when (kind) {
            2 -> {
                val d = secondary as YandexAppOpenAdModule
                d.eventNameProvider.javaClass
                val eventName = EventNames.build("AppOpen", "onAdShown")
                val map = G0_2.j("adId", primary as String)
                d.eventEmitter.a(eventName, map)
            }
            5 -> {
                val d2 = this.secondary as YandexInterstitialAdModule
                d2.eventNameProvider.javaClass
                val b = EventNames.build("Interstitial", "onAdShown")
                val map = G0_2.j("adId", this.primary as String)
                d2.eventEmitter.a(b, map)
            }
            else -> {
                val d3 = this.secondary as YandexRewardedAdModule
                d3.eventNameProvider.javaClass
                val b2 = EventNames.build("Rewarded", "onAdShown")
                val map2 = G0_2.j("adId", this.primary as String)
                d3.eventEmitter.a(b2, map2)
            }
        }
    }

    /**
     * Forwards the end of the mode to the framework callback through the adapter's wrapper, then
     * updates the delegate. A pending popup show is removed from the decor view, and a new
     * animator replaces fadeAnimator when a context view exists. The app callback is told which
     * mode finished, and the mode is cleared before refreshBackCallback runs.
     */
    override fun onModeDestroyed(mode: Mode) {
        val adapter = this.primary as ModeCallbackAdapter
        (adapter.callback as ActionMode.Callback).onDestroyActionMode(adapter.wrapperFor(mode))
        val delegate = this.secondary as CompatDelegate
        if (delegate.modePopup != null) {
            delegate.window.decorView.removeCallbacks(delegate.showModePopup)
        }
        if (delegate.modeContextView != null) {
            delegate.fadeAnimator?.b()
            val animator = V.b(delegate.modeContextView)
            animator.a(0.0f)
            delegate.fadeAnimator = animator
            animator.d(ModeFadeListener(2, this))
        }
        (delegate.appCallback as CompatCallback).onSupportActionModeFinished(delegate.actionMode)
        // Cleared only after the app callback above has been given the mode that is ending.
        delegate.actionMode = null
        K_2.c(delegate.subDecor)
        delegate.refreshBackCallback()
    }

    /**
     * Prepares the mode through the framework callback with wrapped objects. Each internal menu
     * gets one MenuAdapter, cached in the adapter's menus map, so repeated prepares hand the
     * callback the same wrapper. A menu that is not a MenuModel throws ClassCastException.
     */
    override fun onModePrepare(mode: Mode, menu: Menu): Boolean {
        K_2.c((this.secondary as CompatDelegate).subDecor)
        val adapter = this.primary as ModeCallbackAdapter
        val callback = adapter.callback as ActionMode.Callback
        val wrapper = adapter.wrapperFor(mode)
        val menus = adapter.menus as SmallMap
        var wrappedMenu = menus.get(menu) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuAdapter(adapter.context as Context, menu as MenuModel)
            menus.put(menu, wrappedMenu)
        }
        return callback.onPrepareActionMode(wrapper, wrappedMenu)
    }

    /**
     * Reads one ConstraintSet element. The first id attribute names the set; the parser then walks
     * forward, collecting Constraint, Guideline, Barrier and ConstraintOverride entries with their
     * child sections, until the ConstraintSet end tag or the end of the document. The collection
     * is stored in secondary under the id. Without an id attribute, nothing is parsed or stored.
     */
    fun parseConstraintSet(context: Context, parser: XmlResourceParser) {
        val constraintSet = ConstraintCollection()
        val attributeCount = parser.attributeCount
        for (index in 0 until attributeCount) {
            val attributeName = parser.getAttributeName(index)
            val attributeValue = parser.getAttributeValue(index)
            if (attributeName != null && attributeValue != null && "id" == attributeName) {
                // An id with a slash is looked up by its name part, so @+id/start resolves to the
                // app's id resource named start.
                var identifier = if (attributeValue.contains("/")) {
                    val name = attributeValue.substring(attributeValue.indexOf('/') + 1)
                    context.resources.getIdentifier(name, "id", context.packageName)
                } else {
                    -1
                }
                // Otherwise the first character is dropped and the rest parsed as an integer; for
                // example, x12 gives 12. Non-digits there throw NumberFormatException, which the
                // catches below do not cover. A one-character value is only logged, and the set is
                // stored under -1.
                if (identifier == -1) {
                    if (attributeValue.length > 1) {
                        identifier = attributeValue.substring(1).toInt()
                    } else {
                        Log.e("ConstraintLayoutStates", "error in parsing id")
                    }
                }
                // Parsing starts at the parser's current event, and attributes are read from it
                // above, so the caller must leave the parser on the ConstraintSet start tag.
                try {
                    var eventType = parser.eventType
                    var entry: ConstraintEntry? = null
                    parse@ while (eventType != XmlPullParser.END_DOCUMENT) {
                        when (eventType) {
                            XmlPullParser.START_DOCUMENT -> parser.name
                            // Start tags are matched by exact case. Layout, Motion, PropertySet,
                            // Transform and the custom tags load into the open entry and throw
                            // when no entry is open; the other listed names start a new entry.
                            XmlPullParser.START_TAG -> when (parser.name) {
                                "Layout" -> {
                                    if (entry == null) {
                                        throw RuntimeException(
                                            "XML parser error must be within a Constraint " + parser.lineNumber
                                        )
                                    }
                                    entry.layout.load(context, Xml.asAttributeSet(parser))
                                }
                                "Motion" -> {
                                    if (entry == null) {
                                        throw RuntimeException(
                                            "XML parser error must be within a Constraint " + parser.lineNumber
                                        )
                                    }
                                    entry.motion.load(context, Xml.asAttributeSet(parser))
                                }
                                "ConstraintOverride" -> {
                                    entry = ConstraintCollection.readConstraint(context, Xml.asAttributeSet(parser), true)
                                }
                                "PropertySet" -> {
                                    if (entry == null) {
                                        throw RuntimeException(
                                            "XML parser error must be within a Constraint " + parser.lineNumber
                                        )
                                    }
                                    entry.properties.load(context, Xml.asAttributeSet(parser))
                                }
                                "Transform" -> {
                                    if (entry == null) {
                                        throw RuntimeException(
                                            "XML parser error must be within a Constraint " + parser.lineNumber
                                        )
                                    }
                                    entry.transform.load(context, Xml.asAttributeSet(parser))
                                }
                                "Guideline" -> {
                                    val guideline =
                                        ConstraintCollection.readConstraint(context, Xml.asAttributeSet(parser), false)
                                    guideline.layout.isGuideline = true
                                    entry = guideline
                                }
                                "Barrier" -> {
                                    val barrier =
                                        ConstraintCollection.readConstraint(context, Xml.asAttributeSet(parser), false)
                                    barrier.layout.helperType = 1
                                    entry = barrier
                                }
                                "Constraint" -> {
                                    entry = ConstraintCollection.readConstraint(context, Xml.asAttributeSet(parser), false)
                                }
                                "CustomMethod", "CustomAttribute" -> {
                                    if (entry == null) {
                                        throw RuntimeException(
                                            "XML parser error must be within a Constraint " + parser.lineNumber
                                        )
                                    }
                                    AttributeParser.parse(context, parser, entry.customAttributes)
                                }
                            }
                            // End tags are matched in lower case. Closing a guideline, constraint
                            // or constraintoverride files the open entry by its view ID and clears
                            // it, and the constraintset end tag stops the walk.
                            XmlPullParser.END_TAG -> when (parser.name.lowercase(Locale.ROOT)) {
                                "guideline", "constraint", "constraintoverride" -> {
                                    constraintSet.constraints.put(entry!!.viewId, entry)
                                    entry = null
                                }
                                "constraintset" -> break@parse
                            }
                        }
                        eventType = parser.next()
                    }
                } catch (e: XmlPullParserException) {
                    // XML and I/O errors are printed and end the walk, but the entries gathered so
                    // far are still stored below.
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                (this.secondary as SparseArray<ConstraintCollection>).put(identifier, constraintSet)
                // Returns after the first id attribute, so later attributes are not read.
                return
            }
        }
    }
}
