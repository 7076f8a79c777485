/*
 * Stand-in for React Native's ReactPackage: what a package contributes to the React host, its
 * native modules and view managers.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

  List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext);

  /** The module with this name, for packages that make modules by name; none by default. */
  default NativeModule getModule(String name, ReactApplicationContext reactContext) {
    return null;
  }
}
