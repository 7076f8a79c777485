/*
 * Registers HapticsModule with React Native's TurboModule package mechanism. getModule builds a
 * new module only when the requested name equals HapticsModule.NAME, and the info provider
 * describes that same module under that name.
 */
package ru.zalratec.haptics

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class HapticsPackage : TurboReactPackage() {

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == HapticsModule.NAME) HapticsModule(reactContext) else null
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      // The final true flag marks the module as a TurboModule.
      mapOf(
        HapticsModule.NAME to ReactModuleInfo(
          HapticsModule.NAME,
          HapticsModule::class.java.name,
          false,
          false,
          false,
          true
        )
      )
    }
}
