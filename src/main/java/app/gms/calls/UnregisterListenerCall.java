/*
 * Removes the connection's listener stored under the null key and completes its task with false.
 * It passes the fixed feature id 4 to ApiCallBase. runCall drives unregister and maps every
 * failure onto the completer. A DeadObjectException also fails the task before it is rethrown.
 * storeCompletion records nothing for this call.
 */
package app.gms.calls;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import api.CallException;
import cache.BitmapLruStore;
import features.FeatureInfo;
import tasks.CompletionTask;
import tasks.TaskCompleter;

public final class UnregisterListenerCall extends ApiCallBase {

    public final TaskCompleter completer;

    public UnregisterListenerCall(TaskCompleter completer) {
        super(4);
        this.completer = completer;
    }

    @Override
    public final boolean shouldAutoResolve(ApiConnection connection) {
        // With no entry under the null key, auto-resolution is off; a present entry makes this
        // throw ClassCastException.
        if (connection.listeners.get(null) == null) {
            return false;
        }
        throw new ClassCastException();
    }

    @Override
    public final FeatureInfo[] getRequiredFeatures(ApiConnection connection) {
        if (connection.listeners.get(null) == null) {
            return null;
        }
        throw new ClassCastException();
    }

    @Override
    public final void completeWithStatus(Status status) {
        CallException exception = new CallException(status);
        this.completer.trySetException(exception);
    }

    @Override
    public final void completeWithException(Exception exc) {
        this.completer.trySetException(exc);
    }

    @Override
    public final void runCall(ApiConnection connection) throws DeadObjectException {
        try {
            // keeps the remote-exception handlers below valid for the compiler
            if (false) {
                throw (DeadObjectException) null;
            }
            unregister(connection);
        } catch (DeadObjectException e) {
            // The completer is failed with the converted status before the exception is rethrown,
            // so the task has a result even though the caller still sees the dead connection.
            completeWithStatus(ApiCallBase.statusFromException(e));
            throw e;
        } catch (RemoteException e) {
            completeWithStatus(ApiCallBase.statusFromException(e));
        } catch (RuntimeException e) {
            this.completer.trySetException(e);
        }
    }

    /**
     * Leaves the store untouched, so this call never gets a map entry or a completion callback.
     */
    @Override
    public final void storeCompletion(BitmapLruStore bitmapLruStore, boolean value) {
    }

    public final void unregister(ApiConnection connection) {
        // A non-null removed value throws ClassCastException, which runCall catches as a
        // RuntimeException and turns into a task failure.
        if (connection.listeners.remove(null) != null) {
            throw new ClassCastException();
        }
        TaskCompleter taskCompleter = this.completer;
        Boolean result = Boolean.FALSE;
        CompletionTask task = taskCompleter.task;
        // completes the task with false unless it already has a result
        synchronized (task.lock) {
            // If an earlier failure already completed the task, the early return keeps that result
            // and skips the flush.
            if (task.complete) {
                return;
            }
            task.complete = true;
            task.result = result;
        }
        // Listeners are flushed outside the lock, and only after this call set the result itself.
        task.listenerQueue.flush(task);
    }
}
