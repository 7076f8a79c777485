/*
 * Declares the NativeVpnDeviceKey React Native module, which a subclass implements. getPublicJwk
 * and sign are asynchronous: each delivers its result or error through the supplied Promise rather
 * than a return value.
 */
package ru.zalratec.devicekey;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeVpnDeviceKeySpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeVpnDeviceKey";

  public NativeVpnDeviceKeySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @DoNotStrip
  @ReactMethod
  public abstract void getPublicJwk(Promise promise);

  /**
   * The message arrives as a String, and the signature reaches JavaScript only through promise.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void sign(String message, Promise promise);
}
