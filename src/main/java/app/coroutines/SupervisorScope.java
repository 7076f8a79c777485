/*
 * Job whose allowsCancel returns false for every cause it is given.
 */
package app.coroutines;

public final class SupervisorScope extends JobImpl {
    @Override
    public final boolean allowsCancel(final Throwable cause) {
        return false;
    }
}
