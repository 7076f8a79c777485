/*
 * Stand-in for the map that React Native's Arguments hands out: keeps what is put, in order, and
 * prints itself as JSON the way JavaScript would see it.
 */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  public JavaOnlyMap() {}

  /** A map with the entries of a JSON object, as JavaScript would pass it. */
  public JavaOnlyMap(JSONObject json) {
    for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      values.put(key, json.isNull(key) ? null : json.opt(key));
    }
  }

  @Override
  public boolean hasKey(String name) {
    return values.containsKey(name);
  }

  @Override
  public boolean isNull(String name) {
    return values.get(name) == null;
  }

  @Override
  public String getString(String name) {
    return (String) values.get(name);
  }

  /** The value under the key, or null. */
  public Object get(String name) {
    return values.get(name);
  }

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    values.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  @Override
  public void putArray(String key, ReadableArray value) {
    values.put(key, value);
  }

  @Override
  public String toString() {
    JSONObject json = new JSONObject();
    try {
      for (Map.Entry<String, Object> e : values.entrySet()) {
        Object v = e.getValue();
        json.put(e.getKey(), v == null ? JSONObject.NULL : v instanceof JavaOnlyArray ? new org.json.JSONArray(((JavaOnlyArray) v).values) : v);
      }
    } catch (org.json.JSONException e) {
      throw new IllegalStateException(e);
    }
    return json.toString();
  }
}
