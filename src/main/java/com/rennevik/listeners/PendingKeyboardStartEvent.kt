/*
 * Holds the values of one keyboard start event until it is used.
 */
package com.rennevik.listeners

internal data class PendingKeyboardStartEvent(
    val keyboardHeight: Double,
    val progress: Double,
    val duration: Int,
    val target: Int,
)
