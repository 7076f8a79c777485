/*
 * Declares the NativeShareFile React Native module, which a subclass implements. Its share method
 * receives a file URI and a MIME type as strings and reports its outcome only through the supplied
 * Promise.
 */
package ru.zalratec.sharefile;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeShareFileSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeShareFile";

  public NativeShareFileSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @DoNotStrip
  @ReactMethod
  public abstract void share(String fileUri, String mimeType, Promise promise);
}
