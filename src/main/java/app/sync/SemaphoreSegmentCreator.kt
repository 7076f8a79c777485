/*
 * A shared function reference, FACTORY, described as createSegment. Each invoke returns a fresh
 * k_2 built from the given id and the previous k_2, with 0 as the last argument.
 */
package app.sync

import A5.j_2
import A5.k_2

class SemaphoreSegmentCreator(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
) : kotlin.jvm.internal.i(arity, owner, name, signature, flags), (Long, k_2?) -> k_2 {

    override fun invoke(id: Long, prev: k_2?): k_2 = k_2(id, prev, 0)

    companion object {
        // The arity of 2 and the long-plus-previous-segment signature must agree with invoke's
        // parameters.
        @JvmField
        val FACTORY = SemaphoreSegmentCreator(
            2,
            j_2::class.java,
            "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;",
            1,
        )
    }
}
