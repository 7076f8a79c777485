/*
 * Returns the host's current activity from the WeakReference held in host.m, or null when no
 * reference is stored or the activity has been garbage-collected.
 */
package app.zenvolio;

import android.app.Activity;

import com.facebook.react.runtime.ReactHostImpl;

import java.lang.ref.WeakReference;

public final class CurrentActivityProvider {

public final ReactHostImpl host;

public CurrentActivityProvider(ReactHostImpl reactHostImpl) {
this.host = reactHostImpl;
}

public final Activity currentActivity() {
WeakReference weakActivityReference = (WeakReference) this.host.m.get();
return weakActivityReference != null ? (Activity) weakActivityReference.get() : null;
}
}
