/*
 * React Native TurboModule that keeps one P-256 signing key pair in Android Keystore under a fixed
 * alias. JavaScript sees only the public JWK and ECDSA signatures. getPublicJwk creates the pair
 * on first use, preferring StrongBox on API 28+. sign only uses an existing entry, so it resolves
 * null until a public key has been requested once. Every failure resolves the promise with null
 * rather than rejecting it.
 */
package ru.zalratec.devicekey

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.json.JSONObject
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * Реализация TurboModule `NativeVpnDeviceKey` для Android.
 *
 * Ключ DPoP живёт в Android Keystore под фиксированным alias и не извлекается.
 * JS видит только публичный JWK и подпись ECDSA в виде r||s.
 */
class DeviceKeyModule(reactContext: ReactApplicationContext) :
  NativeVpnDeviceKeySpec(reactContext) {

  override fun getName(): String = NAME

  override fun getPublicJwk(promise: Promise) {
    try {
      val key = loadOrCreatePublicKey()
      val pub = key as? ECPublicKey ?: run {
        promise.resolve(null)
        return
      }
      val point = pub.w
      val jwk = JSONObject()
        .put("kty", "EC")
        .put("crv", "P-256")
        .put("x", b64url(toFixed32(point.affineX)))
        .put("y", b64url(toFixed32(point.affineY)))
      promise.resolve(jwk.toString())
    } catch (t: Throwable) {
      promise.resolve(null)
    }
  }

  override fun sign(signingInput: String, promise: Promise) {
    try {
      val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
      // No entry under the alias means no key has been generated yet; signing never creates one.
      val entry = keyStore.getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry ?: run {
        promise.resolve(null)
        return
      }
      val sig = Signature.getInstance("SHA256withECDSA")
      sig.initSign(entry.privateKey)
      sig.update(signingInput.toByteArray(Charsets.UTF_8))
      // The provider returns a DER-encoded signature, which is converted to the 64-byte r||s form.
      val derSig = sig.sign()
      val raw = derToRawSignature(derSig)
      promise.resolve(b64url(raw))
    } catch (t: Throwable) {
      promise.resolve(null)
    }
  }

  private fun loadOrCreatePublicKey(): PublicKey {
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    (keyStore.getCertificate(ALIAS))?.let { return it.publicKey }

    // Пытаемся создать StrongBox-ключ (best-effort): API 28+, не валит если
    // устройство/прошивка это не поддерживает.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        return generate(true).public
      } catch (_: Throwable) {
        // StrongBox недоступен — падаем на обычный AndroidKeyStore ниже.
      }
    }
    return generate(false).public
  }

  private fun generate(strongBox: Boolean): KeyPair {
    val builder = KeyGenParameterSpec.Builder(
      ALIAS,
      KeyProperties.PURPOSE_SIGN,
    )
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
    // StrongBox is requested only on API 28+. If the device lacks it, generation throws and the
    // caller retries without it.
    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      builder.setIsStrongBoxBacked(true)
    }
    val spec = builder.build()
    val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
    generator.initialize(spec)
    return generator.generateKeyPair()
  }

  /**
   * BigInteger.toByteArray is signed big-endian. A value with its top bit set gains a leading
   * zero, giving 33 bytes, and that zero is dropped. A 31-byte value is left-padded with one zero
   * byte.
   */
  private fun toFixed32(value: BigInteger): ByteArray {
    val raw = value.toByteArray()
    val out = ByteArray(32)
    when {
      raw.size == 32 -> return raw
      raw.size > 32 -> System.arraycopy(raw, raw.size - 32, out, 0, 32) // срезаем ведущий знак
      else -> System.arraycopy(raw, 0, out, 32 - raw.size, raw.size)
    }
    return out
  }

  // ECDSA-подпись из DER переводится в фиксированные 64 байта
  // (r||s, big-endian по 32 байта).
  private fun derToRawSignature(der: ByteArray): ByteArray {
    // SEQUENCE(0x30) [len] INTEGER(0x02) rlen r INTEGER(0x02) slen s
    var i = 0
    fun fail(message: String): Nothing = throw IllegalArgumentException(message)
    if (der[i++] != 0x30.toByte()) fail("not a DER sequence")
    var seqLen = der[i++].toInt() and 0xFF
    // A first length byte of 0x81 means the real length is in the next byte.
    if (seqLen == 0x81) seqLen = der[i++].toInt() and 0xFF
    if (der[i++] != 0x02.toByte()) fail("no r integer")
    val rLen = der[i++].toInt() and 0xFF
    val rStart = i; i += rLen
    if (der[i++] != 0x02.toByte()) fail("no s integer")
    val sLen = der[i++].toInt() and 0xFF
    val sStart = i; i += sLen
    // The integers are read as unsigned, so any DER sign byte is ignored. toFixed32 then pads or
    // trims each one to 32 bytes.
    val r = toFixed32(java.math.BigInteger(1, der.copyOfRange(rStart, rStart + rLen)))
    val s = toFixed32(java.math.BigInteger(1, der.copyOfRange(sStart, sStart + sLen)))
    return r + s
  }

  private fun b64url(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

  companion object {
    const val NAME = "NativeVpnDeviceKey"

    private const val ALIAS = "vpmir.dpop.v1"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
  }
}
