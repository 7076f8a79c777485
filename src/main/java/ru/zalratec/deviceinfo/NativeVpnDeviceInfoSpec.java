/*
 * Declares the JavaScript-facing contract of the NativeVpnDeviceInfo React Native module, which a
 * concrete subclass must implement. Every getter is a blocking synchronous React method, so
 * JavaScript receives the String return value directly instead of through a Promise. Each getter
 * is also marked DoNotStrip.
 */
package ru.zalratec.deviceinfo;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeVpnDeviceInfoSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this constant, so changing it changes the module name that JavaScript must
   * look up.
   */
  public static final String NAME = "NativeVpnDeviceInfo";

  public NativeVpnDeviceInfoSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getAppVersion();

  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getBuildNumber();

  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getSystemVersion();

  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getModel();

  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getWidevineIdHash();

  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getAppSigningKeySha256();

  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getInstallerPackageName();
}
