/*
 * Marker subtype of Job that adds no members of its own.
 */
package app.coroutines;

public interface ParentHandle extends Job {
}
