/*
 * Lazily creates one value shared across threads, with state moving Init to Creating to Success or
 * Failure. The first caller that finds no result claims creation under the monitor and runs the
 * factory outside it. Concurrent callers wait on the same monitor until the state leaves Creating.
 * Success and Failure stay in place until reset restores the initial task and Init. Before
 * creation, value holds the PendingTask passed in, so getValueOrNull returns that task rather than
 * null.
 */
package app.zenvolio;

import tasks.PendingTask;

public final class BridgelessAtomicRef {

public final Object initialValue;
public volatile Object value;
public volatile CreationState state;
public volatile String errorMessage;

public BridgelessAtomicRef(PendingTask task) {
this.state = CreationState.Init;
this.errorMessage = "";
this.value = task;
this.initialValue = task;
}

/**
 * Rejects a null value, so a factory that returns null makes Success callers throw
 * IllegalStateException instead of receiving null.
 */
public final synchronized Object requireValue() {
Object obj = this.value;
if (obj == null) {
throw new IllegalStateException("Required value was null.");
}
return obj;
}

public final Object getOrCreate(ObjectFactory factory) {
boolean z;
boolean z2 = false;
synchronized (this) {
if (this.state == CreationState.Success) {
return requireValue();
}
if (this.state == CreationState.Failure) {
throw new RuntimeException("BridgelessAtomicRef: Failed to create object. Reason: " + this.errorMessage);
} else if (this.state != CreationState.Creating) {
this.state = CreationState.Creating;
z = true;
} else {
z = false;
}
}
if (z) {
try {
// The factory runs without the monitor held, so waiters can sit in wait() and reset can run during
// creation.
this.value = factory.create();
synchronized (this) {
this.state = CreationState.Success;
// Wakes the threads blocked in the waiting branch below so they re-check state and read the new
// value.
notifyAll();
return requireValue();
}
} catch (RuntimeException e) {
synchronized (this) {
this.state = CreationState.Failure;
// String.valueOf stores "null" for a message-less exception, so later waiters still get a Reason
// text.
this.errorMessage = String.valueOf(e.getMessage());
notifyAll();
throw new RuntimeException("BridgelessAtomicRef: Failed to create object.", e);
}
}
} else {
synchronized (this) {
while (this.state == CreationState.Creating) {
try {
wait();
} catch (InterruptedException e2) {
// An interrupt does not end the wait; it is remembered and the thread's interrupt flag is set
// again once the state has left Creating.
z2 = true;
}
}
if (z2) {
Thread.currentThread().interrupt();
}
if (this.state == CreationState.Failure) {
throw new RuntimeException("BridgelessAtomicRef: Failed to create object. Reason: " + this.errorMessage);
}
return requireValue();
}
}
}

public final synchronized void reset() {
this.value = this.initialValue;
this.state = CreationState.Init;
this.errorMessage = "";
}

public final synchronized Object getValueOrNull() {
return this.value;
}
}
