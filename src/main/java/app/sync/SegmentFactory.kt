/*
 * A function reference named createSegment whose invoke builds a new k_2 from an id and the
 * previous k_2, passing 0 as the third argument.
 */
package app.sync

import A5.j_2
import A5.k_2

class SegmentFactory(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
) : kotlin.jvm.internal.i(arity, owner, name, signature, flags), (Long, k_2?) -> k_2 {

    override fun invoke(id: Long, prev: k_2?): k_2 = k_2(id, prev, 0)

    companion object {
        // The signature string takes a long id and a previous SemaphoreSegment, and arity 2
        // matches invoke's two parameters.
        @JvmField
        val FACTORY = SegmentFactory(
            2,
            j_2::class.java,
            "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;",
            1,
        )
    }
}
