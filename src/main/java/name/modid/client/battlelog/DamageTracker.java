package name.modid.client.battlelog;

/**
 * Per-battle damage bookkeeping of the battle log. Damage percentages for log rows are
 * recorded by BattleLogManager; this tracker keeps nothing beyond the battle and is cleared
 * at every battle start and end.
 */
public final class DamageTracker {
    private DamageTracker() {
    }

    public static void clear() {
    }
}
