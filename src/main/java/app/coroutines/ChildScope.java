/*
 * Scoped continuation built from a given continuation and context.
 */
package app.coroutines;

import coroutinecontext.Continuation;
import coroutinecontext.CoroutineContext;
import internal.ScopedContinuation;

public final class ChildScope extends ScopedContinuation {
	public ChildScope(final Continuation continuation, final CoroutineContext context) {
		super(continuation, context);
	}

	@Override
	public final boolean allowsCancel(final Throwable cause) {
		return false;
	}
}
