/*
 * Stand-in for the device's Widevine DRM under Robolectric, which has none: a MediaDrm opens only
 * for the Widevine scheme and reports this device's unique id, random bytes made once per run.
 * Registered in robolectric.properties.
 */
package device;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.security.SecureRandom;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaDrm.class)
public class ShadowWidevineMediaDrm {
  private static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
  private static final byte[] DEVICE_UNIQUE_ID = new byte[32];

  static {
    new SecureRandom().nextBytes(DEVICE_UNIQUE_ID);
  }

  @Implementation
  protected void __constructor__(UUID scheme) throws UnsupportedSchemeException {
    if (!WIDEVINE.equals(scheme)) throw new UnsupportedSchemeException("no DRM for scheme " + scheme);
  }

  @Implementation
  protected byte[] getPropertyByteArray(String name) {
    if (!MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(name)) throw new IllegalArgumentException("no property " + name);
    return DEVICE_UNIQUE_ID.clone();
  }

  @Implementation
  protected void close() {}

  @Implementation
  protected void release() {}
}
