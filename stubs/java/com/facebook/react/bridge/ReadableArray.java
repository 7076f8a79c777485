/*
 * Stand-in for React Native's ReadableArray: the read side of an array passed across the bridge.
 */
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();
}
