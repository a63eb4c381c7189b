// Compile-only stand-in for kotlinx's internal NULL sentinel as the copy in DistinctFlow.kt reads it.
package unnamed;

public final class Sentinels {
    /**
     * NULL is never assigned here, so it stays null, unlike kotlinx's NULL, which is a non-null
     * Symbol.
     */
    public static Object NULL;
}
