/*
 * Turns connectivity flags into a label and a numeric rank, both preferring wifi, then ethernet,
 * then cellular.
 */
package ru.zalratec.singbox;

public final class NetworkKind {
  public static final NetworkKind INSTANCE = new NetworkKind();

  private NetworkKind() {}

  /**
   * When hasNetwork is false the result is none, whatever the other flags say. For example, (true,
   * true, false, true) gives wifi.
   */
  public String of(boolean hasNetwork, boolean wifi, boolean ethernet, boolean cellular) {
    if (!hasNetwork) return "none";
    if (wifi) return "wifi";
    if (ethernet) return "ethernet";
    if (cellular) return "cellular";
    return "other";
  }

  public int rank(boolean wifi, boolean ethernet, boolean cellular) {
    if (wifi) return 3;
    if (ethernet) return 2;
    if (cellular) return 1;
    return 0;
  }
}
