/*
 * Maps the local player's in-battle Pokémon back to their party Pokémon, then derives exact non-HP
 * stats, status and choice-item boosts from party data. Switch selections are stored in three
 * static concurrent maps keyed by actor UUID, showdown actor id and PNX. A lookup tries the battle
 * Pokémon's UUID against the party, then the PNX map, then the actor maps, then a score over
 * species, level, HP, status and name. Matches tied to an active slot are written back into the
 * maps. Stats come first from the Pokémon found by BattlePokemonSpeedResolver, otherwise from the
 * matched party member, cached per party UUID, battle level and held item; clear() empties all
 * four maps together.
 */
package name.modid.client;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class LocalBattlePartyTracker {
    /**
     * Battle actor UUID to party Pokémon UUID; one entry per actor, so the latest recorded
     * selection replaces the previous one.
     */
    private static final ConcurrentHashMap<UUID, UUID> actorToPartyPokemon = new ConcurrentHashMap<>();

    /**
     * Showdown actor id to party UUID, read only when the actor UUID gives no entry.
     */
    private static final ConcurrentHashMap<String, UUID> showdownActorToPartyPokemon = new ConcurrentHashMap<>();

    /**
     * Battle position (PNX) to party UUID; it is checked before the actor maps because it is per
     * slot and can tell apart several active Pokémon of one actor.
     */
    private static final ConcurrentHashMap<String, UUID> pnxToPartyPokemon = new ConcurrentHashMap<>();
    /**
     * Keyed by "partyUuid:battleLevel:heldItemPath", so a level or held-item change produces a new
     * key rather than reusing old stats; entries are removed only by clear().
     */
    private static final ConcurrentHashMap<String, Map<Stat, Integer>> exactBattleStatsCache = new ConcurrentHashMap<>();

    private LocalBattlePartyTracker() {
    }

    public static void clear() {
        actorToPartyPokemon.clear();
        showdownActorToPartyPokemon.clear();
        pnxToPartyPokemon.clear();
        exactBattleStatsCache.clear();
    }

    /**
     * Accepts a Pokemon or any object whose public getUuid returns a UUID, and binds it to the
     * active slot of the first unanswered request; returns quietly when the Pokémon, battle or
     * request is missing.
     */
    public static void rememberSwitchSelectionForCurrentRequest(Object selectedPokemon) {
        Pokemon partyPokemon = resolvePartyPokemon(selectedPokemon);
        if (partyPokemon == null) {
            return;
        }

        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) {
            return;
        }

        SingleActionRequest request = battle.getFirstUnansweredRequest();
        if (request == null) {
            return;
        }

        rememberSwitchSelection(request.getActivePokemon(), partyPokemon);
    }

    /**
     * Records only for slots owned by the local player; each key that is present and non-blank is
     * written independently, so a slot without a showdown id still gets its actor and PNX entries.
     */
    public static void rememberSwitchSelection(ActiveClientBattlePokemon activePokemon, Pokemon partyPokemon) {
        if (!isLocalActor(activePokemon) || partyPokemon == null) {
            return;
        }

        UUID partyUuid = partyPokemon.getUuid();
        if (partyUuid == null) {
            return;
        }

        UUID actorUuid = activePokemon.getActor().getUuid();
        if (actorUuid != null) {
            actorToPartyPokemon.put(actorUuid, partyUuid);
        }

        String actorShowdownId = activePokemon.getActorShowdownId();
        if (actorShowdownId != null && !actorShowdownId.isBlank()) {
            showdownActorToPartyPokemon.put(actorShowdownId, partyUuid);
        }

        String pnx = activePokemon.getPNX();
        if (pnx != null && !pnx.isBlank()) {
            pnxToPartyPokemon.put(pnx, partyUuid);
        }
    }

    /**
     * Returns null when the speed could not be computed, since the stats map omits stats that
     * failed.
     */
    public static Integer getExactPlayerSpeed(ActiveClientBattlePokemon activePokemon, ClientBattlePokemon battlePokemon) {
        Map<Stat, Integer> exactStats = getExactPlayerStats(activePokemon, battlePokemon);
        return exactStats.get(Stats.SPEED);
    }

    /**
     * Precedence is the status shown in battle, then the resolver's battle Pokémon, then the
     * matched party member; a blank status id counts as absent at each step.
     */
    public static String getEffectivePlayerStatusId(ActiveClientBattlePokemon activePokemon, ClientBattlePokemon battlePokemon) {
        String battleStatus = extractBattleStatusId(battlePokemon);
        if (battleStatus != null && !battleStatus.isBlank()) {
            return battleStatus;
        }

        String actorStatus = extractPartyStatusId(getBattleActorPokemon(activePokemon));
        if (actorStatus != null && !actorStatus.isBlank()) {
            return actorStatus;
        }

        // Without an active slot the party lookup runs without recording anything in the maps.
        Pokemon partyPokemon = activePokemon != null
                ? getMatchedPartyPokemon(activePokemon, battlePokemon)
                : findLocalPartyPokemon(battlePokemon);
        return extractPartyStatusId(partyPokemon);
    }

    public static String getEffectivePlayerStatusId(ClientBattlePokemon battlePokemon) {
        return getEffectivePlayerStatusId(null, battlePokemon);
    }

    /**
     * Only the lowercase keys handled by getTrackedBattleStat are accepted; any other key gives
     * null.
     */
    public static Integer getExactPlayerStat(ClientBattlePokemon battlePokemon, String statKey) {
        Stat stat = getTrackedBattleStat(statKey);
        if (stat == null) {
            return null;
        }

        return getExactPlayerStats(battlePokemon).get(stat);
    }

    public static boolean isChoiceItemBoostedStat(
            ActiveClientBattlePokemon activePokemon,
            ClientBattlePokemon battlePokemon,
            String statKey) {
        // Unknown keys mean no boost rather than an error.
        Stat stat = getTrackedBattleStat(statKey);
        if (stat == null) {
            return false;
        }

        Pokemon partyPokemon = activePokemon != null
                ? getMatchedPartyPokemon(activePokemon, battlePokemon)
                : findLocalPartyPokemon(battlePokemon);
        return isChoiceItemBoostedStat(partyPokemon, stat);
    }

    public static Map<Stat, Integer> getExactPlayerStats(ClientBattlePokemon battlePokemon) {
        return getExactPlayerStats(null, battlePokemon);
    }

    /**
     * Resolver-derived stats are recomputed on each call and never cached; only party-derived
     * stats go through the cache, and no party match yields an empty map.
     */
    public static Map<Stat, Integer> getExactPlayerStats(ActiveClientBattlePokemon activePokemon, ClientBattlePokemon battlePokemon) {
        Map<Stat, Integer> actorStats = getBattleActorStats(activePokemon, battlePokemon);
        if (!actorStats.isEmpty()) {
            return actorStats;
        }

        Pokemon partyPokemon = activePokemon != null
                ? getMatchedPartyPokemon(activePokemon, battlePokemon)
                : findLocalPartyPokemon(battlePokemon);
        if (partyPokemon == null) {
            return Collections.emptyMap();
        }

        String cacheKey = buildExactStatsCacheKey(partyPokemon, battlePokemon);
        if (cacheKey == null || cacheKey.isBlank()) {
            return computeExactBattleStats(partyPokemon, battlePokemon);
        }

        // computeIfAbsent stores the first computed map for the key, so later calls with the same
        // Pokémon, level and item get that same instance.
        return exactBattleStatsCache.computeIfAbsent(cacheKey, key -> computeExactBattleStats(partyPokemon, battlePokemon));
    }

    private static Pokemon getBattleActorPokemon(ActiveClientBattlePokemon activePokemon) {
        if (activePokemon == null) {
            return null;
        }

        // Any failure in the resolver is swallowed so that callers fall back to the party lookup.
        try {
            return BattlePokemonSpeedResolver.findBattleActorPokemon(activePokemon);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Map<Stat, Integer> getBattleActorStats(ActiveClientBattlePokemon activePokemon, ClientBattlePokemon battlePokemon) {
        Pokemon actorPokemon = getBattleActorPokemon(activePokemon);
        if (actorPokemon == null) {
            return Collections.emptyMap();
        }

        Map<Stat, Integer> stats = computeExactBattleStats(actorPokemon, battlePokemon);
        // An empty result is replaced by the shared empty map so that callers can test isEmpty()
        // and move on.
        return stats.isEmpty() ? Collections.emptyMap() : stats;
    }

    /**
     * Worked example with base 100, IV 31, EV 252, level 50: (200 + 31 + 63) * 50 / 100 + 5 = 152,
     * using integer division; the nature is then applied, and a matching choice item multiplies by
     * 1.5 and floors the result.
     */
    private static Integer computeBattleLevelStat(Pokemon partyPokemon, ClientBattlePokemon battlePokemon, Stat stat) {
        if (partyPokemon == null || stat == null) {
            return null;
        }

        try {
            // The level shown in battle is preferred; a missing or non-positive level falls back
            // to the party level.
            int battleLevel = battlePokemon != null ? battlePokemon.getLevel() : partyPokemon.getLevel();
            if (battleLevel <= 0) {
                battleLevel = partyPokemon.getLevel();
            }

            // A missing base stat is treated as 1 rather than aborting the calculation.
            Integer baseStat = partyPokemon.getForm().getBaseStats().get(stat);
            int iv = partyPokemon.getIvs().getOrDefault(stat);
            int ev = partyPokemon.getEvs().getOrDefault(stat);

            // Standard non-HP stat formula at the battle level
            int innerValue = (2 * (baseStat != null ? baseStat : 1) + iv + (ev / 4)) * battleLevel / 100 + 5;
            int value = partyPokemon.getEffectiveNature().modifyStat(stat, innerValue);
            return applyChoiceItemModifier(partyPokemon, stat, value);
        } catch (Throwable ignored) {
            try {
                return applyChoiceItemModifier(partyPokemon, stat, partyPokemon.getStat(stat));
            } catch (Throwable fallbackIgnored) {
                return null;
            }
        }
    }

    /**
     * Covers only the five non-HP stats; any stat whose calculation returns null is left out, so
     * the map can be partial or empty.
     */
    private static Map<Stat, Integer> computeExactBattleStats(Pokemon partyPokemon, ClientBattlePokemon battlePokemon) {
        Map<Stat, Integer> stats = new HashMap<>();
        for (Stat stat : new Stat[] {
                Stats.ATTACK,
                Stats.DEFENCE,
                Stats.SPECIAL_ATTACK,
                Stats.SPECIAL_DEFENCE,
                Stats.SPEED
        }) {
            Integer value = computeBattleLevelStat(partyPokemon, battlePokemon, stat);
            if (value != null) {
                stats.put(stat, value);
            }
        }

        // Returned unmodifiable because the same map can be shared through the cache.
        return Collections.unmodifiableMap(stats);
    }

    /**
     * Example key: a Pokémon at battle level 50 holding a choice scarf gives
     * "<uuid>:50:choice_scarf"; with no item the key ends in ":" and a null UUID becomes
     * "partyless". Returns null only for a null Pokémon.
     */
    private static String buildExactStatsCacheKey(Pokemon partyPokemon, ClientBattlePokemon battlePokemon) {
        if (partyPokemon == null) {
            return null;
        }

        UUID partyUuid = partyPokemon.getUuid();
        int battleLevel = battlePokemon != null ? battlePokemon.getLevel() : partyPokemon.getLevel();
        if (battleLevel <= 0) {
            battleLevel = partyPokemon.getLevel();
        }

        return (partyUuid != null ? partyUuid.toString() : "partyless")
                + ":" + battleLevel
                + ":" + getHeldItemKey(partyPokemon);
    }

    private static int applyChoiceItemModifier(Pokemon partyPokemon, Stat stat, int value) {
        // Zero or negative values pass through unchanged; for example, 101 with a matching item
        // becomes floor(151.5) = 151.
        if (partyPokemon == null || stat == null || value <= 0) {
            return value;
        }

        if (!isChoiceItemBoostedStat(partyPokemon, stat)) {
            return value;
        }

        return (int) Math.floor(value * 1.5D);
    }

    /**
     * The keys use the "defence" spelling and no separators, to match the Stats constants.
     */
    private static Stat getTrackedBattleStat(String statKey) {
        return switch (statKey) {
            case "attack" -> Stats.ATTACK;
            case "defence" -> Stats.DEFENCE;
            case "specialattack" -> Stats.SPECIAL_ATTACK;
            case "specialdefence" -> Stats.SPECIAL_DEFENCE;
            case "speed" -> Stats.SPEED;
            default -> null;
        };
    }

    /**
     * Compares only the item's registry path, so the namespace is ignored; each choice item boosts
     * exactly one stat.
     */
    private static boolean isChoiceItemBoostedStat(Pokemon partyPokemon, Stat stat) {
        if (partyPokemon == null || stat == null) {
            return false;
        }

        String heldItemKey = getHeldItemKey(partyPokemon);
        if (heldItemKey.isBlank()) {
            return false;
        }

        return ("choice_scarf".equals(heldItemKey) && stat == Stats.SPEED)
                || ("choice_band".equals(heldItemKey) && stat == Stats.ATTACK)
                || ("choice_specs".equals(heldItemKey) && stat == Stats.SPECIAL_ATTACK);
    }

    /**
     * Never returns null: an empty hand, a null stack or any exception gives "", and the path is
     * lowercased with Locale.ROOT.
     */
    private static String getHeldItemKey(Pokemon partyPokemon) {
        if (partyPokemon == null) {
            return "";
        }

        try {
            ItemStack heldItem = partyPokemon.heldItem();
            if (heldItem == null || heldItem.isEmpty()) {
                return "";
            }

            return BuiltInRegistries.ITEM.getKey(heldItem.getItem()).getPath().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Matches reached through an active slot are written back to the maps; a direct UUID match is
     * returned without recording.
     */
    public static Pokemon findLocalPartyPokemon(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null) {
            return null;
        }

        // This succeeds when the battle Pokémon carries the same UUID as the party member.
        Pokemon directPartyPokemon = findPartyPokemonByUuid(battlePokemon.getUuid());
        if (directPartyPokemon != null) {
            return directPartyPokemon;
        }

        ActiveClientBattlePokemon activePokemon = findLocalActivePokemon(battlePokemon);
        if (activePokemon != null) {
            Pokemon trackedByPnx = getTrackedPartyPokemonByPnx(activePokemon);
            if (trackedByPnx != null) {
                rememberSwitchSelection(activePokemon, trackedByPnx);
                return trackedByPnx;
            }

            Pokemon trackedPartyPokemon = getTrackedPartyPokemon(activePokemon);
            if (trackedPartyPokemon != null) {
                rememberSwitchSelection(activePokemon, trackedPartyPokemon);
                return trackedPartyPokemon;
            }
        }

        Pokemon battleStateMatch = findPartyPokemonByBattleState(battlePokemon);
        // A score match is recorded only when an active slot on the player's side was found;
        // otherwise it is returned without touching the maps.
        if (battleStateMatch != null && activePokemon != null) {
            rememberSwitchSelection(activePokemon, battleStateMatch);
        }

        return battleStateMatch;
    }

    /**
     * The lookup itself uses only battlePokemon; the given slot is used only to record the result.
     */
    private static Pokemon getMatchedPartyPokemon(ActiveClientBattlePokemon activePokemon, ClientBattlePokemon battlePokemon) {
        Pokemon partyPokemon = findLocalPartyPokemon(battlePokemon);
        if (partyPokemon != null && activePokemon != null) {
            rememberSwitchSelection(activePokemon, partyPokemon);
        }
        return partyPokemon;
    }

    /**
     * Searches every actor on the player's side, not just the local one, matching first by
     * reference and then by UUID.
     */
    private static ActiveClientBattlePokemon findLocalActivePokemon(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null) {
            return null;
        }

        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) {
            return null;
        }

        ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
        if (playerSide == null) {
            return null;
        }

        UUID battlePokemonUuid = battlePokemon.getUuid();
        for (ClientBattleActor actor : playerSide.getActors()) {
            for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                if (activePokemon == null) {
                    continue;
                }

                ClientBattlePokemon activeBattlePokemon = activePokemon.getBattlePokemon();
                if (activeBattlePokemon == null) {
                    continue;
                }

                if (activeBattlePokemon == battlePokemon) {
                    return activePokemon;
                }

                UUID activeUuid = activeBattlePokemon.getUuid();
                if (battlePokemonUuid != null && battlePokemonUuid.equals(activeUuid)) {
                    return activePokemon;
                }
            }
        }

        return null;
    }

    /**
     * Reads only the PNX map, which holds entries for local-player slots only.
     */
    private static Pokemon getTrackedPartyPokemonByPnx(ActiveClientBattlePokemon activePokemon) {
        if (activePokemon == null) {
            return null;
        }

        String pnx = activePokemon.getPNX();
        if (pnx == null || pnx.isBlank()) {
            return null;
        }

        return findPartyPokemonByUuid(pnxToPartyPokemon.get(pnx));
    }

    /**
     * The actor UUID map is tried first; the showdown id map is read only if that yields nothing.
     */
    private static Pokemon getTrackedPartyPokemon(ActiveClientBattlePokemon activePokemon) {
        if (!isLocalActor(activePokemon)) {
            return null;
        }

        UUID trackedPartyUuid = null;
        UUID actorUuid = activePokemon.getActor().getUuid();
        if (actorUuid != null) {
            trackedPartyUuid = actorToPartyPokemon.get(actorUuid);
        }

        if (trackedPartyUuid == null) {
            String actorShowdownId = activePokemon.getActorShowdownId();
            if (actorShowdownId != null && !actorShowdownId.isBlank()) {
                trackedPartyUuid = showdownActorToPartyPokemon.get(actorShowdownId);
            }
        }

        return findPartyPokemonByUuid(trackedPartyUuid);
    }

    private static Pokemon getSelectedClientPartyPokemonForLocalActor(ActiveClientBattlePokemon activePokemon) {
        if (!isLocalActor(activePokemon)) {
            return null;
        }

        try {
            Object storage = CobblemonClient.INSTANCE.getStorage();

            Field selectedSlotField = storage.getClass().getDeclaredField("selectedSlot");
            selectedSlotField.setAccessible(true);
            int selectedSlot = selectedSlotField.getInt(storage);
            if (selectedSlot < 0) {
                return null;
            }

            Field partyField = storage.getClass().getDeclaredField("party");
            partyField.setAccessible(true);
            Object clientParty = partyField.get(storage);
            Object selectedPokemon = clientParty.getClass().getMethod("get", int.class).invoke(clientParty, selectedSlot);
            if (!(selectedPokemon instanceof Pokemon partyPokemon)) {
                return null;
            }

            return partyPokemon;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A Pokemon instance is returned as is, even if it is not in the current party; any other
     * object is looked up by its UUID.
     */
    private static Pokemon resolvePartyPokemon(Object selectedPokemon) {
        if (selectedPokemon instanceof Pokemon partyPokemon) {
            return partyPokemon;
        }

        UUID uuid = extractPokemonUuid(selectedPokemon);
        return findPartyPokemonByUuid(uuid);
    }

    /**
     * Uses reflection so that any type with a public getUuid works; a non-UUID result or any
     * exception gives null.
     */
    private static UUID extractPokemonUuid(Object pokemon) {
        if (pokemon == null) {
            return null;
        }

        try {
            Method getUuidMethod = pokemon.getClass().getMethod("getUuid");
            Object uuid = getUuidMethod.invoke(pokemon);
            if (!(uuid instanceof UUID resolvedUuid)) {
                return null;
            }

            return resolvedUuid;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * First tries the client storage's private "party" field and its findByUUID method through
     * reflection; if that throws or finds nothing, it scans the local player's party from
     * Cobblemon storage, which needs both player and level to be loaded.
     */
    private static Pokemon findPartyPokemonByUuid(UUID pokemonUuid) {
        if (pokemonUuid == null) {
            return null;
        }

        try {
            Object storage = CobblemonClient.INSTANCE.getStorage();
            Field partyField = storage.getClass().getDeclaredField("party");
            partyField.setAccessible(true);
            Object clientParty = partyField.get(storage);
            Object cachedPartyPokemon = clientParty.getClass().getMethod("findByUUID", UUID.class).invoke(clientParty, pokemonUuid);
            if (cachedPartyPokemon instanceof Pokemon partyPokemon) {
                return partyPokemon;
            }
        } catch (Throwable ignored) {
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return null;
        }

        try {
            Iterable<Pokemon> party = Cobblemon.INSTANCE.getStorage().getParty(mc.player.getUUID(), mc.level.registryAccess());
            for (Pokemon partyPokemon : party) {
                if (partyPokemon != null && pokemonUuid.equals(partyPokemon.getUuid())) {
                    return partyPokemon;
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Example: two Eevee, battle shows level 30 with flat HP 50/80 and no status. A member at
     * level 30 with 50/80 HP and no status scores 20 + 35 + 20 + 5 = 80, while one at level 28
     * with 60/75 scores 5, so the first is chosen.
     */
    private static Pokemon findPartyPokemonByBattleState(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null) {
            return null;
        }

        List<Pokemon> speciesMatches = new ArrayList<>();
        String battleSpecies = battlePokemon.getSpecies().getName();
        int battleLevel = battlePokemon.getLevel();
        // HP values are rounded here but only compared when the battle reports flat HP; otherwise
        // neither HP check adds points.
        int battleHp = Math.round(battlePokemon.getHpValue());
        int battleMaxHp = Math.round(battlePokemon.getMaxHp());
        String battleStatus = extractBattleStatusId(battlePokemon);
        String battleDisplayName = battlePokemon.getDisplayName() != null ? battlePokemon.getDisplayName().getString() : null;

        for (Pokemon partyPokemon : getLocalParty()) {
            if (partyPokemon == null || !partyPokemon.getSpecies().getName().equalsIgnoreCase(battleSpecies)) {
                continue;
            }
            speciesMatches.add(partyPokemon);
        }

        if (speciesMatches.isEmpty()) {
            return null;
        }

        if (speciesMatches.size() == 1) {
            // A single species match is returned without checking level, HP or status.
            return speciesMatches.get(0);
        }

        // Several party members share the species: score them against the visible battle state
        Pokemon bestMatch = null;
        int bestScore = Integer.MIN_VALUE;
        for (Pokemon partyPokemon : speciesMatches) {
            int score = 0;
            if (partyPokemon.getLevel() == battleLevel) {
                score += 20;
            }

            if (battlePokemon.isHpFlat()) {
                if (partyPokemon.getCurrentHealth() == battleHp) {
                    score += 35;
                }
                if (partyPokemon.getMaxHealth() == battleMaxHp) {
                    score += 20;
                }
            }

            String partyStatus = extractPartyStatusId(partyPokemon);
            // Both without status scores 5, and an equal status ignoring case scores 12; a status
            // on only one side scores nothing.
            if ((battleStatus == null && partyStatus == null) || (battleStatus != null && battleStatus.equalsIgnoreCase(partyStatus))) {
                score += battleStatus == null ? 5 : 12;
            }

            String partyDisplayName = PokemonNameHelper.getDisplayNameString(partyPokemon);
            if (battleDisplayName != null && battleDisplayName.equalsIgnoreCase(partyDisplayName)) {
                score += 10;
            }

            // The strict comparison keeps the earliest party member on a tie.
            if (score > bestScore) {
                bestScore = score;
                bestMatch = partyPokemon;
            }
        }

        // At least 20 is needed, so a status and name match alone passes at 22 but a no-status and
        // name match at 15 does not.
        return bestScore >= 20 ? bestMatch : null;
    }

    /**
     * Returns an empty list when the player or level is absent or storage throws; null entries are
     * skipped.
     */
    private static List<Pokemon> getLocalParty() {
        List<Pokemon> result = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return result;
        }

        try {
            Iterable<Pokemon> party = Cobblemon.INSTANCE.getStorage().getParty(mc.player.getUUID(), mc.level.registryAccess());
            for (Pokemon partyPokemon : party) {
                if (partyPokemon != null) {
                    result.add(partyPokemon);
                }
            }
        } catch (Throwable ignored) {
        }

        return result;
    }

    /**
     * Returns the status's showdown name, or null when there is no status or reading it throws.
     */
    private static String extractBattleStatusId(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null || battlePokemon.getStatus() == null) {
            return null;
        }

        try {
            return battlePokemon.getStatus().getShowdownName();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Same as the battle-side version but reads the party's persistent status container; any
     * failure gives null.
     */
    private static String extractPartyStatusId(Pokemon partyPokemon) {
        if (partyPokemon == null) {
            return null;
        }

        try {
            PersistentStatusContainer statusContainer = partyPokemon.getStatus();
            if (statusContainer == null || statusContainer.getStatus() == null) {
                return null;
            }

            return statusContainer.getStatus().getShowdownName();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean hasMultipleLocalActivePokemon(ActiveClientBattlePokemon activePokemon) {
        if (activePokemon == null || activePokemon.getActor() == null) {
            return false;
        }

        try {
            return activePokemon.getActor().getActivePokemon().size() > 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A slot is local only when its actor UUID equals the current client player's UUID; a missing
     * actor, UUID or player gives false.
     */
    private static boolean isLocalActor(ActiveClientBattlePokemon activePokemon) {
        if (activePokemon == null || activePokemon.getActor() == null || activePokemon.getActor().getUuid() == null) {
            return false;
        }

        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getUUID().equals(activePokemon.getActor().getUuid());
    }
}
