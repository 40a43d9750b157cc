/*
 * Keeps a client-side picture of a battle, built from parsed battle messages: stat stages per
 * battler, a pending swap-move record, a Perish Song countdown, and which side owns each battler.
 * The boost, set-boost, swap-boost and Focus Energy handlers each follow the same path. They work
 * out a species from the message arguments, choose a side from an owner name, learned text
 * mappings or roster sets, then write stage values into statStages under one or more storage keys.
 * Side decisions are cached in ownerTextToSide for later messages. trackSwapBoostUsage has to run
 * before tryApplySwapBoost, so that a swap message with no target can reuse the target recorded
 * from the move-use message.
 */
package name.modid.client;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public class BattleMessageSubscriber {
        /**
         * Outer key is a storage key (a sided key or a bare species), and the inner map goes from
         * stat id to stage. Both levels are ConcurrentHashMaps, which reject null keys and values,
         * so every write loop below skips null or blank keys.
         */
        private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
        /**
         * Set by trackSwapBoostUsage and read by tryApplySwapBoost. It is reused only when the
         * effect id matches and the user resolves to the same canonical species. It is cleared
         * after a swap is applied, or when tracking fails.
         */
        private static SwapBoostPendingContext pendingSwapBoostContext = null;
        private static int perishSongTurns = 0;
        /**
         * Turn on which the current Perish Song countdown began, as chosen by
         * activateFieldEffectFromId.
         */
        private static int perishSongStartTurn = 0;
        private static int lastTurnNumber = 0;
        private static int currentTurnNumber = 0;

        /**
         * Only checked here as a gate in tryApplyFocusEnergy: owner-prefix parsing runs only when
         * it is non-null.
         */
        private static String localPlayerName = null;
        /**
         * Roster sets, consulted only as a last resort when no owner or learned mapping settles a
         * battler's side.
         */
        private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
        private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
        /**
         * Learned side per lowercased display text or canonical species. Every write here keeps
         * the first side recorded for a key and never overwrites it.
         */
        private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

        /**
         * Immutable snapshot of a swap move's user and target, taken from the move-use message and
         * held until the matching swap-boost message arrives.
         */
        private static final class SwapBoostPendingContext {
            private final String effectId;
            private final String userFull;
            private final String userSpecies;
            private final String targetFull;
            private final String targetSpecies;

            private SwapBoostPendingContext(String effectId, String userFull, String userSpecies, String targetFull, String targetSpecies) {
                this.effectId = effectId;
                this.userFull = userFull;
                this.userSpecies = userSpecies;
                this.targetFull = targetFull;
                this.targetSpecies = targetSpecies;
            }
        }

        /**
         * Matches by substring on the lowercased id, and only Perish Song has an effect; any other
         * id is ignored. The start turn falls back from the current turn to the last known turn,
         * then to 1. For example, with currentTurnNumber 0 and lastTurnNumber 4, the start turn is
         * 4.
         */
        private static void activateFieldEffectFromId(String effectId) {
            if (effectId == null) return;
            String id = effectId.toLowerCase(java.util.Locale.ROOT);
            if (id.contains("perishsong")) {
                perishSongTurns = 3; // Standard Perish Song duration
                perishSongStartTurn = currentTurnNumber > 0 ? currentTurnNumber : (lastTurnNumber > 0 ? lastTurnNumber : 1);
            }
        }

        /**
         * An unrecognised id gives an empty display name and returns before any hazard state
         * changes. Spikes and Toxic Spikes go through addHazardLayer with 3 and 2, and every other
         * known hazard goes through setHazard with 1.
         */
        private static void applyHazardFromId(String side, String hazardId) {
            String hazard = hazardDisplayName(hazardId);
            if (hazard.isEmpty()) return;
            if (hazard.equals("Spikes")) addHazardLayer(side, hazard, 3);
            else if (hazard.equals("Toxic Spikes")) addHazardLayer(side, hazard, 2);
            else setHazard(side, hazard, 1);
        }

    /**
     * The order of the checks matters. "toxicspikes" also contains "spikes", so testing Toxic
     * Spikes first stops an id like "toxicspikes" from being reported as plain Spikes.
     */
    private static String hazardDisplayName(String hazardId) {
        if (hazardId == null) return "";
        String id = hazardId.toLowerCase(java.util.Locale.ROOT);
        if (id.contains("stealthrock")) return "Stealth Rock";
        if (id.contains("toxicspikes")) return "Toxic Spikes";
        if (id.contains("spikes")) return "Spikes";
        if (id.contains("stickyweb")) return "Sticky Web";
        return "";
    }

    /**
     * Handles a relative boost or drop. parts[3] is the severity, args[0] is the battler and
     * args[1] is the stat. It resolves the species and side, reads the current stage from the
     * first storage key that has it, clamps the new stage to -6..+6, writes it under every key,
     * and learns the side mapping. Any exception is logged and swallowed, so a malformed message
     * leaves state as it was before the failing step.
     */
    private static void tryApplyStatBoost(String[] parts, Object[] args, boolean isBoost) {
        try {
            if (parts.length < 4 || args == null || args.length < 2) return;
            
            String severity = parts[3];
            // A "cap" message reports that the stage is already at its limit, so applying a delta
            // would count a change that never happened.
            if ("cap".equals(severity)) {
                CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Skipping cap boost message '{}' because no stage change occurred.", java.util.Arrays.toString(parts));
                return;
            }
            
            // Prefer the species id from the translation key
            String pokemonSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            if (pokemonSpecies == null || pokemonSpecies.isBlank()) {
                // Fallback to text parsing
                pokemonSpecies = safeExtractPokemonNameFromArgs(args, 0);
            }
            String pokemonFullText = safeExtractPlainText(args[0]);
            String stat = normalizeBattleStatId(safeExtractStatIdFromArgs(args, 1));
            
            // Extract the owner name if the translation carries one, and log its structure
            String ownerNameFromKey = null;
            // The owner comes only from a translatable first argument whose key is the
            // owned-battler key. A plain-text argument leaves ownerNameFromKey null, and the side
            // is then guessed from text.
            if (args.length >= 1 && args[0] instanceof Component c) {
                if (c.getContents() instanceof TranslatableContents tc) {
                    // Check if it's cobblemon.battle.owned_pokemon which has owner + pokemon
                    if (tc.getKey().equals("cobblemon.battle.owned_pokemon") && tc.getArgs().length >= 1) {
                        ownerNameFromKey = safeExtractPlainText(tc.getArgs()[0]);
                        CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Extracted owner from translation key: '{}'", ownerNameFromKey);
                    }
                    CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Pokemon translation key: '{}', args count: {}", 
                        tc.getKey(), tc.getArgs().length);
                    for (int i = 0; i < tc.getArgs().length; i++) {
                        CobblemonBattleInfoClient.debug("[STAT_EXTRACT]   Pokemon arg[{}]: {}", i, tc.getArgs()[i]);
                    }
                }
            }
            
            CobblemonBattleInfoClient.debug("[STAT_EXTRACT] pokemonSpecies='{}', pokemonFullText='{}', stat='{}', severity='{}', ownerFromKey='{}'", 
                pokemonSpecies, pokemonFullText, stat, severity, ownerNameFromKey);
            
            // DEBUG: Check stat translation key
            if (args.length >= 2 && args[1] instanceof Component c) {
                if (c.getContents() instanceof TranslatableContents tc) {
                    CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Stat translation key: '{}'", tc.getKey());
                }
            }
            
            // Stat is null when normalizeBattleStatId rejects the stat argument. Species can still
            // be null if both the id and the name extraction failed.
            if (pokemonSpecies == null || stat == null) {
                CobblemonBattleInfoClient.debug("[STAT_EXTRACT] FAILED - pokemonSpecies or stat is null, skipping");
                return;
            }

            String canonicalSpecies = resolveCanonicalBattleSpecies(pokemonSpecies, pokemonFullText);
            if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
                CobblemonBattleInfoClient.debug("[STAT_EXTRACT] FAILED - could not resolve canonical species for '{}' / '{}'", pokemonSpecies, pokemonFullText);
                return;
            }

            // Try to determine side from owner name in translation key first
            String side = null;
            // Side cascade: the owner from the translation key, then the owner prefix in the full
            // text, then the unowned-opponent default, then the roster sets. Each later step runs
            // only while side is still null.
            if (ownerNameFromKey != null) {
                side = determineSideFromTrainerName(ownerNameFromKey);
                if (side != null) {
                    CobblemonBattleInfoClient.debug("[SIDE_DETECT_1] Matched {} via translation key owner: '{}'", side, ownerNameFromKey);
                }
            }
            
            // Fallback to checking fullText prefix
            if (side == null) {
                side = determineSideFromFullText(pokemonFullText, canonicalSpecies);
            }
            // When there is no owner argument and no owner prefix in the text, the battler is
            // treated as the opponent's. This happens before the roster check, so the roster sets
            // are reached only when some owner evidence existed but did not resolve.
            if (side == null && ownerNameFromKey == null && (pokemonFullText == null || !hasOwnerPrefix(pokemonFullText))) {
                side = "opponent";
            }
            
            // Also check localPlayerPokemon/opponentPokemon sets as final fallback
            if (side == null) {
                if (localPlayerPokemon.contains(canonicalSpecies)) {
                    side = "player";
                } else if (opponentPokemon.contains(canonicalSpecies)) {
                    side = "opponent";
                }
            }

            CobblemonBattleInfoClient.debug("[SIDE_DETECT] pokemonFullText='{}', pokemonSpecies='{}', canonical='{}' -> side='{}' (map keys: {})", 
                pokemonFullText, pokemonSpecies, canonicalSpecies, side, ownerTextToSide.keySet());

            // The result must be mutable, because an empty set gets a single fallback key added
            // below: the sided key when a side is known, otherwise the bare canonical species.
            Set<String> storageKeys = buildStatStageStorageKeys(side, canonicalSpecies, pokemonSpecies, pokemonFullText);
            if (storageKeys.isEmpty()) {
                storageKeys.add(side != null ? makeSidedKey(side, canonicalSpecies) : canonicalSpecies);
            }

            // Checked before any write, so an unsupported severity leaves every storage key
            // untouched.
            Integer delta = resolveStatStageDelta(severity);
            if (delta == null) {
                CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Skipping unsupported boost severity '{}'", severity);
                return;
            }
            // Reads from the first key, in set order, that already holds this stat, and defaults
            // to 0. Key order therefore decides which alias wins if aliases disagree.
            int current = 0;
            for (String storageKey : storageKeys) {
                Map<String, Integer> stages = statStages.get(storageKey);
                if (stages != null && stages.containsKey(stat)) {
                    current = stages.getOrDefault(stat, 0);
                    break;
                }
            }
            // The delta is added for a boost and subtracted for a drop, then clamped. For example,
            // current 5 with a boost of 2 gives min(6, 7) = 6, and current 1 with a drop of 2
            // gives max(-6, -1) = -1.
            int next = isBoost ? Math.min(6, current + delta) : Math.max(-6, current - delta);
            // The same value goes to every alias key, so lookups by any of them agree afterwards.
            for (String storageKey : storageKeys) {
                if (storageKey == null || storageKey.isBlank()) {
                    continue;
                }
                Map<String, Integer> stages = statStages.computeIfAbsent(storageKey, k -> new ConcurrentHashMap<>());
                stages.put(stat, next);
            }
            
            // Learn the full text -> side mapping for future messages
            if (side != null && pokemonFullText != null) {
                String lowerFullText = pokemonFullText.toLowerCase(java.util.Locale.ROOT);
                // The first side learned for a display text is kept. The species entry uses
                // putIfAbsent for the same reason.
                if (!ownerTextToSide.containsKey(lowerFullText)) {
                    ownerTextToSide.put(lowerFullText, side);
                    CobblemonBattleInfoClient.debug("[SIDE_LEARN] Learned mapping: '{}' -> {}", lowerFullText, side);
                }
                // Also cache the bare species name
                ownerTextToSide.putIfAbsent(canonicalSpecies, side);
            }
            
            CobblemonBattleInfoClient.debug("[STAT_APPLIED] {} {} {} -> {} (keys: {}, side: {})", canonicalSpecies, stat, current, next, storageKeys, side);
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplyStatBoost", t);
        }
    }

    /**
     * Sets attack to +6 outright for "bellydrum" and "angerpoint", whatever the earlier stage was.
     * Every other effect falls to the no-op default. Errors are logged and swallowed.
     */
    private static void tryApplySetBoost(String[] parts, Object[] args) {
        try {
            if (parts.length < 4 || args == null || args.length < 1) {
                return;
            }
            String effect = parts[3];
            switch (effect) {
                case "bellydrum", "angerpoint" -> {
                    String stat = "attack";
                    int stage = 6;

                    String pokemonSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                    if (pokemonSpecies == null || pokemonSpecies.isBlank()) {
                        pokemonSpecies = safeExtractPokemonNameFromArgs(args, 0);
                    }
                    String pokemonFullText = safeExtractPlainText(args[0]);

                    String ownerNameFromKey = null;
                    if (args[0] instanceof Component c && c.getContents() instanceof TranslatableContents tc) {
                        if (tc.getKey().equals("cobblemon.battle.owned_pokemon") && tc.getArgs().length >= 1) {
                            ownerNameFromKey = safeExtractPlainText(tc.getArgs()[0]);
                        }
                    }

                    // Canonical species is tried from the full text first, then from the species
                    // id. As a last resort, whichever name is non-blank is stripped of its owner
                    // prefix and normalised.
                    String canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonFullText);
                    if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
                        canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonSpecies);
                    }
                    if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
                        String fallbackName = pokemonSpecies != null && !pokemonSpecies.isBlank() ? pokemonSpecies : pokemonFullText;
                        canonicalSpecies = normalizePokemonName(stripOwnerPrefix(fallbackName));
                    }

                    if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SetBoost '{}' could not resolve canonical species for '{}'", effect, pokemonFullText);
                        return;
                    }

                    // Side here comes only from the owner key or the full text. There is no
                    // opponent default or roster fallback, so side may stay null and the keys then
                    // stay unsided.
                    String side = null;
                    if (ownerNameFromKey != null) {
                        side = determineSideFromTrainerName(ownerNameFromKey);
                    }
                    if (side == null) {
                        side = determineSideFromFullText(pokemonFullText, canonicalSpecies);
                    }

                    // An insertion-ordered set with the canonical species first. Candidates
                    // repeated across the three sources are stored once.
                    Set<String> candidateSpecies = new LinkedHashSet<>();
                    candidateSpecies.add(canonicalSpecies);
                    candidateSpecies.addAll(buildBattleSearchCandidates(pokemonSpecies));
                    candidateSpecies.addAll(buildBattleSearchCandidates(pokemonFullText));
                    candidateSpecies.addAll(buildBattleSearchCandidates(canonicalSpecies));

                    Set<String> storageKeys = new LinkedHashSet<>();
                    // With a known side every candidate becomes a sided key, and blank candidates
                    // are skipped. Without a side the bare candidates themselves are used as keys.
                    if (side != null && !side.isBlank()) {
                        for (String candidate : candidateSpecies) {
                            if (candidate == null || candidate.isBlank()) {
                                continue;
                            }
                            storageKeys.add(makeSidedKey(side, candidate));
                        }
                    } else {
                        storageKeys.addAll(candidateSpecies);
                    }
                    if (storageKeys.isEmpty()) {
                        storageKeys.add(canonicalSpecies);
                    }

                    for (String storageKey : storageKeys) {
                        if (storageKey == null || storageKey.isBlank()) {
                            continue;
                        }
                        Map<String, Integer> stages = statStages.computeIfAbsent(storageKey, k -> new ConcurrentHashMap<>());
                        stages.put(stat, stage);
                    }

                    // Learns mappings without overwriting earlier ones, as tryApplyStatBoost does.
                    if (side != null && pokemonFullText != null) {
                        ownerTextToSide.putIfAbsent(pokemonFullText.toLowerCase(java.util.Locale.ROOT), side);
                        ownerTextToSide.putIfAbsent(canonicalSpecies, side);
                    }

                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SetBoost '{}' applied {}={} for '{}' (species='{}', side='{}', keys={})",
                            effect, stat, stage, pokemonFullText, canonicalSpecies, side, storageKeys);
                }
                default -> {
                    // no-op
                }
            }
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplySetBoost", t);
        }
    }

    /**
     * Swaps stages between a user (args[0]) and a target (args[1], or the pending context). The
     * stats are fixed per effect, and an empty set means all stats tracked on either battler.
     * Unknown effects are logged and ignored.
     */
    private static void tryApplySwapBoost(String[] parts, Object[] args) {
        try {
            if (parts.length < 4 || args == null || args.length < 1) {
                return;
            }
            String effect = parts[3];
            Set<String> swappedStats = switch (effect) {
                case "powerswap" -> Set.of("attack", "specialattack");
                case "guardswap" -> Set.of("defence", "specialdefence");
                // An empty set means "swap every tracked stat" and is expanded further down. The
                // null default marks an effect that is not handled.
                case "heartswap", "generic" -> Set.of();
                default -> null;
            };
            if (swappedStats == null) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] swapboost effect '{}' is not currently handled", effect);
                return;
            }

            String userSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            if (userSpecies == null || userSpecies.isBlank()) {
                userSpecies = safeExtractPokemonNameFromArgs(args, 0);
            }
            String userFull = safeExtractPlainText(args[0]);

            String targetSpecies = null;
            String targetFull = null;
            if (args.length >= 2) {
                targetSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
                if (targetSpecies == null || targetSpecies.isBlank()) {
                    targetSpecies = safeExtractPokemonNameFromArgs(args, 1);
                }
                targetFull = safeExtractPlainText(args[1]);
            }
            // A message without a target borrows the target from the pending context. This happens
            // only when the effect id matches the recorded move and both users resolve to the same
            // canonical species.
            if ((targetSpecies == null || targetSpecies.isBlank()) && pendingSwapBoostContext != null && effect.equals(pendingSwapBoostContext.effectId)) {
                String pendingUserCanonical = resolveCanonicalBattleSpecies(pendingSwapBoostContext.userSpecies, pendingSwapBoostContext.userFull);
                String currentUserCanonical = resolveCanonicalBattleSpecies(userSpecies, userFull);
                if (pendingUserCanonical != null && pendingUserCanonical.equals(currentUserCanonical)) {
                    targetSpecies = pendingSwapBoostContext.targetSpecies;
                    targetFull = pendingSwapBoostContext.targetFull;
                }
            }

            String userCanonical = resolveCanonicalBattleSpecies(userSpecies, userFull);
            String targetCanonical = resolveCanonicalBattleSpecies(targetSpecies, targetFull);
            if (userCanonical == null || userCanonical.isBlank() || targetCanonical == null || targetCanonical.isBlank()) {
                return;
            }

            // Sides for a swap come only from the display text. No owner-key or roster fallback is
            // used here.
            String userSide = determineSideFromFullText(userFull, userCanonical);
            String targetSide = determineSideFromFullText(targetFull, targetCanonical);

            Set<String> userKeys = buildStatStageStorageKeys(userSide, userCanonical, userSpecies, userFull);
            Set<String> targetKeys = buildStatStageStorageKeys(targetSide, targetCanonical, targetSpecies, targetFull);
            // Copied into new HashMaps so the loop can add and remove entries freely before the
            // results are written back as a whole.
            Map<String, Integer> userStages = new java.util.HashMap<>(getTrackedStagesSnapshot(userKeys));
            Map<String, Integer> targetStages = new java.util.HashMap<>(getTrackedStagesSnapshot(targetKeys));

            // For heartswap or generic, the swap covers every stat either battler currently has
            // tracked.
            Set<String> statsToSwap = swappedStats.isEmpty() ? new LinkedHashSet<>() : new LinkedHashSet<>(swappedStats);
            if (statsToSwap.isEmpty()) {
                statsToSwap.addAll(userStages.keySet());
                statsToSwap.addAll(targetStages.keySet());
            }

            // Zero stages are removed instead of stored. For example, user attack +2 and target
            // attack 0 leave the user with no attack entry and the target at +2.
            for (String stat : statsToSwap) {
                String normalizedStat = normalizeBattleStatId(stat);
                if (normalizedStat == null || normalizedStat.isBlank()) {
                    continue;
                }
                int userValue = userStages.getOrDefault(normalizedStat, 0);
                int targetValue = targetStages.getOrDefault(normalizedStat, 0);

                if (targetValue == 0) {
                    userStages.remove(normalizedStat);
                } else {
                    userStages.put(normalizedStat, targetValue);
                }
                if (userValue == 0) {
                    targetStages.remove(normalizedStat);
                } else {
                    targetStages.put(normalizedStat, userValue);
                }
            }

            // Both sides are written back first, and only then is the pending context cleared.
            // Every early return above leaves the pending context in place.
            replaceTrackedStages(userKeys, userStages);
            replaceTrackedStages(targetKeys, targetStages);
            pendingSwapBoostContext = null;

            if (userSide != null && userFull != null) {
                ownerTextToSide.putIfAbsent(userFull.toLowerCase(java.util.Locale.ROOT), userSide);
                ownerTextToSide.putIfAbsent(userCanonical, userSide);
            }
            if (targetSide != null && targetFull != null) {
                ownerTextToSide.putIfAbsent(targetFull.toLowerCase(java.util.Locale.ROOT), targetSide);
                ownerTextToSide.putIfAbsent(targetCanonical, targetSide);
            }

            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] swapboost '{}' applied between '{}' and '{}' (userKeys={}, targetKeys={}, stats={})",
                    effect, userCanonical, targetCanonical, userKeys, targetKeys, statsToSwap);
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplySwapBoost", t);
        }
    }

    /**
     * Records a swap move's user (args[0]) and target (args[2]) from a move-use message. The id is
     * lowercased so it can equal the later swap-boost effect id. Too few args, an unidentifiable
     * user or target, or any exception clears the pending context.
     */
    private static void trackSwapBoostUsage(String moveId, Object[] args) {
        try {
            if (args == null || args.length < 3) {
                pendingSwapBoostContext = null;
                return;
            }

            String userSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            if (userSpecies == null || userSpecies.isBlank()) {
                userSpecies = safeExtractPokemonNameFromArgs(args, 0);
            }

            String targetSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 2);
            if (targetSpecies == null || targetSpecies.isBlank()) {
                targetSpecies = safeExtractPokemonNameFromArgs(args, 2);
            }

            String userFull = safeExtractPlainText(args[0]);
            String targetFull = safeExtractPlainText(args[2]);

            // A battler counts as identified if it has either a species or display text. Both must
            // be blank for tracking to be dropped.
            if ((userSpecies == null || userSpecies.isBlank()) && (userFull == null || userFull.isBlank())) {
                pendingSwapBoostContext = null;
                return;
            }
            if ((targetSpecies == null || targetSpecies.isBlank()) && (targetFull == null || targetFull.isBlank())) {
                pendingSwapBoostContext = null;
                return;
            }

            pendingSwapBoostContext = new SwapBoostPendingContext(moveId.toLowerCase(java.util.Locale.ROOT), userFull, userSpecies, targetFull, targetSpecies);
        } catch (Throwable t) {
            pendingSwapBoostContext = null;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error tracking swapboost move usage", t);
        }
    }
    
    /**
     * Applies Focus Energy by setting the crit stage to +2.
     * Considers whether this is applied to player or opponent.
     */
    private static void tryApplyFocusEnergy(Object[] args) {
        try {
            if (args == null || args.length < 1) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyFocusEnergy: No args provided");
                return;
            }
            
            // Extract Pokemon name using safe helper
            String pokemonSpecies = safeExtractPokemonNameFromArgs(args, 0);
            String pokemonFullText = safeExtractPlainText(args[0]);
            if (pokemonSpecies == null || pokemonSpecies.isBlank()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyFocusEnergy: Failed to extract Pokemon name");
                return;
            }
            
            // Focus Energy works from the name text only, with the owner prefix stripped. The
            // lowercased form is used for the learned-map and roster lookups.
            String pokemonName = stripOwnerPrefix(pokemonSpecies);
            String lowerPokemon = pokemonName.toLowerCase(java.util.Locale.ROOT);
            
            String side = null;
            // Side cascade: learned mapping by full text, then by lowercased name, then
            // owner-prefix parsing, then the roster sets.
            if (pokemonFullText != null) {
                side = ownerTextToSide.get(pokemonFullText.toLowerCase(java.util.Locale.ROOT));
            }
            if (side == null) {
                side = ownerTextToSide.get(lowerPokemon);
            }
            if (side == null && pokemonFullText != null) {
                // Owner parsing runs only when a local player name is known. For "Owner's Mon" the
                // text before "'s " gives owner "Owner". Text with no "'s " at all is treated as
                // the opponent's.
                if (pokemonFullText.contains("'s ") && localPlayerName != null) {
                    int apostropheIdx = pokemonFullText.indexOf("'s ");
                    if (apostropheIdx > 0) {
                        String ownerName = pokemonFullText.substring(0, apostropheIdx);
                        side = determineSideFromTrainerName(ownerName);
                    }
                } else if (!pokemonFullText.contains("'s ")) {
                    side = "opponent";
                }
            }
            if (side == null) {
                if (localPlayerPokemon.contains(lowerPokemon)) {
                    side = "player";
                } else if (opponentPokemon.contains(lowerPokemon)) {
                    side = "opponent";
                }
            }
            
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Focus Energy detected side='{}' for pokemon='{}'", side, pokemonName);
            
            // Focus Energy sets crit stage to 2
            String statKey = side != null ? makeSidedKey(side, pokemonName) : pokemonName;
            Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new ConcurrentHashMap<>());
            // An absolute value, so a repeated Focus Energy message leaves the crit stage at 2
            // instead of stacking.
            stages.put("crit", 2);
            
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Focus Energy APPLIED: {} (side: {}, key: {}) Crit = +2", pokemonName, side, statKey);
        } catch (Throwable e) {
            // Errors are logged and swallowed, so a bad message cannot escape to the caller.
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error applying Focus Energy", e);
        }
    }


}
