/*
 * Lets executors create their threads through SingboxVpnService.newLifecycleThread instead of
 * constructing plain threads.
 */
package ru.zalratec.singbox;

import java.util.concurrent.ThreadFactory;

public final class ServiceThreadFactory implements ThreadFactory {
  @Override
  public Thread newThread(Runnable r) {
    return SingboxVpnService.newLifecycleThread(r);
  }
}
