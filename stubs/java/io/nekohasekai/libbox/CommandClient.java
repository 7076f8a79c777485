/*
 * Stand-in (sing-box core): a client of the command server. Connected with CommandStatus or
 * CommandConnections it reports the core's traffic totals or its closed connections every status
 * interval; with CommandGroup it reports the groups on connect and whenever they change. urlTest
 * and selectOutbound steer the running core.
 */
package io.nekohasekai.libbox;

import java.io.IOException;
import java.util.List;

public final class CommandClient {
  private final CommandClientHandler handler;
  private final CommandClientOptions options;
  private volatile CommandServer server;
  private Thread reporter;

  public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
    this.handler = handler;
    this.options = options;
  }

  private static CommandServer startedServer() throws IOException {
    CommandServer s = CommandServer.started();
    if (s == null || s.service() == null) throw new IOException("command server is not running");
    return s;
  }

  public void connect() throws Exception {
    CommandServer s = startedServer();
    server = s;
    s.add(this);
    handler.connected();
    if (options.getCommand() == Libbox.CommandGroup) {
      handler.writeGroups(s.service().groups());
      return;
    }
    long intervalMs = Math.max(1, options.getStatusInterval() / 1_000_000);
    reporter = new Thread(() -> {
      try {
        while (server == s) {
          Thread.sleep(intervalMs);
          if (server != s) break;
          if (options.getCommand() == Libbox.CommandStatus) handler.writeStatus(s.service().status());
          else if (options.getCommand() == Libbox.CommandConnections) handler.writeConnections(s.service().takeConnections());
        }
      } catch (InterruptedException stopped) {
        // disconnected
      }
    }, "command-client");
    reporter.setDaemon(true);
    reporter.start();
  }

  public void disconnect() {
    CommandServer s = server;
    server = null;
    if (s != null) s.remove(this);
    if (reporter != null) reporter.interrupt();
  }

  void drop(String message) {
    server = null;
    if (reporter != null) reporter.interrupt();
    handler.disconnected(message);
  }

  void groupsChanged(List<OutboundGroup> groups) {
    if (options.getCommand() == Libbox.CommandGroup) handler.writeGroups(groups);
  }

  public void urlTest(String groupTag) throws Exception {
    startedServer().service().urlTest(groupTag);
  }

  public void selectOutbound(String groupTag, String outboundTag) throws Exception {
    startedServer().service().selectOutbound(groupTag, outboundTag);
  }
}
