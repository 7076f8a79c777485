/*
 * Active incomplete state that is never cancelling and serves as its own list, since getList
 * returns this same instance.
 */
package app.coroutines;

import internal.ListHead;

public final class EmptyActiveState extends ListHead implements Incomplete {
    @Override
    public final EmptyActiveState getList() {
        return this;
    }

    @Override
    public final boolean isCancelling() {
        return false;
    }

    @Override
    public final boolean isActive() {
        return true;
    }
}
