/*
 * Stand-in for React Native's release levels, whose feature-flag defaults the app applies.
 */
package com.facebook.react.common;

public enum ReleaseLevel {
  STABLE,
  CANARY,
  EXPERIMENTAL
}
