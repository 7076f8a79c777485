/*
 * Stand-in for React Native's accessor of the feature flags, which the app only checks is present.
 */
package flags;

public final class FlagsAccessor {}
