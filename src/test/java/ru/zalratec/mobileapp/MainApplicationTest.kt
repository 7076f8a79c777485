/*
 * The start: Android creates MainApplication, the launcher activity resumes, and the React host
 * serves every module; the activity hands the VPN consent dialog's result to the module.
 */
package ru.zalratec.mobileapp

import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zalratec.singbox.SingboxModule

/**
 * Each test builds a fresh AppHost, so the application objects and the activity are new and the
 * process-wide fields are reset.
 */
@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {

    @Test
    fun theApplicationStartsAndItsHostServesEveryModule() {
        val host = AppHost()

        assertTrue(host.app is MainApplication)
        // These read back the native-library mapping, the feature-flag override and the
        // new-architecture entry point that the application's start set up.
        assertSame(OpenSourceMergedSoMapping.INSTANCE, SoLoader.externalSoMapping)
        assertTrue(ReactNativeFeatureFlagsCxxInterop.getOverride() is ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android)
        assertTrue(DefaultNewArchitectureEntryPoint.loaded)
        // The key set must match exactly, so a package that adds or loses a module fails here.
        assertEquals(
            setOf("ZalraTecSingbox", "NativeVpnDeviceInfo", "NativeVpnDeviceKey", "NativeHaptics", "NavBar", "NativeShareFile"),
            host.host.nativeModules.keys,
        )
        // The resumed launcher activity is the React context's current activity; start needs it to
        // open the consent dialog, as the last test shows.
        assertSame(host.activity, host.host.currentReactContext.currentActivity)
    }

    @Test
    fun theConsentDialogsOkStartsTheTunnel() {
        val host = AppHost()
        val vpn = host.module<SingboxModule>("ZalraTecSingbox")
        val start = PromiseImpl()
        vpn.start("{}", "p", 0.0, 0.0, false, 0.0, 0.0, start)
        // start stays pending while the consent dialog waits for an answer.
        assertFalse(start.isSettled)

        host.answerConsent(ok = true)
        host.settle(start)
        // The resolved value is JSON text whose first field is sessionId.
        assertTrue(start.value.toString().startsWith("{\"sessionId\":"))
        assertTrue(host.call { vpn.stop(it) }.isSettled)
    }

    @Test
    fun cancellingTheConsentDialogRejectsStart() {
        val host = AppHost()
        val vpn = host.module<SingboxModule>("ZalraTecSingbox")
        val start = PromiseImpl()
        vpn.start("{}", "p", 0.0, 0.0, false, 0.0, 0.0, start)

        host.answerConsent(ok = false)
        // Cancelling the dialog settles the pending start as a rejection with
        // VPN_PERMISSION_DENIED.
        assertEquals("VPN_PERMISSION_DENIED", host.settle(start).code)
    }

    @Test
    fun startWithoutAnActivityRejects() {
        val host = AppHost()
        // Once the activity is paused, stopped and destroyed, the context has no current activity,
        // and start rejects with NO_ACTIVITY.
        host.activityController.pause().stop().destroy()

        val start = host.call { host.module<SingboxModule>("ZalraTecSingbox").start("{}", "p", 0.0, 0.0, false, 0.0, 0.0, it) }
        assertEquals("NO_ACTIVITY", start.code)
    }
}
