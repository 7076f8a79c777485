/*
 * Coroutine constructed with false passed as its active flag; its body is built once from the
 * given block, and runBody sends that body through interception and cancellable dispatch.
 */
package app.coroutines;

import base.Unit;
import continuationimpl.BaseContinuation;
import coroutinecontext.Continuation;
import coroutinecontext.CoroutineContext;
import interception.Interceptors;
import internal.Dispatch;

import kotlin.jvm.functions.Function2;

public final class StartedCoroutine extends CoroutineBase {
    public final Continuation body;

    public StartedCoroutine(final CoroutineContext context, final Function2 block) {
        super(context, false);
        // The block must be a BaseContinuation, or the cast fails; create is given this coroutine
        // for both of its arguments.
        body = ((BaseContinuation) block).create(this, this);
    }

    @Override
    public final void runBody() {
        final Continuation continuation = body;
        try {
            final var intercepted = Interceptors.intercepted(continuation);
            Dispatch.resumeCancellable(intercepted, Unit.INSTANCE);
        } catch (final Throwable th) {
            // When dispatch throws, the coroutine is resumed with the result of F_2.e on the
            // throwable before that throwable is rethrown to the caller.
            resumeWith(com.facebook.react.uimanager.F_2.e(th));
            throw th;
        }
    }
}
