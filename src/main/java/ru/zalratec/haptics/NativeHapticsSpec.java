/*
 * Declares the NativeHaptics React Native module with a single asynchronous play method that takes
 * a String type. It has no return value and no Promise, so JavaScript gets no completion or error
 * signal.
 */
package ru.zalratec.haptics;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeHapticsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeHaptics";

  public NativeHapticsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @DoNotStrip
  @ReactMethod
  public abstract void play(String type);
}
