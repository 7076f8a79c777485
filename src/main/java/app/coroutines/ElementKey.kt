/*
 * Key carrying a safe-cast function; topKey follows nested ElementKeys down to their root key.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key

class ElementKey(baseKey: Key<*>, val safeCast: (Element) -> Element?) :
  Key<Element> {
  val topKey: Key<*>

  init {
    this.topKey = if (baseKey is ElementKey) baseKey.topKey else baseKey
  }
}
