/*
 * Stand-in for React Native's entry point of the new architecture: the release level whose
 * feature-flag defaults the app applies, and whether the entry point's configuration has been
 * loaded. Its native libraries cannot load on this JVM; load checks that what it needs is in place,
 * as the app sets it up before.
 */
package com.facebook.react.defaults;

import com.facebook.react.common.ReleaseLevel;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop;
import com.facebook.soloader.SoLoader;

public final class DefaultNewArchitectureEntryPoint {
  public static ReleaseLevel releaseLevel = ReleaseLevel.STABLE;

  public static boolean loaded;

  private DefaultNewArchitectureEntryPoint() {}

  public static void load() {
    if (!SoLoader.isInitialized()) throw new IllegalStateException("SoLoader is not initialized");
    if (ReactNativeFeatureFlagsCxxInterop.getOverride() == null || !loaded) {
      throw new IllegalStateException("feature flags are not set up");
    }
  }
}
