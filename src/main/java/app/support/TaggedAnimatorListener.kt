/*
 * Routes each animation frame to one of five handlers chosen by the integer tag fixed at
 * construction, casting target to the type that tag expects.
 */
package app.support

import android.animation.ValueAnimator
import android.app.Activity
import android.view.Window

import com.rennevik.modules.statusbar.StatusBarManagerCompatModuleImpl

import yads.ft
import yads.lt

/**
 * 按 tag 分发的 [ValueAnimator.AnimatorUpdateListener]。
 *
 * tag 取值与 target 类型：
 * - 0 = [FadeTarget]，alpha 动画
 * - 1 = [ft]
 * - 2 = [lt]
 * - 3 = [Activity]，状态栏颜色动画
 * - 其他 = [Window]，交给 StatusBarManagerCompatModuleImpl
 */
class TaggedAnimatorListener(
    @JvmField val tag: Int,
    @JvmField val target: Any
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (tag) {
            // The animator must produce Float values for this tag; another value type, or a target
            // of the wrong class, throws ClassCastException.
            0 -> (target as FadeTarget).view.alpha = animation.animatedValue as Float
            1 -> (target as ft).a(animation)
            2 -> (target as lt).a(animation)
            // Expects Int colour values; the safe call skips the update when the activity has no
            // window.
            3 -> (target as Activity).window?.statusBarColor = animation.animatedValue as Int
            else -> StatusBarManagerCompatModuleImpl.e(target as Window, animation)
        }
    }
}
