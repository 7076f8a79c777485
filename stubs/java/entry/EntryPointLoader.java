/*
 * Stand-in for React Native's entry point of the new architecture. Its native libraries cannot load
 * on this JVM; load checks that what it needs is in place, as the app sets it up before.
 */
package entry;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop;
import com.facebook.soloader.SoLoader;

public final class EntryPointLoader {
  private EntryPointLoader() {}

  public static void load() {
    if (!SoLoader.a) throw new IllegalStateException("SoLoader is not initialized");
    if (ReactNativeFeatureFlagsCxxInterop.getOverride() == null || !EntryPointConfig.loaded) {
      throw new IllegalStateException("feature flags are not set up");
    }
  }
}
