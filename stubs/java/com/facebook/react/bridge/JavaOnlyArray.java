/*
 * Stand-in for the array that React Native's Arguments hands out: keeps what is pushed, in order.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public final class JavaOnlyArray implements WritableArray {
  final List<Object> values = new ArrayList<>();

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public void pushString(String value) {
    values.add(value);
  }

  @Override
  public String toString() {
    return new org.json.JSONArray(values).toString();
  }
}
