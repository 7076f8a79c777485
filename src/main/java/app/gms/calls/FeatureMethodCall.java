/*
 * Wraps one remote method call so that every way it can end reaches a single TaskCompleter.
 * shouldAutoResolve and getRequiredFeatures hand the method's c and d fields to the ApiCallBase
 * machinery. runCall passes the connection's client and the completer to a RemoteInvocation.
 * Failures go to the completer through completeWithStatus or completeWithException.
 * storeCompletion records the completer in a shared BitmapLruStore map and attaches a callback to
 * its task.
 */
package app.gms.calls;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import java.util.Map;

import api.CallException;
import api.ResolvableCallException;
import cache.BitmapLruStore;
import callbacks.CompletionCallback;
import features.FeatureInfo;
import mapping.ExceptionMapper;
import tasks.CallbackExecutors;
import tasks.CompletionListenerEntry;
import tasks.CompletionTask;
import tasks.TaskCompleter;

public final class FeatureMethodCall extends ApiCallBase {

    public final TaskCompleter completer;
    public final com.google.android.material.bottomsheet.g_2 method;
    /**
     * This field is only read in completeWithStatus, where its getClass() call is the only use.
     */
    public final ExceptionMapper callbackHolder;

    public FeatureMethodCall(int featureId, com.google.android.material.bottomsheet.g_2 method, TaskCompleter completer, ExceptionMapper callbackHolder) {
        super(featureId);
        this.completer = completer;
        this.method = method;
        this.callbackHolder = callbackHolder;
        // A featureId of 2 cannot be combined with a method whose c flag is set. For example,
        // featureId 2 with c true throws here, while featureId 1 with the same method is accepted.
        if (featureId == 2) {
            if (method.c) {
                throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
            }
        }
    }

    @Override
    public final boolean shouldAutoResolve(ApiConnection connection) {
        return method.c;
    }

    @Override
    public final FeatureInfo[] getRequiredFeatures(ApiConnection connection) {
        return (FeatureInfo[]) method.d;
    }

    @Override
    public final void completeWithStatus(Status status) {
        // getClass() throws NullPointerException when callbackHolder is null, before the completer
        // is touched.
        this.callbackHolder.getClass();
        // A Status whose e field is non-null becomes a ResolvableCallException; otherwise it
        // becomes a plain CallException.
        CallException exception = status.e != null ? new ResolvableCallException(status) : new CallException(status);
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
            // The completer is handed to the invocation itself, so the remote side sets the
            // success result; this method only records failures.
            com.google.android.material.bottomsheet.g_2 callMethod = this.method;
            TaskCompleter taskCompleter = this.completer;
            ((RemoteInvocation) ((com.google.android.material.bottomsheet.g_2) callMethod.e).d).accept(connection.client, taskCompleter);
        } catch (DeadObjectException e) {
            // A dead binder is rethrown without failing the completer. Other RemoteExceptions are
            // turned into a Status, and RuntimeExceptions fail the task directly.
            throw e;
        } catch (RemoteException e) {
            completeWithStatus(ApiCallBase.statusFromException(e));
        } catch (RuntimeException e) {
            this.completer.trySetException(e);
        }
    }

    @Override
    public final void storeCompletion(BitmapLruStore bitmapLruStore, boolean value) {
        Boolean boolValueOf = Boolean.valueOf(value);
        ((Map) bitmapLruStore.entries).put(this.completer, boolValueOf);
        CompletionTask task = this.completer.task;
        CompletionCallback callback = new CompletionCallback(bitmapLruStore, 21, this.completer);
        // The entry is added before flushIfComplete is called, so the flush can already see the
        // new callback.
        task.listenerQueue.add(new CompletionListenerEntry(CallbackExecutors.defaultExecutor, callback));
        task.flushIfComplete();
    }
}
