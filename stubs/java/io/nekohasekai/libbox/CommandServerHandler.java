/*
 * Stand-in (sing-box core): the owner of a command server. This stand-in's server asks nothing of it.
 */
package io.nekohasekai.libbox;

public interface CommandServerHandler {}
