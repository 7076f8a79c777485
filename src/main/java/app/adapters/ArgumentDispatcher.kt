/*
 * Routes one argument to one of many single-argument operations, chosen by the kind fixed at
 * construction, so one function type can stand in for many separate lambdas. Each branch casts the
 * argument to the type its target expects and returns that target's result. An argument of the
 * wrong type fails the cast with an exception.
 */
package app.adapters

import J1.c_2

import android.content.Context

import com.swmansion.rnscreens.ScreenFragmentWrapper
import com.swmansion.rnscreens.ScreenStack
import com.swmansion.rnscreens.bottomsheet.SheetDelegate
import com.yandex.mobile.ads.core.initializer.YandexAdsInitializeProvider

import java.lang.ref.WeakReference

import ru.zalratec.deviceinfo.DeviceInfoModule

import yads.a61
import yads.aa1
import yads.ai1
import yads.an1
import yads.ap1
import yads.ar1
import yads.b00
import yads.b2_2
import yads.b51
import yads.bc1
import yads.bk1
import yads.hq1
import yads.jv0
import yads.ke1
import yads.np2
import yads.wo1

/**
 * kind selects the branch on every call. Any kind above 28, and any negative kind, falls through
 * to the last branch.
 */
class ArgumentDispatcher(val kind: Int) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        return when (kind) {
            0 -> YandexAdsInitializeProvider.b(o as Context)
            1 -> {
                // Kind 1 renders an entry as key=value text and returns the StringBuilder itself,
                // not a String. For example, key "mode" with a string-typed entry holding x gives
                // mode="x".
                val prop = o as c_2
                val sb = StringBuilder()
                sb.append(prop.key)
                sb.append('=')
                // The value is picked by the entry's type ordinal; string values are quoted
                when (prop.type.ordinal) {
                    0 -> sb.append(prop.f())
                    1 -> sb.append(prop.d())
                    2 -> sb.append(prop.b())
                    3 -> {
                        sb.append('"')
                        sb.append(prop.c())
                        sb.append('"')
                    }
                    // For ordinal 4, the value is turned into text with toString before it is
                    // appended.
                    4 -> sb.append(prop.e().toString())
                    5 -> sb.append(prop.a())
                    else -> throw G1.a_2()
                }
                sb
            }
            2 -> {
                // Kind 2 never returns normally. It rethrows the argument, which must be an
                // Exception.
                val e = o as Exception
                throw e
            }
            3 -> ScreenStack.g(o as ScreenFragmentWrapper)
            4 -> ScreenStack.i(o as ScreenFragmentWrapper)
            5 -> SheetDelegate.b(o as Number)
            6 -> DeviceInfoModule.formatByte(o as Byte)
            7 -> a61.a(o as String)
            8 -> aa1.a(o as String)
            9 -> ai1.a(o)
            10 -> an1.a(o)
            // Kinds 11 to 14 and 25 to 27 call overloads that share a name, so the cast alone
            // picks which overload runs. Renumbering these kinds changes which call is made.
            11 -> ap1.a(o as jv0)
            12 -> ap1.a(o as ke1)
            13 -> ap1.b(o as jv0)
            14 -> ap1.b(o as ke1)
            15 -> ar1.a(o)
            16 -> ar1.b(o)
            17 -> ar1.c(o)
            18 -> ar1.d(o)
            19 -> ar1.e(o)
            20 -> b00.a(o as np2)
            21 -> b2_2.a(o as WeakReference<*>)
            22 -> b2_2.b(o as WeakReference<*>)
            23 -> b51.a(o as String)
            24 -> bc1.a(o as String)
            25 -> bk1.a(o as jv0)
            26 -> bk1.a(o as ke1)
            27 -> bk1.b(o as ke1)
            28 -> bk1.a(o as wo1)
            else -> bk1.a(o as hq1)
        }
    }
}
