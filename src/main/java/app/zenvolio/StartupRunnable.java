/*
 * Runs one fixed startup action per opcode. Opcode 0 logs REACT_BRIDGELESS_LOADING_END with 1,
 * opcode 1 does nothing, and opcode 2 throws NullPointerException through throw null. Opcode 3
 * calls RNBootSplashModuleImpl.g, and any other opcode calls t0_2.e.
 */
package app.zenvolio;

import com.facebook.react.bridge.ReactMarker;
import com.facebook.react.bridge.ReactMarkerConstants;
import com.facebook.react.runtime.ReactHostImpl;
import com.zoontek.rnbootsplash.RNBootSplashModuleImpl;

import io.appmetrica.analytics.impl.t0_2;

import java.util.concurrent.atomic.AtomicInteger;

public final class StartupRunnable implements Runnable {

public final int opcode;

public StartupRunnable(int i) {
this.opcode = i;
}

@Override
public final void run() {
switch (this.opcode) {
case 0:
AtomicInteger atomicInteger = ReactHostImpl.u;
ReactMarker.logMarker(ReactMarkerConstants.REACT_BRIDGELESS_LOADING_END, 1);
return;
case 1:
return;
case 2:
throw null;
case 3:
RNBootSplashModuleImpl.g();
return;
default:
t0_2.e();
return;
}
}

/**
 * The Object argument is dropped; only the opcode is kept.
 */
public StartupRunnable(int i, Object obj) {
this.opcode = i;
}
}
