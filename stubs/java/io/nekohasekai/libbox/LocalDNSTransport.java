/*
 * Stand-in (sing-box core): sends a raw DNS query over the platform's underlying network.
 */
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
  /** The raw answer to the raw query; null when there is none. */
  byte[] exchange(byte[] query) throws Exception;
}
