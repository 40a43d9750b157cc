// Stand-in for Cobblemon's battle overlay (Cobblemon is not served): the HUD layer that draws a tile for
// each active Pokemon of the running battle, the local player's side on the left. A tile here is
// Cobblemon's tile texture with the Pokemon's name and level.
package com.cobblemon.mod.common.client.gui.battle;

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class BattleOverlay {
    private static final ResourceLocation TILE = ResourceLocation.parse("cobblemon:textures/gui/battle/battle_info_base.png");
    private static final ResourceLocation TILE_FLIPPED = ResourceLocation.parse("cobblemon:textures/gui/battle/battle_info_base_flipped.png");
    private static final int WIDTH = 140;
    private static final int HEIGHT = 40;
    private static final int COMPACT_WIDTH = 128;
    private static final int COMPACT_HEIGHT = 28;

    public void render(GuiGraphics context, DeltaTracker tickCounter) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) {
            return;
        }
        boolean playerOnSide2 = battle.getSide2().getActors().stream()
                .anyMatch(actor -> actor.getUuid().equals(Minecraft.getInstance().player.getUUID()));
        boolean compact = battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;
        float tickDelta = tickCounter.getGameTimeDeltaPartialTick(false);
        drawSide(context, battle, tickDelta, playerOnSide2 ? battle.getSide2() : battle.getSide1(), true, compact);
        drawSide(context, battle, tickDelta, playerOnSide2 ? battle.getSide1() : battle.getSide2(), false, compact);
    }

    private void drawSide(GuiGraphics context, ClientBattle battle, float tickDelta, ClientBattleSide side, boolean left, boolean compact) {
        Minecraft mc = Minecraft.getInstance();
        double mouseX = mc.mouseHandler.xpos() / mc.getWindow().getGuiScale();
        double mouseY = mc.mouseHandler.ypos() / mc.getWindow().getGuiScale();
        int rank = 0;
        for (ActiveClientBattlePokemon active : side.getActiveClientBattlePokemon()) {
            if (active.getBattlePokemon() == null) {
                continue;
            }
            int x = tileX(left, compact);
            int y = tileY(rank, compact);
            boolean hovered = mouseX >= x && mouseX <= x + (compact ? COMPACT_WIDTH : WIDTH) && mouseY >= y && mouseY <= y + (compact ? COMPACT_HEIGHT : HEIGHT);
            boolean hasCommand = left && battle.getPendingActionRequests().stream().anyMatch(request -> request.getActivePokemon() == active);
            drawTile(context, tickDelta, active, left, rank++, left ? PokedexEntryProgress.CAUGHT : PokedexEntryProgress.ENCOUNTERED,
                    hasCommand, hovered, compact);
        }
    }

    /**
     * In this stub, tickDelta, dexState, hasCommand and isHovered are accepted but never read, and
     * the tile shows no health bar, unlike Cobblemon's battle tile, which does show one.
     */
    public void drawTile(GuiGraphics context, float tickDelta, ActiveClientBattlePokemon activeBattlePokemon, boolean left, int rank,
                         PokedexEntryProgress dexState, boolean hasCommand, boolean isHovered, boolean isCompact) {
        ClientBattlePokemon pokemon = activeBattlePokemon.getBattlePokemon();
        int x = tileX(left, isCompact);
        int y = tileY(rank, isCompact);
        int width = isCompact ? COMPACT_WIDTH : WIDTH;
        int height = isCompact ? COMPACT_HEIGHT : HEIGHT;
        context.blit(left ? TILE : TILE_FLIPPED, x, y, width, height, 0f, 0f, WIDTH, HEIGHT, WIDTH, HEIGHT);
        context.drawString(Minecraft.getInstance().font, pokemon.getDisplayName().getString() + " Lv." + pokemon.getLevel(), x + 6, y + 4, 0xFFFFFFFF);
    }

    private static int tileX(boolean left, boolean compact) {
        return left ? 12 : Minecraft.getInstance().getWindow().getGuiScaledWidth() - 12 - (compact ? COMPACT_WIDTH : WIDTH);
    }

    private static int tileY(int rank, boolean compact) {
        return 10 + rank * (compact ? 30 : 40);
    }
}
