/*
 * Replaces Cobblemon's battle overlay tile with CustomBattleTileRenderer while the custom top tile
 * option is on. The injection runs at the head of drawTile, passes every drawing argument through
 * unchanged and then cancels the original, so only one tile is drawn. With the option off it
 * returns at once and Cobblemon draws its own tile.
 */
package name.modid.mixin.client;

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.gui.battle.BattleOverlay;

import name.modid.client.BattleExtrasConfig;
import name.modid.client.CustomBattleTileRenderer;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the custom top battle tile in place of Cobblemon's own tile when the custom top tiles are on.
 */
@Mixin(value = BattleOverlay.class, remap = false)
public class BattleOverlayTileMixin {

    @Inject(method = "drawTile", at = @At("HEAD"), cancellable = true, remap = false)
    private void battleExtras$drawCustomTile(GuiGraphics context, float tickDelta, ActiveClientBattlePokemon activeBattlePokemon,
                                             boolean left, int rank, PokedexEntryProgress dexState, boolean hasCommand,
                                             boolean isHovered, boolean isCompact, CallbackInfo ci) {
        // The option is read on every drawTile call, so toggling it affects the next tile drawn
        // without a restart.
        if (!BattleExtrasConfig.useCustomTopBattleTiles()) {
            return;
        }

        CustomBattleTileRenderer.renderTile(context, tickDelta, activeBattlePokemon, left, rank, dexState, hasCommand, isHovered, isCompact);
        // Cancelling after the custom render keeps the original tile from also drawing over it.
        ci.cancel();
    }
}
