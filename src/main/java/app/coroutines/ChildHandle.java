/*
 * Disposable handle that exposes a parent job and a boolean childCancelled check.
 */
package app.coroutines;

public interface ChildHandle extends DisposableHandle {
    Job getParent();

    boolean childCancelled(Throwable cause);
}
