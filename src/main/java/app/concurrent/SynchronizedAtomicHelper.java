/*
 * Provides the Helpers atomic operations in a lock-based form. Each compare-and-set locks the
 * FutureState itself, compares by reference and writes only on a match. setNext and setThread are
 * plain field writes.
 */
package app.concurrent;

import support.Helpers;

public final class SynchronizedAtomicHelper extends Helpers {
    @Override
    public final void setNext(Waiter waiter, Waiter next) {
        waiter.next = next;
    }

    @Override
    public final void setThread(Waiter waiter, Thread thread) {
        waiter.thread = thread;
    }

    @Override
    public final boolean casListeners(FutureState future, Listener expect) {
        // As in the updater version, the new listeners value is always TOMBSTONE, whatever the
        // caller holds.
        Listener tombstone = Listener.TOMBSTONE;
        // The check and the write happen under one monitor, so they exclude only other writers
        // that also lock this same future.
        synchronized (future) {
            if (future.listeners != expect) {
                return false;
            }
            future.listeners = tombstone;
            return true;
        }
    }

    @Override
    public final boolean casValue(FutureState future, Object expect, Object update) {
        synchronized (future) {
            // Comparison is by reference, so an equal but distinct object counts as a mismatch and
            // returns false.
            if (future.value != expect) {
                return false;
            }
            future.value = update;
            return true;
        }
    }

    @Override
    public final boolean casHead(FutureState future, Waiter expect, Waiter update) {
        synchronized (future) {
            if (future.waiters != expect) {
                return false;
            }
            future.waiters = update;
            return true;
        }
    }
}
