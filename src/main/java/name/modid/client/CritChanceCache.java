package name.modid.client;

/**
 * One-shot flag telling the move tile code to drop its cached crit/ability data
 * (set when a Pokemon Mega Evolves and its ability may change).
 */
public final class CritChanceCache {
    private static volatile boolean clearPending = false;

    private CritChanceCache() {
    }

    public static void markForClearing() {
        clearPending = true;
    }

    /** Returns whether a clear was requested, and resets the request. */
    public static boolean shouldClearAndReset() {
        boolean pending = clearPending;
        clearPending = false;
        return pending;
    }
}
