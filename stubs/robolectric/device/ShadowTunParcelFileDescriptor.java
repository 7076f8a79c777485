/*
 * Stand-in for the descriptor handling of the device's tun under Robolectric: detachFd hands the
 * raw descriptor over (the descriptor object no longer closes it), and adoptFd takes it back so
 * that closing the adopted object closes it. Registered in robolectric.properties.
 */
package device;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {
  /** Descriptors that detachFd handed over, until adoptFd takes them back. */
  private static final Map<Integer, ParcelFileDescriptor> handedOver = new ConcurrentHashMap<>();

  @RealObject private ParcelFileDescriptor self;
  private boolean detached;

  @Implementation
  protected int detachFd() {
    int fd = getFd();
    detached = true;
    handedOver.put(fd, self);
    return fd;
  }

  @Implementation
  protected static ParcelFileDescriptor adoptFd(int fd) {
    ParcelFileDescriptor descriptor = handedOver.remove(fd);
    if (descriptor == null) throw new IllegalArgumentException("descriptor " + fd + " was not handed over");
    ((ShadowTunParcelFileDescriptor) Shadow.extract(descriptor)).detached = false;
    return descriptor;
  }

  @Override
  @Implementation
  protected void close() throws IOException {
    if (!detached) super.close();
  }
}
