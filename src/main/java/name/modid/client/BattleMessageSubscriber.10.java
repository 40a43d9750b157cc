package name.modid.client;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.battlelog.BattleLogEntry;

/**
 * All battle state lives in static fields, so only one battle is tracked at a time, and reset
 * returns it to empty between battles. Per-Pokemon maps are concurrent, while the scalar fields
 * are plain statics.
 */
public class BattleMessageSubscriber {
    // Weather tracking
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0;
    
    // Stat stage tracking: Map of Pokemon name -> Map of stat -> stages
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    
    // Pending Baton Pass stat transfers: Map of key -> (Map of stat -> stages)
    private static final Map<String, Map<String, Integer>> pendingBatonPassStats = new ConcurrentHashMap<>();
    
    // Screens tracking: Map of "player"/"opponent" -> Map of screen type -> turns remaining
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();
    
    // Hazard tracking: Map of "player"/"opponent" -> Map of hazard type -> layers/active
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();
    
    // Pokemon status tracking
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>(); // Pokemon -> is seeded
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>(); // Pokemon -> is ingrained
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>(); // Pokemon -> has aqua ring
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>(); // Pokemon -> has substitute
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>(); // Pokemon -> is confused
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>(); // Pokemon -> has foresight/odor sleuth
    private static final Map<String, Boolean> taunted = new ConcurrentHashMap<>(); // Pokemon -> is taunted
    private static final Map<String, Boolean> encored = new ConcurrentHashMap<>(); // Pokemon -> is encored
    private static final Map<String, Boolean> saltCured = new ConcurrentHashMap<>(); // Pokemon -> has salt cure
    private static final Map<String, Boolean> infested = new ConcurrentHashMap<>(); // Pokemon -> is infested with Infestation
    private static int trickRoomTurns = 0; // Turns remaining for Trick Room
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>(); // side -> turns remaining
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>(); // Pokemon -> tera type
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>(); // Pokemon -> has water type from Soak
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>(); // Pokemon -> has fire type from Burn Up
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>(); // Pokemon -> has electric type from Double Shock
    /**
     * The pending fields hold a Pokemon or side between the message that starts an effect and the
     * message that follows it. reset sets each of them back to null.
     */
    private static String pendingBurnUpPokemon = null; // Pokemon that just used Burn Up this turn (for message order)
    private static String pendingDoubleShockPokemon = null; // Pokemon that just used Double Shock this turn (for message order)
    // Track side instead of absolute pokemon to avoid last-writer stomp - value is "player" or "opponent"
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>();
    private static String pendingSoakPokemon = null; // Pokemon just soaked this turn (for message order)
    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>(); // Pokemon -> turns remaining for Roost type change
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>(); // Pokemon -> turns remaining for Magnet Rise
    private static String pendingMagnetRisePokemon = null; // Pokemon that just used Magnet Rise this turn (for message order)
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>(); // Pokemon -> turns remaining for Telekinesis
    private static String pendingTelekinesisMessage = null; // Pokemon that just got Telekinesis this turn (for message order)
    private static String pendingHealBlockPokemon = null; // Pokemon that just received Heal Block this turn (for message order)
    private static String pendingEmbargoPokemon = null; // Pokemon that just received Embargo this turn (for message order)
    // Track which side got Safeguard - value is "player" or "opponent"
    private static String pendingSafeguardSide = null; // Side that just got Safeguard this turn (for message order)
    // Track which side got Lucky Chant - value is "player" or "opponent"
    private static String pendingLuckyChantSide = null; // Side that just got Lucky Chant this turn (for message order)
    // Track which side got Mist - value is "player" or "opponent"
    private static String pendingMistSide = null; // Side that just got Mist this turn (for message order)
    private static String pendingSendOutTrainer = null; // Trainer that just sent out a replacement
    private static String pendingTransformTypePokemon = null; // Pokemon that just used Transform Type (for message order)
    private static String pendingTransformTypeName = null; // Type name from Transform Type action
    
    // Type modification tracking (Transform Type, Add Type, Reflect Type)
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>(); // Pokemon -> transformed type name
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>(); // Pokemon -> added type name (Trick-or-Treat/Forest's Curse)
    private static final Map<String, String> reflectTypes = new ConcurrentHashMap<>(); // Pokemon -> reflect type (copied types)
    private static final Map<String, Set<String>> hiddenPowerCandidates = new ConcurrentHashMap<>(); // Pokemon display/species -> possible HP types
    private static final Map<String, String> hiddenPowerResolvedTypes = new ConcurrentHashMap<>(); // Pokemon -> accurate HP type via stat signature
    private static final Map<String, Set<String>> hiddenPowerObservedMoveLines = new ConcurrentHashMap<>(); // Battle line -> move keys already processed
    private static HiddenPowerPendingContext pendingHiddenPowerContext = null;
    private static SwapBoostPendingContext pendingSwapBoostContext = null;
    private static String pendingAddedType = null; // Pokemon that just used Trick-or-Treat/Forest's Curse this turn
    private static String pendingReflectTypePokemon = null; // Pokemon that just used Reflect Type this turn
    private static String pendingReflectTypeTarget = null; // Target for Reflect Type
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>(); // Pokemon -> is grounded by Smack Down
    
    // Gravity state (affects all Pokemon)
    private static int gravityTurns = 0; // Turns remaining for Gravity
    
    // Global field effects
    private static int wonderRoomTurns = 0; // Turns remaining for Wonder Room
    private static int magicRoomTurns = 0; // Turns remaining for Magic Room
    private static int perishSongTurns = 0; // Turns remaining for Perish Song
    private static int perishSongStartTurn = 0; // Turn when Perish Song started
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>(); // Pokemon -> turns remaining for Embargo
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>(); // Pokemon -> turns remaining for Heal Block
    
    // Item tracking
    private static boolean hasLightClay = false;
    
    // Mega Evolution tracking
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    
    // Meloetta tracking for forme changes
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>(); // Pokemon -> current form
    private static String pendingMeloettaFormPokemon = null; // Pokemon that just used Relic Song (for message order)
    
    // PP tracking: Map of Pokemon name -> Map of move name -> [current PP, max PP]
    private static final Map<String, Map<String, int[]>> pokemonMovePP = new ConcurrentHashMap<>();
    
    private static boolean hasWeatherRock = false;
    private static int weatherStartTurn = 0;
    private static boolean subscribed = false;
    private static Object lastBattle = null;
    
    // Turn tracking to detect when new turns start
    private static int lastTurnNumber = 0;
    private static int currentTurnNumber = 0;
    
    // Last Pokemon mentioned in messages - used to associate opponent-side status messages
    private static String lastPokemonName = null;
    
    // Current active Pokemon for each side
    private static String currentActivePlayerPokemon = null;
    private static String currentActiveOpponentPokemon = null;
    
    private static int waterSportTurns;
    private static int mudSportTurns;
    private static String pendingStatMessage = null;

    // Tracked names and owner/item metadata seeded by action hooks
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();
    private static final Map<String, String> heldItems = new ConcurrentHashMap<>();

    // Message buffering
    private static final StringBuilder messageBuffer = new StringBuilder();
    private static long lastBufferMessageTime = 0;

    private static void clearStatStagesForPokemon(String pokemonName) {
        if (pokemonName == null) return;
        
        String lowerName = pokemonName.toLowerCase();
        
        // Clear stat stages for all forms of this Pokemon
        // Remove exact match and sided variants
        statStages.remove(pokemonName);
        // The exact, lowercased and both sided keys are removed directly before the broader scan.
        statStages.remove(lowerName);
        statStages.remove(makeSidedKey("player", pokemonName));
        statStages.remove(makeSidedKey("opponent", pokemonName));
        
        // Remove any keys that contain this Pokemon's name (catches all forms)
        statStages.entrySet().removeIf(entry -> {
            String key = entry.getKey();
            String keyLower = key.toLowerCase();
            // Match exact name or any keys where the Pokemon name appears
            if (key.equalsIgnoreCase(pokemonName) || keyLower.contains(lowerName) || lowerName.contains(keyLower)) {
                return true;
            }
            // Also handle sided keys (player_Pokemon, opponent_Pokemon)
            if (key.contains("_")) {
                // Sided keys are split at the first underscore only, so "opponent_Mr_Mime"
                // compares "Mr_Mime" against the name.
                String namePart = key.substring(key.indexOf("_") + 1);
                return namePart.equalsIgnoreCase(pokemonName) || namePart.equalsIgnoreCase(lowerName);
            }
            return false;
        });
        
        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Stat stages after clearing {}: {}", pokemonName, statStages);
    }

    private static boolean clearNegativeStatStages(String statKey, String pokemonName) {
        if (statKey == null) return false;
        Map<String, Integer> stages = statStages.get(statKey);
        if (stages == null || stages.isEmpty()) return false;
        
        // Only lowered stats are removed, and raised stages are kept. The result is true only if
        // at least one entry went.
        boolean removed = stages.entrySet().removeIf(entry ->
            entry.getValue() != null && entry.getValue() < 0);
        // An emptied map is dropped so statStages never holds a key with no stages.
        if (stages.isEmpty()) {
            statStages.remove(statKey);
        }
        
        return removed;
    }

    /**
     * Reset all battle state
     */
    private static void reset() {
        currentWeather = "";
        currentTerrain = "";
        weatherTurns = 0;
        terrainTurns = 0;
        trickRoomTurns = 0;
        perishSongTurns = 0;
        weatherStartTurn = 0;
        terrainStartTurn = 0;
        perishSongStartTurn = 0;
        hasWeatherRock = false;
        waterSportTurns = 0;
        mudSportTurns = 0;
        gravityTurns = 0;
        
        // Clear stat stages for all Pokemon
        statStages.clear();
        pendingBatonPassStats.clear();
        
        // Clear screens and hazards
        screens.clear();
        hazards.clear();
        
        // Clear Pokemon statuses
        leechSeeded.clear();
        ingrained.clear();
        aquaRing.clear();
        hasSubstitute.clear();
        confused.clear();
        identified.clear();
        taunted.clear();
        encored.clear();
        saltCured.clear();
        infested.clear();
        tailwind.clear();
        terastallized.clear();
        soaked.clear();
        burnedUp.clear();
        roosted.clear();
        megaEvolved.clear();
        magnetRise.clear();
        telekinesis.clear();
        smackDownGrounded.clear();
        pokemonMovePP.clear();
        // Clear tracked names any action hooks may have seeded — prevents leaking into subsequent battles
        localPlayerPokemon.clear();
        opponentPokemon.clear();
        ownerTextToSide.clear();
        transformedTypes.clear();
        heldItems.clear();
        doubleShocked.clear();
        lastBurnUpDoubleShockSide.clear();
        hiddenPowerCandidates.clear();
        hiddenPowerResolvedTypes.clear();
        hiddenPowerObservedMoveLines.clear();
        
        wonderRoomTurns = 0;
        magicRoomTurns = 0;
        hasLightClay = false;
        embargo.clear();
        healBlock.clear();
        
        // subscribed and lastBattle are cleared with the rest, so nothing left here refers to the
        // previous battle.
        subscribed = false;
        lastBattle = null;
        lastTurnNumber = 0;
        currentTurnNumber = 0;
        lastPokemonName = null;
        currentActivePlayerPokemon = null;
        currentActiveOpponentPokemon = null;
        pendingStatMessage = null;
        pendingSoakPokemon = null;
        pendingBurnUpPokemon = null;
        pendingDoubleShockPokemon = null;
        pendingMagnetRisePokemon = null;
        pendingTelekinesisMessage = null;
        pendingHealBlockPokemon = null;
        pendingEmbargoPokemon = null;
        pendingSafeguardSide = null;
        pendingLuckyChantSide = null;
        pendingMistSide = null;
        pendingSendOutTrainer = null;
        pendingTransformTypePokemon = null;
        pendingTransformTypeName = null;
        pendingAddedType = null;
        pendingReflectTypePokemon = null;
        pendingReflectTypeTarget = null;
        pendingMeloettaFormPokemon = null;
        pendingHiddenPowerContext = null;
        pendingSwapBoostContext = null;
        addedTypes.clear();
        reflectTypes.clear();
        meloettaForm.clear();
        
        // Buffered message text and its timestamp are dropped so partial text cannot join the next
        // battle's messages.
        messageBuffer.setLength(0);
        lastBufferMessageTime = 0;
        
        // Reset turn counter
        TurnCounterRenderer.reset();
        
        // Clear opponent Pokemon tracking from colorizer
        BattleMessageColorizer.clearOpponentPokemon();
        // The colorizer's per-battle data is cleared here too, so opponent names from an earlier
        // battle are not coloured in the next.
        BattleMessageColorizer.clearBattleScopedMetadata();
    }

    private static boolean sideContainsPokemon(ClientBattleSide side, String normalizedSearch) {
        // This is true whenever findCanonicalSpeciesOnSide resolves a species, including through
        // substring matches.
        return findCanonicalSpeciesOnSide(side, normalizedSearch) != null;
    }

    private static String findCanonicalSpeciesOnSide(ClientBattleSide side, String normalizedSearch) {
        // A null side or a null or blank search finds nothing.
        if (side == null || normalizedSearch == null || normalizedSearch.isBlank()) {
            return null;
        }

        // Actors and their active Pokemon are scanned in the order the side returns them, and the
        // first match ends the search.
        for (ClientBattleActor actor : side.getActors()) {
            for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                if (activePokemon == null) continue;
                ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                if (battlePokemon == null) continue;

                String canonicalSpecies = normalizePokemonName(battlePokemon.getSpecies().getName());
                String normalizedDisplayName = normalizePokemonName(battlePokemon.getDisplayName().getString());
                String normalizedSpeciesName = canonicalSpecies;

                String strippedSearch = stripBattleFormPrefixes(normalizedSearch);
                String strippedDisplay = stripBattleFormPrefixes(normalizedDisplayName);
                String strippedSpecies = stripBattleFormPrefixes(normalizedSpeciesName);

                // Exact and form-stripped equality is tried before substring matching, but only
                // within one Pokemon. A substring hit on an earlier active Pokemon still wins over
                // an exact hit on a later one.
                if (normalizedSearch.equals(normalizedDisplayName)
                    || normalizedSearch.equals(normalizedSpeciesName)
                    || strippedSearch.equals(normalizedDisplayName)
                    || strippedSearch.equals(normalizedSpeciesName)
                    || normalizedSearch.equals(strippedDisplay)
                    || normalizedSearch.equals(strippedSpecies)
                    || strippedSearch.equals(strippedDisplay)
                    || strippedSearch.equals(strippedSpecies)) {
                    // The species name is returned, not the display name, so nicknamed Pokemon
                    // resolve to the same key as unnamed ones.
                    return canonicalSpecies;
                }

                if ((normalizedDisplayName != null
                    && (normalizedDisplayName.contains(normalizedSearch)
                    || normalizedSearch.contains(normalizedDisplayName)
                    || normalizedDisplayName.contains(strippedSearch)
                    || strippedSearch.contains(normalizedDisplayName)))
                    || (normalizedSpeciesName != null
                    && (normalizedSpeciesName.contains(normalizedSearch)
                    || normalizedSearch.contains(normalizedSpeciesName)
                    || normalizedSpeciesName.contains(strippedSearch)
                    || strippedSearch.contains(normalizedSpeciesName)))) {
                    return canonicalSpecies;
                }
            }
        }

        return null;
    }

    private static Set<String> buildBattleSearchCandidates(String pokemonName) {
        // The insertion order is kept so callers try the most specific candidate first: the full
        // normalized name, then its form-stripped variant, then the same two after dropping the
        // owner prefix. Duplicates collapse.
        Set<String> candidates = new LinkedHashSet<>();
        // Null or blank input gives an empty set, never null.
        if (pokemonName == null || pokemonName.isBlank()) {
            return candidates;
        }

        String normalized = normalizePokemonName(pokemonName);
        if (normalized != null && !normalized.isBlank()) {
            candidates.add(normalized);
            String stripped = stripBattleFormPrefixes(normalized);
            if (!stripped.isBlank()) {
                candidates.add(stripped);
            }
        }

        String strippedOwner = stripOwnerPrefix(pokemonName);
        String normalizedOwner = normalizePokemonName(strippedOwner);
        if (normalizedOwner != null && !normalizedOwner.isBlank()) {
            candidates.add(normalizedOwner);
            String stripped = stripBattleFormPrefixes(normalizedOwner);
            if (!stripped.isBlank()) {
                candidates.add(stripped);
            }
        }

        return candidates;
    }

    private static String resolveCanonicalBattleSpecies(String pokemonSpecies, String pokemonFullText) {
        String canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonFullText);
        // Full text is tried before the bare species because it carries more to match against on
        // the sides.
        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonSpecies);
        }
        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            // This is the last resort when neither name is found among active Pokemon. The species
            // is preferred, and the owner prefix is dropped first.
            String fallbackName = pokemonSpecies != null && !pokemonSpecies.isBlank() ? pokemonSpecies : pokemonFullText;
            canonicalSpecies = normalizePokemonName(stripOwnerPrefix(fallbackName));
        }

        // Form prefixes are stripped even from a name found in the battle, so Gigantamax and
        // Dynamax forms share the base species key.
        canonicalSpecies = stripBattleFormPrefixes(canonicalSpecies);
        // A blank result is reported as null, so callers never store under an empty species.
        return canonicalSpecies != null && !canonicalSpecies.isBlank() ? canonicalSpecies : null;
    }

    private static Set<String> buildStatStageStorageKeys(String side, String canonicalSpecies, String... pokemonReferences) {
        Set<String> candidateSpecies = new LinkedHashSet<>();
        if (canonicalSpecies != null && !canonicalSpecies.isBlank()) {
            candidateSpecies.add(canonicalSpecies);
            candidateSpecies.add(stripBattleFormPrefixes(canonicalSpecies));
        }

        if (pokemonReferences != null) {
            for (String pokemonReference : pokemonReferences) {
                candidateSpecies.addAll(buildBattleSearchCandidates(pokemonReference));
            }
        }

        // Blank candidates are removed so no sided key is built with an empty species.
        candidateSpecies.removeIf(candidate -> candidate == null || candidate.isBlank());

        Set<String> storageKeys = new LinkedHashSet<>();
        // Keys are sided only when a side is known. Otherwise the bare species candidates are used
        // as keys.
        if (side != null && !side.isBlank()) {
            for (String candidate : candidateSpecies) {
                storageKeys.add(makeSidedKey(side, candidate));
            }
        } else {
            storageKeys.addAll(candidateSpecies);
        }

        return storageKeys;
    }

    private static Map<String, Integer> getTrackedStagesSnapshot(Set<String> storageKeys) {
        if (storageKeys == null || storageKeys.isEmpty()) {
            return Collections.emptyMap();
        }

        for (String storageKey : storageKeys) {
            if (storageKey == null || storageKey.isBlank()) {
                continue;
            }

            Map<String, Integer> stages = statStages.get(storageKey);
            if (stages != null && !stages.isEmpty()) {
                // This returns a copy of the first non-empty map in key order, so callers can
                // change it without touching live state. The empty result is immutable and must
                // not be written to.
                return new HashMap<>(stages);
            }
        }

        return Collections.emptyMap();
    }

    private static void replaceTrackedStages(Set<String> storageKeys, Map<String, Integer> newStages) {
        if (storageKeys == null || storageKeys.isEmpty()) {
            return;
        }

        Map<String, Integer> sanitizedStages = new HashMap<>();
        if (newStages != null) {
            for (Map.Entry<String, Integer> entry : newStages.entrySet()) {
                // If two ids normalize to the same stat, such as "atk" and "attack", one value
                // replaces the other.
                String stat = normalizeBattleStatId(entry.getKey());
                Integer value = entry.getValue();
                if (stat == null || stat.isBlank() || value == null || value == 0) {
                    continue;
                }
                // Values are clamped to the stage range of -6..6, so 8 is stored as 6 and -7 as
                // -6. Zero or null values are dropped rather than stored.
                sanitizedStages.put(stat, Math.max(-6, Math.min(6, value)));
            }
        }

        for (String storageKey : storageKeys) {
            if (storageKey == null || storageKey.isBlank()) {
                continue;
            }

            // An empty result removes the keys instead of leaving empty maps behind, matching what
            // clearNegativeStatStages does.
            if (sanitizedStages.isEmpty()) {
                statStages.remove(storageKey);
                continue;
            }

            Map<String, Integer> stages = statStages.computeIfAbsent(storageKey, k -> new ConcurrentHashMap<>());
            // Clearing before putAll makes this a full replacement, so stats absent from newStages
            // do not survive. Every key gets the same values in its own map.
            stages.clear();
            stages.putAll(sanitizedStages);
        }
    }

    private static Integer resolveStatStageDelta(String severity) {
        // A null severity throws NullPointerException from the string switch. Unknown words give
        // null rather than zero, so callers can tell "no change" from "not recognised".
        return switch (severity) {
            case "sharp", "2" -> 2;
            case "drastic", "severe", "3" -> 3;
            // "max" moves the full six stages in one step.
            case "max" -> 6;
            case "slight", "1" -> 1;
            default -> null;
        };
    }

    private static String normalizeBattleStatId(String statId) {
        if (statId == null) {
            return null;
        }

        String normalized = statId.toLowerCase(Locale.ROOT).trim();
        if (normalized.isBlank()) {
            return null;
        }

        // For example, "cobblemon.stat.special_attack" keeps "special_attack", which becomes
        // "specialattack" after separators are removed.
        if (normalized.startsWith("cobblemon.stat.")) {
            String[] parts = normalized.split("\\.");
            // With fewer than three parts the whole id is kept. For example, "cobblemon.stat."
            // splits into two parts and ends up as "cobblemonstat".
            if (parts.length >= 3) {
                normalized = parts[2];
            }
        }

        normalized = normalized
            .replace("_", "")
            .replace(" ", "")
            .replace("-", "")
            .replace(".", "");

        return switch (normalized) {
            case "attack", "atk" -> "attack";
            case "defence", "defense", "def" -> "defence";
            case "specialattack", "spattack", "spatk", "spa" -> "specialattack";
            // "spd" maps to special defence, not speed; speed is only "speed" or "spe". Defence
            // keeps the British spelling as the canonical id.
            case "specialdefence", "specialdefense", "spdef", "spdefense", "spd" -> "specialdefence";
            case "speed", "spe" -> "speed";
            case "accuracy", "acc" -> "accuracy";
            case "evasion", "eva" -> "evasion";
            case "crit", "critical", "criticalhit", "criticalhits" -> "crit";
            // Ids not listed pass through in their normalized form instead of being rejected.
            default -> normalized;
        };
    }

    private static RevealedPokemonContext resolveRevealedPokemonContext(Object[] args, int idx) {
        if (args == null || idx >= args.length) {
            // An index past the end gives a context with all fields null instead of throwing.
            return new RevealedPokemonContext(null, null, null);
        }

        Object rawPokemon = args[idx];
        String fullText = safeExtractPlainText(rawPokemon);
        String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, idx);
        if ((speciesId == null || speciesId.isBlank()) && fullText != null) {
            speciesId = normalizePokemonName(stripOwnerPrefix(fullText));
        }

        String side = actionSideToRevealSide(
            name.modid.client.battlelog.BattleParticipantResolver.resolveSide(rawPokemon)
        );
        // Side is resolved in order: participant resolver, then the text of the message, then the
        // species id, then the full text against the active Pokemon.
        if (side == null) {
            side = determineSideFromFullText(fullText, speciesId);
        }
        if (side == null && speciesId != null) {
            side = determineSideFromBattle(speciesId);
        }
        if (side == null && fullText != null) {
            side = determineSideFromBattle(fullText);
        }

        String canonicalSpecies = null;
        if (side != null) {
            // The lookup is restricted to the known side first so a species present on both sides
            // resolves to the right one. A lookup across the whole battle is the fallback.
            canonicalSpecies = resolveCanonicalSpeciesOnSide(side, speciesId != null ? speciesId : fullText);
            if ((canonicalSpecies == null || canonicalSpecies.isBlank()) && fullText != null) {
                canonicalSpecies = resolveCanonicalSpeciesOnSide(side, fullText);
            }
        }
        if ((canonicalSpecies == null || canonicalSpecies.isBlank()) && speciesId != null) {
            canonicalSpecies = resolveCanonicalSpeciesFromBattle(speciesId);
        }
        if ((canonicalSpecies == null || canonicalSpecies.isBlank()) && fullText != null) {
            canonicalSpecies = resolveCanonicalSpeciesFromBattle(fullText);
        }
        if (canonicalSpecies != null && !canonicalSpecies.isBlank()) {
            speciesId = canonicalSpecies;
        }

        // Whatever source won, the stored species id is always normalized and form-stripped.
        if (speciesId != null && !speciesId.isBlank()) {
            speciesId = stripBattleFormPrefixes(normalizePokemonName(speciesId));
        }

        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Reveal context idx={} full='{}' side='{}' species='{}'",
            idx, fullText, side, speciesId);
        return new RevealedPokemonContext(side, speciesId, fullText);
    }

    private static String actionSideToRevealSide(BattleLogEntry.ActionSide side) {
        if (side == null) return null;
        return switch (side) {
            case PLAYER -> "player";
            case OPPONENT -> "opponent";
            // NEUTRAL maps to null so the caller falls through to the text-based side checks.
            case NEUTRAL -> null;
        };
    }

    private static String stripBattleFormPrefixes(String normalizedName) {
        if (normalizedName == null || normalizedName.isBlank()) {
            // Null or blank input gives "" rather than null, so callers test the result with
            // isBlank.
            return "";
        }

        String candidate = normalizedName;
        String[] prefixes = {"gigantamax", "gmax", "dynamax", "dmax"};
        for (String prefix : prefixes) {
            // At most one prefix is removed. A name that is only the prefix, such as "gmax", is
            // returned unchanged, while "gmaxcharizard" becomes "charizard".
            if (candidate.startsWith(prefix) && candidate.length() > prefix.length()) {
                return candidate.substring(prefix.length());
            }
        }
        return candidate;
    }

    private static String determineSideFromBattleCandidates(String pokemonFullText, String pokemonLower) {
        Set<String> candidates = new LinkedHashSet<>();
        // Candidates from the full text are tried before those from the lowercased name, and the
        // first side found is returned.
        candidates.addAll(buildBattleSearchCandidates(pokemonFullText));
        candidates.addAll(buildBattleSearchCandidates(pokemonLower));

        for (String candidate : candidates) {
            String side = determineSideFromBattle(candidate);
            if (side != null) {
                return side;
            }
        }

        return null;
    }
}
