/*
 * Stand-in for the device's tun under Robolectric, which has none: VpnService.Builder keeps what
 * the app configures (refusing allowed and disallowed apps together, as the device does), and
 * establish hands out the read end of a pipe as the tun descriptor, whose write end stands for the
 * apps that send into the tunnel. Registered in robolectric.properties.
 */
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  /** The configuration of the tun established last, and the write end of its pipe. */
  public static volatile ShadowVpnServiceBuilder established;
  public static volatile ParcelFileDescriptor apps;

  @RealObject private VpnService.Builder real;

  public final List<String> addresses = new ArrayList<>();
  public final List<String> routes = new ArrayList<>();
  public final List<String> dnsServers = new ArrayList<>();
  public final List<String> allowedApplications = new ArrayList<>();
  public final List<String> disallowedApplications = new ArrayList<>();
  public int mtu;

  @Implementation
  protected VpnService.Builder setMtu(int mtu) {
    this.mtu = mtu;
    return real;
  }

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    addresses.add(address + "/" + prefixLength);
    return real;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    routes.add(address + "/" + prefixLength);
    return real;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    dnsServers.add(address);
    return real;
  }

  @Implementation
  protected VpnService.Builder addAllowedApplication(String packageName) {
    // As on the device, a tun takes allowed or disallowed apps, never both.
    if (!disallowedApplications.isEmpty()) throw new UnsupportedOperationException("addDisallowedApplication already called");
    allowedApplications.add(packageName);
    return real;
  }

  @Implementation
  protected VpnService.Builder addDisallowedApplication(String packageName) {
    if (!allowedApplications.isEmpty()) throw new UnsupportedOperationException("addAllowedApplication already called");
    disallowedApplications.add(packageName);
    return real;
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
    if (apps != null) apps.close();
    established = this;
    apps = pipe[1];
    return pipe[0];
  }
}
