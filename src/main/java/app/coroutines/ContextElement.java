/*
 * Marker subtype of Element that declares no members of its own.
 */
package app.coroutines;

import coroutinecontext.Element;

public interface ContextElement extends Element {
}
