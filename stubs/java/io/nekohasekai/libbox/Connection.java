/*
 * Stand-in (sing-box core): one connection of the core, the outbounds it went through and the bytes it got since the last report.
 */
package io.nekohasekai.libbox;

import java.util.List;

public final class Connection {
  private final String id;
  private final List<String> chain;
  private final long downlink;
  private final boolean closed;

  Connection(String id, List<String> chain, long downlink, boolean closed) {
    this.id = id;
    this.chain = chain;
    this.downlink = downlink;
    this.closed = closed;
  }

  public String getID() { return id; }

  public List<String> getChain() { return chain; }

  public long getDownlink() { return downlink; }

  public boolean isClosed() { return closed; }
}
