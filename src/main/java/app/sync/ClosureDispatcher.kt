/*
 * A single-argument callback whose action is chosen by kind and applied to target. It either
 * performs a side effect and returns v_2.a, or formats an indexed entry of target as "name: value"
 * text.
 */
package app.sync

import A5.i

import F5.U_2

import T4.v_2

import U.E_2
import U.F_2

import java.io.IOException

class ClosureDispatcher(
    val kind: Int,
    val target: Any?,
) : kotlin.jvm.internal.k_2(1), (Any?) -> Any {
    override fun invoke(o: Any?): Any {
        val unit = v_2.a
        return when (kind) {
            0 -> {
                // Kinds 0, 3 and 5 only check the argument's type and ignore its value.
                o as Throwable?
                (target as i).b()
                unit
            }
            1 -> {
                val index = (o as Number).toInt()
                val table = target as D5.g_2
                // For example, index 2 yields e[2], then ": ", then the result of calling a() on
                // f[2]. An index outside the arrays throws.
                table.e[index] + ": " + table.f[index].a()
            }
            2 -> {
                val index = (o as Number).toInt()
                val strArray = target as U_2
                strArray.e[index] + ": " + strArray.i(index).a()
            }
            3 -> {
                o as IOException
                val writer = target as L5.i
                writer.l = true
                unit
            }
            4 -> {
                val cause = o as Throwable?
                val closable = target as E_2
                // A non-null cause is passed to C first. After that, the held h is closed only
                // when a() on i_2 returns true.
                val acquired = closable.i_2
                if (cause != null) {
                    closable.g_3.C(F_2(cause))
                }
                if (acquired.a()) {
                    (acquired.value as W.h).close()
                }
                unit
            }
            else -> {
                o as Throwable?
                (target as s5.k_2).resumeWith(unit)
                unit
            }
        }
    }
}
