/*
 * Stand-in (sing-box core): the traffic totals a status client gets, in bytes.
 */
package io.nekohasekai.libbox;

public final class StatusMessage {
  private final long uplinkTotal;
  private final long downlinkTotal;

  StatusMessage(long uplinkTotal, long downlinkTotal) {
    this.uplinkTotal = uplinkTotal;
    this.downlinkTotal = downlinkTotal;
  }

  public long getUplinkTotal() { return uplinkTotal; }

  public long getDownlinkTotal() { return downlinkTotal; }
}
