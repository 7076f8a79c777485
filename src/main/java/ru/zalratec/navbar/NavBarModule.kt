/*
 * Exposes a React Native module named "NavBar" with two methods. setStyle reads an optional
 * iconStyle from the JS map and then, on the UI thread, picks one of four controller classes by
 * SDK level and passes it whether the style is "dark". getNavigationMode reads a system integer
 * resource and always resolves its promise with "buttons", "gesture" or "unknown", never
 * rejecting.
 */
package ru.zalratec.navbar

import android.content.res.Resources
import android.os.Build
import androidx.core.view.H0_2
import androidx.core.view.I0_2
import androidx.core.view.K0_2
import androidx.core.view.L0_2
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import compat.DecorViewHandle

/**
 * Управление нативной навигационной панелью.
 */
@Suppress("DEPRECATION")
class NavBarModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "NavBar"

  @ReactMethod
  fun setStyle(style: ReadableMap) {
    // A missing key or a null value gives null, which never equals "dark", so the flag passed
    // later is false.
    val iconStyle = if (style.hasKey("iconStyle") && !style.isNull("iconStyle")) style.getString("iconStyle") else null
    UiThreadUtil.runOnUiThread {
      // With no current activity or window the call ends silently; JS gets no error because the
      // method returns nothing.
      val activity = reactApplicationContext.currentActivity ?: return@runOnUiThread
      val window = activity.window ?: return@runOnUiThread
      val insetsController = DecorViewHandle(window.decorView)
      // Branches are checked from the newest SDK down and the first match wins: API 33 gets K0_2
      // (R is 30, VANILLA_ICE_CREAM is 35), API 28 gets I0_2, and anything below O (26) gets H0_2.
      val controller = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> L0_2(window, insetsController)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> K0_2(window, insetsController)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> I0_2(window, insetsController)
        else -> H0_2(window, insetsController)
      }
      // The argument is true only for exactly "dark"; "light", "Dark" or null all give false.
      controller.H(iconStyle == "dark")
    }
  }

  /**
   * Тип навигации по системному ресурсу `config_navBarInteractionMode`:
   * `0 (THREE_BUTTON)` + `1 (TWO_BUTTON)` — кнопки
   * `2 (GESTURE)` — жестовая шторка
   * Ошибка / неизвестное — `unknown`.
   */
  @ReactMethod
  fun getNavigationMode(promise: Promise) {
    try {
      val resId = Resources.getSystem().getIdentifier("config_navBarInteractionMode", "integer", "android")
      // getIdentifier answers 0 when no such resource exists, so devices without it report
      // "unknown" instead of throwing on the lookup.
      if (resId == 0) {
        promise.resolve("unknown")
      } else {
        when (Resources.getSystem().getInteger(resId)) {
          0, 1 -> promise.resolve("buttons")
          2 -> promise.resolve("gesture")
          else -> promise.resolve("unknown")
        }
      }
    } catch (e: Throwable) {
      // Any failure, including on getInteger, still resolves rather than rejects, so callers never
      // need a catch.
      promise.resolve("unknown")
    }
  }
}
