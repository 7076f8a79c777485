/*
 * Stand-in (sing-box core): which command a client opens, and how often it wants status.
 */
package io.nekohasekai.libbox;

public final class CommandClientOptions {
  private int command;
  private long statusInterval;

  public int getCommand() { return command; }

  public void setCommand(int command) { this.command = command; }

  /** Nanoseconds between two status (or connections) reports. */
  public long getStatusInterval() { return statusInterval; }

  public void setStatusInterval(long statusInterval) { this.statusInterval = statusInterval; }
}
