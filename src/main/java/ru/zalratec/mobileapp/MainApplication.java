/*
 * Prepares native library loading and React Native feature flags when the Android application
 * starts. onCreate installs OpenSourceMergedSoMapping.a into SoLoader and then initializes
 * SoLoader. It then overrides the feature flags with the defaults that match
 * EntryPointConfig.releaseLevel, marks the configuration as loaded and calls
 * EntryPointLoader.load. The React host is not built here; it is created lazily from a
 * LazyInitializer on first access.
 */
package ru.zalratec.mobileapp;

import android.app.Application;

import com.facebook.react.ReactHost;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import entry.EntryPointConfig;
import entry.EntryPointLoader;

import kotlin.NoWhenBranchMatchedException;

import flags.CanaryFlagDefaults;
import flags.ExperimentalFlagDefaults;
import flags.FlagsAccessor;
import flags.FlagsRegistry;
import flags.StableFlagDefaults;

import hosting.ReactHostOwner;

import initializers.LazyInitializer;

import kotlin.Lazy;

import kotlin.LazyKt;

import java.io.IOException;

public final class MainApplication extends Application implements ReactHostOwner {

    public final Lazy reactHost = LazyKt.lazy(new LazyInitializer(8, this));
    public static final int ZERO = 0;

    @Override
    public ReactHost getReactHost() {
        return (ReactHost) reactHost.getValue();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        try {
            OpenSourceMergedSoMapping openSourceMergedSoMapping = OpenSourceMergedSoMapping.a;
            boolean loaderFlag = SoLoader.a;
            // The mapping is assigned under the SoLoader class lock and before SoLoader.init, so
            // init runs with it already in place.
            synchronized (SoLoader.class) {
                SoLoader.o = openSourceMergedSoMapping;
            }
            SoLoader.init(this, 0);
            // Ordinal 0 selects the stable defaults, 1 the canary defaults and 2 the experimental
            // defaults. Any other ordinal throws UnmatchedBranchException and stops startup.
            switch (EntryPointConfig.releaseLevel.ordinal()) {
                case 0:
                    StableFlagDefaults stableDefaults = new StableFlagDefaults();
                    ((FlagsAccessor) FlagsRegistry.accessor).getClass();
                    ReactNativeFeatureFlagsCxxInterop.override(stableDefaults);
                    break;
                case 1:
                    CanaryFlagDefaults canaryDefaults = new CanaryFlagDefaults();
                    ((FlagsAccessor) FlagsRegistry.accessor).getClass();
                    ReactNativeFeatureFlagsCxxInterop.override(canaryDefaults);
                    break;
                case 2:
                    ExperimentalFlagDefaults experimentalDefaults = new ExperimentalFlagDefaults();
                    ((FlagsAccessor) FlagsRegistry.accessor).getClass();
                    ReactNativeFeatureFlagsCxxInterop.override(experimentalDefaults);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            // The loaded flag is set only after the flag overrides are applied, and
            // EntryPointLoader.load runs last.
            EntryPointConfig.loaded = true;
            EntryPointLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
