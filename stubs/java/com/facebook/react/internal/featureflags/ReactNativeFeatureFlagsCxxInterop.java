/*
 * Stand-in for React Native's feature-flag bridge to C++: override keeps the defaults that the app
 * picked for its release level.
 */
package com.facebook.react.internal.featureflags;

public final class ReactNativeFeatureFlagsCxxInterop {
  private static volatile Object defaults;

  private ReactNativeFeatureFlagsCxxInterop() {}

  public static void override(Object flagDefaults) {
    defaults = flagDefaults;
  }

  /** The defaults last passed to override; null before. */
  public static Object getOverride() {
    return defaults;
  }
}
