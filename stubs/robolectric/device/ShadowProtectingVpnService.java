/*
 * Stand-in for the device's VPN service under Robolectric: a socket the app protects bypasses the
 * tunnel. This JVM routes nothing through the tun, so every socket already does, and protect says
 * so. Registered in robolectric.properties.
 */
package device;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
  @Implementation
  protected boolean protect(int socket) {
    return true;
  }

  @Implementation
  protected boolean protect(DatagramSocket socket) {
    return true;
  }
}
