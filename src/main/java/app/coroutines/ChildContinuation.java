/*
 * Forwards cancellation through the stored job: invoke passes getJob() to that job's
 * parentCancelled, and childCancelled defers to getJob().allowsCancel with the cause.
 */
package app.coroutines;

public final class ChildContinuation extends ChildHandleNode implements ChildHandle {
    public final JobSupport job;

    public ChildContinuation(JobSupport child) {
        job = child;
    }

    @Override
    public final void invoke(final Throwable cause) {
        job.parentCancelled(getJob());
    }

    @Override
    public final boolean childCancelled(final Throwable cause) {
        return getJob().allowsCancel(cause);
    }
}
