/*
 * Stand-in (sing-box core): the Wi-Fi network the platform is on.
 */
package io.nekohasekai.libbox;

public final class WIFIState {
  private final String ssid;
  private final String bssid;

  WIFIState(String ssid, String bssid) {
    this.ssid = ssid;
    this.bssid = bssid;
  }
}
