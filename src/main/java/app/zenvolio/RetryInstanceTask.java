/*
 * Continuation that ignores the finished task and calls host.h with attempt plus one, so a chain
 * of these passes a rising count. For example, a task built with attempt 2 calls h(3).
 * ResultCallable opcode 0 starts such a chain with h(0).
 */
package app.zenvolio;

import com.facebook.react.runtime.ReactHostImpl;

import java.util.concurrent.atomic.AtomicInteger;

import tasks.PendingTask;
import tasks.TaskContinuation;

public final class RetryInstanceTask implements TaskContinuation {

public final ReactHostImpl host;
public final int attempt;

public RetryInstanceTask(ReactHostImpl reactHostImpl, int i) {
this.host = reactHostImpl;
this.attempt = i;
}

@Override
public final Object execute(PendingTask task) {
AtomicInteger atomicInteger = ReactHostImpl.u;
return this.host.h(this.attempt + 1);
}
}
