/*
 * Passes a lock, a shared state object and a condition to one of two SafeAreaView.f helpers.
 */
package com.th3rdwave.safeareacontext

import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

import kotlin.jvm.internal.q_2

class LockSignalRunnable(
    val lock: ReentrantLock,
    val state: q_2,
    val condition: Condition,
    val kind: Int,
) : Runnable {
    override fun run() {
        // Kind 0 selects this package's SafeAreaView; every other value selects the rnscreens one.
        when (kind) {
            0 -> SafeAreaView.f(lock, state, condition)
            else -> com.swmansion.rnscreens.safearea.SafeAreaView.f(lock, state, condition)
        }
    }
}
