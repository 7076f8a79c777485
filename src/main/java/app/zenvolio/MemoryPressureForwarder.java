/*
 * Listens for memory-pressure levels and, for each level, executes a MemoryPressureTask with
 * opcode 0 and the weak listener reference on host.d. The listener is not called directly from
 * here.
 */
package app.zenvolio;

import com.facebook.react.bridge.MemoryPressureListener;
import com.facebook.react.runtime.ReactHostImpl;

import java.lang.ref.WeakReference;

public final class MemoryPressureForwarder implements MemoryPressureListener {

public final ReactHostImpl host;
public final WeakReference listenerRef;

public MemoryPressureForwarder(ReactHostImpl reactHostImpl, WeakReference weakReference) {
this.host = reactHostImpl;
this.listenerRef = weakReference;
}

@Override
public final void handleMemoryPressure(int i) {
this.host.d.execute(new MemoryPressureTask(i, 0, this.listenerRef));
}
}
