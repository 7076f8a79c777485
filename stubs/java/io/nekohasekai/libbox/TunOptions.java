/*
 * Stand-in (sing-box core): the tun that the core asks the platform to open, read from the tun
 * inbound of the config: its addresses ("address"), the routes of "auto_route" (the default route
 * of each address family the tun has) and of "route_address", its MTU ("mtu") and the packages it
 * takes in or leaves out ("include_package", "exclude_package").
 */
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
  private final int mtu;
  private final List<RoutePrefix> inet4Address = new ArrayList<>();
  private final List<RoutePrefix> inet6Address = new ArrayList<>();
  private final List<RoutePrefix> inet4RouteRange = new ArrayList<>();
  private final List<RoutePrefix> inet6RouteRange = new ArrayList<>();
  private final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
  private final List<RoutePrefix> inet6RouteAddress = new ArrayList<>();
  private final List<String> includePackage;
  private final List<String> excludePackage;

  TunOptions(JSONObject tun) {
    // A config without "mtu" gives 0 here, while sing-box falls back to its own default MTU when
    // none is set.
    mtu = tun.optInt("mtu");
    for (String cidr : strings(tun, "address")) add(cidr, inet4Address, inet6Address);
    for (String cidr : strings(tun, "route_address")) add(cidr, inet4RouteAddress, inet6RouteAddress);
    if (tun.optBoolean("auto_route")) {
      if (!inet4Address.isEmpty()) inet4RouteRange.add(new RoutePrefix("0.0.0.0", 0));
      if (!inet6Address.isEmpty()) inet6RouteRange.add(new RoutePrefix("::", 0));
    }
    includePackage = strings(tun, "include_package");
    excludePackage = strings(tun, "exclude_package");
  }

  private static void add(String cidr, List<RoutePrefix> inet4, List<RoutePrefix> inet6) {
    int slash = cidr.indexOf('/');
    String address = slash < 0 ? cidr : cidr.substring(0, slash);
    boolean v6 = address.contains(":");
    int prefix = slash < 0 ? (v6 ? 128 : 32) : Integer.parseInt(cidr.substring(slash + 1));
    (v6 ? inet6 : inet4).add(new RoutePrefix(address, prefix));
  }

  /** A string or an array of strings under the key, as sing-box configs allow both. */
  static List<String> strings(JSONObject json, String key) {
    List<String> out = new ArrayList<>();
    JSONArray array = json.optJSONArray(key);
    if (array != null) {
      for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
    } else if (json.has(key)) {
      out.add(json.optString(key));
    }
    return out;
  }

  static StringIterator iterate(List<String> values) {
    return new StringIterator() {
      private int index;

      @Override
      public boolean hasNext() {
        return index < values.size();
      }

      @Override
      public int len() {
        return values.size();
      }

      @Override
      public String next() {
        return values.get(index++);
      }
    };
  }

  private static RoutePrefixIterator prefixes(List<RoutePrefix> values) {
    Iterator<RoutePrefix> it = values.iterator();
    return new RoutePrefixIterator() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public RoutePrefix next() {
        return it.next();
      }
    };
  }

  public int getMTU() { return mtu; }

  public RoutePrefixIterator getInet4Address() { return prefixes(inet4Address); }

  public RoutePrefixIterator getInet6Address() { return prefixes(inet6Address); }

  public RoutePrefixIterator getInet4RouteRange() { return prefixes(inet4RouteRange); }

  public RoutePrefixIterator getInet6RouteRange() { return prefixes(inet6RouteRange); }

  public RoutePrefixIterator getInet4RouteAddress() { return prefixes(inet4RouteAddress); }

  public RoutePrefixIterator getInet6RouteAddress() { return prefixes(inet6RouteAddress); }

  public StringIterator getIncludePackage() { return iterate(includePackage); }

  public StringIterator getExcludePackage() { return iterate(excludePackage); }
}
