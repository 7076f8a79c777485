/*
 * Shared ContextKey with no members, reached through the static instance field.
 */
package app.coroutines;

import coroutinecontext.ContextKey;

public final class EmptyCoroutineContext implements ContextKey {
    public static final EmptyCoroutineContext instance = new EmptyCoroutineContext();
}
