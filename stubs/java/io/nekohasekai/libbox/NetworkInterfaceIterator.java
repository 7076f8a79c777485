/*
 * Stand-in (sing-box core): iterates over the device's network interfaces.
 */
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
  boolean hasNext();

  NetworkInterface next();
}
