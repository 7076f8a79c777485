/*
 * Continuation run after a task whose result should be a ReactInstance; opcode chooses what
 * happens next. Opcode 0 gives the instance to an InstanceCallback and returns null. Opcode 1
 * gives it to a Function1 and returns TRUE. Any other opcode ignores the task and returns
 * host.d(name, payload cast to Exception). When the result is null, opcodes 0 and 1 log through
 * host.f, using a label built from name, and skip the work. Opcode 1 then returns FALSE, so a
 * caller can tell whether the function ran.
 */
package app.zenvolio;

import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.runtime.ReactInstance;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function1;

import tasks.PendingTask;
import tasks.TaskContinuation;

public final class InstanceWorkTask implements TaskContinuation {

public final int opcode;
public final ReactHostImpl host;
public final String name;
public final Object payload;

/**
 * The opcode comes last here, unlike in the other opcode-driven classes of this package.
 */
public InstanceWorkTask(ReactHostImpl reactHostImpl, String str, Object obj, int opcode) {
this.opcode = opcode;
this.host = reactHostImpl;
this.name = str;
this.payload = obj;
}

@Override
public final Object execute(PendingTask task) {
switch (this.opcode) {
case 0:
InstanceCallback callback = (InstanceCallback) this.payload;
ReactHostImpl reactHostImpl = this.host;
String str = this.name;
AtomicInteger atomicInteger = ReactHostImpl.u;
ReactInstance reactInstance = (ReactInstance) task.getResult();
if (reactInstance == null) {
reactHostImpl.f("callAfterGetOrCreateReactInstance(" + str + ")", "Execute: reactInstance is null. Dropping work.", null);
return null;
}
callback.invoke(reactInstance);
return null;
case 1:
Function1 function1 = (Function1) this.payload;
ReactHostImpl reactHostImpl2 = this.host;
String str2 = this.name;
AtomicInteger atomicInteger2 = ReactHostImpl.u;
ReactInstance reactInstance2 = (ReactInstance) task.getResult();
if (reactInstance2 == null) {
reactHostImpl2.f("callWithExistingReactInstance(" + str2 + ")", "Execute: reactInstance is null. Dropping work.", null);
return Boolean.FALSE;
}
function1.invoke(reactInstance2);
return Boolean.TRUE;
default:
Exception e = (Exception) this.payload;
ReactHostImpl reactHostImpl3 = this.host;
String str3 = this.name;
AtomicInteger atomicInteger3 = ReactHostImpl.u;
return reactHostImpl3.d(str3, e);
}
}
}
