/*
 * Registers DeviceKeyModule with React Native. getModule creates it only for the name
 * NativeVpnDeviceKey and returns null otherwise. The info provider lists that name as a
 * TurboModule that is neither eagerly initialised, C++-based nor allowed to override an existing
 * module.
 */
package ru.zalratec.devicekey

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Пакет-провайдер TurboModule `NativeVpnDeviceKey`.
 */
class DeviceKeyPackage : TurboReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == DeviceKeyModule.NAME) DeviceKeyModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      // The map holds exactly one entry, keyed by the same name getModule checks, so the two must
      // stay in step.
      mapOf(
        Pair(
          DeviceKeyModule.NAME,
          ReactModuleInfo(
            DeviceKeyModule.NAME,
            DeviceKeyModule::class.java.name,
            false, // canOverrideExistingModule
            false, // needsEagerInit
            false, // isCxxModule
            true, // isTurboModule
          ),
        ),
      )
    }
}
