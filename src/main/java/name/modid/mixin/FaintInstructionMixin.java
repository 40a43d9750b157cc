/*
 * Runs on the server after a faint instruction completes and tells every online player in the
 * battle which slot of which actor's team fainted. The slot is the one stored at battle
 * initialization, looked up by the fainting Pokémon's actor UUID and its own UUID, and is sent in
 * a FaintRevivePayload with the flag set to true.
 */
package name.modid.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.interpreter.instructions.FaintInstruction;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.UUID;

import name.modid.CobblemonBattleExtras;
import name.modid.CobblemonBattleInfo;
import name.modid.CobblemonBattleInfoClient;
import name.modid.net.NetworkRegistration;
import name.modid.net.ServerHolder;
import name.modid.net.payload.FaintRevivePayload;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FaintInstruction.class)
public class FaintInstructionMixin {

    /**
     * Shadow of the instruction's own fainting Pokémon field, read after invoke has run.
     */
    @Final
    @Shadow(remap = false)
    private BattlePokemon faintingPokemon;

    @Inject(
            method = "invoke*",
            at = @At("TAIL"),
            remap = false
    )
    public void invoke(PokemonBattle battle, CallbackInfo ci) {
        MinecraftServer server = ServerHolder.CURRENT_SERVER;
        if (server == null) return;

        // The owning actor's UUID names whose team the clients should mark, and together with the
        // Pokémon UUID forms the lookup key.
        UUID actorUuid = faintingPokemon.getActor().getUuid();
        UUID faintingUuid = faintingPokemon.getUuid();

        // Use the original index stored at battle initialization
        Integer pokemonIndex = CobblemonBattleInfo.getOriginalPokemonIndex(actorUuid, faintingUuid);
        // With no stored index there is no slot to mark, so the error is logged and no packet is
        // sent to anyone.
        if (pokemonIndex == null) {
            CobblemonBattleExtras.LOGGER.error("[BattleExtras SERVER FAINT] Could not find original index for fainted pokemon! UUID=" + faintingUuid);
            return;
        }

        // Send to all players in battle
        int finalIndex = pokemonIndex;
        // Each actor UUID is checked against the online player list; actors that are not online
        // players are skipped.
        battle.getActors().forEach(actor -> {
            ServerPlayer player = server.getPlayerList().getPlayer(actor.getUuid());
            if (player != null) {
                NetworkRegistration.sendToPlayer(player, new FaintRevivePayload(actorUuid.toString(), finalIndex, true));
                CobblemonBattleInfoClient.debug("[BattleExtras SERVER FAINT] Sent faint packet to player " + player.getName().getString() +
                        ": actor=" + actorUuid + " index=" + finalIndex + " pokemonUUID=" + faintingUuid);
            }
        });
    }
}
