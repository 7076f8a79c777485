/*
 * Adapts ScreenStack checks into a Boolean-returning function; each branch casts its argument, so
 * a mismatched type throws ClassCastException.
 */
package com.swmansion.rnscreens

import kotlin.jvm.internal.t_2

/** Predicate over fragment wrappers; [kind] selects which [ScreenStack] check runs. */
class ScreenStackPredicate(val stack: t_2, val kind: Int) : Function1<Any?, Boolean> {
    override fun invoke(it: Any?): Boolean = when (kind) {
        0 -> ScreenStack.b(stack, it as ScreenStackFragmentWrapper)
        // Kind 1 and every value other than 0 or 1 cast to ScreenFragmentWrapper.
        1 -> ScreenStack.f(stack, it as ScreenFragmentWrapper)
        else -> ScreenStack.j(stack, it as ScreenFragmentWrapper)
    }
}
