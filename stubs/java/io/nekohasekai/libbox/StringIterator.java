/*
 * Stand-in (sing-box core): iterates over strings that the core and the app hand each other.
 */
package io.nekohasekai.libbox;

public interface StringIterator {
  boolean hasNext();

  int len();

  String next();
}
