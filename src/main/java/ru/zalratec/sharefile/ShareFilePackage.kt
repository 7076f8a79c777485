/*
 * Registers the file-sharing TurboModule with React Native. getModule creates a new
 * ShareFileModule for its name, and the info provider describes that module as a lazily created
 * TurboModule that replaces no existing module.
 */
package ru.zalratec.sharefile

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Пакет-провайдер TurboModule `NativeShareFile`.
 */
class ShareFilePackage : TurboReactPackage() {
  /**
   * Only this one module name is served; any other name gets null.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == ShareFileModule.NAME) ShareFileModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      // The map is keyed by the same module name that getModule answers to, so the info and the
      // module it describes stay paired.
      mapOf(
        Pair(
          ShareFileModule.NAME,
          ReactModuleInfo(
            ShareFileModule.NAME,
            ShareFileModule::class.java.name,
            false, // canOverrideExistingModule
            false, // needsEagerInit
            false, // isCxxModule
            true, // isTurboModule
          ),
        ),
      )
    }
}
