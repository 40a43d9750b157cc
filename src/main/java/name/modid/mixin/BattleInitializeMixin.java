/*
 * Runs on the server after a battle's initialize instruction finishes, gathering every actor's
 * battle team and sending each online player in the battle the team list of every actor plus any
 * tera types found. Actors that share a UUID are merged into one team, and each Pokémon's position
 * in that merged team is stored through CobblemonBattleInfo.storeOriginalIndices, so the faint and
 * heal hooks can later find a slot from an actor UUID and a Pokémon UUID. Tera types and form ids
 * are read by reflection, so a missing method drops or falls back on that value instead of failing
 * the hook.
 */
package name.modid.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.interpreter.instructions.InitializeInstruction;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import name.modid.CobblemonBattleInfo;
import name.modid.CobblemonBattleInfoClient;
import name.modid.net.NetworkRegistration;
import name.modid.net.ServerHolder;
import name.modid.net.payload.PokemonTeamData;
import name.modid.net.payload.TeamBallPayload;
import name.modid.net.payload.TeraTypeSyncPayload;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InitializeInstruction.class)
public class BattleInitializeMixin {

    /**
     * Injected at TAIL, so it runs after the instruction's own invoke body has completed, on any
     * target method whose name starts with invoke.
     */
    @Inject(method = "invoke*", at = @At("TAIL"), remap = false)
    void invoke(PokemonBattle battle, CallbackInfo ci) {
        MinecraftServer server = ServerHolder.CURRENT_SERVER;
        // Without a running server there is no player list to send to, so the whole hook,
        // including storing indices, is skipped.
        if (server == null) return;

        // Collect all actor pokemon (merging actors that share a UUID)
        HashMap<UUID, List<BattlePokemon>> allActors = new HashMap<>();
        // Per actor UUID, maps each Pokémon UUID to its position in that actor's merged team;
        // these maps are handed to storage only after all actors are read.
        Map<UUID, Map<UUID, Integer>> mergedOriginalIndices = new HashMap<>();
        // Keyed by the Pokémon UUID as a string, because the tera payload carries the UUID as a
        // string.
        Map<String, String> teraTypes = new HashMap<>();
        
        battle.getActors().forEach(actor -> {
            UUID actorUuid = actor.getUuid();

            // Append this actor's pokemon to any already collected for the same UUID.
            List<BattlePokemon> mergedTeam = allActors.computeIfAbsent(actorUuid, ignored -> new ArrayList<>());
            Map<UUID, Integer> originalIndices = mergedOriginalIndices.computeIfAbsent(actorUuid, ignored -> new HashMap<>());
            // Offset for a repeated actor UUID: if the first actor with this UUID had 6 Pokémon,
            // the second actor's Pokémon at i = 0 is stored as index 6, continuing the numbering.
            int mergedIndexBase = mergedTeam.size();
            List<BattlePokemon> team = actor.getPokemonList();
            
            // Process each pokemon
            for (int i = 0; i < team.size(); i++) {
                BattlePokemon mon = team.get(i);
                // Null entries are left out of the merged team and get no stored index.
                if (mon != null) {
                    mergedTeam.add(mon);
                    originalIndices.put(mon.getUuid(), mergedIndexBase + i);
                    
                    // Extract tera type if available
                    try {
                        Pokemon originalPokemon = mon.getOriginalPokemon();
                        // Looked up by name at run time; if the class has no getTeraType or any
                        // reflective call throws, the catch below drops the tera type for this
                        // Pokémon only and the loop goes on.
                        Method getTeraTypeMethod = originalPokemon.getClass().getMethod("getTeraType");
                        Object teraType = getTeraTypeMethod.invoke(originalPokemon);
                        
                        if (teraType != null) {
                            // Read the showdown id from the tera type object
                            Method showdownIdMethod = teraType.getClass().getMethod("showdownId");
                            String teraTypeName = (String) showdownIdMethod.invoke(teraType);
                            
                            // Null or empty ids are not recorded, so no tera packet is sent for
                            // them.
                            if (teraTypeName != null && !teraTypeName.isEmpty()) {
                                teraTypes.put(mon.getUuid().toString(), teraTypeName);
                                CobblemonBattleInfoClient.debug("[BattleExtras SERVER] Pokemon " + mon.getUuid() +
                                    " has tera type: " + teraTypeName);
                            }
                        }
                    } catch (Exception ignored) {
                        // Pokemon doesn't have tera type or reflection failed
                    }
                }
            }

            // A nonzero base means this UUID was already seen in an earlier actor, so this pass
            // appended to an existing team.
            if (mergedIndexBase > 0) {
                CobblemonBattleInfoClient.debug("[BattleExtras SERVER] Merged duplicate actor UUID " + actorUuid + " with additional " + team.size() + " pokemon (new total=" + mergedTeam.size() + ")");
            }
            
            CobblemonBattleInfoClient.debug("[BattleExtras SERVER] Found actor: " + actorUuid + 
                " type=" + actor.getClass().getSimpleName() + 
                " pokemon=" + actor.getPokemonList().size() +
                " mergedTotal=" + mergedTeam.size());
        });

        // Indices are stored before any packet goes out, so later faint and revive instructions in
        // this battle can look up slots.
        mergedOriginalIndices.forEach(CobblemonBattleInfo::storeOriginalIndices);

        // Send all pokemon data (teams + tera types) to all players in one go
        allActors.forEach((uuid, battlePokemons) -> {
            // Every actor UUID is tried as a player UUID; actors with no online player under that
            // UUID receive nothing.
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            if (p == null) {
                CobblemonBattleInfoClient.debug("[BattleExtras SERVER] Skipping UUID " + uuid + " (NPC, no player found)");
                return;
            }
            
            CobblemonBattleInfoClient.debug("[BattleExtras SERVER] Sending data to player: " + p.getName().getString());
            
            // Send all actors' team data
            allActors.forEach((actorUuid, actorPokemon) -> {
                // Each player gets one TeamBallPayload per actor, their own team included, built
                // from the merged list.
                var team = new ArrayList<PokemonTeamData>();

                // The index sent is the position in the merged list, and the last field marks the
                // Pokémon as fainted when its health is 0 or below.
                for (int i = 0; i < actorPokemon.size(); i++) {
                    var mon = actorPokemon.get(i);
                    if (mon != null) {
                        var _mon = mon.getOriginalPokemon();

                        // The path of the caught ball's 2D model is what the client receives as
                        // the ball name.
                        String ball_to_send = _mon.getCaughtBall().getModel2d().getPath();
                        team.add(new PokemonTeamData(
                            i,
                            _mon.getSpecies().toString(),
                            resolveFormId(_mon.getForm()),
                            ball_to_send,
                            mon.getHealth() <= 0
                        ));
                    }
                }

                CobblemonBattleInfoClient.debug("[BattleExtras SERVER] Sending team for actor " + actorUuid + ": " + team.size() + " pokemon");
                NetworkRegistration.sendToPlayer(p, new TeamBallPayload(actorUuid.toString(), team));
            });
            
            // Send all tera type data
            teraTypes.forEach((pokemonUuid, teraTypeName) -> {
                CobblemonBattleInfoClient.debug("[BattleExtras SERVER] Sending tera type to player: " + pokemonUuid + " = " + teraTypeName);
                NetworkRegistration.sendToPlayer(p, new TeraTypeSyncPayload(pokemonUuid, teraTypeName));
            });
        });
    }

    /**
     * Tries formOnlyShowdownId, then showdownId, then getName, and returns the first that gives a
     * non-blank String; an exception or a non-String result just moves on to the next try. If all
     * three fail, toString is used, and "default" is returned when that is blank or when the form
     * itself is null.
     */
    private static String resolveFormId(Object formObj) {
        if (formObj == null) {
            return "default";
        }

        try {
            Method formOnlyShowdownId = formObj.getClass().getMethod("formOnlyShowdownId");
            Object idObj = formOnlyShowdownId.invoke(formObj);
            if (idObj instanceof String id && !id.isBlank()) {
                return id;
            }
        } catch (Exception ignored) {
        }

        try {
            Method showdownId = formObj.getClass().getMethod("showdownId");
            Object idObj = showdownId.invoke(formObj);
            if (idObj instanceof String id && !id.isBlank()) {
                return id;
            }
        } catch (Exception ignored) {
        }

        try {
            Method getName = formObj.getClass().getMethod("getName");
            Object nameObj = getName.invoke(formObj);
            if (nameObj instanceof String name && !name.isBlank()) {
                return name;
            }
        } catch (Exception ignored) {
        }

        String fallback = formObj.toString();
        return fallback == null || fallback.isBlank() ? "default" : fallback;
    }
}
