/*
 * Keeps per-battle records of volatile effects, type changes and grounding for each Pokemon, and
 * resolves a Pokemon named in a battle message to an active client battle Pokemon so its displayed
 * types can be read. tryApplyVolatileStatusFromArgs reads a message's arguments, decides which
 * side the Pokemon is on, builds a storage key and writes the matching map for the effect id.
 * getDisplayedTypeNamesForBattlePokemon goes through findActiveBattlePokemon,
 * findActiveBattlePokemonOnSide and matchesBattlePokemonSearch to pick one active Pokemon and turn
 * its displayed types into lowercase names. All state lives in static concurrent maps shared by
 * every caller, and side detection depends on localPlayerName, localPlayerPokemon and
 * ownerTextToSide being filled before effect messages arrive.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

/**
 * All members are static, so there is one shared set of effect records per client rather than one
 * per battle or instance.
 */
public class BattleMessageSubscriber {

    // Track Leech Seed and Ingrain status
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    /**
     * In this class the Boolean maps are only ever given the value true; a Pokemon has the effect
     * when its key is present, and clearing means removing the key.
     */
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    /**
     * Keys in these maps come from makeSidedKey when a side is known, or are the bare lowercase
     * name when it is not, so the same Pokemon can appear under either form.
     */
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    // Substitute tracking
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();
    // Confusion tracking
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();
    // Foresight/Miracle Eye
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();
    // Taunt
    private static final Map<String, Boolean> taunted = new ConcurrentHashMap<>();
    // Encore
    private static final Map<String, Boolean> encored = new ConcurrentHashMap<>();
    // Salt Cure
    private static final Map<String, Boolean> saltCured = new ConcurrentHashMap<>();
    // Infestation
    private static final Map<String, Boolean> infested = new ConcurrentHashMap<>();
    // Soak - transforms target into Water type
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();
    // Burn Up - user loses its Fire type
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    // Double Shock - user loses its Electric type
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();
    // Track which side last used Burn Up/Double Shock
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>(); // lowercasePokemonName -> "player" or "opponent"
    // Magnet Rise - grants Ground immunity for 5 turns
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();
    // Telekinesis - grants Ground immunity for 3 turns
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();
    // Transformed types - tracks type overrides from type-change effects
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();
    // Types added on top of a Pokemon's own types
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();
    // Reflect Type - stores which Pokemon's type to copy (userKey -> targetKey)
    private static final Map<String, String> reflectTypes = new ConcurrentHashMap<>();
    // Smack Down grounding tracking
    // Keyed by sided key to prevent cross-contamination between instances
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();
    // Embargo & Heal Block tracking
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();
    /**
     * The Integer maps hold a turn count set when the effect starts: 5 for Embargo, Heal Block and
     * Magnet Rise, and 3 for Telekinesis.
     */
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    // Local player info used for battle message side detection
    private static String localPlayerName = null;
    /**
     * Membership is tested with the lowercase Pokemon name, so entries must be stored in lowercase
     * to be found.
     */
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    // Owner text (lowercase) -> side mapping
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

    /**
     * Returns the lowercase names of the types shown for the matched active Pokemon, or an empty
     * list when no Pokemon matches or no types are shown. The side passed to TypeIconRenderer is,
     * in order: the given side, the side worked out from battle candidates, and finally a
     * comparison of the Pokemon's actor side with the player side, where anything that is not the
     * player side is treated as "opponent".
     */
    private static List<String> getDisplayedTypeNamesForBattlePokemon(String side, String pokemonFullText, String pokemonSpecies) {
        ClientBattlePokemon battlePokemon = findActiveBattlePokemon(side, pokemonFullText, pokemonSpecies);
        if (battlePokemon == null) {
            return Collections.emptyList();
        }

        // A blank side counts as missing, the same as null, so callers may pass an empty string
        // when they do not know the side.
        String effectiveSide = side;
        if (effectiveSide == null || effectiveSide.isBlank()) {
            effectiveSide = determineSideFromBattleCandidates(pokemonFullText, pokemonSpecies);
        }
        if (effectiveSide == null || effectiveSide.isBlank()) {
            effectiveSide = battlePokemon.getActor() != null && battlePokemon.getActor().getSide() != null
                    && battlePokemon.getActor().getSide().equals(BattleSideHelper.getPlayerSide(CobblemonClient.INSTANCE.getBattle()))
                    ? "player"
                    : "opponent";
        }

        // The species name comes from the matched battle Pokemon, not from the message text, so
        // nicknames or owner prefixes in the message do not reach the type lookup.
        String canonicalSpecies = normalizePokemonName(battlePokemon.getSpecies().getName());
        List<ElementalType> displayedTypes = TypeIconRenderer.getDisplayTypes(
                battlePokemon,
                canonicalSpecies,
                effectiveSide,
                battlePokemon.getUuid().toString()
        );

        // Both null and empty from the renderer give the same empty result, so callers never
        // receive null.
        if (displayedTypes == null || displayedTypes.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>();
        for (ElementalType displayedType : displayedTypes) {
            // Skipping null types or null names means the result can be shorter than the
            // renderer's list, but it never contains null.
            if (displayedType == null || displayedType.getName() == null) {
                continue;
            }
            result.add(displayedType.getName().toLowerCase(Locale.ROOT));
        }
        return result;
    }

    /**
     * Tries the preferred side first and returns its match right away. Otherwise it searches both
     * sides and returns a match only when exactly one side has one, or when both sides found the
     * same UUID. For example, two active Pikachu, one on each side, with no preferred side, give
     * null instead of a guess. Any exception is logged and also gives null.
     */
    private static ClientBattlePokemon findActiveBattlePokemon(String preferredSide, String pokemonFullText, String pokemonSpecies) {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) {
                return null;
            }

            // The LinkedHashSet drops duplicate candidates while keeping the full-text candidates
            // ahead of the species candidates in iteration order.
            Set<String> searchCandidates = new LinkedHashSet<>();
            searchCandidates.addAll(buildBattleSearchCandidates(pokemonFullText));
            searchCandidates.addAll(buildBattleSearchCandidates(pokemonSpecies));
            if (searchCandidates.isEmpty()) {
                return null;
            }

            ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
            ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);

            if ("player".equals(preferredSide)) {
                ClientBattlePokemon playerMatch = findActiveBattlePokemonOnSide(playerSide, searchCandidates);
                if (playerMatch != null) {
                    return playerMatch;
                }
            } else if ("opponent".equals(preferredSide)) {
                ClientBattlePokemon opponentMatch = findActiveBattlePokemonOnSide(opponentSide, searchCandidates);
                if (opponentMatch != null) {
                    return opponentMatch;
                }
            }

            // The preferred side is searched again here. It matched nothing in the branch above,
            // so its result is null, and any hit comes from the other side. When no side was
            // preferred, both sides are searched fresh.
            ClientBattlePokemon playerMatch = findActiveBattlePokemonOnSide(playerSide, searchCandidates);
            ClientBattlePokemon opponentMatch = findActiveBattlePokemonOnSide(opponentSide, searchCandidates);
            if (playerMatch != null && opponentMatch == null) {
                return playerMatch;
            }
            if (opponentMatch != null && playerMatch == null) {
                return opponentMatch;
            }
            if (playerMatch == null || opponentMatch == null) {
                return null;
            }
            // The same UUID on both sides is accepted as one Pokemon; two different Pokemon that
            // both match make the result ambiguous, so null is returned.
            if (Objects.equals(playerMatch.getUuid(), opponentMatch.getUuid())) {
                return playerMatch;
            }
            return null;
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Failed to resolve active battle Pokemon for '{}' / '{}': {}", pokemonFullText, pokemonSpecies, t.getMessage());
            return null;
        }
    }

    /**
     * Walks actors and then their active slots in the order the side gives them, and returns the
     * first Pokemon that matches any candidate. The order of the Pokemon decides the winner, not
     * how close the match is.
     */
    private static ClientBattlePokemon findActiveBattlePokemonOnSide(ClientBattleSide side, Set<String> searchCandidates) {
        if (side == null || searchCandidates == null || searchCandidates.isEmpty()) {
            return null;
        }

        for (ClientBattleActor actor : side.getActors()) {
            for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                if (activePokemon == null) {
                    continue;
                }
                ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                if (battlePokemon == null) {
                    continue;
                }
                for (String searchCandidate : searchCandidates) {
                    if (searchCandidate == null || searchCandidate.isBlank()) {
                        continue;
                    }
                    if (matchesBattlePokemonSearch(battlePokemon, searchCandidate)) {
                        return battlePokemon;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Checks eight exact comparisons between the search and the display or species name, each with
     * and without battle form prefixes stripped, and then substring containment in either
     * direction. Containment means a search whose normalized form is contained in a longer
     * normalized name, or contains it, still counts as a match.
     */
    private static boolean matchesBattlePokemonSearch(ClientBattlePokemon battlePokemon, String normalizedSearch) {
        if (battlePokemon == null || normalizedSearch == null || normalizedSearch.isBlank()) {
            return false;
        }

        // canonicalSpecies and normalizedSpeciesName hold the same value; both names are used
        // further down.
        String canonicalSpecies = normalizePokemonName(battlePokemon.getSpecies().getName());
        String normalizedDisplayName = normalizePokemonName(battlePokemon.getDisplayName().getString());
        String normalizedSpeciesName = canonicalSpecies;
        String strippedSearch = stripBattleFormPrefixes(normalizedSearch);
        String strippedDisplay = stripBattleFormPrefixes(normalizedDisplayName);
        String strippedSpecies = stripBattleFormPrefixes(normalizedSpeciesName);

        return (normalizedSearch.equals(normalizedDisplayName))
                || (normalizedSearch.equals(normalizedSpeciesName))
                || (strippedSearch.equals(normalizedDisplayName))
                || (strippedSearch.equals(normalizedSpeciesName))
                || (normalizedSearch.equals(strippedDisplay))
                || (normalizedSearch.equals(strippedSpecies))
                || (strippedSearch.equals(strippedDisplay))
                || (strippedSearch.equals(strippedSpecies))
                || (normalizedDisplayName != null && (normalizedDisplayName.contains(normalizedSearch)
                        || normalizedSearch.contains(normalizedDisplayName)
                        || normalizedDisplayName.contains(strippedSearch)
                        || strippedSearch.contains(normalizedDisplayName)))
                || (normalizedSpeciesName != null && (normalizedSpeciesName.contains(normalizedSearch)
                        || normalizedSearch.contains(normalizedSpeciesName)
                        || normalizedSpeciesName.contains(strippedSearch)
                        || strippedSearch.contains(normalizedSpeciesName)));
    }

    /**
     * Try to apply volatile status effect from an argument sequence that starts with a Pokemon Text/Component.
     * @param effectId The effect name (e.g. "leechseed") to determine type
     * @param args The argument array; args[0] is the affected Pokemon
     */
    private static void tryApplyVolatileStatusFromArgs(String effectId, Object[] args) {
        try {
            // The full text keeps any owner wording for the side lookup below, while pokemonName
            // is used to build the storage key.
            String pokemonFull = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            // With no readable name, nothing is recorded for the effect.
            if (pokemonName == null || pokemonName.isBlank()) {
                return;
            }

            // Strip owner prefix if present (e.g. "Player's Iron Bundle" -> "Iron Bundle")
            pokemonName = stripOwnerPrefix(pokemonName);
            String lowerName = pokemonName.toLowerCase();
            // Build sided key to prevent cross-contamination between same-species Pokemon on different sides
            String side = pokemonFull != null ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;
            // This fallback only runs when the full text exists. When it is null, side stays null
            // and the bare lowercase name becomes the key.
            if (side == null && pokemonFull != null) {
                // Fallback: check if this Pokemon belongs to the local player by:
                // 1. Checking if owner prefix contains local player name (e.g. "Player's Eelektross")
                // 2. Checking if pokemon name matches a known local player Pokemon species
                boolean hasOwnerPrefix = false;
                if (localPlayerName != null && !localPlayerName.isBlank()) {
                    String fullLower = pokemonFull.toLowerCase(Locale.ROOT);
                    String nameLower = localPlayerName.toLowerCase(Locale.ROOT);
                    // This is a substring test anywhere in the text, not only at the start. With
                    // localPlayerName "Player", the text "Player's Eelektross" gives side
                    // "player", and any text with no such match and a name not in
                    // localPlayerPokemon falls to "opponent".
                    hasOwnerPrefix = fullLower.contains(nameLower);
                }
                if (hasOwnerPrefix) {
                    side = "player";
                } else if (localPlayerPokemon.contains(lowerName)) {
                    side = "player";
                } else {
                    side = "opponent";
                }
            }
            // The same effect on the same species is kept apart per side, so an opponent's Leech
            // Seed does not mark the player's Pokemon of that species.
            String storageKey = side != null ? makeSidedKey(side, lowerName) : lowerName;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing effect '{}' for pokemon '{}' (key: {}, side: {})", effectId.toLowerCase(), pokemonName, storageKey, side);

            // The id is lowercased first, so "LeechSeed" and "leechseed" both match; an id with no
            // case here does nothing.
            switch (effectId.toLowerCase()) {
                case "leechseed": leechSeeded.put(storageKey, true); break;
                case "ingrain": ingrained.put(storageKey, true); break;
                case "aquaring": aquaRing.put(storageKey, true); break;
                // Repeating an effect just puts true again, so a duplicate message changes
                // nothing.
                case "substitute":
                    hasSubstitute.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} created a Substitute! [key: {}, side: {}]", pokemonName, storageKey, side);
                    break;
                // Reapplying the effect resets the count to its full value rather than adding to
                // it.
                case "embargo":
                    embargo.put(storageKey, 5); // Embargo lasts 5 turns
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns) [key: {}]", pokemonName, storageKey);
                    break;
                case "healblock":
                    healBlock.put(storageKey, 5); // Heal Block lasts 5 turns
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns) [key: {}]", pokemonName, storageKey);
                    break;
                // Magnet Rise and Telekinesis are stored under the key for the side that was
                // detected, which Smack Down below has to match in order to clear them.
                case "magnetrise":
                    magnetRise.put(storageKey, 5);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Magnet Rise! (5 turns) [key: {}]", pokemonName, storageKey);
                    break;
                case "telekinesis":
                    telekinesis.put(storageKey, 3);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Telekinesis! (3 turns) [key: {}]", pokemonName, storageKey);
                    break;
                // Both the sided key and the bare name are removed, because an earlier entry may
                // have been stored under either form depending on whether a side was known at the
                // time.
                case "smackdown":
                    // Smack Down removes Magnet Rise AND Telekinesis
                    smackDownGrounded.put(storageKey, true);
                    magnetRise.remove(storageKey);
                    telekinesis.remove(storageKey);
                    // Also remove with lowercase-only key
                    magnetRise.remove(lowerName);
                    telekinesis.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was hit by Smack Down! Now grounded. [key: {}]", pokemonName, storageKey);
                    break;
                case "typechange":
                    // The new type is in the second argument
                    if (args.length >= 2) {
                        // When no type id can be extracted, the plain text of the second argument
                        // is used as the type instead.
                        String typeId = safeExtractTypeIdFromArgs(args, 1);
                        if (typeId == null || typeId.isBlank()) {
                            typeId = safeExtractPlainText(args[1]);
                        }
                        if (typeId != null && !typeId.isBlank()) {
                            // Check if this is Burn Up/Double Shock's "???" state first (before normalization)
                            if (typeId.contains("???")) {
                                // Burn Up/Double Shock changes to "??? / Other Type" format
                                // Prefer the side tracked for Burn Up/Double Shock over the message side
                                String effectiveSide = side;
                                // This record is keyed by the bare lowercase name, not a sided
                                // key, and is removed once read, so each Burn Up or Double Shock
                                // side record serves a single type-change message.
                                String trackedSide = lastBurnUpDoubleShockSide.get(lowerName);
                                if (trackedSide != null) {
                                    effectiveSide = trackedSide;
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Using tracked side '{}' for {} Burn Up/Double Shock (was: {})", trackedSide, lowerName, side);
                                    // Clear the tracked side once used
                                    lastBurnUpDoubleShockSide.remove(lowerName);
                                }
                                // When no side was tracked, the key falls back to the side
                                // detected for this message.
                                String effectiveKey = makeSidedKey(effectiveSide, lowerName);
                                
                                // Mark the type loss as Burn Up
                                burnedUp.put(effectiveKey, true);
                                
                                // Extract the remaining type if present (e.g., "??? / Psychic")
                                if (typeId.contains("/")) {
                                    // For "??? / Psychic" the split gives "??? " and " Psychic".
                                    // The first trims to "???" and is skipped, and "Psychic" is
                                    // stored. Only the first usable part is kept. Without a "/",
                                    // only burnedUp is set and transformedTypes is left as it was.
                                    String[] typeParts = typeId.split("/");
                                    for (String part : typeParts) {
                                        if (!"???".equals(part.trim()) && !part.trim().isEmpty()) {
                                            // This is the remaining type after Burn Up/Double Shock removed one
                                            String remainingType = part.trim();
                                            // The first letter is uppercased and the rest
                                            // lowercased, so "PSYCHIC" becomes "Psychic".
                                            remainingType = remainingType.substring(0, 1).toUpperCase() + remainingType.substring(1).toLowerCase();
                                            transformedTypes.put(effectiveKey, remainingType);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // Normal type change (Color Change, Soak, Camouflage, etc.)
                                // Capitalize first letter
                                String normalizedType = typeId.substring(0, 1).toUpperCase() + typeId.substring(1).toLowerCase();
                                // Clear any reflect type copy since the Pokemon's own type is overwriting it
                                reflectTypes.remove(storageKey);
                                // A later type change replaces the earlier one, since each key
                                // holds a single overriding type.
                                transformedTypes.put(storageKey, normalizedType);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} transformed into {} type! [from typechange args] (key: {}, side: {})", pokemonName, normalizedType, storageKey, side);
                                // soaked is set only when the type is exactly "water", ignoring
                                // case, so a change to any other type leaves soaked as it was.
                                if ("water".equalsIgnoreCase(typeId)) {
                                    soaked.put(storageKey, true);
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was soaked! [from args] (key: {})", pokemonName, storageKey);
                                }
                            }
                        }
                    }
                    break;
                case "reflecttype":
                    // Reflect Type: extract target Pokemon from args[1]
                    if (args.length >= 2) {
                        // The target name is tried three ways: the extracted Pokemon name, then
                        // the lowercase species id, then the full text with the owner prefix
                        // stripped.
                        String targetFull = safeExtractPlainText(args[1]);
                        String targetName = safeExtractPokemonNameFromArgs(args, 1);
                        if (targetName == null || targetName.isBlank()) {
                            targetName = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
                        }
                        if (targetName == null || targetName.isBlank()) {
                            if (targetFull != null && !targetFull.isBlank()) {
                                targetName = stripOwnerPrefix(targetFull);
                            }
                        }
                        if (targetName != null && !targetName.isBlank()) {
                            // stripOwnerPrefix runs again, because the first two sources are not
                            // passed through it.
                            String targetLower = stripOwnerPrefix(targetName).toLowerCase(Locale.ROOT);
                            // Build sided key for the target to ensure correct lookup
                            String targetSide = determineSideFromFullText(targetFull, targetLower);
                            // When the target's side cannot be determined, the link points at the
                            // bare lowercase name instead of a sided key.
                            String targetStorageKey = targetSide != null ? makeSidedKey(targetSide, targetLower) : targetLower;
                        // Store the pending Reflect Type copy
                        reflectTypes.put(storageKey, targetStorageKey);
                        // Clear any transformed type and other status since Reflect Type copies the target's type
                        transformedTypes.remove(storageKey);
                        // Because the copy replaces the user's whole typing, earlier overrides
                        // stored for the user are dropped so they cannot mix with the copied type.
                        soaked.remove(storageKey);
                        burnedUp.remove(storageKey);
                        addedTypes.remove(storageKey);
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} copied {}'s type via Reflect Type [sourceKey: {}, targetKey: {}]", pokemonName, targetName, storageKey, targetStorageKey);
                        }
                    }
                    break;
                case "typeadd":
                    // There is no plain-text fallback here, unlike typechange. Each key keeps one
                    // added type, so a second typeadd replaces the first.
                    if (args.length >= 2) {
                        String typeId = safeExtractTypeIdFromArgs(args, 1);
                        if (typeId != null && !typeId.isBlank()) {
                            String normalizedType = typeId.substring(0, 1).toUpperCase() + typeId.substring(1).toLowerCase();
                            addedTypes.put(storageKey, normalizedType);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} had {} type added! [from typeadd args] (key: {})", pokemonName, normalizedType, storageKey);
                        }
                    }
                    break;
                // These effects only mark the Pokemon; no turn count is stored for them.
                case "confusion": confused.put(storageKey, true); CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is now confused! [key: {}]", pokemonName, storageKey); break;
                case "taunt": taunted.put(storageKey, true); CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is taunted! [key: {}]", pokemonName, storageKey); break;
                case "encore": encored.put(storageKey, true); CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Encore! [key: {}]", pokemonName, storageKey); break;
                case "saltcure": saltCured.put(storageKey, true); CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is afflicted by Salt Cure! [key: {}]", pokemonName, storageKey); break;
                case "infestation": infested.put(storageKey, true); CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is trapped by Infestation! [key: {}]", pokemonName, storageKey); break;
                // Foresight and Miracle Eye share one flag, so either move marks the Pokemon as
                // identified.
                case "foresight":
                case "miracleeye": identified.put(storageKey, true); CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was identified! [key: {}]", pokemonName, storageKey); break;
                // This path keys Burn Up by the side detected for this message, unlike the "???"
                // type-change path, which prefers the tracked side.
                case "burnup": 
                    burnedUp.put(storageKey, true); 
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type! [key: {}]", pokemonName, storageKey); 
                    break;
                // Double Shock has its own map, separate from burnedUp, so the two type losses can
                // be told apart when they come in through this path.
                case "doubleshock": 
                    doubleShocked.put(storageKey, true); 
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Double Shock and lost Electric type! [key: {}]", pokemonName, storageKey); 
                    break;
            }
        } catch (Throwable e) { CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error applying volatile status from args", e); }
    }

}
