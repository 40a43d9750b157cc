/*
 * Estimates how a player's Pokemon's moves would fare against an opponent on the battle switch
 * screen, and caches the small data sets that the switch view redraws often. A damage preview
 * multiplies type effectiveness over the opponent's types. It then fills attack and defence
 * contexts from live stats, tracked stat stages, status, grounding and HP ratios, and passes them
 * with a STAB multiplier to MoveDamagePreviewCalculator. Battle state such as tera, transform,
 * mega and added types, stat stages, grounding and PP is read from BattleMessageSubscriber.
 * Pokemon internals are often reached by reflection, with failures swallowed into defaults. Three
 * static ConcurrentHashMap caches hold tooltip snapshots for 750 ms, type-icon snapshots for 1500
 * ms, and tera icon resource locations with no expiry.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;
import net.minecraft.resources.ResourceLocation;

public class CustomBattleController {

    // ========== SWITCHING POKEMON UI ==========
    private static final Map<String, SwitchTooltipCacheData> switchTooltipCache = new ConcurrentHashMap<>();
    /**
     * Keyed by System.identityHashCode of the Pokemon object, so two equal but distinct objects
     * get separate entries; size is bounded only by pruneSwitchTypeIconCache.
     */
    private static final Map<Integer, SwitchTypeIconCacheData> switchTypeIconCache = new ConcurrentHashMap<>();
    /**
     * Maps a lower-cased tera type name to its texture location; entries never expire, so size
     * grows with the number of distinct type names requested.
     */
    private static final Map<String, ResourceLocation> teraIconResourceCache = new ConcurrentHashMap<>();
    private static final String MEGA_SHOWDOWN_MODID = "mega_showdown";
    /**
     * Null means the platform has not been asked yet; isMegaShowdownLoadedCached fills it on first
     * use and reuses it afterwards.
     */
    private static Boolean cachedMegaShowdownLoaded = null;
    /**
     * Immutable snapshot of one switch tooltip's moves, ability, speed and box size, valid until
     * expiresAt in System.currentTimeMillis terms.
     */
    private static final class SwitchTooltipCacheData {
        private final String key;
        private final long expiresAt;
        private final List<MoveDisplayInfo> moveInfos;
        private final String abilityName;
        private final Integer speedStat;
        private final int boxWidth;
        private final int boxHeight;

        private SwitchTooltipCacheData(
                String key,
                long expiresAt,
                List<MoveDisplayInfo> moveInfos,
                String abilityName,
                Integer speedStat,
                int boxWidth,
                int boxHeight
        ) {
            this.key = key;
            this.expiresAt = expiresAt;
            this.moveInfos = moveInfos;
            this.abilityName = abilityName;
            this.speedStat = speedStat;
            this.boxWidth = boxWidth;
            this.boxHeight = boxHeight;
        }
    }
    /**
     * Immutable snapshot of tera, mega and type state used for type icons, valid until expiresAt;
     * pokemonName is kept so a lookup can reject an entry built for a different name under the
     * same key.
     */
    private static final class SwitchTypeIconCacheData {
        private final long expiresAt;
        private final String pokemonName;
        private final boolean terastallized;
        private final String teraType;
        private final boolean megaEvolved;
        private final List<ElementalType> types;

        private SwitchTypeIconCacheData(long expiresAt, String pokemonName, boolean terastallized, String teraType, boolean megaEvolved, List<ElementalType> types) {
            this.expiresAt = expiresAt;
            this.pokemonName = pokemonName;
            this.terastallized = terastallized;
            this.teraType = teraType;
            this.megaEvolved = megaEvolved;
            this.types = types;
        }
    }

    /**
     * An opponent Pokemon as seen in the switch matchup view.
     */
    private static final class OpponentMatchupEntry {
        final String displayName;
        final List<ElementalType> types;
        final String speciesName;
        /**
         * Read reflectively by getBaseStatValue through getBaseStats; may be null, in which case
         * the species of battlePokemon supplies the base stats.
         */
        final Object matchedForm;
        /**
         * Must be non-null for calculateSwitchDamagePreview, which reads its species, level and HP
         * without a null check.
         */
        final ClientBattlePokemon battlePokemon;

        OpponentMatchupEntry(String displayName, List<ElementalType> types, String speciesName, Object matchedForm, ClientBattlePokemon battlePokemon) {
            this.displayName = displayName;
            this.types = types;
            this.speciesName = speciesName;
            this.matchedForm = matchedForm;
            this.battlePokemon = battlePokemon;
        }
    }

    /**
     * Returns null instead of a preview whenever no damage figure can be shown: a null argument, a
     * move without positive power, an opponent with no known types, an immunity, or a base stat
     * that could not be found.
     */
    private static MoveDamagePreviewCalculator.DamagePreview calculateSwitchDamagePreview(
            Pokemon attackerPokemon,
            String attackerName,
            MoveTemplate move,
            OpponentMatchupEntry opponent
    ) {
        if (attackerPokemon == null || move == null || opponent == null) return null;
        if (move.getPower() <= 0.0) return null;

        // Effectiveness is the product over the defender's types, so two factors of 2 give 4, 2
        // and 0.5 give 1, and a 0 from any type makes the whole product 0.
        float typeEffectiveness = 1.0f;
        if (opponent.types == null || opponent.types.isEmpty()) return null;
        String moveType = move.getElementalType().getName().toLowerCase();
        for (ElementalType defenderType : opponent.types) {
            if (defenderType == null) continue;
            typeEffectiveness *= TypeChart.getEffectivenessAgainstTypes(moveType, defenderType.getName().toLowerCase(), null);
        }
        // A product of 0 means at least one defending type is immune, so no preview is produced.
        if (typeEffectiveness <= 0.0f) return null;

        // The opponent's real stats are not known on the client, so its base stats plus level and
        // max HP are passed for the calculator to estimate from; a zero from any of the three
        // lookups aborts the preview.
        int baseHp = getBaseStatValue(opponent.matchedForm, opponent.battlePokemon.getSpecies(), Stats.HP);
        int baseDef = getBaseStatValue(opponent.matchedForm, opponent.battlePokemon.getSpecies(), Stats.DEFENCE);
        int baseSpecialDef = getBaseStatValue(opponent.matchedForm, opponent.battlePokemon.getSpecies(), Stats.SPECIAL_DEFENCE);
        if (baseHp <= 0 || baseDef <= 0 || baseSpecialDef <= 0) return null;

        // Level is floored at 1 on both sides. Stat stages are looked up under the battle name,
        // then the display name, then the species name, because the tracker may have recorded the
        // Pokemon under any of these.
        MoveDamagePreviewCalculator.AttackContext attack = new MoveDamagePreviewCalculator.AttackContext(
                Math.max(1, attackerPokemon.getLevel()),
                attackerPokemon.getStat(Stats.ATTACK),
                attackerPokemon.getStat(Stats.SPECIAL_ATTACK),
                resolveTrackedStatStage("player", "attack", attackerName, getPokemonDisplayName(attackerPokemon), attackerPokemon.getSpecies().getName()),
                resolveTrackedStatStage("player", "special-attack", attackerName, getPokemonDisplayName(attackerPokemon), attackerPokemon.getSpecies().getName()),
                getPokemonStatusId(attackerPokemon),
                isPokemonGrounded("player", attackerName),
                getHeldItemPath(attackerPokemon),
                getAbilityName(attackerPokemon),
                getHpRatio(attackerPokemon),
                attackerPokemon.getStat(Stats.DEFENCE),
                resolveTrackedStatStage("player", "defense", attackerName, getPokemonDisplayName(attackerPokemon), attackerPokemon.getSpecies().getName())
        );

        MoveDamagePreviewCalculator.DefenceContext defender = new MoveDamagePreviewCalculator.DefenceContext(
                Math.max(1, opponent.battlePokemon.getLevel()),
                baseHp,
                baseDef,
                baseSpecialDef,
                opponent.battlePokemon.getMaxHp(),
                opponent.battlePokemon.isHpFlat(),
                resolveTrackedStatStage("opponent", "defense", opponent.speciesName, opponent.displayName, getBattlePokemonSpeciesName(opponent.battlePokemon)),
                resolveTrackedStatStage("opponent", "special-defense", opponent.speciesName, opponent.displayName, getBattlePokemonSpeciesName(opponent.battlePokemon)),
                getBattlePokemonHpRatio(opponent.battlePokemon),
                isPokemonGrounded("opponent", opponent.speciesName),
                isRockType(opponent.types)
        );

        return MoveDamagePreviewCalculator.calculatePreview(
                attack,
                defender,
                move,
                typeEffectiveness,
                calculateSwitchStabMultiplier(move, attackerPokemon, attackerName)
        );
    }

    /**
     * Picks which type set counts as the attacker's current typing, in priority order: a tracked
     * transformed type replaces everything, then tracked mega types, then the base types plus any
     * tracked added type. Any null argument gives the neutral 1.0.
     */
    private static float calculateSwitchStabMultiplier(MoveTemplate move, Object pokemon, String pokemonName) {
        if (move == null || pokemon == null || pokemonName == null) return 1f;
        String moveType = move.getElementalType().getName().toLowerCase();

        // Tera type is read first because every branch below combines it with the current-type
        // match.
        String teraType = BattleMessageSubscriber.getTeraType("player", pokemonName);
        String transformedType = BattleMessageSubscriber.getTransformedType("player", pokemonName);
        if (transformedType != null && !transformedType.isBlank()) {
            boolean currentTypeMatch = transformedType.equalsIgnoreCase(moveType);
            return resolveTeraAwareStabMultiplier(currentTypeMatch, teraType, moveType);
        }

        List<String> megaTypes = BattleMessageSubscriber.getMegaTypes("player", pokemonName);
        if (megaTypes != null && !megaTypes.isEmpty()) {
            boolean currentTypeMatch = false;
            for (String megaType : megaTypes) {
                if (megaType != null && megaType.equalsIgnoreCase(moveType)) {
                    currentTypeMatch = true;
                    break;
                }
            }
            return resolveTeraAwareStabMultiplier(currentTypeMatch, teraType, moveType);
        }

        // Base types come back empty if reflection fails, which leaves the added type as the only
        // way to match in this branch.
        boolean currentTypeMatch = false;
        for (ElementalType type : getBaseTypesFromPokemon(pokemon)) {
            if (type != null && type.getName().equalsIgnoreCase(moveType)) {
                currentTypeMatch = true;
                break;
            }
        }
        // A tracked added type counts as part of the current typing, so it can combine with a tera
        // match to give 2.0.
        String addedType = BattleMessageSubscriber.getAddedType("player", pokemonName);
        if (addedType != null && addedType.equalsIgnoreCase(moveType)) currentTypeMatch = true;

        // Without a tera type, any match in the displayed type list returns 1.5 at once, covering
        // types that getTypesFromPokemon reports but the base pair lacks.
        if (teraType == null || teraType.isBlank()) {
            for (ElementalType displayType : getTypesFromPokemon(pokemon)) {
                if (displayType != null && displayType.getName().equalsIgnoreCase(moveType)) return 1.5f;
            }
        }

        return resolveTeraAwareStabMultiplier(currentTypeMatch, teraType, moveType);
    }

    /**
     * Worked cases: if both the current typing and the tera type match the move, the result is
     * 2.0; if neither matches, 1.0; if exactly one matches, 1.5. A null or blank tera type never
     * matches.
     */
    private static float resolveTeraAwareStabMultiplier(boolean currentTypeMatch, String teraType, String moveType) {
        boolean teraTypeMatch = teraType != null && !teraType.isBlank() && teraType.equalsIgnoreCase(moveType);
        if (currentTypeMatch && teraTypeMatch) return 2.0f;
        if (!currentTypeMatch && !teraTypeMatch) return 1.0f;
        return 1.5f;
    }

    /**
     * Collects up to two types through reflective getPrimaryType and getSecondaryType. Any failure
     * or any result that is not an ElementalType just omits that slot, so the list may be empty.
     */
    private static List<ElementalType> getBaseTypesFromPokemon(Object pokemon) {
        List<ElementalType> result = new ArrayList<>();
        if (pokemon == null) return result;
        try {
            Method getPrimaryType = pokemon.getClass().getMethod("getPrimaryType");
            Object primaryType = getPrimaryType.invoke(pokemon);
            if (primaryType instanceof ElementalType) result.add((ElementalType) primaryType);
        } catch (Throwable ignored) {}
        try {
            Method getSecondaryType = pokemon.getClass().getMethod("getSecondaryType");
            Object secondaryType = getSecondaryType.invoke(pokemon);
            if (secondaryType instanceof ElementalType) result.add((ElementalType) secondaryType);
        } catch (Throwable ignored) {}
        return result;
    }

    /**
     * Uses the form's base stat only when it is positive; otherwise falls back to the species,
     * where any number is accepted, including 0. Returns 0 when neither yields a value, which
     * calculateSwitchDamagePreview treats as a reason to give up.
     */
    private static int getBaseStatValue(Object formObj, Object speciesObj, Stat stat) {
        if (formObj != null) {
            try {
                Object baseStats = formObj.getClass().getMethod("getBaseStats").invoke(formObj);
                if (baseStats instanceof Map<?, ?> map) {
                    Object value = map.get(stat);
                    if (value instanceof Number && ((Number) value).intValue() > 0) return ((Number) value).intValue();
                }
            } catch (Throwable ignored) {}
        }
        if (speciesObj != null) {
            try {
                Object baseStats = speciesObj.getClass().getMethod("getBaseStats").invoke(speciesObj);
                if (baseStats instanceof Map<?, ?> map) {
                    Object value = map.get(stat);
                    if (value instanceof Number) return ((Number) value).intValue();
                }
            } catch (Throwable ignored) {}
        }
        return 0;
    }

    /**
     * With flat HP the value is divided by max HP, so 45 of 90 gives 0.5; otherwise the stored
     * value is returned as if it were already a ratio. Null input or any error gives full health,
     * 1.0.
     */
    private static float getBattlePokemonHpRatio(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null) return 1.0f;
        try {
            if (battlePokemon.isHpFlat() && battlePokemon.getMaxHp() > 0.0f) return battlePokemon.getHpValue() / battlePokemon.getMaxHp();
            return battlePokemon.getHpValue();
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    /**
     * Tracked gravity overrides everything and grounds the Pokemon. Otherwise an active ungrounded
     * effect wins, and only after that do the general grounded flag or a smack-down grounding
     * count. The general flag is looked up by name alone, without the side.
     */
    private static boolean isPokemonGrounded(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (BattleMessageSubscriber.getGravityTurns() > 0) return true;
        if (BattleMessageSubscriber.getUngroundedTurns(side, pokemonName) > 0) return false;
        return BattleMessageSubscriber.isGrounded(pokemonName) || BattleMessageSubscriber.isSmackDownGrounded(side, pokemonName);
    }

    private static boolean isRockType(List<ElementalType> types) {
        if (types == null) return false;
        for (ElementalType type : types) {
            if (type != null && "rock".equalsIgnoreCase(type.getName())) return true;
        }
        return false;
    }

    /**
     * Drops null, blank and repeated names while keeping their order. The first candidate with any
     * tracked stages decides the result, even if it has no entry for this stat; if no candidate
     * has stages, the stage is 0.
     */
    private static int resolveTrackedStatStage(String side, String stat, String... candidateNames) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (candidateNames != null) {
            for (String candidateName : candidateNames) {
                if (candidateName != null && !candidateName.isBlank()) candidates.add(candidateName);
            }
        }
        for (String candidate : candidates) {
            Map<String, Integer> stages = BattleMessageSubscriber.getStatStagesForPokemon(side, candidate);
            if (!stages.isEmpty()) return BattleMessageSubscriber.getStatStage(side, candidate, stat);
        }
        return 0;
    }

    private static String getPokemonDisplayName(Pokemon pokemon) {
        if (pokemon == null) return null;
        try {
            return PokemonNameHelper.getDisplayNameString(pokemon);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String getBattlePokemonSpeciesName(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null) return null;
        try {
            return battlePokemon.getSpecies() != null ? battlePokemon.getSpecies().getName() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Expiry is inclusive, so an entry is still served at exactly expiresAt. A stale entry is
     * removed by the read that finds it, and expired data is never returned.
     */
    private static SwitchTooltipCacheData getSwitchTooltipCache(String key) {
        if (key == null) return null;
        SwitchTooltipCacheData cached = switchTooltipCache.get(key);
        long now = System.currentTimeMillis();
        if (cached != null && now <= cached.expiresAt) return cached;
        if (cached != null) switchTooltipCache.remove(key);
        return null;
    }

    private static void cacheSwitchTooltipData(
            String key,
            List<MoveDisplayInfo> moveInfos,
            String abilityName,
            Integer speedStat,
            int boxWidth,
            int boxHeight
    ) {
        // Nothing is cached without both a key and a move list. The list is copied so later
        // changes to the caller's list do not alter the cached snapshot.
        if (key == null || moveInfos == null) return;
        switchTooltipCache.put(
                key,
                new SwitchTooltipCacheData(
                        key,
                        System.currentTimeMillis() + 750L,
                        new ArrayList<>(moveInfos),
                        abilityName,
                        speedStat,
                        boxWidth,
                        boxHeight
                )
        );
    }

    private static boolean isMegaShowdownLoadedCached() {
        // The first call asks the platform and stores the answer; later calls return the stored
        // Boolean without asking again.
        if (cachedMegaShowdownLoaded == null) cachedMegaShowdownLoaded = Services.PLATFORM.isModLoaded(MEGA_SHOWDOWN_MODID);
        return cachedMegaShowdownLoaded;
    }

    private static ResourceLocation getTeraIconResource(String teraTypeName) {
        if (teraTypeName == null || teraTypeName.isEmpty()) return null;
        // The name is lower-cased before lookup, so "Fire" and "fire" share one entry, resolving
        // to mega_showdown:textures/gui/summary/tera_types/fire.png.
        String key = teraTypeName.toLowerCase();
        return teraIconResourceCache.computeIfAbsent(
                key,
                type -> ResourceLocation.parse(MEGA_SHOWDOWN_MODID + ":textures/gui/summary/tera_types/" + type + ".png")
        );
    }

    /**
     * Returns cached data only if it has not expired and was built for the same pokemonName.
     * Otherwise it rebuilds from BattleMessageSubscriber and the Pokemon's types and stores the
     * result for 1500 ms. Pruning runs before every lookup.
     */
    private static SwitchTypeIconCacheData getSwitchTypeIconCacheData(Object pokemon, String pokemonName) {
        if (pokemon == null) return null;
        long now = System.currentTimeMillis();
        pruneSwitchTypeIconCache(now);
        // Identity hashes can repeat across different objects, so the name check below keeps an
        // entry from being served to another Pokemon that shares the key.
        int key = System.identityHashCode(pokemon);
        SwitchTypeIconCacheData cached = switchTypeIconCache.get(key);
        if (cached != null && now <= cached.expiresAt && Objects.equals(cached.pokemonName, pokemonName)) return cached;

        // With a null name no tracked state is consulted, so terastallized and megaEvolved are
        // false and teraType is null.
        boolean terastallized = pokemonName != null && BattleMessageSubscriber.isTerastallized(pokemonName);
        String teraType = pokemonName != null ? BattleMessageSubscriber.getTeraType(pokemonName) : null;
        boolean megaEvolved = pokemonName != null && BattleMessageSubscriber.isMegaEvolved(pokemonName);
        List<ElementalType> types = getTypesDirectlyFromPokemon(pokemon, pokemonName);
        SwitchTypeIconCacheData data = new SwitchTypeIconCacheData(
                now + 1500L,
                pokemonName,
                terastallized,
                teraType,
                megaEvolved,
                types != null ? new ArrayList<>(types) : null
        );
        switchTypeIconCache.put(key, data);
        return data;
    }

    private static void pruneSwitchTypeIconCache(long now) {
        // Does nothing up to 24 entries. Above that, expired entries are removed, and if more than
        // 64 still remain the whole map is cleared; for example, 70 entries all within their 1500
        // ms window are discarded at once.
        if (switchTypeIconCache.size() <= 24) return;
        switchTypeIconCache.entrySet().removeIf(entry -> now > entry.getValue().expiresAt);
        if (switchTypeIconCache.size() > 64) switchTypeIconCache.clear();
    }

    /**
     * Extracts moves from a Pokemon object via reflection with proper null checks.
     * PP values read from the move are replaced by the ones tracked by BattleMessageSubscriber
     * when such tracking exists; otherwise tracking is initialized with the read values.
     */
    private static List<MoveDisplayInfo> getMovesWithPPFromPokemon(Object pokemon) {
        // Moves are appended as they are read, and the list is returned after the outer catch. An
        // exception partway through, including one from a null pokemon, therefore yields the moves
        // gathered so far instead of an error.
        List<MoveDisplayInfo> result = new ArrayList<>();
        try {
            String pokemonName = getPokemonSpeciesName(pokemon); // Try to get name for PP tracking
            
            // Try common patterns for getting moves from Pokemon
            Object moveSet = null;
            
            // The first of these accessors that exists and returns non-null is used. Only
            // NoSuchMethodException is skipped here; any other reflective failure falls through to
            // the outer catch.
            for (String methodName : new String[]{"getMoveSet", "getMoves", "moveSet", "moves", "getMoveset"}) {
                try {
                    Method method = pokemon.getClass().getMethod(methodName);
                    moveSet = method.invoke(pokemon);
                    if (moveSet != null) break;
                } catch (NoSuchMethodException ignored) {}
            }
            
            if (moveSet == null) return result;
            
            // Try to get moves list from moveSet
            Iterable<?> moveIterable = null;
            // A move-set object that exposes getMoves is unwrapped. Otherwise the object itself is
            // iterated if it is Iterable, and a non-iterable result leaves the list empty.
            try {
                Method getMovesMethod = moveSet.getClass().getMethod("getMoves");
                Object movesObj = getMovesMethod.invoke(moveSet);
                if (movesObj instanceof Iterable) {
                    moveIterable = (Iterable<?>) movesObj;
                }
            } catch (NoSuchMethodException ignored) {}
            
            if (moveIterable == null && moveSet instanceof Iterable) {
                moveIterable = (Iterable<?>) moveSet;
            }
            
            if (moveIterable != null) {
                for (Object move : moveIterable) {
                    if (move == null) continue;
                    
                    String moveName = null;
                    int currentPP = 0;
                    int maxPP = 0;
                    
                    // Get move name from the move object first
                    for (String methodName : new String[]{"getName", "getDisplayName", "name"}) {
                        try {
                            Method method = move.getClass().getMethod(methodName);
                            Object nameResult = method.invoke(move);
                            if (nameResult != null) {
                                moveName = nameResult.toString();
                                break;
                            }
                        } catch (NoSuchMethodException ignored) {}
                    }
                    
                    // If name not found, try getting template and extract name from it
                    if (moveName == null) {
                        try {
                            Method getTemplate = move.getClass().getMethod("getTemplate");
                            Object template = getTemplate.invoke(move);
                            if (template != null) {
                                // Try to get name from template
                                Method nameMethod = template.getClass().getMethod("getName");
                                Object nameResult = nameMethod.invoke(template);
                                if (nameResult != null) {
                                    moveName = nameResult.toString();
                                }
                            }
                        } catch (NoSuchMethodException ignored) {}
                    }
                    
                    // Try to get current PP directly from the move
                    try {
                        Method getPP = move.getClass().getMethod("getCurrentPp");
                        Object ppResult = getPP.invoke(move);
                        if (ppResult instanceof Number) {
                            currentPP = ((Number) ppResult).intValue();
                        }
                    } catch (NoSuchMethodException ignored) {
                        // Try alternate method name
                        try {
                            Method getPP = move.getClass().getMethod("getPp");
                            Object ppResult = getPP.invoke(move);
                            if (ppResult instanceof Number) {
                                currentPP = ((Number) ppResult).intValue();
                            }
                        } catch (NoSuchMethodException ignored2) {}
                    }
                    
                    // Try to get max PP directly from the move
                    try {
                        Method getMaxPP = move.getClass().getMethod("getMaxPp");
                        Object maxPPResult = getMaxPP.invoke(move);
                        if (maxPPResult instanceof Number) {
                            maxPP = ((Number) maxPPResult).intValue();
                        }
                    } catch (NoSuchMethodException ignored) {
                        // Try to get max PP from move template
                        try {
                            Method getTemplate = move.getClass().getMethod("getTemplate");
                            Object template = getTemplate.invoke(move);
                            if (template != null) {
                                Method ppMethod = template.getClass().getMethod("getPp");
                                Object ppResult = ppMethod.invoke(template);
                                if (ppResult instanceof Number) {
                                    maxPP = ((Number) ppResult).intValue();
                                }
                            }
                        } catch (NoSuchMethodException ignored2) {}
                    }
                    
                    // If max PP is 0, assume current PP IS max PP (move hasn't been used yet)
                    if (maxPP == 0 && currentPP > 0) {
                        maxPP = currentPP;
                    }
                    
                    // Initialize PP tracking if not already done
                    // FIRST: Try to get battle-tracked values (don't override what battle messages have set)
                    if (moveName != null) {
                        int[] battleTrackedPP = BattleMessageSubscriber.getMovePP(pokemonName, moveName);
                        if (battleTrackedPP != null) {
                            // We have battle-tracked PP - use it instead of the move's value
                            currentPP = battleTrackedPP[0];
                            maxPP = battleTrackedPP[1];
                            CobblemonBattleInfoClient.debug("[CustomController] Using BATTLE-TRACKED PP for {}'s {} -> {}/{}", pokemonName, moveName, currentPP, maxPP);
                        } else {
                            // No battle tracking yet, initialize with the move's values
                            BattleMessageSubscriber.initializeMovePP(pokemonName, moveName, currentPP, maxPP);
                            CobblemonBattleInfoClient.debug("[CustomController] Initialized PP tracking for {}'s {} -> {}/{}", pokemonName, moveName, currentPP, maxPP);
                        }
                    }
                    
                    Object moveType = null;
                    MoveTemplate moveTemplate = null;
                    
                    // Try to get the move template and type
                    try {
                        Method getTemplate = move.getClass().getMethod("getTemplate");
                        Object template = getTemplate.invoke(move);
                        if (template != null) {
                            if (template instanceof MoveTemplate) {
                                moveTemplate = (MoveTemplate) template;
                            }
                            Method getElementalType = template.getClass().getMethod("getElementalType");
                            moveType = getElementalType.invoke(template);
                        }
                    } catch (NoSuchMethodException ignored) {
                        // Try getting elementalType directly from move
                        try {
                            Method getElementalType = move.getClass().getMethod("getElementalType");
                            moveType = getElementalType.invoke(move);
                        } catch (NoSuchMethodException ignored2) {}
                    }
                    
                    // If type not found, try other methods
                    if (moveType == null) {
                        try {
                            Method getType = move.getClass().getMethod("getType");
                            moveType = getType.invoke(move);
                        } catch (NoSuchMethodException ignored) {}
                    }
                    
                    // Only add if we found a name
                    if (moveName != null && !moveName.isEmpty()) {
                        // Starts as the raw move name. It is replaced by the template's display
                        // string, or by formatMoveName if any step of reading that fails,
                        // including a move without getTemplate. A null template leaves the raw
                        // name.
                        String displayName = moveName;
                        double effectChance = 0.0;
                        String effectDescription = null;
                        
                        // Try to get the move template for effect information
                        try {
                            Method getTemplate = move.getClass().getMethod("getTemplate");
                            Object template = getTemplate.invoke(move);
                            if (template != null) {
                                // Get display name
                                try {
                                    Method getDisplayName = template.getClass().getMethod("getDisplayName");
                                    Object displayNameComponent = getDisplayName.invoke(template);
                                    if (displayNameComponent != null) {
                                        Method getString = displayNameComponent.getClass().getMethod("getString");
                                        displayName = getString.invoke(displayNameComponent).toString();
                                    }
                                } catch (Exception ignored) {
                                    displayName = formatMoveName(moveName);
                                }
                                
                                // Get effect chance
                                try {
                                    Method getEffectChance = template.getClass().getMethod("getEffectChance");
                                    Object chanceResult = getEffectChance.invoke(template);
                                    if (chanceResult instanceof Number) {
                                        // Effect chance stays 0 when the template lacks the method
                                        // or returns something that is not a Number.
                                        effectChance = ((Number) chanceResult).doubleValue();
                                    }
                                } catch (Exception ignored) {}
                                
                                // Build effect description if chance > 0
                                if (effectChance > 0) {
                                    effectDescription = "";
                                }
                            }
                        } catch (Exception ignored) {
                            displayName = formatMoveName(moveName);
                        }
                        
                        // moveType is the raw reflective result, so it may be null or an object
                        // that is not an ElementalType.
                        result.add(new MoveDisplayInfo(moveName, displayName, moveTemplate, currentPP, maxPP, moveType, effectChance, effectDescription));
                    }
                }
            }
            
        } catch (Throwable ignored) {
            // Silently continue
        }
        
        return result;
    }

}
