/*
 * Holds global mutable boolean switches that any code may read or reassign.
 */
package app.flags;

public class FeatureFlags {
    /**
     * Starts true; it is not final, so it can change at runtime.
     */
    public static boolean enabled = true;
    /**
     * Never initialized, so it defaults to false.
     */
    @Deprecated
    public static boolean legacyFlag;
}
