/*
 * Deferred result backed by JobSupport: getCompleted reads the finished state and returns its
 * unboxed value, while await hands the continuation to awaitInternal.
 */
package app.coroutines;

import continuationimpl.ContinuationImpl;

public final class DeferredJob extends JobSupport implements Deferred {
    public DeferredJob() {
        super(true);
        // The constructor passes true to JobSupport and then initializes with a null parent job.
        initParentJob(null);
    }

    @Override
    public final Object getCompleted() {
        try {
            final Object state = getState();
            // An incomplete state has no result yet; a failed state rethrows the cause stored in
            // it.
            if (state instanceof Incomplete) {
                throw new IllegalStateException("This job has not completed yet");
            }
            if (state instanceof CompletedExceptionally) {
                throw ((CompletedExceptionally) state).cause;
            }
            return CoroutineSupport.unboxState(state);
        } catch (final Throwable thrown) {
            // This catch also receives the IllegalStateException and the stored cause thrown
            // above; sneakyThrow rethrows each one unchanged, so callers get the original
            // throwable.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final Object await(final ContinuationImpl continuation) {
        return awaitInternal(continuation);
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
