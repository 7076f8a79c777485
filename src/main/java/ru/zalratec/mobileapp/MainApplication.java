/*
 * Prepares native library loading and React Native feature flags when the Android application
 * starts. onCreate installs OpenSourceMergedSoMapping.INSTANCE into SoLoader and then
 * initializes SoLoader. It then overrides the feature flags with the defaults that match
 * DefaultNewArchitectureEntryPoint.releaseLevel, marks the configuration as loaded and calls
 * DefaultNewArchitectureEntryPoint.load. The React host is not built here; it is created lazily
 * from a LazyInitializer on first access.
 */
package ru.zalratec.mobileapp;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import kotlin.NoWhenBranchMatchedException;

import initializers.LazyInitializer;

import kotlin.Lazy;

import kotlin.LazyKt;

import java.io.IOException;

public final class MainApplication extends Application implements ReactApplication {

    public final Lazy reactHost = LazyKt.lazy(new LazyInitializer(8, this));

    @Override
    public ReactHost getReactHost() {
        return (ReactHost) reactHost.getValue();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        try {
            // The mapping is assigned under the SoLoader class lock and before SoLoader.init, so
            // init runs with it already in place.
            synchronized (SoLoader.class) {
                SoLoader.externalSoMapping = OpenSourceMergedSoMapping.INSTANCE;
            }
            SoLoader.init(this, 0);
            // Each release level selects its own defaults. A level without them throws
            // NoWhenBranchMatchedException and stops startup.
            switch (DefaultNewArchitectureEntryPoint.releaseLevel) {
                case STABLE:
                    ReactNativeFeatureFlags.accessor.getClass();
                    ReactNativeFeatureFlagsCxxInterop.override(
                            new ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android());
                    break;
                case CANARY:
                    ReactNativeFeatureFlags.accessor.getClass();
                    ReactNativeFeatureFlagsCxxInterop.override(
                            new ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android());
                    break;
                case EXPERIMENTAL:
                    ReactNativeFeatureFlags.accessor.getClass();
                    ReactNativeFeatureFlagsCxxInterop.override(
                            new ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android());
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            // The loaded flag is set only after the flag overrides are applied, and
            // DefaultNewArchitectureEntryPoint.load runs last.
            DefaultNewArchitectureEntryPoint.loaded = true;
            DefaultNewArchitectureEntryPoint.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
