/*
 * Scope coroutine whose onCancelled passes the cause and its context to
 * CoroutineSupport.handleCoroutineException and then returns true.
 */
package app.coroutines;

import coroutinecontext.CoroutineContext;

public class ScopeCoroutine extends ScopedCoroutineBase {
    public ScopeCoroutine(final CoroutineContext context, final boolean active) {
        super(context, active);
    }

    @Override
    public final boolean onCancelled(final Throwable cause) {
        CoroutineSupport.handleCoroutineException(context, cause);
        return true;
    }
}
