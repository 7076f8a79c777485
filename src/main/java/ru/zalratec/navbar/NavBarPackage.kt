/*
 * Registers the NavBar module with React Native: each call to createNativeModules builds a fresh
 * NavBarModule for the given context, no view managers are supplied, and the name-based lookup is
 * overridden to always answer null.
 */
package ru.zalratec.navbar

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class NavBarPackage : ReactPackage {
  /** Runs the default lookup but always answers `null`. */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    super.getModule(name, reactContext)
    return null
  }

  /**
   * A new module instance is created on every call, bound to the context passed in.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(NavBarModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
