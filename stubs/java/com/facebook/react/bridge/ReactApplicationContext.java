/*
 * Stand-in for React Native's ReactApplicationContext: the application context that every module
 * of the app shares. It knows the current activity, tells lifecycle and activity listeners what
 * happens to it, and hands each device event to the sink that the JavaScript side registered.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ReactApplicationContext extends ContextWrapper {
  private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private volatile Activity currentActivity;
  private volatile BiConsumer<String, Object> eventSink;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  /** Where device events go: the JavaScript side's receiver. */
  public void setEventSink(BiConsumer<String, Object> sink) {
    eventSink = sink;
  }

  public void emitDeviceEvent(String eventName, Object data) {
    BiConsumer<String, Object> sink = eventSink;
    if (sink != null) sink.accept(eventName, data);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener l : lifecycleListeners) l.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener l : lifecycleListeners) l.onHostPause();
  }

  public void onHostDestroy() {
    currentActivity = null;
    for (LifecycleEventListener l : lifecycleListeners) l.onHostDestroy();
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener l : activityListeners) {
      l.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
