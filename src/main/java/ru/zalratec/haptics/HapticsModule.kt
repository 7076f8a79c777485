/*
 * Turns a haptic type name sent from JavaScript into vibrator output by trying four layers in
 * order. On API 30+ it tries composed primitives, then predefined effects on API 29+. Then it
 * calls view performHapticFeedback for tap, selection and longPress, and last it plays legacy
 * waveforms. A layer ends the call by returning only when it has started an effect. The
 * performHapticFeedback layer does not end the call, so the waveform layer also plays for those
 * three types. Device capabilities are read once into a lazily built Caps that every layer shares.
 * Every effect goes through vibrateSafe and vibrate, which pick usage attributes by API level and
 * by whether the effect counts as UI feedback.
 */
package ru.zalratec.haptics

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext

/**
 * reactContext is used both for system vibrator services and for finding the current activity's
 * window.
 */
class HapticsModule(private val reactContext: ReactApplicationContext) :
  NativeHapticsSpec(reactContext) {

  /**
   * This name is returned by getName and is the only name HapticsPackage creates a module for.
   */
  companion object { const val NAME = "NativeHaptics" }

  /**
   * Constant names are in lower camel case because play passes the raw JavaScript string to
   * valueOf, which matches case-sensitively, so "Tap" would not match tap.
   */
  enum class HType {
    selection, tick, tap, longPress, impactLight, impactMedium, impactHeavy,
    success, warning, error, doubleTap, tripleTap
  }

  override fun getName(): String = NAME

  /**
   * Unknown or mistyped names make valueOf throw; the throwable is caught and the call returns
   * without vibrating.
   */
  override fun play(type: String) {
    val t = try {
      HType.valueOf(type)
    } catch (_: Throwable) {
      return
    }
    playInternal(t)
  }

  // Возможности вибратора считаются один раз, при первом обращении
  private val caps: Caps by lazy { capsOf(this) }

  /**
   * All five flags are false when no Vibrator could be obtained.
   */
  data class Caps(
    val hasVibrator: Boolean,
    val ampCtrl: Boolean,       // SDK >= 26 && hasAmplitudeControl
    val tickOk: Boolean,        // SDK >= 30 && primitive TICK
    val clickOk: Boolean,       // SDK >= 30 && primitive CLICK
    val thudOk: Boolean         // SDK >= 30 && primitive THUD
  )

  private fun playInternal(type: HType) {
    // 1) Идеальный путь: PRIMITIVES
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Each branch needs specific primitives; for example, warning needs both THUD and TICK, and
      // if either is missing it falls to the predefined layer, which has no warning case, so the
      // legacy waveform plays.
      when (type) {
        HType.tick -> {
          if (caps.tickOk) {
            compose(
              true,
              Triple(VibrationEffect.Composition.PRIMITIVE_TICK, 1.0f, 0)
            )
            return
          }
          // fallback дальше
        }
        HType.tap, HType.selection -> {
          if (caps.clickOk) {
            compose(
              true,
              Triple(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.0f, 0)
            )
            return
          }
          // fallback дальше
        }
        // The third value of each Triple is the delay in milliseconds before that primitive
        // starts, so the second click starts 55 ms after the first.
        HType.success -> {
          if (caps.clickOk) {
            compose(
              true,
              Triple(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.8f, 0),
              Triple(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.3f, 55)
            )
            return
          }
        }
        HType.warning -> {
          if (caps.thudOk && caps.tickOk) {
            compose(
              true,
              Triple(VibrationEffect.Composition.PRIMITIVE_THUD, 1.1f, 0),
              Triple(VibrationEffect.Composition.PRIMITIVE_TICK, 1.0f, 70)
            )
            return
          }
        }
        HType.error -> {
          if (caps.thudOk) {
            compose(
              true,
              Triple(VibrationEffect.Composition.PRIMITIVE_THUD, 1.3f, 0),
              Triple(VibrationEffect.Composition.PRIMITIVE_THUD, 1.3f, 60)
            )
            return
          }
        }
        HType.longPress -> {
          if (caps.thudOk) {
            compose(
              true,
              Triple(VibrationEffect.Composition.PRIMITIVE_THUD, 1.0f, 0)
            )
            return
          }
        }
        HType.doubleTap -> {
          if (caps.tickOk) {
            compose(
              true,
              Triple(VibrationEffect.Composition.PRIMITIVE_TICK, 1.0f, 0),
              Triple(VibrationEffect.Composition.PRIMITIVE_TICK, 1.0f, 35)
            )
            return
          }
        }
        HType.tripleTap -> {
          if (caps.tickOk) {
            compose(
              true,
              Triple(VibrationEffect.Composition.PRIMITIVE_TICK, 1.0f, 0),
              Triple(VibrationEffect.Composition.PRIMITIVE_TICK, 1.0f, 35),
              Triple(VibrationEffect.Composition.PRIMITIVE_TICK, 1.0f, 35)
            )
            return
          }
        }
        HType.impactHeavy -> {
          if (caps.thudOk) {
            compose(
              true,
              Triple(VibrationEffect.Composition.PRIMITIVE_THUD, 1.0f, 0)
            )
            return
          }
          // если THUD нет — попробуем predefined HEAVY ниже
        }
        else -> Unit
      }
    }

    // 2) Следующий слой: PREDEFINED (API 29+)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Only tick, tap, selection, longPress and impactHeavy have predefined effects;
      // tryPredefined returns true once the effect is created, since vibrateSafe swallows playback
      // errors.
      when (type) {
        HType.tick -> if (tryPredefined(VibrationEffect.EFFECT_TICK, isUi = true)) return
        HType.tap -> if (tryPredefined(VibrationEffect.EFFECT_CLICK, isUi = true)) return
        HType.selection -> if (tryPredefined(VibrationEffect.EFFECT_CLICK, isUi = true)) return
        HType.longPress -> if (tryPredefined(VibrationEffect.EFFECT_HEAVY_CLICK, isUi = true)) return
        HType.impactHeavy -> if (tryPredefined(VibrationEffect.EFFECT_HEAVY_CLICK, isUi = true)) return
        else -> Unit
      }
    }

    // 3) Fallback: performHapticFeedback (для “мгновенных” UI-действий),
    // результат не проверяется — паттерн ниже играет в любом случае
    when (type) {
      HType.tap -> {
        // Виртуальная клавиатура — хороший “натив” для tap-like
        uiFallback(HapticFeedbackConstants.KEYBOARD_TAP)
      }
      HType.selection -> {
        uiFallback(HapticFeedbackConstants.KEYBOARD_TAP)
      }
      HType.longPress -> {
        uiFallback(HapticFeedbackConstants.LONG_PRESS)
      }
      else -> Unit
    }

    // 4) Legacy fallback паттерны (когда нет primitives/predefined)
    fallbackOld(type)
  }

  /**
   * Timings alternate wait and on segments, starting with a 0 ms wait, and the amplitude array
   * uses 0 for the wait segments. For tap, the pattern is 14 ms at 160, an 18 ms gap, then 14 ms
   * at 140.
   */
  private fun fallbackOld(type: HType) {
    // This when covers every HType, so a new constant needs a pattern here too.
    when (type) {
      HType.tick -> fallbackWave(longArrayOf(0, 18), intArrayOf(0, 110))
      HType.tap -> fallbackWave(longArrayOf(0, 14, 18, 14), intArrayOf(0, 160, 0, 140))
      HType.selection -> fallbackWave(longArrayOf(0, 26), intArrayOf(0, 130))
      HType.longPress -> fallbackWave(longArrayOf(0, 55), intArrayOf(0, 200))

      HType.impactLight -> fallbackWave(longArrayOf(0, 22), intArrayOf(0, 140))
      HType.impactMedium -> fallbackWave(longArrayOf(0, 18, 22, 18), intArrayOf(0, 180, 0, 170))
      HType.impactHeavy -> fallbackWave(longArrayOf(0, 34, 18, 20), intArrayOf(0, 240, 0, 200))

      HType.doubleTap -> fallbackWave(longArrayOf(0, 16, 26, 16), intArrayOf(0, 150, 0, 150))
      HType.tripleTap -> fallbackWave(longArrayOf(0, 16, 26, 16, 26, 16), intArrayOf(0, 150, 0, 150, 0, 150))

      HType.success -> fallbackWave(longArrayOf(0, 18, 40, 26), intArrayOf(0, 160, 0, 220))
      HType.warning -> fallbackWave(longArrayOf(0, 34, 32, 14), intArrayOf(0, 220, 0, 130))
      HType.error -> fallbackWave(longArrayOf(0, 28, 35, 28), intArrayOf(0, 230, 0, 230))
    }
  }

  // ---------------- capabilities ----------------

  private fun capsOf(module: HapticsModule): Caps {
    val v = module.vibrator() ?: return Caps(false, false, false, false, false)
    val has = v.hasVibrator()
    val amp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && v.hasAmplitudeControl()

    // Each primitive is checked separately, so a device can support TICK but not THUD.
    val tick = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && v.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_TICK)
    val click = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && v.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK)
    val thud = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && v.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_THUD)

    return Caps(has, amp, tick, click, thud)
  }

  // ---------------- composition & waves ----------------

  // items: (VibrationEffect.Composition.PRIMITIVE_*, scale 0.2f..1.0f, delay ms)
  private fun compose(isUi: Boolean, vararg items: Triple<Int, Float, Int>): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
    val b = VibrationEffect.startComposition()
    for ((primitiveId, scale, delay) in items) {
      // Scales outside 0.2..1.0, the most addPrimitive takes, are clamped, e.g. 0.1f becomes 0.2f
      // and 1.3f becomes 1.0f.
      b.addPrimitive(primitiveId, scale.coerceIn(0.2f, 1.0f), delay)
    }
    vibrateSafe(b.compose(), isUi = isUi)
    return true
  }

  private fun oneShot(durationMs: Long, amp: Int?, isUi: Boolean) {
    // Durations are raised to at least 20 ms; a null amplitude becomes 160, and the value is
    // clamped to 1..255, so oneShot(5, 300) plays 20 ms at 255.
    val d = durationMs.coerceAtLeast(20L)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val a = if (caps.ampCtrl) (amp ?: 160).coerceIn(1, 255) else VibrationEffect.DEFAULT_AMPLITUDE
      vibrateSafe(VibrationEffect.createOneShot(d, a), isUi = isUi)
    } else {
      @Suppress("DEPRECATION")
      vibrator()?.vibrate(d)
    }
  }

  /**
   * Legacy patterns always use UI usage, and their amplitudes are dropped when the device lacks
   * amplitude control.
   */
  private fun fallbackWave(timings: LongArray, amps: IntArray? = null) {
    wave(timings, if (caps.ampCtrl) amps else null, isUi = true)
  }

  private fun wave(timings: LongArray, amps: IntArray?, isUi: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Zero entries stay zero so that the leading wait remains instant, while other segments are
      // raised to 20 ms; for example, [0, 14, 18, 14] becomes [0, 20, 20, 20]. Below API 26, the
      // unadjusted timings are used.
      val safeTimings = timings.map { t -> (if (t == 0L) 0L else t.coerceAtLeast(20L)) }.toLongArray()
      val effect = if (amps != null && caps.ampCtrl) {
        // A repeat index of -1 plays the pattern once.
        VibrationEffect.createWaveform(safeTimings, amps, -1)
      } else {
        VibrationEffect.createWaveform(safeTimings, -1)
      }
      vibrateSafe(effect, isUi = isUi)
    } else {
      @Suppress("DEPRECATION")
      vibrator()?.vibrate(timings, -1)
    }
  }

  // ---------------- UI fallback (performHapticFeedback) ----------------

  private fun uiFallback(feedbackConst: Int): Boolean {
    // With no current activity or window, this returns false and nothing plays from this layer.
    val view = rootView() ?: return false
    return try {
      // Игнорируем настройку haptic feedback у самого View
      view.performHapticFeedback(feedbackConst, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING)
    } catch (_: Throwable) {
      // If the flagged call throws, the same feedback is retried without the flag.
      view.performHapticFeedback(feedbackConst)
    }
  }

  private fun rootView(): View? {
    val activity = reactContext.currentActivity ?: return null
    return activity.window?.decorView
  }

  // ---------------- predefined ----------------

  private fun tryPredefined(predefinedId: Int, isUi: Boolean): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
    return try {
      val effect = VibrationEffect.createPredefined(predefinedId)
      vibrateSafe(effect, isUi)
      true
    } catch (_: Throwable) {
      false
    }
  }

  // ---------------- core vibrate ----------------

  private fun vibrate(effect: VibrationEffect, isUi: Boolean) {
    // hasVibrator comes from the cached caps, while the Vibrator itself is fetched again on each
    // call.
    val v = vibrator() ?: return
    if (!caps.hasVibrator) return

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // From API 33, VibrationAttributes set touch or notification usage; older versions pass
      // AudioAttributes with sonification or notification usage instead.
      val usage = if (isUi) VibrationAttributes.USAGE_TOUCH else VibrationAttributes.USAGE_NOTIFICATION
      val attrs = VibrationAttributes.Builder().setUsage(usage).build()
      v.vibrate(effect, attrs)
    } else {
      val usage = if (isUi) AudioAttributes.USAGE_ASSISTANCE_SONIFICATION else AudioAttributes.USAGE_NOTIFICATION
      val attrs = AudioAttributes.Builder()
        .setUsage(usage)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

      @Suppress("DEPRECATION")
      v.vibrate(effect, attrs)
    }
  }

  /**
   * If vibrate throws, a 40 ms one-shot at default amplitude is sent straight to the vibrator,
   * skipping the caps check and attributes; a second failure is swallowed.
   */
  private fun vibrateSafe(effect: VibrationEffect, isUi: Boolean) {
    try {
      vibrate(effect, isUi = isUi)
    } catch (_: Throwable) {
      // Последний рубеж: чтобы UI не падал
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          vibrator()?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
          @Suppress("DEPRECATION")
          vibrator()?.vibrate(40)
        }
      } catch (_: Throwable) {}
    }
  }

  // ---------------- vibrator ----------------

  private fun vibrator(): Vibrator? {
    // From API 31, the default vibrator comes from VibratorManager; earlier versions use the
    // deprecated VIBRATOR_SERVICE.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val vm = reactContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
      vm.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      reactContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
  }
}
