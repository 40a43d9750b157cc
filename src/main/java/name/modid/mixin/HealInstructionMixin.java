/*
 * Runs on the server at the start of a heal instruction and acts only when the private message's
 * raw text ends with "revive", telling every online player in the battle which slot of the healing
 * actor's team was revived. The Pokémon UUID is parsed from the message's first argument, its slot
 * is looked up in the indices stored at battle initialization, with a search of the actor's
 * current team as fallback, and a FaintRevivePayload with the flag false is sent.
 */
package name.modid.mixin;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.interpreter.instructions.HealInstruction;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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

@Mixin(HealInstruction.class)
public class HealInstructionMixin {

    @Final
    @Shadow(remap = false)
    private BattleMessage privateMessage;

    @Final
    @Shadow(remap = false)
    private BattleActor actor;

    /**
     * Injected at HEAD, so it runs before the instruction's own invoke body.
     */
    @Inject(
            method = "invoke*",
            at = @At("HEAD"),
            remap = false
    )
    public void invoke(PokemonBattle battle, CallbackInfo ci) {
        // Only heal messages ending in "revive" are handled here
        if (privateMessage.getRawMessage().endsWith("revive")) {
            // We send this packet only if it's a revive action
            MinecraftServer server = ServerHolder.CURRENT_SERVER;
            if (server == null) return;

            // Takes the second colon-separated piece of the first argument, trimmed;
            // UUID.fromString throws if that text is not a valid UUID, and then no packet is sent.
            String pokemonUuidString = privateMessage.argumentAt(0).split(":")[1].trim();
            UUID pokemonUuid = UUID.fromString(pokemonUuidString);

            UUID actorUuid = actor.getUuid();

            // Use the original index stored at battle initialization
            Integer pokemonIndex = CobblemonBattleInfo.getOriginalPokemonIndex(actorUuid, pokemonUuid);
            // When no stored index exists, the actor's current team list is searched by UUID; if
            // nothing matches, the index stays 0.
            if (pokemonIndex == null) {
                // Fallback to checking pokemon UUID against actor's team list
                pokemonIndex = 0;
                List<BattlePokemon> team = actor.getPokemonList();
                for (int i = 0; i < team.size(); i++) {
                    if (team.get(i).getUuid().equals(pokemonUuid)) {
                        pokemonIndex = i;
                        break;
                    }
                }
            }

            // Send to all players in battle
            List<UUID> players = new ArrayList<>();
            // UUIDs are collected first and resolved to online players below; actors with no
            // matching player are skipped.
            battle.getActors().forEach(battleActor -> players.add(battleActor.getUuid()));

            int finalIndex = pokemonIndex;
            players.forEach(playerUuid -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerUuid);
                if (player != null) {
                    NetworkRegistration.sendToPlayer(player, new FaintRevivePayload(actorUuid.toString(), finalIndex, false));
                }
            });

            // Logged once after the send loop, whether or not any player received the packet.
            CobblemonBattleInfoClient.debug("[BattleExtras SERVER] Pokemon revived: actor=" + actorUuid + " index=" + pokemonIndex);
        }
    }
}
