/*
 * Combines unrelated helpers: a remote call that requests the app set ID, load-observer callbacks
 * that do nothing, and recovery for native libraries missing from unpacked directories. A member
 * method loads a library by path around checks of the global hook array, and the companion
 * flattens ad info into plain maps. Nothing here keeps state between calls.
 */
package app.ads

import android.os.Parcel
import android.util.Log
import app.appset.AppSetClient
import app.appset.AppSetIdCallback
import app.appset.AppSetServiceProxy
import app.gms.calls.RemoteCall
import app.hooks.Hook
import app.hooks.Hooks
import app.loading.LibraryEntry
import app.loading.LoadObserver
import app.parcel.ParcelHeaders
import app.recovery.SoRecovery
import app.tasks.CompletionSource
import com.facebook.soloader.G_2
import com.facebook.soloader.b_2
import com.facebook.soloader.y_2
import com.facebook.soloader.z_2
import com.yandex.mobile.ads.common.AdInfo
import com.yandex.mobile.ads.common.Creative
import java.io.File

class NativeLibraryHelper : RemoteCall, LoadObserver, SoRecovery {
    constructor(ignored: Any?)

    constructor() {
        LinkedHashSet<Any?>(20)
    }

    constructor(ignored: Int)

    /**
     * The hook array is checked before loading, after a failed load and after a successful one, so
     * a load error is rethrown unchanged only when no hook is registered; System.load needs an
     * absolute path.
     */
    fun loadLibrary(flag: Int, soName: String) {
        val hooks = Hooks.hooks
        // Any registered hook ends the load with a NullPointerException.
        val st = hooks.get() as Array<Hook>?
        if (st != null && st.isNotEmpty()) {
            throw NullPointerException()
        }
        try {
            System.load(soName)
        } catch (e: Throwable) {
            val st1 = Hooks.hooks.get() as Array<Hook>?
            if (st1 != null && st1.isNotEmpty()) {
                throw NullPointerException()
            }
            throw e
        }
        val st2 = hooks.get() as Array<Hook>?
        if (st2 != null && st2.isNotEmpty()) {
            throw NullPointerException()
        }
    }

    // Sends a request to the app set service; the reply goes to the callback.
    override fun accept(client: Any?, source: Any?) {
        val appSetClient = client as AppSetClient
        val completion = source as CompletionSource?
        val service = appSetClient.q() as AppSetServiceProxy
        val callback = AppSetIdCallback(completion)
        val data = Parcel.obtain()
        data.writeInterfaceToken("com.google.android.gms.appset.internal.IAppSetService")
        // Request parameters: a presence flag followed by an empty object.
        data.writeInt(1)
        ParcelHeaders.finish(data, ParcelHeaders.begin(data, 20293))
        // Parcel fields are read back in write order, so token, flag, object and binder must stay
        // in this sequence.
        data.writeStrongBinder(callback)
        val reply = Parcel.obtain()
        try {
            // Code 1 with flags 0 blocks until the service replies; readException rethrows any
            // exception the service wrote back.
            service.remote.transact(1, data, reply, 0)
            reply.readException()
        } finally {
            // Both parcels are recycled even when the call throws.
            data.recycle()
            reply.recycle()
        }
    }

    override fun onClosed(entry: LibraryEntry?, finished: Boolean) {}

    override fun onOpened(entry: LibraryEntry?): Boolean {
        return false
    }

    /**
     * Handles only y_2 errors. In each G_2 source that is not a b_2, the first entry of f() with
     * no file named c under a triggers d(2) and ends that source's scan, while later sources are
     * still checked. Any exception returns false at once; true needs at least one missing file.
     */
    override fun recover(e: UnsatisfiedLinkError?, soSources: Array<z_2?>): Boolean {
        if (e !is y_2) {
            return false
        }
        Log.e("SoLoader", "Checking /data/data missing libraries.")
        var foundFresh = false
        for (soSource in soSources) {
            if (soSource is G_2 && soSource !is b_2) {
                val de = soSource
                try {
                    for (entry in de.f()) {
                        val soFile = File(de.a, entry.c)
                        if (!soFile.exists()) {
                            Log.e(
                                "SoLoader",
                                "Missing " + entry.c + " from " + de.b() + ", will force prepare."
                            )
                            de.d(2)
                            foundFresh = true
                            break
                        }
                    }
                } catch (ex: Exception) {
                    Log.e(
                        "SoLoader",
                        "Encountered an exception while recovering from /data/data failure ",
                        ex
                    )
                    return false
                }
            }
        }
        if (foundFresh) {
            Log.e("SoLoader", "Successfully recovered from /data/data disk failure.")
            return true
        }
        Log.e(
            "SoLoader",
            "No libraries missing from unpacking so paths while recovering /data/data failure"
        )
        return false
    }

    companion object {
        @JvmField
        var instance: NativeLibraryHelper? = null

        @JvmStatic
        fun adInfoToMap(adInfo: AdInfo): Map<String, Any?> {
            // Each creative becomes a four-key map whose null IDs stay null; two creatives give a
            // two-element list under creatives.
            val creatives = adInfo.getCreatives()
                .map { creative: Creative ->
                    mapOf<String, String?>(
                        "creativeId" to creative.getCreativeId(),
                        "campaignId" to creative.getCampaignId(),
                        "placeId" to creative.getPlaceId(),
                        "offerId" to creative.getOfferId()
                    )
                }
            return mapOf<String, Any?>(
                "adUnitId" to adInfo.getAdUnitId(),
                "extraData" to adInfo.getExtraData(),
                "partnerText" to adInfo.getPartnerText(),
                "creatives" to creatives
            )
        }
    }
}
