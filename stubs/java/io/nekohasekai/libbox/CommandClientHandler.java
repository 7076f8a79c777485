/*
 * Stand-in (sing-box core): what a command client tells its owner, each for the command it was opened with.
 */
package io.nekohasekai.libbox;

import java.util.List;

public interface CommandClientHandler {
  void connected();

  void disconnected(String message);

  void writeStatus(StatusMessage message);

  void writeGroups(List<OutboundGroup> groups);

  void writeConnections(List<Connection> connections);
}
