/*
 * Stand-in for React Native's feature-flag defaults of the canary release level.
 */
package flags;

public final class CanaryFlagDefaults {}
