/*
 * Stand-in (sing-box core): the command server through which clients follow and steer a running
 * core. The real one listens on a local socket; this one serves the clients of this process.
 */
package io.nekohasekai.libbox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CommandServer {
  private static volatile CommandServer started;

  private final List<CommandClient> clients = new CopyOnWriteArrayList<>();
  private volatile BoxService service;

  /** The handler and the size of the log the real server keeps; this one keeps no log. */
  public CommandServer(CommandServerHandler handler, int maxLines) {}

  static CommandServer started() {
    return started;
  }

  BoxService service() {
    return service;
  }

  public void setService(BoxService service) {
    this.service = service;
    service.server = this;
  }

  public void start() {
    started = this;
  }

  public void close() {
    if (started == this) started = null;
    for (CommandClient client : clients) client.drop("command server closed");
    clients.clear();
  }

  void add(CommandClient client) {
    clients.add(client);
  }

  void remove(CommandClient client) {
    clients.remove(client);
  }

  void pushGroups() {
    BoxService s = service;
    if (s == null) return;
    for (CommandClient client : clients) client.groupsChanged(s.groups());
  }
}
