/*
 * Stand-in for React Native's React host: it owns one ReactApplicationContext for the application,
 * makes the native modules of every package on it, and tells it about the activity.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactHost {
  private final ReactApplicationContext context;
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();

  public ReactHost(Application application, List<ReactPackage> packages) {
    context = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        modules.put(module.getName(), module);
      }
    }
  }

  public ReactApplicationContext getCurrentReactContext() {
    return context;
  }

  /** The registered modules by the name JavaScript uses. */
  public Map<String, NativeModule> getNativeModules() {
    return Collections.unmodifiableMap(modules);
  }

  public void onHostResume(Activity activity) {
    context.onHostResume(activity);
  }

  public void onHostPause(Activity activity) {
    context.onHostPause();
  }

  public void onHostDestroy(Activity activity) {
    context.onHostDestroy();
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    context.onActivityResult(activity, requestCode, resultCode, data);
  }
}
