/*
 * Stand-in for React Native's feature-flag registry, which holds the flags accessor.
 */
package flags;

public final class FlagsRegistry {
  public static final Object accessor = new FlagsAccessor();

  private FlagsRegistry() {}
}
