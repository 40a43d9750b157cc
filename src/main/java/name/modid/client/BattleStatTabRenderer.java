package name.modid.client;

/**
 * The stat tabs of the custom battle HUD: the compact stage strip under a compact battle tile.
 * The strip is as wide as the tile and sits just below it; the compact tile spacing leaves room for it.
 */
public final class BattleStatTabRenderer {
    private static final int COMPACT_STRIP_GAP = 2;

    private BattleStatTabRenderer() {
    }

    static int getCompactStripX(CustomBattleTileRenderer.TilePlacement placement) {
        return Math.round(placement.x());
    }

    static int getCompactStripY(CustomBattleTileRenderer.TilePlacement placement) {
        return placement.y() + placement.height() + COMPACT_STRIP_GAP;
    }

    static int getCompactStripWidth(CustomBattleTileRenderer.TilePlacement placement) {
        return placement.width();
    }

    /** True when the custom top tiles carry the edge stat tabs, which show their own panels on hover. */
    public static boolean useBattleTileHoverPanels() {
        return BattleExtrasConfig.useCustomTopBattleTiles() && BattleExtrasConfig.useEdgeStatTabs();
    }
}
