/*
 * Stand-in for React Native's application interface: the application owns the React host, and the
 * activity reaches it through here.
 */
package hosting;

import com.facebook.react.ReactHost;

public interface ReactHostOwner {
  ReactHost getReactHost();
}
