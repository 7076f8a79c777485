/*
 * Stand-in for React Native's accessor of the feature flags, which the app only checks is present.
 */
package com.facebook.react.internal.featureflags;

public interface ReactNativeFeatureFlagsAccessor {}
