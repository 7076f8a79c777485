/*
 * Fold step for CoroutineContext.fold. Kind 1 returns the Boolean accumulator unchanged. Every
 * other kind, including 0 for PLUS, adds the element to the accumulated context.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element

class ContextFold(private val kind: Int) : (Any?, Element) -> Any {
  override operator fun invoke(acc: Any?, element: Element): Any =
  		when (this.kind) {
  			0 -> (acc as CoroutineContext).plus(element)
  			1 -> acc as Boolean
  			else -> (acc as CoroutineContext).plus(element)
  		}

  companion object {
    val PLUS: ContextFold = ContextFold(0)

    val BOOLEAN_ELEMENT: ContextFold = ContextFold(1)
  }
}
