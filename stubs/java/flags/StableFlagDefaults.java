/*
 * Stand-in for React Native's feature-flag defaults of the stable release level.
 */
package flags;

public final class StableFlagDefaults {}
