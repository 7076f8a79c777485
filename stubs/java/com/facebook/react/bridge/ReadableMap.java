/*
 * Stand-in for React Native's ReadableMap: the read side of a map that JavaScript hands to a native
 * method. Only the members the app's modules call.
 */
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  String getString(String name);
}
