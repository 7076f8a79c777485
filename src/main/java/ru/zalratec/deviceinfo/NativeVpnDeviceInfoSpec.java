/*
 * Declares the JavaScript-facing contract of the NativeVpnDeviceInfo React Native module, which a
 * concrete subclass must implement. Every getter is a blocking synchronous React method, so
 * JavaScript receives the String return value directly instead of through a Promise. Each getter
 * is also marked KeepMember.
 */
package ru.zalratec.deviceinfo;

import annotations.KeepMember;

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

  @KeepMember
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getAppVersion();

  @KeepMember
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getBuildNumber();

  @KeepMember
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getSystemVersion();

  @KeepMember
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getModel();

  @KeepMember
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getWidevineIdHash();

  @KeepMember
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getAppSigningKeySha256();

  @KeepMember
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getInstallerPackageName();
}
