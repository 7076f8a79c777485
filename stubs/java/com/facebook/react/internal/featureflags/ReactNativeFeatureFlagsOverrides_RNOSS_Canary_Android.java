/*
 * Stand-in for React Native's feature-flag defaults of the canary release level.
 */
package com.facebook.react.internal.featureflags;

public final class ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android {}
