package ru.zalratec.deviceinfo

import E1.c_2
import a2.a_2
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo

/**
 * Пакет-провайдер TurboModule `NativeVpnDeviceInfo`.
 */
class DeviceInfoPackage : c_2() {
  /**
   * Only this one module name is served; any other name gets null.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == DeviceInfoModule.NAME) DeviceInfoModule(reactContext) else null

  override fun getReactModuleInfoProvider(): a_2 =
    a_2 {
      // The name here must match the one getModule accepts; it is declared a TurboModule with no
      // eager init.
      mapOf(
        Pair(
          DeviceInfoModule.NAME,
          ReactModuleInfo(
            DeviceInfoModule.NAME,
            DeviceInfoModule::class.java.name,
            false, // canOverrideExistingModule
            false, // needsEagerInit
            false, // isCxxModule
            true, // isTurboModule
          ),
        ),
      )
    }
}
