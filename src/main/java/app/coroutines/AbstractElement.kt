/*
 * Base class for a continuation interceptor stored under ContinuationInterceptor.Key. It answers
 * context lookups and removals both for that key and for any ElementKey whose root key matches.
 * Subclasses supply dispatch.
 */
package app.coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

abstract class AbstractElement : AbstractCoroutineContextElement(ContinuationInterceptor.Key), ContinuationInterceptor {
  @Suppress("UNCHECKED_CAST")
  override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
			// An ElementKey matches when it, or its topKey, is this element's key. The key's
			// safeCast then decides whether this instance is returned.
			if (key is ElementKey) {
				val mykey = this.key

				if (key === mykey || key.topKey === mykey) {
					val element = key.safeCast(this)
					return if (element is CoroutineContext.Element) element as E?
					else null
				}
			} else if (ContinuationInterceptor.Key === key) {
				return this as E
			}
	return null
  }

  override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
			if (key is ElementKey) {
				val mykey = this.key

				if (key === mykey || key.topKey === mykey) {
    			// A matching key whose safeCast rejects this element leaves the context unchanged.
    			if (key.safeCast(this) != null) {
    				return (EmptyCoroutineContext as CoroutineContext)
    			}
    		}
			} else {
    		if (ContinuationInterceptor.Key === key) {
      		return (EmptyCoroutineContext as CoroutineContext)
    		}
    	}

    	return this
  }

  override fun toString(): String = this.javaClass.getSimpleName() + "@" + DebugInfo.addressOf(this)

  /**
   * False only for ImmediateDispatcher instances.
   */
  open fun isNotEmptyContext(): Boolean = this !is ImmediateDispatcher

  abstract fun dispatch(context: CoroutineContext, block: Runnable)

  companion object {
    val KEY: ElementKey = ElementKey(ContinuationInterceptor.Key, ElementCast.ELEMENT_CAST)
  }
}
