package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import java.util.ArrayList;
import java.util.List;
import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The stat tabs of the custom battle HUD.
 * Edge tabs: one tab per active Pokemon on its side's screen edge (player left, opponent right), stacked and
 * moved by the side's offsets, showing the Pokemon's stat stages; hovering a tab shows its weakness panel, and
 * dragging one moves its side's tabs.
 * Compact strip: the stage strip under a compact battle tile, as wide as the tile and just below it; the compact
 * tile spacing leaves room for it.
 */
public final class BattleStatTabRenderer {
    private static final int COMPACT_STRIP_GAP = 2;
    private static final int TAB_WIDTH = 52;
    private static final int TAB_TOP = 60;
    private static final int TAB_EDGE_MARGIN = 2;
    private static final int TAB_HEADER_HEIGHT = 11;
    private static final int TAB_GAP = 4;

    /** A tab as last drawn, for hover and drag. */
    private record Tab(int x, int y, int height, boolean playerSide, ClientBattlePokemon pokemon) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + TAB_WIDTH && mouseY >= y && mouseY < y + height;
        }
    }

    private static final List<Tab> tabs = new ArrayList<>();

    // Tab drag in progress: the tab pressed, the press position and its side's offsets at the press
    private static Tab dragged;
    private static double pressX, pressY;
    private static int startOffsetX, startOffsetY;

    private BattleStatTabRenderer() {
    }

    public static void init() {
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            try {
                render(gui);
            } catch (Throwable t) {
                // Silently ignore
            }
        });
        Services.EVENTS.registerScreenMouse((screen, action, mouseX, mouseY, button, scrollY) -> switch (action) {
            case PRESS -> button == 0 && screen.getClass().getName().contains("BattleGUI") && press(mouseX, mouseY);
            case DRAG -> dragTo(mouseX, mouseY);
            case RELEASE -> release();
            case SCROLL -> false;
        });
        CobblemonBattleInfoClient.debug("BattleStatTabRenderer initialized");
    }

    private static void render(GuiGraphics gui) {
        tabs.clear();
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null || !BattleExtrasConfig.useEdgeStatTabs()) return;

        float opacity = BattleOpacityHelper.getBattleOpacity();
        if (opacity <= 0.01f) return;

        Minecraft mc = Minecraft.getInstance();
        renderSide(gui, mc, BattleSideHelper.getPlayerSide(battle), true, opacity);
        renderSide(gui, mc, BattleSideHelper.getOpponentSide(battle), false, opacity);

        // The hovered tab's weakness panel, as WeaknessTooltipRenderer shows it for the tiles
        if (!BattleExtrasConfig.isWeaknessTooltipEnabled() || dragged != null || mc.mouseHandler.isMouseGrabbed()) return;
        double mouseX = mc.mouseHandler.xpos() * (double)mc.getWindow().getGuiScaledWidth() / (double)mc.getWindow().getScreenWidth();
        double mouseY = mc.mouseHandler.ypos() * (double)mc.getWindow().getGuiScaledHeight() / (double)mc.getWindow().getScreenHeight();
        for (Tab tab : tabs) {
            if (tab.contains(mouseX, mouseY)) {
                String side = tab.playerSide() ? "player" : "opponent";
                String pokemonName = tab.pokemon().getSpecies().getName();
                List<String> types = WeaknessTooltipRenderer.getPokemonTypes(tab.pokemon(), pokemonName, side);
                WeaknessTooltipRenderer.renderWeaknessPanel(gui, (int) mouseX, (int) mouseY, types, pokemonName, side);
                return;
            }
        }
    }

    /** Draws a side's tabs top to bottom: a header with the Pokemon's name, its stat stage rows, a frame. */
    private static void renderSide(GuiGraphics gui, Minecraft mc, ClientBattleSide side, boolean playerSide, float opacity) {
        BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
        int x = playerSide
                ? TAB_EDGE_MARGIN + BattleExtrasConfig.getPlayerStatTabOffsetX()
                : mc.getWindow().getGuiScaledWidth() - TAB_EDGE_MARGIN - TAB_WIDTH + BattleExtrasConfig.getOpponentStatTabOffsetX();
        int y = TAB_TOP + (playerSide ? BattleExtrasConfig.getPlayerStatTabOffsetY() : BattleExtrasConfig.getOpponentStatTabOffsetY());
        int border = BattleOpacityHelper.applyOpacity(theme.borderColor(), opacity);

        for (ClientBattleActor actor : side.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon pokemon = active.getBattlePokemon();
                if (pokemon == null) continue;

                gui.fill(x, y, x + TAB_WIDTH, y + TAB_HEADER_HEIGHT, BattleOpacityHelper.applyOpacity(theme.headerBg(), opacity));
                gui.drawString(mc.font, CustomBattleTileRenderer.trimToWidth(mc.font, pokemon.getDisplayName().getString(), TAB_WIDTH - 6), x + 3, y + 2, BattleOpacityHelper.applyOpacity(theme.headerText(), opacity), false);

                // Stat stage rows, drawn as the classic rows under the portrait are
                int rowsX = playerSide ? x + 3 : x + TAB_WIDTH - 3;
                int rowsHeight = StatStageRenderer.renderStats(gui, mc, StatStageRenderer.findStatsForPokemon(playerSide ? "player" : "opponent", pokemon),
                        rowsX, y + TAB_HEADER_HEIGHT + 2, !playerSide, opacity, false);
                int height = TAB_HEADER_HEIGHT + rowsHeight + 2;

                gui.fill(x, y, x + TAB_WIDTH, y + 1, border);
                gui.fill(x, y + height - 1, x + TAB_WIDTH, y + height, border);
                gui.fill(x, y, x + 1, y + height, border);
                gui.fill(x + TAB_WIDTH - 1, y, x + TAB_WIDTH, y + height, border);

                tabs.add(new Tab(x, y, height, playerSide, pokemon));
                y += height + TAB_GAP;
            }
        }
    }

    private static boolean press(double mouseX, double mouseY) {
        for (Tab tab : tabs) {
            if (tab.contains(mouseX, mouseY)) {
                dragged = tab;
                pressX = mouseX;
                pressY = mouseY;
                startOffsetX = tab.playerSide() ? BattleExtrasConfig.getPlayerStatTabOffsetX() : BattleExtrasConfig.getOpponentStatTabOffsetX();
                startOffsetY = tab.playerSide() ? BattleExtrasConfig.getPlayerStatTabOffsetY() : BattleExtrasConfig.getOpponentStatTabOffsetY();
                return true;
            }
        }
        return false;
    }

    private static boolean dragTo(double mouseX, double mouseY) {
        if (dragged == null) return false;
        BattleExtrasConfig.setStatTabOffsetsTransient(dragged.playerSide(),
                startOffsetX + (int) Math.round(mouseX - pressX), startOffsetY + (int) Math.round(mouseY - pressY));
        return true;
    }

    private static boolean release() {
        if (dragged == null) return false;
        dragged = null;
        BattleExtrasConfig.saveStatTabLayout();
        return true;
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
