/*
 * Implements the Helpers atomic operations on FutureState and Waiter using field updaters supplied
 * by the constructor. setNext and setThread use lazySet, an ordered write without a full fence.
 * The three cas methods retry compareAndSet for as long as the field still holds the expected
 * value. They return false only after the field has changed to something else.
 * SynchronizedAtomicHelper keeps the same contract with locks instead.
 */
package app.concurrent;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import support.Helpers;

public final class UpdaterAtomicHelper extends Helpers {
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater headUpdater;
    public final AtomicReferenceFieldUpdater listenersUpdater;
    public final AtomicReferenceFieldUpdater valueUpdater;

    /**
     * The constructor takes the updaters positionally, so each argument must target the matching
     * field; swapping two would make every operation act on the wrong field.
     */
    public UpdaterAtomicHelper(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater, AtomicReferenceFieldUpdater headUpdater, AtomicReferenceFieldUpdater listenersUpdater, AtomicReferenceFieldUpdater valueUpdater) {
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.headUpdater = headUpdater;
        this.listenersUpdater = listenersUpdater;
        this.valueUpdater = valueUpdater;
    }

    @Override
    public final void setNext(Waiter waiter, Waiter next) {
        // lazySet does not make the write immediately visible to other threads; it only keeps it
        // ordered after earlier writes.
        this.nextUpdater.lazySet(waiter, next);
    }

    @Override
    public final void setThread(Waiter waiter, Thread thread) {
        this.threadUpdater.lazySet(waiter, thread);
    }

    @Override
    public final boolean casListeners(FutureState future, Listener expect) {
        AtomicReferenceFieldUpdater updater;
        do {
            updater = this.listenersUpdater;
            // The value written is always Listener.TOMBSTONE, never a caller-chosen one. For
            // example, if listeners holds expect, it becomes TOMBSTONE and true is returned.
            if (updater.compareAndSet(future, expect, Listener.TOMBSTONE)) {
                return true;
            }
        } while (updater.get(future) == expect);
        return false;
    }

    @Override
    public final boolean casValue(FutureState future, Object expect, Object update) {
        AtomicReferenceFieldUpdater updater;
        do {
            updater = this.valueUpdater;
            if (updater.compareAndSet(future, expect, update)) {
                return true;
            }
        } while (updater.get(future) == expect);
        return false;
    }

    @Override
    public final boolean casHead(FutureState future, Waiter expect, Waiter update) {
        AtomicReferenceFieldUpdater updater;
        do {
            updater = this.headUpdater;
            if (updater.compareAndSet(future, expect, update)) {
                return true;
            }
        } while (updater.get(future) == expect);
        return false;
    }
}
