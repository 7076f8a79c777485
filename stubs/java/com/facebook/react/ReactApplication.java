/*
 * Stand-in for React Native's application interface: the application owns the React host, and the
 * activity reaches it through here.
 */
package com.facebook.react;

public interface ReactApplication {
  ReactHost getReactHost();
}
