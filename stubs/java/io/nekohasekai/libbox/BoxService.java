/*
 * Stand-in (sing-box core): a core service made from a JSON config. It routes no traffic; it does
 * what this JVM allows: start opens the tun of the config's tun inbound through the platform,
 * counts what comes in on it and follows the default interface; urlTest measures, for each member
 * of a urltest group, a TCP connect to the member's server and server_port; selectOutbound keeps
 * the choice of a selector group. Everything it does it logs through the platform.
 */
package io.nekohasekai.libbox;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BoxService {
  private static final int CONNECT_TIMEOUT_MS = 5_000;
  /** How long a test waits for the first bytes the server sends, after the connect. */
  private static final int FIRST_BYTES_MS = 100;

  private final JSONObject config;
  private final PlatformInterface platform;
  private final Map<String, String> selections = new ConcurrentHashMap<>();
  private final Map<String, OutboundGroupItem> results = new ConcurrentHashMap<>();
  private final List<Connection> closedConnections = new CopyOnWriteArrayList<>();
  private final AtomicInteger connectionIds = new AtomicInteger();
  private final AtomicLong uplink = new AtomicLong();
  private final InterfaceUpdateListener defaultInterface =
      (name, index, expensive, constrained) -> log("network: default interface " + (name.isEmpty() ? "none" : name));
  private volatile boolean running;
  volatile CommandServer server;

  BoxService(JSONObject config, PlatformInterface platform) {
    this.config = config;
    this.platform = platform;
  }

  private void log(String line) {
    platform.writeLog(line);
  }

  public void start() throws Exception {
    running = true;
    JSONObject tun = first("inbounds", "type", "tun");
    if (tun != null) {
      int fd = platform.openTun(new TunOptions(tun));
      Thread reader = new Thread(() -> countTun(fd), "tun-reader");
      reader.setDaemon(true);
      reader.start();
      log("inbound/tun[" + tun.optString("tag") + "]: started");
    }
    platform.startDefaultInterfaceMonitor(defaultInterface);
    log("sing-box started");
  }

  public void close() throws Exception {
    running = false;
    platform.closeDefaultInterfaceMonitor(defaultInterface);
    log("sing-box closed");
  }

  /** Counts the bytes the device sends into the tun. The platform owns the descriptor, so the
   * reader opens its own on the same tun and leaves the platform's alone. */
  private void countTun(int fd) {
    byte[] buffer = new byte[65536];
    try (FileInputStream in = new FileInputStream("/proc/self/fd/" + fd)) {
      while (running) {
        int n = in.read(buffer);
        if (n > 0) uplink.addAndGet(n);
        else Thread.sleep(100);
      }
    } catch (IOException | InterruptedException e) {
      if (running) log("inbound/tun: read failed: " + e.getMessage());
    }
  }

  StatusMessage status() {
    return new StatusMessage(uplink.get(), 0);
  }

  private JSONObject first(String list, String key, String value) {
    JSONArray array = config.optJSONArray(list);
    for (int i = 0; array != null && i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      if (item != null && value.equals(item.optString(key))) return item;
    }
    return null;
  }

  void urlTest(String groupTag) {
    JSONObject group = first("outbounds", "tag", groupTag);
    if (group == null || !"urltest".equals(group.optString("type"))) {
      throw new IllegalArgumentException("no urltest group " + groupTag);
    }
    for (String tag : TunOptions.strings(group, "outbounds")) {
      JSONObject outbound = first("outbounds", "tag", tag);
      int delay = 0;
      long downlink = 0;
      long startedAt = System.nanoTime();
      try (Socket socket = new Socket()) {
        if (outbound == null || !outbound.has("server")) throw new IOException("no server");
        socket.connect(new InetSocketAddress(outbound.optString("server"), outbound.optInt("server_port")), CONNECT_TIMEOUT_MS);
        // Rounded up: a test that succeeds takes at least 1 ms, 0 means it failed.
        delay = (int) Math.max(1, (System.nanoTime() - startedAt + 999_999) / 1_000_000);
        socket.setSoTimeout(FIRST_BYTES_MS);
        try {
          downlink = Math.max(0, socket.getInputStream().read(new byte[4096]));
        } catch (SocketTimeoutException silent) {
          // the server says nothing first
        }
        log("outbound/urltest[" + groupTag + "]: outbound " + tag + " available: " + delay + "ms");
      } catch (IOException e) {
        log("outbound/urltest[" + groupTag + "]: outbound " + tag + " unavailable: " + e.getMessage());
      }
      closedConnections.add(new Connection(String.valueOf(connectionIds.incrementAndGet()), Collections.singletonList(tag), downlink, true));
      results.put(tag, new OutboundGroupItem(tag, System.currentTimeMillis() / 1000, delay));
    }
    CommandServer s = server;
    if (s != null) s.pushGroups();
  }

  void selectOutbound(String groupTag, String outboundTag) {
    JSONObject group = first("outbounds", "tag", groupTag);
    if (group == null || !"selector".equals(group.optString("type"))
        || !TunOptions.strings(group, "outbounds").contains(outboundTag)) {
      throw new IllegalArgumentException("cannot select " + outboundTag + " in " + groupTag);
    }
    selections.put(groupTag, outboundTag);
    log("outbound/selector[" + groupTag + "]: selected " + outboundTag);
    CommandServer s = server;
    if (s != null) s.pushGroups();
  }

  /** The selector and urltest groups: a selector shows its choice, else its default, else its
   * first member; a urltest group its fastest member, else its first. */
  List<OutboundGroup> groups() {
    List<OutboundGroup> groups = new ArrayList<>();
    JSONArray outbounds = config.optJSONArray("outbounds");
    for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
      JSONObject group = outbounds.optJSONObject(i);
      String type = group == null ? "" : group.optString("type");
      if (!type.equals("selector") && !type.equals("urltest")) continue;
      List<String> members = TunOptions.strings(group, "outbounds");
      List<OutboundGroupItem> items = new ArrayList<>();
      OutboundGroupItem fastest = null;
      for (String tag : members) {
        OutboundGroupItem item = results.getOrDefault(tag, new OutboundGroupItem(tag, 0, 0));
        if (item.getURLTestDelay() > 0 && (fastest == null || item.getURLTestDelay() < fastest.getURLTestDelay())) fastest = item;
        items.add(item);
      }
      String first = members.isEmpty() ? "" : members.get(0);
      String tag = group.optString("tag");
      String selected = type.equals("urltest")
          ? (fastest != null ? fastest.getTag() : first)
          : selections.getOrDefault(tag, group.optString("default", first));
      groups.add(new OutboundGroup(tag, selected, items));
    }
    return groups;
  }

  /** The connections closed since the last call. */
  List<Connection> takeConnections() {
    List<Connection> taken = new ArrayList<>(closedConnections);
    closedConnections.removeAll(taken);
    return taken;
  }
}
