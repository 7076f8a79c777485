/*
 * Key safe-cast: returns the element when it is an AbstractElement, otherwise null.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext.Element

class ElementCast : (Element) -> AbstractElement? {
  override operator fun invoke(element: Element): AbstractElement? = if (element is AbstractElement) element else null

  companion object {
    val ELEMENT_CAST: ElementCast = ElementCast()
  }
}
