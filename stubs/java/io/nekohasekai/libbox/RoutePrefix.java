/*
 * Stand-in (sing-box core): one address prefix of the tun, such as 172.19.0.1/30.
 */
package io.nekohasekai.libbox;

public final class RoutePrefix {
  private final String address;
  private final int prefix;

  RoutePrefix(String address, int prefix) {
    this.address = address;
    this.prefix = prefix;
  }

  public String address() {
    return address;
  }

  public int prefix() {
    return prefix;
  }
}
