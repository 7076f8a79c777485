/*
 * Stand-in for React Native's feature-flag defaults of the experimental release level.
 */
package flags;

public final class ExperimentalFlagDefaults {}
