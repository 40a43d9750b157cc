package name.modid.client.battlelog;

/**
 * The enhanced in-battle log panel. Its drawing comes with the battle log screens;
 * here it only resets its per-battle view state.
 */
public final class EnhancedBattleLogWidget {
    private static int scrollOffset = 0;

    private EnhancedBattleLogWidget() {
    }

    /** Reset scroll position for a new battle. */
    public static void clear() {
        scrollOffset = 0;
    }
}
