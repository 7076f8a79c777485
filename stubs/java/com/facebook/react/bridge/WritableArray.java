/*
 * Stand-in for React Native's WritableArray: an array that a native module fills for JavaScript.
 */
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushString(String value);
}
