/*
 * Stand-in for React Native's entry-point settings: the release level whose feature-flag defaults
 * the app applies, and whether the entry point's configuration has been loaded.
 */
package entry;

public final class EntryPointConfig {
  public enum ReleaseLevel {
    STABLE,
    CANARY,
    EXPERIMENTAL
  }

  public static ReleaseLevel releaseLevel = ReleaseLevel.STABLE;

  public static boolean loaded;

  private EntryPointConfig() {}
}
