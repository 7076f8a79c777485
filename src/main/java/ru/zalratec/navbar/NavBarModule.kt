/*
 * Exposes a React Native module named "NavBar" with two methods. setStyle reads an optional
 * iconStyle from the JS map and then, on the UI thread, tells the window's insets controller
 * whether the style is "dark", which makes the navigation bar light. getNavigationMode reads a
 * system integer resource and always resolves its promise with "buttons", "gesture" or
 * "unknown", never rejecting.
 */
package ru.zalratec.navbar

import android.content.res.Resources
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil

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
      // androidx picks the implementation for the SDK level behind this one controller.
      val controller = WindowInsetsControllerCompat(window, window.decorView)
      // The argument is true only for exactly "dark"; "light", "Dark" or null all give false.
      controller.isAppearanceLightNavigationBars = iconStyle == "dark"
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
