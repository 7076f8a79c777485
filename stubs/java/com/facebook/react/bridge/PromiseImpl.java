/*
 * Stand-in for the promise React Native hands a native method: it records how it settled, once,
 * and lets the caller wait for that from any thread.
 */
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class PromiseImpl implements Promise {
  private final CountDownLatch settled = new CountDownLatch(1);
  private volatile Object value;
  private volatile String code;
  private volatile String message;

  @Override
  public void resolve(Object value) {
    settle(value, null, null);
  }

  @Override
  public void reject(String code, String message) {
    settle(null, code, message);
  }

  @Override
  public void reject(String code, Throwable throwable) {
    settle(null, code, throwable.getMessage());
  }

  @Override
  public void reject(String code, String message, Throwable throwable) {
    settle(null, code, message);
  }

  private synchronized void settle(Object value, String code, String message) {
    if (settled.getCount() == 0) return;
    this.value = value;
    this.code = code;
    this.message = message;
    settled.countDown();
  }

  /** Waits up to the timeout; true once the promise has settled. */
  public boolean await(long timeoutMs) throws InterruptedException {
    return settled.await(timeoutMs, TimeUnit.MILLISECONDS);
  }

  public boolean isSettled() {
    return settled.getCount() == 0;
  }

  /** The resolved value; null while unsettled or after a rejection. */
  public Object getValue() {
    return value;
  }

  /** The rejection code; null while unsettled or after a resolve. */
  public String getCode() {
    return code;
  }

  @Override
  public String toString() {
    if (!isSettled()) return "pending";
    return code != null ? "rejected " + code + ": " + message : "resolved " + value;
  }
}
