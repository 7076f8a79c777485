/*
 * Stand-in for React Native's feature-flag defaults of the experimental release level.
 */
package com.facebook.react.internal.featureflags;

public final class ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android {}
