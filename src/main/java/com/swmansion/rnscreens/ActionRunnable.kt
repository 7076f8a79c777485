/*
 * Wraps one no-argument action per kind into a Runnable so it can be posted and run later. Most
 * kinds cast the single captured target and call one method on it. Kinds 4 and 6 run several steps
 * inline. A target whose type does not match its kind throws ClassCastException when run is
 * called, not when the object is built.
 */
package com.swmansion.rnscreens

import N5.i

import com.facebook.react.modules.devloading.DevLoadingModule
import com.facebook.react.uimanager.UIManagerModule
import com.google.android.material.bottomsheet.g_2
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.swmansion.worklets.AndroidUIScheduler
import com.th3rdwave.safeareacontext.SafeAreaView

import app.support.c_2
import app.support.k_2

import h5.a_2

import io.appmetrica.analytics.impl.B0_2
import io.appmetrica.analytics.impl.Ib

import kotlin.jvm.internal.t_2

import s5.q_2

import yads.as4
import yads.bs5
import yads.dc5
import yads.dv0
import yads.ec5
import yads.h26
import yads.iw2
import yads.km
import yads.ko5
import yads.m84
import yads.mt1
import yads.or3
import yads.p34
import yads.py5
import yads.r34
import yads.rn0
import yads.wa0
import yads.wb1
import yads.wq5
import yads.ww1
import yads.xf

/** Runs the action selected by [kind] on [target]. */
class ActionRunnable(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        val o = target
        when (kind) {
            0 -> ScreenStack.h(o as ScreenFragmentWrapper)
            1 -> AndroidUIScheduler.a(o as AndroidUIScheduler)
            2 -> com.th3rdwave.safeareacontext.SafeAreaView.g(o as UIManagerModule)
            3 -> com.facebook.react.modules.devloading.DevLoadingModule.a(o as DevLoadingModule)
            // Clears flag c before any check, so it is reset whichever branch follows.
            4 -> {
                val dialog = o as g_2
                dialog.c = false
                // Field e must hold a SideSheetBehavior, or this cast throws.
                val peekSheet = dialog.e as SideSheetBehavior<*>
                val viewDragHelper = peekSheet.i
                // While the drag helper is present and g() returns true, b is called again with
                // the same value; otherwise x runs only when state h equals 2, and nothing runs
                // for other states.
                if (viewDragHelper != null && viewDragHelper.g()) {
                    dialog.b(dialog.b)
                } else if (peekSheet.h == 2) {
                    peekSheet.x(dialog.b)
                }
            }
            5 -> (o as c_2).s(true)
            6 -> {
                val layout = o as k_2
                // The popup state is read once, so the value passed to s and the value stored in m
                // always agree.
                val disclosed = layout.h.isPopupShowing()
                layout.s(disclosed)
                layout.m = disclosed
            }
            7 -> (o as TextInputLayout).g.requestLayout()
            8 -> (o as i).d()
            9 -> (o as as4).b()
            10 -> bs5.a(o as bs5)
            11 -> dc5.a(o as ec5)
            12 -> dv0.a(o as dv0)
            13 -> iw2.a(o as iw2)
            14 -> (o as km).b()
            15 -> ko5.b(o as a_2)
            16 -> (o as h26).requestLayout()
            17 -> m84.a(o as m84)
            18 -> mt1.a(o as mt1)
            19 -> or3.a(o as wa0)
            // Kinds 19 and 20 call or3.a with different argument types, so each reaches a
            // different overload.
            20 -> or3.a(o as or3)
            21 -> p34.a(o as r34)
            22 -> py5.a(o as py5)
            23 -> (o as rn0).b()
            24 -> wb1.a(o as t_2)
            25 -> wq5.a(o as wq5)
            26 -> ww1.a(o as ww1)
            27 -> xf.a(o as q_2)
            28 -> (o as B0_2).o()
            else -> Ib.a(o as Ib)
        }
    }
}
