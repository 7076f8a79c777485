/*
 * Stand-in (sing-box core): iterates over the address prefixes of the tun.
 */
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
  boolean hasNext();

  RoutePrefix next();
}
