/*
 * Stand-in (sing-box core): one member of an outbound group with its last URL-test result.
 */
package io.nekohasekai.libbox;

public final class OutboundGroupItem {
  private final String tag;
  private final long urlTestTime;
  private final int urlTestDelay;

  OutboundGroupItem(String tag, long urlTestTime, int urlTestDelay) {
    this.tag = tag;
    this.urlTestTime = urlTestTime;
    this.urlTestDelay = urlTestDelay;
  }

  public String getTag() { return tag; }

  /** When the member was last tested, in seconds since the epoch; 0 when never. */
  public long getURLTestTime() { return urlTestTime; }

  /** The delay of that test in milliseconds; 0 when it failed or never ran. */
  public int getURLTestDelay() { return urlTestDelay; }
}
