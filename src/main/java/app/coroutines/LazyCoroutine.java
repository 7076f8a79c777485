/*
 * Scope coroutine constructed with false passed as its active flag; its body is built once from
 * the given block, and runBody intercepts and dispatches that body.
 */
package app.coroutines;

import base.Unit;
import continuationimpl.BaseContinuation;
import coroutinecontext.Continuation;
import coroutinecontext.CoroutineContext;
import interception.Interceptors;
import internal.Dispatch;

import kotlin.jvm.functions.Function2;

public final class LazyCoroutine extends ScopeCoroutine {
    public final Continuation body;

    public LazyCoroutine(final CoroutineContext context, final Function2 block) {
        super(context, false);
        // The block must be a BaseContinuation, or the cast fails; create receives this coroutine
        // as both of its arguments.
        body = ((BaseContinuation) block).create(this, this);
    }

    @Override
    public final void runBody() {
        final Continuation continuation = body;
        try {
            final var intercepted = Interceptors.intercepted(continuation);
            Dispatch.resumeCancellable(intercepted, Unit.INSTANCE);
        } catch (final Throwable th) {
            // If interception or dispatch throws, the coroutine is first resumed with the result
            // of F_2.e on the throwable, and then the same throwable is rethrown.
            resumeWith(com.facebook.react.uimanager.F_2.e(th));
            throw th;
        }
    }
}
