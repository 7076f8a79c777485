/*
 * Stand-in for React Native's mapping of merged native libraries, which MainApplication installs
 * into SoLoader.
 */
package com.facebook.react.soloader;

public final class OpenSourceMergedSoMapping {
  public static final OpenSourceMergedSoMapping INSTANCE = new OpenSourceMergedSoMapping();

  private OpenSourceMergedSoMapping() {}
}
