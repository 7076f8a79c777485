/*
 * Stand-in (sing-box core): a network interface of the device, as the platform reports it.
 */
package io.nekohasekai.libbox;

public final class NetworkInterface {
  private String name;
  private int index;
  private int mtu;
  private StringIterator addresses;
  private StringIterator dnsServer;
  private int flags;
  private int type;
  private boolean metered;

  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  public int getIndex() { return index; }

  public void setIndex(int index) { this.index = index; }

  public int getMTU() { return mtu; }

  public void setMTU(int mtu) { this.mtu = mtu; }

  public StringIterator getAddresses() { return addresses; }

  public void setAddresses(StringIterator addresses) { this.addresses = addresses; }

  public StringIterator getDNSServer() { return dnsServer; }

  public void setDNSServer(StringIterator dnsServer) { this.dnsServer = dnsServer; }

  public int getFlags() { return flags; }

  public void setFlags(int flags) { this.flags = flags; }

  public int getType() { return type; }

  public void setType(int type) { this.type = type; }

  public boolean getMetered() { return metered; }

  public void setMetered(boolean metered) { this.metered = metered; }
}
