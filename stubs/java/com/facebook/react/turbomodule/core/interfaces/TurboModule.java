/*
 * Stand-in for React Native's TurboModule marker: a module that the new architecture loads lazily
 * by name.
 */
package com.facebook.react.turbomodule.core.interfaces;

public interface TurboModule {}
