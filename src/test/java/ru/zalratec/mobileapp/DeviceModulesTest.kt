/*
 * The device modules as JavaScript calls them through the started app: key, info, haptics,
 * navigation bar and file sharing, with the device as Android (and the keystore stand-in) has it.
 */
package ru.zalratec.mobileapp

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.MediaDrm
import android.os.Build
import android.os.VibrationEffect
import android.os.VibratorManager
import android.util.Base64
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature as JcaSignature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zalratec.deviceinfo.DeviceInfoModule
import ru.zalratec.devicekey.DeviceKeyModule
import ru.zalratec.haptics.HapticsModule
import ru.zalratec.navbar.NavBarModule
import ru.zalratec.sharefile.ShareFileModule

/**
 * Each test builds its own AppHost, which first resets the app's process-wide fields, so the
 * result of one test never depends on another test that ran before it.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest {

    @Test
    fun theDeviceKeyIsMadeOnceAndSignsAsRawRAndS() {
        val host = AppHost()
        val key = host.module<DeviceKeyModule>("NativeVpnDeviceKey")
        // No key has been asked for yet, and this sign call settles with no value.
        assertNull(host.call { key.sign("header.payload", it) }.value)

        val jwk = JSONObject(host.call { key.getPublicJwk(it) }.value as String)
        assertEquals("EC", jwk.getString("kty"))
        assertEquals("P-256", jwk.getString("crv"))
        // A P-256 coordinate is 32 bytes, and unpadded base64url of 32 bytes takes ceil(32*4/3) =
        // 43 characters.
        assertEquals(43, jwk.getString("x").length)
        assertEquals(43, jwk.getString("y").length)
        // A second call returns the identical JWK text, which shows that the key is made once and
        // then reused.
        assertEquals(jwk.toString(), host.call { key.getPublicJwk(it) }.value)

        val signature = host.call { key.sign("header.payload", it) }.value as String
        // The signature is raw r||s, 2 × 32 = 64 bytes, and unpadded base64url of that is
        // ceil(64*4/3) = 86 characters.
        assertEquals(86, signature.length)
        val raw = Base64.decode(signature, Base64.URL_SAFE or Base64.NO_PADDING)
        val verifier = JcaSignature.getInstance("SHA256withECDSA")
        verifier.initVerify(publicKey(jwk))
        verifier.update("header.payload".toByteArray())
        // The signature verifies against the JWK's point, which proves the module signed exactly
        // the UTF-8 bytes of the input with that key.
        assertTrue(verifier.verify(der(raw)))
    }

    /**
     * Rebuilds the public key from the JWK coordinates. ECPublicKeySpec needs curve parameters
     * along with the point, so they are taken from a P-256 key generated only for that purpose.
     */
    private fun publicKey(jwk: JSONObject): ECPublicKey {
        fun coordinate(name: String) = BigInteger(1, Base64.decode(jwk.getString(name), Base64.URL_SAFE or Base64.NO_PADDING))
        val p256 = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair().public as ECPublicKey
        val spec = ECPublicKeySpec(ECPoint(coordinate("x"), coordinate("y")), p256.params)
        return KeyFactory.getInstance("EC").generatePublic(spec) as ECPublicKey
    }

    /** r||s as the DER sequence that JCA verifies. */
    private fun der(raw: ByteArray): ByteArray {
        // Each half becomes a DER INTEGER: tag 2, a one-byte length, then the two's-complement
        // bytes. BigInteger adds a leading zero when the top bit is set, so 32 bytes starting with
        // 0x80 become 33. At most 33 bytes per integer and 70 for the body keep every length in
        // one byte.
        fun integer(half: ByteArray) = BigInteger(1, half).toByteArray().let { byteArrayOf(2, it.size.toByte()) + it }
        val body = integer(raw.copyOfRange(0, 32)) + integer(raw.copyOfRange(32, 64))
        // 0x30 is the SEQUENCE tag that wraps both integers.
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    @Test
    fun deviceInfoAnswersFromTheManifestBuildAndPackageManager() {
        val host = AppHost()
        val packageManager = shadowOf(host.app.packageManager)
        val certificate = byteArrayOf(1, 2, 3, 4)
        val installed = host.app.packageManager.getPackageInfo(host.app.packageName, 0)
        // The installed package gets a known certificate, so the module's SHA-256 of it can be
        // compared exactly.
        installed.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }
        packageManager.installPackage(installed)
        packageManager.setInstallSourceInfo(host.app.packageName, "com.android.vending", "com.android.vending")
        val info = host.module<DeviceInfoModule>("NativeVpnDeviceInfo")

        // The version and build number are read back from the app's manifest as Robolectric loads
        // it.
        assertEquals("1.0.0", info.getAppVersion())
        assertEquals("1", info.getBuildNumber())
        assertEquals(Build.VERSION.RELEASE, info.getSystemVersion())
        assertEquals(Build.MODEL, info.getModel())
        assertEquals("com.android.vending", info.getInstallerPackageName())
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(sha256(certificate), info.getAppSigningKeySha256())
        val widevine = MediaDrm(UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"))
        // The expected id is hashed in the same way from the same MediaDrm device-unique property.
        val deviceId = sha256(widevine.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID))
        assertEquals(deviceId, info.getWidevineIdHash())
        // It is asked twice to show that the hash stays the same across calls.
        assertEquals(deviceId, info.getWidevineIdHash())
    }

    @Test
    fun hapticsPlayANamedPatternAndNothingForAnUnknownOne() {
        val host = AppHost()
        val haptics = host.module<HapticsModule>("NativeHaptics")
        val vibrator = shadowOf(host.app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

        // An unknown pattern name plays nothing and does not fail.
        haptics.play("whistle")
        assertFalse(vibrator.isVibrating)
        haptics.play("success")
        assertTrue(vibrator.isVibrating)
        // The vibrator here supports no primitives, so success plays a timed waveform: wait 0 ms,
        // vibrate 20, pause 40, vibrate 26.
        assertArrayEquals(longArrayOf(0, 20, 40, 26), vibrator.pattern)
    }

    @Test
    fun hapticsComposePrimitivesWithinTheirScaleWhereTheVibratorHasThem() {
        val host = AppHost()
        val haptics = host.module<HapticsModule>("NativeHaptics")
        val vibrator = shadowOf(host.app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // Once click and thud are supported, success is composed from primitives instead of a
        // waveform.
        vibrator.setSupportedPrimitives(listOf(VibrationEffect.Composition.PRIMITIVE_CLICK, VibrationEffect.Composition.PRIMITIVE_THUD))

        haptics.play("success")
        val clicks = vibrator.primitiveSegmentsInPrimitiveEffects
        // Two clicks at scales 0.8 and 1.0, both within the 0..1 range that primitives take; the
        // second comes 55 ms after the first.
        assertEquals(listOf(0.8f, 1.0f), clicks.map { it.scale })
        assertEquals(listOf(0, 55), clicks.map { it.delay })
    }

    @Test
    fun navBarIconStyleSetsTheLightNavigationBar() {
        val host = AppHost()
        val navBar = host.module<NavBarModule>("NavBar")
        val window = host.activity.window
        // Reads the flag back from the window itself, so the check sees what was applied to the
        // window.
        fun lightBar() = WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars

        // A dark icon style is expected to set the light-navigation-bar flag: dark icons on a
        // light bar.
        navBar.setStyle(JavaOnlyMap(JSONObject("""{"iconStyle": "dark"}""")))
        // Runs the main looper so that any change the module posted has taken effect before it is
        // read.
        host.pump()
        assertTrue(lightBar())
        navBar.setStyle(JavaOnlyMap(JSONObject("""{"iconStyle": "light"}""")))
        host.pump()
        assertFalse(lightBar())
        assertEquals("buttons", host.call { navBar.getNavigationMode(it) }.value)
    }

    @Test
    fun shareOffersAFileThroughTheAppsProvider() {
        val host = AppHost()
        val share = host.module<ShareFileModule>("NativeShareFile")
        // The file lies under filesDir/diagnostics; reading it back through the content URI below
        // shows that the provider serves it.
        val file = File(host.app.filesDir, "diagnostics/diag.log").apply { parentFile!!.mkdirs(); writeText("log") }

        assertEquals(true, host.call { share.share(file.path, "text/plain", it) }.value)
        // share resolves true, and the activity it started is a chooser that wraps the send
        // intent.
        val chooser = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("${host.app.packageName}.sharefile", uri.authority)
        // The read grant lets the chosen app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("log", host.app.contentResolver.openInputStream(uri)!!.reader().readText())

        // A path with no file behind it rejects with the code NO_FILE.
        assertEquals("NO_FILE", host.call { share.share(File(host.app.filesDir, "none").path, "text/plain", it) }.code)
    }
}
