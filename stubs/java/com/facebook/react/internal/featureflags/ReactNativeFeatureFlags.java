/*
 * Stand-in for React Native's feature-flag registry, which holds the flags accessor.
 */
package com.facebook.react.internal.featureflags;

public final class ReactNativeFeatureFlags {
  public static final ReactNativeFeatureFlagsAccessor accessor =
      new ReactNativeFeatureFlagsAccessor() {};

  private ReactNativeFeatureFlags() {}
}
