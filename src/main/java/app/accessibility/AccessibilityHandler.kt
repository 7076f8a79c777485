/*
 * Handler whose fixed mode picks message handling: mode 3, set by the no-argument constructor,
 * sends an accessibility event for the View in each message.
 */
package app.accessibility

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.accessibility.AccessibilityEvent

class AccessibilityHandler : Handler {
    constructor(looper: Looper, callback: Callback?, mode: Int) : super(looper, callback) {
        this.mode = mode
    }

    constructor(looper: Looper, mode: Int) : super(looper) {
        this.mode = mode
        if (mode != 2) {
            Looper.getMainLooper()
        }
    }

    constructor() {
        mode = 3
    }

    override fun handleMessage(msg: Message) {
        when (mode) {
            // A null obj is skipped; an obj that is not a View fails the cast.
            3 -> (msg.obj as View?)?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
            else -> super.handleMessage(msg)
        }
    }

    @JvmField
    val mode: Int
}
