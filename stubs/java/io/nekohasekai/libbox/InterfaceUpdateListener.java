/*
 * Stand-in (sing-box core): told by the platform which interface is the default one now.
 */
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
  void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
