/*
 * Stand-in for SoLoader, which loads React Native's native libraries. They are built for Android
 * devices and cannot load on this JVM, so init only records that it ran, with the mapping that was
 * installed before it.
 */
package com.facebook.soloader;

import android.content.Context;

import java.io.IOException;

public class SoLoader {
  private static boolean initialized;

  /** The mapping of merged libraries, installed before init. */
  public static Object externalSoMapping;

  public static void init(Context context, int flags) throws IOException {
    if (context == null) throw new IOException("SoLoader.init needs a context");
    initialized = true;
  }

  /** True once init has run. */
  public static boolean isInitialized() {
    return initialized;
  }
}
