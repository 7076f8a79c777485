/*
 * React Native TurboModule that reports device and app facts to JavaScript as strings. It returns
 * the model, OS release, app version and build number, SHA-256 hex hashes of the Widevine device
 * ID and of the first signing certificate, and the installer package. Nothing is cached, so every
 * call reads from the platform. Failures give an empty string or null instead of an exception, and
 * API-level checks choose between the current and the deprecated platform call.
 */
package ru.zalratec.deviceinfo

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.MediaDrm
import android.os.Build
import com.facebook.react.bridge.ReactApplicationContext
import java.security.MessageDigest
import java.util.UUID

/**
 * Реализация TurboModule `NativeVpnDeviceInfo` для Android.
 * Возвращает сырые значения устройства и приложения.
 */
class DeviceInfoModule(private val reactContext: ReactApplicationContext) :
  NativeVpnDeviceInfoSpec(reactContext) {

  override fun getName(): String = NAME

  override fun getModel(): String = Build.MODEL ?: ""

  override fun getSystemVersion(): String = Build.VERSION.RELEASE ?: ""

  override fun getAppVersion(): String {
    return packageInfoOrNull()?.versionName ?: ""
  }

  override fun getBuildNumber(): String {
    val info = packageInfoOrNull() ?: return ""
    // From API 28 the long version code is used; older releases fall back to the int versionCode.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.longVersionCode.toString()
    } else {
      @Suppress("DEPRECATION")
      info.versionCode.toString()
    }
  }

  override fun getWidevineIdHash(): String? {
    return try {
      val drm = MediaDrm(WIDEVINE_UUID)
      try {
        val raw = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
        // An empty ID array is reported as null rather than as the hash of no bytes.
        if (raw.isEmpty()) null else sha256Hex(raw)
      } finally {
        @Suppress("DEPRECATION")
        drm.release()
      }
    } catch (t: Throwable) {
      null
    }
  }

  override fun getAppSigningKeySha256(): String? {
    return try {
      val pm = reactContext.packageManager
      val pkg = reactContext.packageName
      // Only the first certificate is hashed. From API 28 it comes from signingInfo's current
      // signers; earlier releases use the deprecated signatures array.
      val signer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
        val signing = info.signingInfo
        val signers = signing?.apkContentsSigners
        signers?.firstOrNull()
      } else {
        @Suppress("DEPRECATION")
        val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        info.signatures?.firstOrNull()
      }
      // A missing signer yields null; the hash covers the certificate's encoded bytes.
      val bytes = signer?.toByteArray() ?: return null
      sha256Hex(bytes)
    } catch (t: Throwable) {
      null
    }
  }

  override fun getInstallerPackageName(): String? {
    val pm = reactContext.packageManager ?: return null
    val pkg = reactContext.packageName ?: return null
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val source = pm.getInstallSourceInfo(pkg)
        source.installingPackageName
      } else {
        @Suppress("DEPRECATION")
        pm.getInstallerPackageName(pkg)
      }
    } catch (t: Throwable) {
      null
    }
  }

  private fun packageInfoOrNull(): PackageInfo? {
    return try {
      val pm = reactContext.packageManager ?: return null
      pm.getPackageInfo(reactContext.packageName, 0)
    } catch (t: Throwable) {
      null
    }
  }

  private fun sha256Hex(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    // Each byte becomes two lowercase hex digits, for example 0x0a gives "0a". The result is
    // therefore always 64 characters.
    return digest.joinToString("") { "%02x".format(it) }
  }

  companion object {
    const val NAME = "NativeVpnDeviceInfo"

    private val WIDEVINE_UUID = UUID(0xEDEF8BA979D64ACEUL.toLong(), 0xA3C827DCD51D21EDUL.toLong())
  }
}
