/*
 * Holds a single global, mutable switch that starts out enabled.
 */
package unnamed;

public class FeatureFlags {
    public static boolean enabled = true;
}
