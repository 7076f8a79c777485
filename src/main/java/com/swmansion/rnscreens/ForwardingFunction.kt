/*
 * Gives many two-argument-plus-one static callbacks a single Function1 form: two values are
 * captured at construction and the third arrives at invoke time. The integer kind picks the
 * target, and invoke returns whatever that target returns. Each branch casts its three values to
 * the exact types the target takes, so the kind must match the values supplied when the object was
 * built; a mismatch surfaces as ClassCastException only when invoke runs, not at construction.
 */
package com.swmansion.rnscreens

import android.content.Context
import android.text.Editable
import android.util.DisplayMetrics
import android.view.View

import com.monetization.ads.mediation.interstitial.c_2

import kotlin.jvm.internal.t_2

import ru.zalratec.singbox.SingboxVpnService

import U4.j_2

import yads.ad1
import yads.af5
import yads.bc1
import yads.bc3
import yads.bx1
import yads.cz
import yads.dc1
import yads.dv0
import yads.e46
import yads.hf1
import yads.hp2
import yads.it2
import yads.j84
import yads.jm4
import yads.jt5
import yads.jv0
import yads.jz0
import yads.k84
import yads.kz0
import yads.md2
import yads.mm1
import yads.mz
import yads.np2
import yads.np3
import yads.nr5
import yads.om1
import yads.p21
import yads.pb1
import yads.pn5
import yads.pr5
import yads.pt3
import yads.pz
import yads.qk1
import yads.qn5
import yads.qq1
import yads.qt3
import yads.rs
import yads.rz
import yads.u51
import yads.ur5
import yads.uv
import yads.v21
import yads.vc3
import yads.vt5
import yads.vz
import yads.w21
import yads.w52
import yads.wm3
import yads.wq1
import yads.wr5
import yads.xk5
import yads.yr5
import yads.ze5
import yads.zy

/** Forwards the argument, together with two captured values, to the callback selected by [kind]. */
class ForwardingFunction(
    val first: Any?,
    val kind: Int,
    val second: Any?,
) : Function1<Any?, Any?> {
    /**
     * Any kind outside 0 to 27 falls through to the final branch, so an unexpected kind never
     * fails silently but still runs a call.
     */
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> ScreenStack.d(first as t_2, second as ScreenStack, arg as ScreenFragmentWrapper)
        // Casts to Function1<*, *>, List<*> and Set<*> check only the raw type, not element or
        // parameter types.
        1 -> ad1.a(first as ad1, second as Function1<*, *>, arg as Editable)
        2 -> af5.a(first as af5, second as ze5, arg as Throwable)
        3 -> dv0.a(first as j_2, second as w52, arg as jv0)
        4 -> hf1.a(first as hf1, second as p21, arg as String)
        // Here first must be a boxed Int, and second is passed on uncast.
        5 -> jz0.a(first as Int, second, arg as List<*>)
        6 -> k84.a(first as k84, second as j84, arg as np2)
        7 -> kz0.a(first as dv0, second as Function1<*, *>, arg as nr5)
        // Kinds 2, 8, 17 and 26 all receive a Throwable as the invoke argument.
        8 -> mz.a(first as pz, second as mz, arg as Throwable)
        9 -> om1.a(first as w52, second as String, arg as mm1)
        10 -> pb1.a(first as pb1, second as dc1, arg as bc1)
        11 -> pr5.a(first as pr5, second as wr5, arg as String)
        12 -> qk1.a(first as Function1<*, *>, second as bc3, arg as it2)
        13 -> qn5.a(first as t_2, second as pn5, arg as nr5)
        // Kinds 14 and 18 expect a Long argument, so an Int passed to invoke fails the cast.
        14 -> qq1.a(first as qq1, second as wq1, arg as Long)
        15 -> qt3.a(first as qt3, second as pt3, arg as np2)
        // This branch calls b rather than a.
        16 -> rs.b(first as w21, second as uv, arg as View)
        17 -> rz.a(first as vz, second as rz, arg as Throwable)
        18 -> u51.a(first as bx1, second as DisplayMetrics, arg as Long)
        19 -> ur5.a(first as ur5, second as Function1<*, *>, arg as nr5)
        // Expects a Double argument, so an Int or Float passed to invoke fails the cast.
        20 -> v21.a(first as v21, second as View, arg as Double)
        // Both the second captured value and the argument must be Strings here.
        21 -> vc3.a(first as Context, second as String, arg as String)
        22 -> vt5.a(first as vt5, second as jt5, arg as jm4)
        23 -> wm3.a(first as md2, second as wm3, arg as np3)
        24 -> xk5.a(first as xk5, second as hp2, arg as e46)
        25 -> yr5.a(first as yr5, second as String, arg as nr5)
        26 -> zy.a(first as cz, second as zy, arg as Throwable)
        27 -> c_2.a(first as md2, second as c_2, arg as np3)
        else -> SingboxVpnService.setGateTraffic(first as SingboxVpnService, second as Set<*>, arg as Boolean)
    }
}
