/*
 * Runs when a cause arrives, calls e(null) on the owner and returns v_2.a. Kind 1 first sets the
 * owner's field held in d_2.g to null.
 */
package app.sync

import A5.c_2
import A5.d_2

import T4.v_2

class CancelHandler(
    val owner: d_2,
    unused: c_2,
    val kind: Int,
) : kotlin.jvm.internal.k_2(1), (Throwable?) -> Any {
    override fun invoke(cause: Throwable?): Any {
        return when (kind) {
            0 -> {
                owner.e(null)
                v_2.a
            }
            else -> {
                // Clear the owner before releasing
                d_2.g.set(owner, null)
                owner.e(null)
                v_2.a
            }
        }
    }
}
