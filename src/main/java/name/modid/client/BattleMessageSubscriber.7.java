/*
 * Tracks battle state on the client from Cobblemon battle message arguments: per-Pokémon stat
 * stages, and the type of each attacker's Hidden Power. Names, moves, stats and types come out of
 * Minecraft chat Components, mostly by splitting their translation keys, and move types are looked
 * up by reflection in Cobblemon's move registry. Hidden Power is inferred in two steps.
 * trackHiddenPowerUsage stores a single pending context when the move is used.
 * tryResolvePendingHiddenPowerFromEffect consumes that context on the next effectiveness message
 * and intersects the candidate types with those from earlier hits. When one type remains, it is
 * recorded, and the move lines already seen are re-registered with the colorizer and refreshed in
 * the battle log.
 */
package name.modid.client;

import com.cobblemon.mod.common.battles.ai.StrongBattleAIKt;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.battlelog.BattleLogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes to Cobblemon battle messages.
 */
public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // Track stat stages per Pokemon (keyed by Pokemon name or sided key)
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();

    /**
     * Handle Topsy-Turvy effect - inverts stat stage boosts/drops for the target
     */
    private static void tryApplyInvertBoost(Object[] args) {
        // The whole body is guarded by a catch of Throwable, so a failure only logs at debug
        // level. Any keys inverted before the failure stay inverted.
        try {
            if (args == null || args.length < 1) return;

            String targetFull = safeExtractPlainText(args[0]);
            // The target name is resolved in three steps: the species id from a translation key,
            // then the name extractor, then the owner-stripped plain text, lowercased.
            String targetSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            if (targetSpecies == null || targetSpecies.isBlank()) {
                targetSpecies = safeExtractPokemonNameFromArgs(args, 0);
            }
            if ((targetSpecies == null || targetSpecies.isBlank()) && targetFull != null) {
                targetSpecies = stripOwnerPrefix(targetFull).toLowerCase(Locale.ROOT);
            }
            if (targetSpecies == null || targetSpecies.isBlank()) return;

            // The name is stripped and lowercased again, so every candidate key is built from the
            // same lowercase form.
            String targetPokemon = stripOwnerPrefix(targetSpecies).toLowerCase(Locale.ROOT);
            String targetSide = determineSideFromFullText(targetFull, targetPokemon);

            // A LinkedHashSet keeps the sided key first and drops any key that equals one already
            // added. For example, with side "player", the later player key is not visited a second
            // time.
            java.util.LinkedHashSet<String> candidateKeys = new java.util.LinkedHashSet<>();
            if (targetSide != null) {
                candidateKeys.add(makeSidedKey(targetSide, targetPokemon));
            }
            candidateKeys.add(targetPokemon);
            // Ensure the opposing sided key is considered if applicable
            candidateKeys.add(makeSidedKey("player", targetPokemon));
            candidateKeys.add(makeSidedKey("opponent", targetPokemon));

            boolean inverted = false;
            for (String key : candidateKeys) {
                Map<String, Integer> stages = statStages.get(key);
                if (stages == null || stages.isEmpty()) continue;
                boolean changedThisKey = false;
                for (Map.Entry<String, Integer> e : stages.entrySet()) {
                    String stat = e.getKey();
                    Integer v = e.getValue();
                    if (v == null) continue;
                    // Crit is kept in the same map but is not a stat stage, so Topsy-Turvy leaves
                    // it as it is.
                    if ("Crit".equalsIgnoreCase(stat)) continue; // crit stage is not a stat-stage boost
                    // The stage is negated and clamped to [-6, 6]. For example, +2 becomes -2 and
                    // -6 becomes +6, while a stored 0 stays 0 and is not counted as a change.
                    int invertedValue = Math.max(-6, Math.min(6, -v));
                    if (invertedValue != v) {
                        // The new value is written through the entry, which updates the stored map
                        // directly; no copy is made.
                        e.setValue(invertedValue);
                        changedThisKey = true;
                    }
                }
                if (changedThisKey) {
                    inverted = true;
                    CobblemonBattleInfoClient.debug(
                        "[BattleMessageSubscriber] Topsy-Turvy: Inverted stat stages for {} (key: {}) -> {}",
                        targetPokemon, key, stages);
                }
            }

            // Nothing was inverted when every candidate key was missing, empty, or held only zeros
            // or Crit.
            if (!inverted) {
                CobblemonBattleInfoClient.debug(
                    "[BattleMessageSubscriber] Topsy-Turvy: No tracked stat stages to invert for {}",
                    targetPokemon);
            }
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error applying invert boost", t);
        }
    }

    /**
     * Safely extract Pokemon NAME from a Component arg.
     * This extracts the species name like "torkoal" instead of the full localized component.
     */
    private static String safeExtractPokemonNameFromArgs(Object[] args, int idx) {
        try {
            // Only the upper bound is checked. A negative index throws, and the catch below turns
            // that into null.
            if (args == null || idx >= args.length) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: args null or idx out of bounds");
                return null;
            }
            Object arg = args[idx];
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: arg[{}] type={}, value={}",
                idx, arg == null ? "null" : arg.getClass().getSimpleName(), arg);

            if (arg instanceof net.minecraft.network.chat.Component component) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Component getString='{}', contentsType={}",
                    component.getString(), component.getContents().getClass().getSimpleName());

                // Try to extract species name from translatable key
                if (component.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents translatable) {
                    String key = translatable.getKey();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: TranslatableContents key='{}'", key);

                    // Check if it's a Pokemon species key (cobblemon.species.*.name)
                    if (key != null && key.startsWith("cobblemon.species.")) {
                        // Extract species name from key like "cobblemon.species.torkoal.name"
                        String[] parts = key.split("\\.");
                        // "cobblemon.species.torkoal.name" splits into four parts, and index 2
                        // gives "torkoal".
                        if (parts.length >= 3) {
                            String speciesId = parts[2]; // torkoal
                            return speciesId;
                        }
                    }

                    // Check for nickname formats like "battle.pokemon.owned_pokemon" or "battle.pokemon.enemy_pokemon"
                    // These contain nested args with the actual species
                    if (key != null && (key.contains("owned_pokemon") || key.contains("enemy_pokemon") || key.contains("wild_pokemon"))) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Found wrapper key '{}', checking nested args for species", key);
                        Object[] nestedArgs = translatable.getArgs();
                        if (nestedArgs != null) {
                            // Look for a nested component with cobblemon.species. key
                            for (int i = 0; i < nestedArgs.length; i++) {
                                Object nestedArg = nestedArgs[i];
                                if (nestedArg instanceof net.minecraft.network.chat.Component nestedComp &&
                                    nestedComp.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents nestedTc) {
                                    String nestedKey = nestedTc.getKey();
                                    if (nestedKey != null && nestedKey.startsWith("cobblemon.species.")) {
                                        String[] parts = nestedKey.split("\\.");
                                        if (parts.length >= 3) {
                                            String speciesId = parts[2]; // torkoal
                                            return speciesId;
                                        }
                                    }
                                }
                            }
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: No species key found in nested args");
                        }
                    }

                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: No species key found, falling back to getString()");
                }

                // Fallback: use the rendered string (this will be localized so not ideal)
                String fallback = component.getString();
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: FALLBACK to localized string: '{}'", fallback);
                return fallback;
            }
            // Arguments that are not Components, such as plain strings, are returned through
            // toString.
            String result = arg == null ? null : arg.toString();
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Non-Component result: '{}'", result);
            return result;
        } catch (Throwable t) {
            // Unlike the other extractors, this one logs failures at error level rather than
            // dropping them silently.
            LOGGER.error("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Exception", t);
            return null;
        }
    }

    /**
     * Safely extract a move ID from a Component arg that might be a TranslatableContents.
     * For move names, the translation key format is usually cobblemon.move.[move_name].name
     * We want to extract just the move_name part, not the translated string.
     */
    private static String safeExtractMoveIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object arg = args[idx];
            if (arg instanceof net.minecraft.network.chat.Component component
                    && component.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents translatable) {
                // For TranslatableContents, the key is the translation key like "cobblemon.move.thunderbolt.name"
                // Extract just the move ID part
                String key = translatable.getKey();
                // A null key makes split throw, which the catch turns into null.
                // "cobblemon.move.thunderbolt.name" gives "thunderbolt".
                String[] parts = key.split("\\.");
                if (parts.length >= 3) {
                    return parts[2];
                }
                // Fallback to full key if format doesn't match
                return key;
            }
            return arg == null ? null : arg.toString();
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Safely extract a stat ID from a Component arg.
     * For stats like "def" or "defence", extracts from translation key.
     */
    private static String safeExtractStatIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object arg = args[idx];
            if (arg instanceof net.minecraft.network.chat.Component component
                    && component.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents translatable) {
                // Try to extract stat ID from translation key
                // Keys might be like "cobblemon.stat.def" or similar
                String key = translatable.getKey();
                String[] parts = key.split("\\.");
                // Both branches pass the result through normalizeBattleStatId, so callers always
                // get the normalized form of a stat name.
                String statId = parts.length >= 3 ? parts[2] : key;
                if (statId != null) statId = normalizeBattleStatId(statId);
                return statId;
            }
            return arg == null ? null : normalizeBattleStatId(arg.toString());
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Safely extract the actual type ID from an arg by extracting the translatable key.
     * If arg has a translation key like "cobblemon.type.fire", returns "fire".
     */
    private static String safeExtractTypeIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object arg = args[idx];
            if (arg instanceof net.minecraft.network.chat.Component component
                    && component.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents translatable) {
                // Key format is usually cobblemon.type.[type_name]
                String key = translatable.getKey();
                String[] parts = key.split("\\.");
                if (parts.length >= 3) {
                    // "cobblemon.type.fire" gives "fire". A key with fewer than three parts is
                    // returned whole.
                    return parts[2]; // Return the type name part (e.g., "fire" from "cobblemon.type.fire")
                }
                // Fallback: return full key if format doesn't match
                return key;
            } else {
                // Anything else falls back to its toString()
                String rawString = arg == null ? null : arg.toString();
                return rawString;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Get the type of a move by its ID.
     * Returns null for plain Hidden Power, whose type depends on the Pokemon.
     */
    private static String getMoveTypeFromId(String moveId) {
        try {
            if (moveId == null || moveId.isBlank()) return null;

            // Lowercasing lets ids such as "HiddenPowerFire" match the Hidden Power checks and the
            // registry lookup.
            String normalizedMoveId = moveId.toLowerCase(java.util.Locale.ROOT);
            // Hidden Power variants carry their type in the id, so no registry lookup is needed
            // for them.
            String hiddenPowerVariantType = getHiddenPowerTypeFromMoveId(normalizedMoveId);
            if (hiddenPowerVariantType != null) {
                return hiddenPowerVariantType;
            }

            // Reaching here with a Hidden Power prefix means either plain "hiddenpower" or an
            // unrecognized suffix, and neither has a type that can be known from the id.
            if (isHiddenPowerMoveId(normalizedMoveId)) {
                CobblemonBattleInfoClient.debug(
                    "[BattleMessageSubscriber] Skipping base-type lookup for '{}' because Hidden Power needs runtime Pokemon data for its exact subtype.",
                    normalizedMoveId
                );
                return null;
            }

            // Try to access Cobblemon's move manager
            Class<?> movesClass = Class.forName("com.cobblemon.mod.common.api.moves.Moves");
            Object movesInstance = movesClass.getField("INSTANCE").get(null);
            java.lang.reflect.Method getByNameMethod = movesInstance.getClass().getMethod("getByName", String.class);
            Object move = getByNameMethod.invoke(movesInstance, normalizedMoveId);

            if (move == null) return null;

            // Try to get the move's type
            Object elementalType = null;
            // Three accessors are tried in order: getElementalType, then getType, then a public
            // field named type. Only a missing method or field moves on to the next one.
            try {
                java.lang.reflect.Method getElementalTypeMethod = move.getClass().getMethod("getElementalType");
                elementalType = getElementalTypeMethod.invoke(move);
            } catch (NoSuchMethodException e) {
                // Try alternate method names
                try {
                    java.lang.reflect.Method getTypeMethod = move.getClass().getMethod("getType");
                    elementalType = getTypeMethod.invoke(move);
                } catch (NoSuchMethodException e2) {
                    // Try direct field access
                    try {
                        java.lang.reflect.Field typeField = move.getClass().getField("type");
                        elementalType = typeField.get(move);
                    } catch (NoSuchFieldException e3) {
                        // give up
                    }
                }
            }

            if (elementalType == null) return null;

            // Get the type name
            java.lang.reflect.Method getNameMethod = elementalType.getClass().getMethod("getName");
            String typeName = (String) getNameMethod.invoke(elementalType);
            return typeName;
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Could not get move type for '{}': {}", moveId, e.getMessage());
            return null;
        }
    }

    private static boolean isHiddenPowerMoveId(String moveId) {
        if (moveId == null) return false;
        // This is a case-insensitive prefix test, so "hiddenpower", "hiddenpowerfire" and
        // "HiddenPower_Ice" all match.
        return moveId.toLowerCase(java.util.Locale.ROOT).startsWith("hiddenpower");
    }

    private static String getHiddenPowerTypeFromMoveId(String moveId) {
        if (!isHiddenPowerMoveId(moveId)) return null;

        // Underscores and hyphens are removed after the prefix. For example, "hiddenpower_fire"
        // gives "fire" and "hiddenpower-ice" gives "ice".
        String suffix = moveId.toLowerCase(java.util.Locale.ROOT)
            .substring("hiddenpower".length())
            .replace("_", "")
            .replace("-", "");
        if (suffix.isEmpty()) {
            return null;
        }

        // The accepted suffixes include normal and fairy, which are not among HIDDEN_POWER_TYPES
        // used for inference. Any other suffix gives null.
        return switch (suffix) {
            case "normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground",
                    "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy" -> suffix;
            default -> null;
        };
    }

    private static void trackHiddenPowerUsage(String attackerKey, String localizedMoveName, String localizedMoveLine, String moveId, Object[] args, String moveSide) {
        // With no attacker or move name, the pending context is cleared, so a later effectiveness
        // message cannot be credited to an earlier use.
        if (attackerKey == null || attackerKey.isBlank() || localizedMoveName == null || localizedMoveName.isBlank()) {
            pendingHiddenPowerContext = null;
            return;
        }

        if (localizedMoveLine != null && !localizedMoveLine.isBlank()) {
            // Each distinct move line seen for this attacker is kept, so every one of them can be
            // recolored once the type is known.
            hiddenPowerObservedMoveLines.computeIfAbsent(attackerKey, key -> ConcurrentHashMap.newKeySet()).add(localizedMoveLine);
        }

        String targetFull = null;
        String targetSpecies = null;
        // The target is read from args[2], which is only done when the array has at least three
        // entries.
        if (args != null && args.length > 2) {
            targetFull = safeExtractPlainText(args[2]);
            targetSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 2);
        }
        if ((targetSpecies == null || targetSpecies.isBlank()) && args != null && args.length > 2) {
            targetSpecies = safeExtractPokemonNameFromArgs(args, 2);
        }
        if ((targetSpecies == null || targetSpecies.isBlank()) && targetFull != null) {
            targetSpecies = stripOwnerPrefix(targetFull);
        }
        if (targetSpecies != null && !targetSpecies.isBlank()) {
            targetSpecies = normalizePokemonName(stripOwnerPrefix(targetSpecies));
        }

        // Side resolution falls back in order: the full text, then the active battle, then the
        // side opposite the mover. For example, moveSide "player" gives "opponent", and any other
        // non-blank value gives "player".
        String targetSide = determineSideFromFullText(targetFull, targetSpecies);
        if (targetSide == null && targetSpecies != null) {
            targetSide = determineSideFromBattle(targetSpecies);
        }
        if (targetSide == null && moveSide != null && !moveSide.isBlank()) {
            targetSide = "player".equals(moveSide) ? "opponent" : "player";
        }

        // There is only one pending slot, so a second use before an effectiveness message replaces
        // the first.
        pendingHiddenPowerContext = new HiddenPowerPendingContext(
            attackerKey,
            localizedMoveName,
            localizedMoveLine,
            moveId,
            targetFull,
            targetSpecies,
            targetSide
        );
        CobblemonBattleInfoClient.debug(
            "[BattleMessageSubscriber] Tracking Hidden Power usage for attackerKey='{}', target='{}', targetSide='{}'.",
            attackerKey,
            targetSpecies,
            targetSide
        );
    }

    private static void tryResolvePendingHiddenPowerFromEffect(String effectKind) {
        HiddenPowerPendingContext context = pendingHiddenPowerContext;
        // The slot is cleared before any checks, so each context is used at most once, even when
        // this method returns early.
        pendingHiddenPowerContext = null;
        if (context == null || effectKind == null || effectKind.isBlank()) {
            return;
        }

        // Without the defender's displayed types, no effectiveness message can narrow the type
        // down, so the context is dropped.
        List<String> defenderTypes = getDisplayedTypeNamesForBattlePokemon(
            context.targetSide,
            context.targetFull,
            context.targetSpecies
        );
        if (defenderTypes.isEmpty()) {
            CobblemonBattleInfoClient.debug(
                "[BattleMessageSubscriber] Could not resolve Hidden Power defender types for attackerKey='{}'.",
                context.attackerKey
            );
            return;
        }

        // Only "supereffective" and "resisted" produce candidates; any other effect kind returns
        // here after the context has been used up.
        Set<String> effectCandidates = inferHiddenPowerCandidates(defenderTypes, effectKind);
        if (effectCandidates.isEmpty()) {
            CobblemonBattleInfoClient.debug(
                "[BattleMessageSubscriber] No Hidden Power candidates matched effect '{}' against defender types {}.",
                effectKind,
                defenderTypes
            );
            return;
        }

        // Earlier hits narrow the result further. For example, a super-effective hit on Grass
        // gives {fire, poison, flying, bug, ice}, and a later resisted hit on Water gives {fire,
        // water, ice, steel}. The intersection is {fire, ice}.
        Set<String> previousCandidates = hiddenPowerCandidates.get(context.attackerKey);
        Set<String> narrowedCandidates = new LinkedHashSet<>();
        if (previousCandidates == null || previousCandidates.isEmpty()) {
            narrowedCandidates.addAll(effectCandidates);
        } else {
            narrowedCandidates.addAll(previousCandidates);
            narrowedCandidates.retainAll(effectCandidates);
        }

        // Conflicting evidence never empties the set: the earlier candidates are kept and this hit
        // is ignored.
        if (narrowedCandidates.isEmpty()) {
            CobblemonBattleInfoClient.debug(
                "[BattleMessageSubscriber] Hidden Power inference conflict for attackerKey='{}'; keeping previous candidates {} instead of empty intersection with {}.",
                context.attackerKey,
                previousCandidates,
                effectCandidates
            );
            if (previousCandidates == null || previousCandidates.isEmpty()) {
                return;
            }
            narrowedCandidates.addAll(previousCandidates);
        }

        hiddenPowerCandidates.put(context.attackerKey, narrowedCandidates);
        CobblemonBattleInfoClient.debug(
            "[BattleMessageSubscriber] Hidden Power candidates for attackerKey='{}' narrowed to {} from effect '{}' against defender types {}.",
            context.attackerKey,
            narrowedCandidates,
            effectKind,
            defenderTypes
        );

        // The candidates are stored whatever their size, but a type is resolved only when exactly
        // one remains.
        if (narrowedCandidates.size() != 1) {
            return;
        }

        String resolvedType = narrowedCandidates.iterator().next();
        hiddenPowerResolvedTypes.put(context.attackerKey, resolvedType);

        Set<String> observedMoveLines = hiddenPowerObservedMoveLines.get(context.attackerKey);
        if (observedMoveLines == null || observedMoveLines.isEmpty()) {
            return;
        }

        for (String observedMoveLine : observedMoveLines) {
            if (observedMoveLine == null || observedMoveLine.isBlank()) {
                continue;
            }
            // Every recorded line for the attacker gets the resolved type, paired with the move
            // name from this latest use, and matching battle log entries are then refreshed.
            BattleMessageColorizer.registerMoveLineOverride(
                observedMoveLine,
                context.localizedMoveName,
                resolvedType,
                context.moveId
            );
            BattleLogManager.refreshMoveEntriesByText(observedMoveLine);
        }
        CobblemonBattleInfoClient.debug(
            "[BattleMessageSubscriber] Hidden Power resolved for attackerKey='{}' as '{}'.",
            context.attackerKey,
            resolvedType
        );
    }

    private static String buildHiddenPowerAttackerKey(String side, String pokemonFullText, String pokemonSpecies) {
        // An active battle Pokémon with a UUID gives a stable key such as "player_<uuid>", or
        // "unknown_<uuid>" when the side is blank.
        ClientBattlePokemon battlePokemon = findActiveBattlePokemon(side, pokemonFullText, pokemonSpecies);
        if (battlePokemon != null && battlePokemon.getUuid() != null) {
            String prefix = side == null || side.isBlank() ? "unknown" : side.toLowerCase(java.util.Locale.ROOT);
            return prefix + "_" + battlePokemon.getUuid();
        }

        // Without a UUID, the key is built from the side and species instead, with the side looked
        // up from battle candidates when none was passed.
        String effectiveSide = side;
        if (effectiveSide == null || effectiveSide.isBlank()) {
            effectiveSide = determineSideFromBattleCandidates(pokemonFullText, pokemonSpecies);
        }

        // The canonical species is tried from the full text first, then from the species text, and
        // last from a normalized, owner-stripped name.
        String canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonFullText);
        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonSpecies);
        }
        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            String fallbackName = pokemonSpecies == null || pokemonSpecies.isBlank() ? pokemonFullText : pokemonSpecies;
            canonicalSpecies = normalizePokemonName(stripOwnerPrefix(fallbackName));
        }

        // Null means no key could be built, and callers get no Hidden Power tracking for this
        // Pokémon.
        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            return null;
        }
        // With no side known, the bare species is the key, so same-species Pokémon on both sides
        // share it.
        return effectiveSide == null || effectiveSide.isBlank()
            ? canonicalSpecies
            : makeSidedKey(effectiveSide, canonicalSpecies);
    }

    private static Set<String> inferHiddenPowerCandidates(List<String> defenderTypes, String effectKind) {
        Set<String> candidates = new LinkedHashSet<>();
        if (defenderTypes == null || defenderTypes.isEmpty() || effectKind == null || effectKind.isBlank()) {
            return candidates;
        }

        // Effect kinds are compared exactly, so the caller must pass these lowercase strings.
        boolean superEffective = "supereffective".equals(effectKind);
        boolean resisted = "resisted".equals(effectKind);
        if (!superEffective && !resisted) {
            return candidates;
        }

        for (String candidateType : HIDDEN_POWER_TYPES) {
            double multiplier = getTypeEffectivenessMultiplier(candidateType, defenderTypes);
            // A multiplier above 1 includes 4x weaknesses. For "resisted", 0 is excluded, so
            // immunities never count as resists. For example, against ["ghost"], resisted gives
            // {poison, bug} and leaves out fighting, which does no damage.
            if (superEffective && multiplier > 1.0) {
                candidates.add(candidateType);
            } else if (resisted && multiplier > 0.0 && multiplier < 1.0) {
                candidates.add(candidateType);
            }
        }

        return candidates;
    }

    private static double getTypeEffectivenessMultiplier(String attackType, List<String> defenderTypes) {
        // An unknown attack type counts as neutral (1.0), so it never becomes a candidate.
        var attackerElementalType = TypeIconRenderer.stringToElementalType(attackType);
        if (attackerElementalType == null || defenderTypes == null) {
            return 1.0;
        }

        double multiplier = 1.0;
        // Multipliers are multiplied together across the defender's types, and unknown defender
        // types are skipped. For example, fire against [grass, steel] gives 2 × 2 = 4.
        for (String defenderTypeName : defenderTypes) {
            var defenderElementalType = TypeIconRenderer.stringToElementalType(defenderTypeName);
            if (defenderElementalType == null) {
                continue;
            }
            multiplier *= StrongBattleAIKt.getDamageMultiplier(attackerElementalType, defenderElementalType);
        }
        return multiplier;
    }

    /**
     * These are the sixteen types used for inference, without normal or fairy. Their order sets
     * the iteration order of every candidate set.
     */
    private static final String[] HIDDEN_POWER_TYPES = new String[] {
        "fighting", "flying", "poison", "ground", "rock", "bug", "ghost", "steel",
        "fire", "water", "grass", "electric", "psychic", "ice", "dragon", "dark"
    };
    /**
     * Keyed by attacker key: the types still possible for that attacker's Hidden Power after every
     * hit seen so far.
     */
    private static final Map<String, Set<String>> hiddenPowerCandidates = new ConcurrentHashMap<>();
    /**
     * Keyed by attacker key: the single type once inference has narrowed it down to one.
     */
    private static final Map<String, String> hiddenPowerResolvedTypes = new ConcurrentHashMap<>();
    /**
     * Keyed by attacker key: the localized move lines seen for that attacker, kept so they can be
     * recolored after resolution.
     */
    private static final Map<String, Set<String>> hiddenPowerObservedMoveLines = new ConcurrentHashMap<>();
    /**
     * A single pending slot, written by trackHiddenPowerUsage and read and cleared by
     * tryResolvePendingHiddenPowerFromEffect. That pairing requires the use to be tracked before
     * its effectiveness message is handled.
     */
    private static HiddenPowerPendingContext pendingHiddenPowerContext = null;

    /**
     * An immutable snapshot of one Hidden Power use: who attacked, the text to recolor, and the
     * target whose types decide the candidates.
     */
    private static final class HiddenPowerPendingContext {
        private final String attackerKey;
        private final String localizedMoveName;
        private final String localizedMoveLine;
        private final String moveId;
        private final String targetFull;
        private final String targetSpecies;
        private final String targetSide;

        private HiddenPowerPendingContext(
            String attackerKey,
            String localizedMoveName,
            String localizedMoveLine,
            String moveId,
            String targetFull,
            String targetSpecies,
            String targetSide
        ) {
            this.attackerKey = attackerKey;
            this.localizedMoveName = localizedMoveName;
            this.localizedMoveLine = localizedMoveLine;
            this.moveId = moveId;
            this.targetFull = targetFull;
            this.targetSpecies = targetSpecies;
            this.targetSide = targetSide;
        }
    }

}
