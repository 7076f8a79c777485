/*
 * Asks the core for an immediate URL-test round, outside the regular schedule.
 */
package round

fun interface ForceRound {
  operator fun invoke()
}
