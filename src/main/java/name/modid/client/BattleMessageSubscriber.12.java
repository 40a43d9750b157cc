/*
 * Keeps client-side battle state as static fields, shared by every caller: weather and terrain
 * with their turn counts, room effects, perish song, per-side screens, hazards and tailwind,
 * per-Pokemon stat stages, tera types, embargo and heal block. Public getters read that state.
 * Name lookups build several spellings of a name and try them in order: first a side-qualified
 * key, then a plain key, then a looser match. Reflection helpers inspect a battle object to decide
 * which side belongs to the player. They then read the opponent's active Pokemon, or look for
 * Light Clay or weather rocks among held items. Any reflection failure is written to the debug log
 * and does not propagate.
 */
package name.modid.client;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

/**
 * All members are static, so a single set of values exists per client and stays until overwritten;
 * the maps are ConcurrentHashMaps, which reject null keys and values.
 */
public class BattleMessageSubscriber {

    // Current weather/terrain state
    private static String currentWeather = "";
    private static String currentTerrain = "";
    /**
     * Turn counters start at 0 and are returned as stored by their getters.
     */
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;

    // Stat stage tracking: Pokemon name -> stat changes map
    // Key format: "side_pokemonName" (e.g., "player_arcanine" or "opponent_jumpluff")
    // This prevents mixing up stats between different Pokemon on the same side
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();

    // Side-specific effects
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>(); // side -> screen type -> remaining turns
    /**
     * Inner values count hazard layers rather than turns, unlike the screens map above.
     */
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>(); // side -> hazard type -> layers
    /**
     * Field-wide effects use a single counter each, not a per-side map.
     */
    private static int trickRoomTurns = 0;
    /**
     * Read by getTailwindTurns, which reports 0 for a side with no entry.
     */
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>(); // side -> tailwind turns
    /**
     * Keys may be plain lowercase names or side-qualified keys; getTeraType tries both, and its
     * sided fallback treats keys starting with player_ or opponent_ as side-qualified.
     */
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>(); // pokemon name -> tera type
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;
    private static int perishSongTurns = 0;

    // Embargo tracking: pokemon name -> turns remaining
    // Embargo prevents the Pokemon from using items
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();

    // Heal block tracking: pokemon name -> turns remaining
    // Heal block prevents the Pokemon from healing
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    // Item tracking for turn duration modifiers
    private static boolean hasLightClay = false; // Light Clay extends screens to 8 turns
    /**
     * Changed only through setHasWeatherRock here; checkPokemonHeldItemForRock returns its answer
     * without touching this flag.
     */
    private static boolean hasWeatherRock = false;

    // Current turn number
    private static int lastTurnNumber = 0;

    // Opponent Pokemon names (tracked at battle start)
    private static final Set<String> opponentPokemon =
        ConcurrentHashMap.newKeySet();

    /**
     * Checks if a Pokemon is holding a Weather Rock
     */
    private static boolean checkPokemonHeldItemForRock(Object pokemon) {
        // Three probing stages run in order, and the first weather rock found wins: public
        // no-argument accessors, then fields declared on the object's own class, then the held
        // item of whatever getEffectedPokemon returns.
        try {
            // Try various methods to get held item
            String[] methodNames = {"getHeldItem", "heldItem", "getItem", "item"};
            for (String methodName : methodNames) {
                try {
                    // getMethod sees only public methods, inherited ones included; a missing name
                    // is skipped so the next candidate is tried, but a failing invoke jumps to the
                    // outer catch and ends the whole check with false.
                    java.lang.reflect.Method method = pokemon.getClass().getMethod(methodName);
                    Object heldItem = method.invoke(pokemon);
                    if (heldItem != null && isWeatherRock(heldItem)) {
                        return true;
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            
            // Also check field if method doesn't exist
            String[] fieldNames = {"heldItem", "item", "heldItemStack"};
            for (String fieldName : fieldNames) {
                try {
                    // getDeclaredField only finds fields declared on the runtime class, not on
                    // superclasses; setAccessible is what allows a private field to be read.
                    java.lang.reflect.Field field = pokemon.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object heldItem = field.get(pokemon);
                    if (heldItem != null && isWeatherRock(heldItem)) {
                        return true;
                    }
                } catch (NoSuchFieldException ignored) {
                }
            }
            
            // Try getting from battle Pokemon (for active battle Pokemon)
            try {
                // Objects without getEffectedPokemon skip this stage silently; if it returns null,
                // nothing more is probed.
                java.lang.reflect.Method getEffected = pokemon.getClass().getMethod("getEffectedPokemon");
                Object effectedPokemon = getEffected.invoke(pokemon);
                if (effectedPokemon != null) {
                    for (String methodName : new String[]{"getHeldItem", "heldItem"}) {
                        try {
                            java.lang.reflect.Method method = effectedPokemon.getClass().getMethod(methodName);
                            Object heldItem = method.invoke(effectedPokemon);
                            if (heldItem != null && isWeatherRock(heldItem)) {
                                return true;
                            }
                        } catch (NoSuchMethodException ignored) {
                        }
                    }
                }
            } catch (NoSuchMethodException ignored) {
            }
            
            // Reached only when every stage ran without a match, so false means no rock was found
            // on any probed path.
            return false;
            
        } catch (Exception e) {
            // Any other failure, such as an invoke error, is logged and reported as no rock.
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking held item: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Checks if an item object is a Weather Rock (heat_rock, damp_rock, icy_rock, smooth_rock)
     */
    private static boolean isWeatherRock(Object item) {
        try {
            // Try to get item name/ID
            String itemString = item.toString().toLowerCase();
            // Matching on lowercased toString text accepts both underscore and joined spellings,
            // e.g. text "Heat_Rock" becomes "heat_rock" and matches.
            if (itemString.contains("heat_rock") || itemString.contains("heatrock") ||
                itemString.contains("damp_rock") || itemString.contains("damprock") ||
                itemString.contains("icy_rock") || itemString.contains("icyrock") ||
                itemString.contains("smooth_rock") || itemString.contains("smoothrock")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found weather rock: {}", itemString);
                return true;
            }
            
            // Try getId() method
            String[] idMethods = {"getId", "getRegistryName", "getName", "name"};
            // This reflective pass checks only the underscore spellings, so a joined name like
            // "heatrock" is recognised only through the toString check above.
            for (String methodName : idMethods) {
                try {
                    java.lang.reflect.Method method = item.getClass().getMethod(methodName);
                    Object result = method.invoke(item);
                    // A null id result is skipped, and the next method name is tried.
                    if (result != null) {
                        String resultStr = result.toString().toLowerCase();
                        if (resultStr.contains("heat_rock") || resultStr.contains("damp_rock") ||
                            resultStr.contains("icy_rock") || resultStr.contains("smooth_rock")) {
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found weather rock via getId: {}", resultStr);
                            return true;
                        }
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            
            return false;
            
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking if item is weather rock: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Sets whether the player has a weather rock
     */
    public static void setHasWeatherRock(boolean hasRock) {
        // Overwrites the flag unconditionally; nothing here checks that a rock is actually held.
        hasWeatherRock = hasRock;
    }

    /**
     * Checks if the player has Light Clay (extends screens to 8 turns)
     * Only checks Pokemon on the player's side to avoid detecting enemy items
     */
    private static void checkPlayerLightClay(Object battle) {
        // Requires the battle to expose getSide1, getSide2 and getFirstUnansweredRequest; if any
        // of them is missing, the outer catch logs the error and hasLightClay keeps its previous
        // value.
        try {
            // Get the battle sides - we only want the player's team
            java.lang.reflect.Method getSide1 = battle.getClass().getMethod("getSide1");
            java.lang.reflect.Method getSide2 = battle.getClass().getMethod("getSide2");
            
            Object side1 = getSide1.invoke(battle);
            Object side2 = getSide2.invoke(battle);
            
            // Determine which side is the player's side
            // Use getFirstUnansweredRequest() which tells us which Pokemon needs a response (the player's Pokemon)
            java.lang.reflect.Method getRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object request = getRequest.invoke(battle);

            // Default to side1 if the request doesn't tell us
            Object playerSide = side1;
            
            // Without a pending request, the player is assumed to be on side1.
            if (request != null) {
                try {
                    java.lang.reflect.Method getActivePokemon = request.getClass().getMethod("getActivePokemon");
                    Object activePokemon = getActivePokemon.invoke(request);
                    
                    if (activePokemon != null) {
                        // Get the actor of this active Pokemon
                        java.lang.reflect.Method getActor = activePokemon.getClass().getMethod("getActor");
                        Object requestActor = getActor.invoke(activePokemon);
                        
                        // Check if this actor is in side1's actors
                        java.lang.reflect.Method getActors = side1.getClass().getMethod("getActors");
                        Object side1Actors = getActors.invoke(side1);
                        
                        // The side decision changes only when side1 exposes an Iterable of actors;
                        // otherwise the side1 default stays.
                        if (side1Actors instanceof Iterable) {
                            boolean found = false;
                            for (Object actor : (Iterable<?>) side1Actors) {
                                // Identity comparison is used, so the request's actor must be the
                                // very object held in side1's list, not an equal copy; no match
                                // means side2 is taken as the player's.
                                if (actor == requestActor) {
                                    found = true;
                                    break;
                                }
                            }
                            
                            // If found on side1, side1 is player's side
                            playerSide = found ? side1 : side2;
                        }
                    }
                } catch (Exception e) {
                    // If getActivePokemon fails, keep the default
                }
            }
            
            // The whole team of each actor is scanned via getPokemon, not just the active slots.
            java.lang.reflect.Method getActors = playerSide.getClass().getMethod("getActors");
            Object actors = getActors.invoke(playerSide);
            
            if (actors instanceof Iterable) {
                for (Object actor : (Iterable<?>) actors) {
                    // Errors are caught per actor, so one unreadable actor does not stop the scan
                    // of the others.
                    try {
                        java.lang.reflect.Method getPokemon = actor.getClass().getMethod("getPokemon");
                        Object pokemonList = getPokemon.invoke(actor);
                        
                        if (pokemonList instanceof Iterable) {
                            for (Object pokemon : (Iterable<?>) pokemonList) {
                                if (checkPokemonHeldItemForLightClay(pokemon)) {
                                    // The flag is only ever set to true here; when nothing is
                                    // found it keeps its earlier value, and setHasLightClay is the
                                    // way to clear it.
                                    hasLightClay = true;
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Light Clay detected on player's team! Screens will last 8 turns.");
                                    // Returning early also skips the no-Light-Clay debug line
                                    // below.
                                    return; // Found it, exit early
                                }
                            }
                        }
                    } catch (Exception e) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking actor Pokemon for Light Clay: {}", e.getMessage());
                    }
                }
            }
            
            // If we get here, no Light Clay was found on player's team
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No Light Clay found on player's team.");
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking for Light Clay: {}", e.getMessage());
        }
    }

    /**
     * Checks if a Pokemon is holding Light Clay
     * Light Clay extends screen effects (like Reflect, Light Screen) to 8 turns
     */
    private static boolean checkPokemonHeldItemForLightClay(Object pokemon) {
        // Same three-stage probe as the weather rock check: accessors, declared fields, then the
        // effected Pokemon; the first item isLightClay accepts wins.
        try {
            // Try various methods to get held item
            String[] methodNames = {"getHeldItem", "heldItem", "getItem", "item"};
            for (String methodName : methodNames) {
                try {
                    // Only NoSuchMethodException is skipped per name; other reflection failures
                    // end the check with false through the outer catch.
                    java.lang.reflect.Method method = pokemon.getClass().getMethod(methodName);
                    Object heldItem = method.invoke(pokemon);
                    if (heldItem != null && isLightClay(heldItem)) {
                        return true;
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            
            // Also check field if method doesn't exist
            String[] fieldNames = {"heldItem", "item", "heldItemStack"};
            for (String fieldName : fieldNames) {
                try {
                    java.lang.reflect.Field field = pokemon.getClass().getDeclaredField(fieldName);
                    // If access to a private field is refused, the exception reaches the outer
                    // catch, and the getEffectedPokemon stage never runs.
                    field.setAccessible(true);
                    Object heldItem = field.get(pokemon);
                    if (heldItem != null && isLightClay(heldItem)) {
                        return true;
                    }
                } catch (NoSuchFieldException ignored) {
                }
            }
            
            // Try getting from battle Pokemon (for active battle Pokemon)
            try {
                java.lang.reflect.Method getEffected = pokemon.getClass().getMethod("getEffectedPokemon");
                Object effectedPokemon = getEffected.invoke(pokemon);
                if (effectedPokemon != null) {
                    for (String methodName : new String[]{"getHeldItem", "heldItem"}) {
                        try {
                            java.lang.reflect.Method method = effectedPokemon.getClass().getMethod(methodName);
                            Object heldItem = method.invoke(effectedPokemon);
                            if (heldItem != null && isLightClay(heldItem)) {
                                return true;
                            }
                        } catch (NoSuchMethodException ignored) {
                        }
                    }
                }
            } catch (NoSuchMethodException ignored) {
            }
            
            // False covers both a Pokemon holding something else and one with no readable item.
            return false;
            
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking held item for Light Clay: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Checks if an item object is Light Clay
     */
    private static boolean isLightClay(Object item) {
        try {
            // Try to get item name/ID
            String itemString = item.toString().toLowerCase();
            // Both spellings are accepted here, e.g. "Light_Clay" lowercases to "light_clay" and
            // matches.
            if (itemString.contains("light_clay") || itemString.contains("lightclay")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Light Clay: {}", itemString);
                return true;
            }
            
            // Try getId() method
            String[] idMethods = {"getId", "getRegistryName", "getName", "name"};
            // Unlike the weather rock check, this id pass also accepts the joined spelling.
            for (String methodName : idMethods) {
                try {
                    java.lang.reflect.Method method = item.getClass().getMethod(methodName);
                    Object result = method.invoke(item);
                    if (result != null) {
                        String resultStr = result.toString().toLowerCase();
                        if (resultStr.contains("light_clay") || resultStr.contains("lightclay")) {
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Light Clay via getId: {}", resultStr);
                            return true;
                        }
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            
            return false;
            
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking if item is Light Clay: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Sets whether the player has Light Clay
     */
    public static void setHasLightClay(boolean hasClay) {
        // Overwrites the flag directly; checkPlayerLightClay can set it to true but never back to
        // false.
        hasLightClay = hasClay;
    }

    /**
     * Extracts opponent Pokemon names from the battle object
     */
    private static void extractOpponentPokemonFromBattle(Object battle) {
        // Resolves the player side the same way checkPlayerLightClay does. It then walks the
        // opponent side's actors, their active slots, each battle Pokemon, its species and the
        // species name.
        try {
            // Get the battle sides
            java.lang.reflect.Method getSide1 = battle.getClass().getMethod("getSide1");
            java.lang.reflect.Method getSide2 = battle.getClass().getMethod("getSide2");
            
            Object side1 = getSide1.invoke(battle);
            Object side2 = getSide2.invoke(battle);
            
            java.lang.reflect.Method getRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object request = getRequest.invoke(battle);

            // Determine which side is the player's side
            // Default: side1 is player, side2 is opponent
            Object playerSide = side1;
            Object opponentSide = side2;
            
            // The default stays side1 for the player and side2 for the opponent whenever the
            // request is missing or cannot be read.
            if (request != null) {
                try {
                    java.lang.reflect.Method getActivePokemon = request.getClass().getMethod("getActivePokemon");
                    Object activePokemon = getActivePokemon.invoke(request);
                    
                    if (activePokemon != null) {
                        java.lang.reflect.Method getActor = activePokemon.getClass().getMethod("getActor");
                        Object requestActor = getActor.invoke(activePokemon);
                        
                        java.lang.reflect.Method getActors = side1.getClass().getMethod("getActors");
                        Object side1Actors = getActors.invoke(side1);
                        
                        if (side1Actors instanceof Iterable) {
                            boolean foundOnSide1 = false;
                            for (Object actor : (Iterable<?>) side1Actors) {
                                if (actor == requestActor) {
                                    foundOnSide1 = true;
                                    break;
                                }
                            }
                            
                            // The opponent is whichever side the requesting actor was not found
                            // on.
                            if (foundOnSide1) {
                                playerSide = side1;
                                opponentSide = side2;
                            } else {
                                playerSide = side2;
                                opponentSide = side1;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Fall through to default
                }
            }
            
            // Extract Pokemon names from opponent's side
            java.lang.reflect.Method getActors = opponentSide.getClass().getMethod("getActors");
            Object actors = getActors.invoke(opponentSide);
            
            if (actors instanceof Iterable) {
                for (Object actor : (Iterable<?>) actors) {
                    try {
                        // Only active slots are read, so opponent Pokemon still on the bench are
                        // not registered by this call.
                        java.lang.reflect.Method getActivePokemon = actor.getClass().getMethod("getActivePokemon");
                        Object activePokemonList = getActivePokemon.invoke(actor);
                        
                        if (activePokemonList instanceof Iterable) {
                            for (Object activePokemon : (Iterable<?>) activePokemonList) {
                                java.lang.reflect.Method getBattlePokemon = activePokemon.getClass().getMethod("getBattlePokemon");
                                Object battlePokemon = getBattlePokemon.invoke(activePokemon);
                                
                                // A slot without a battle Pokemon is skipped; an empty field
                                // position would be one such case.
                                if (battlePokemon != null) {
                                    java.lang.reflect.Method getSpecies = battlePokemon.getClass().getMethod("getSpecies");
                                    Object species = getSpecies.invoke(battlePokemon);
                                    java.lang.reflect.Method getName = species.getClass().getMethod("getName");
                                    // If getName returns a non-String, or species is null, the
                                    // exception is caught per actor and the rest of that actor's
                                    // slots are skipped.
                                    String pokemonName = (String) getName.invoke(species);
                                    
                                    if (pokemonName != null && !pokemonName.isEmpty()) {
                                        // The set stores the name in lowercase and drops
                                        // duplicates. The colorizer receives the original casing.
                                        opponentPokemon.add(pokemonName.toLowerCase());
                                        // Also register with colorizer for dynamic color coding
                                        BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered opponent Pokemon at battle start: {}", pokemonName);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure for one actor is logged, and the remaining actors are still
                        // processed.
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error extracting opponent Pokemon: {}", e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error extracting opponent Pokemon from battle: {}", e.getMessage());
        }
    }

    // --- Getters for UI ---

    public static String getCurrentWeather() { return currentWeather; }
    /**
     * Weather and terrain start as empty strings and are returned as stored.
     */
    public static String getCurrentTerrain() { return currentTerrain; }
    public static int getLastTurnNumber() { return lastTurnNumber; }
    public static int getWeatherTurns()     { return weatherTurns; }
    public static int getTerrainTurns()     { return terrainTurns; }
    public static int getPerishSongTurns()  { return perishSongTurns; }
    public static int getTrickRoomTurns()   { return trickRoomTurns; }
    public static int getWonderRoomTurns()  { return wonderRoomTurns; }
    public static int getMagicRoomTurns()   { return magicRoomTurns; }

    /**
     * Looks up the plain lowercase key; a null name or a missing entry gives 0, and the debug line
     * fires only for a positive value.
     */
    public static int getEmbargoTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        int turns = embargo.getOrDefault(pokemonName.toLowerCase(), 0);
        if (turns > 0) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getEmbargoTurns('{}') = {}", pokemonName, turns);
        }
        return turns;
    }

    /**
     * The sided key is tried first, but a stored value of 0 or less counts as absent, so the plain
     * key decides; e.g. sided 0 and plain 3 gives 3.
     */
    public static int getEmbargoTurns(String side, String pokemonName) {
        if (pokemonName == null) return 0;
        // Try side-specific key first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer val = embargo.get(sidedKey);
            // The sided key is built from the name as passed in, while the fallback lowercases it.
            if (val != null && val > 0) return val;
        }
        // Fallback to plain key
        return embargo.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    /**
     * Same plain-key rule as the single-argument embargo lookup: null name or missing entry gives
     * 0.
     */
    public static int getHealBlockTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        int turns = healBlock.getOrDefault(pokemonName.toLowerCase(), 0);
        if (turns > 0) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getHealBlockTurns('{}') = {}", pokemonName, turns);
        }
        return turns;
    }

    /**
     * Same order as the sided embargo lookup: a positive sided value wins, otherwise the plain
     * lowercase key or 0.
     */
    public static int getHealBlockTurns(String side, String pokemonName) {
        if (pokemonName == null) return 0;
        // Try side-specific key first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer val = healBlock.get(sidedKey);
            if (val != null && val > 0) return val;
        }
        // Fallback to plain key
        return healBlock.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    /**
     * Gets stat stages for a Pokemon on a specific side.
     * This ensures we get the correct Pokemon's stats based on which side they're on.
     */
    public static Map<String, Integer> getStatStagesForPokemon(String side, String pokemonName) {
        // A null name yields an immutable empty map, so callers must not write to the result.
        if (pokemonName == null) return Collections.emptyMap();
        // The iteration order of the returned variants decides which spelling wins when several
        // have entries.
        Set<String> variants = buildStatStageLookupVariants(side, pokemonName);
        
        // If side is provided, try sided key matches for each variant
        if (side != null && !side.isEmpty()) {
            for (String variant : variants) {
                String sidedKey = makeSidedKey(side, variant);
                Map<String, Integer> result = statStages.get(sidedKey);
                // Empty stage maps are skipped in this phase and the next one, so a Pokemon whose
                // stored map is empty falls through to later phases.
                if (result != null && !result.isEmpty()) {
                    CobblemonBattleInfoClient.debug("[STAT_RETRIEVE] Found stats for {} (side: {}, key: {}, variant: {}): {}", pokemonName, side, sidedKey, variant, result);
                    // The stored inner map itself is returned, not a copy, so callers see later
                    // updates and any write they make changes the shared state.
                    return result;
                }
            }
            CobblemonBattleInfoClient.debug("[STAT_RETRIEVE] No sided stats found for {} (side: {}, variants: {})", pokemonName, side, variants);
        }
        
        // Fallback: exact key match against variants
        for (String variant : variants) {
            Map<String, Integer> result = statStages.get(variant);
            if (result != null && !result.isEmpty()) {
                CobblemonBattleInfoClient.debug("[STAT_RETRIEVE] Found stats for {} (variant match: {}): {}", pokemonName, variant, result);
                return result;
            }
        }

        // Last resort: case-insensitive key match
        for (Map.Entry<String, Map<String, Integer>> entry : statStages.entrySet()) {
            for (String variant : variants) {
                if (entry.getKey().equalsIgnoreCase(variant)) {
                    CobblemonBattleInfoClient.debug("[STAT_RETRIEVE] Found stats for {} (case-insensitive match, key: {}, variant: {}): {}", pokemonName, entry.getKey(), variant, entry.getValue());
                    return entry.getValue();
                }
            }
        }
        
        // The full key set is logged to help spot which spelling was actually stored.
        CobblemonBattleInfoClient.debug("[STAT_RETRIEVE] No stats found for {} (side: {}, variants: {}). All keys: {}", pokemonName, side, variants, statStages.keySet());
        return Collections.emptyMap();
    }

    /**
     * Gets a specific stat stage for a Pokemon on a specific side.
     */
    public static int getStatStage(String side, String pokemonName, String stat) {
        // Returns 0 for an unknown Pokemon, a stat id that normalizes to null or blank, or a stat
        // with no entry; e.g. a stored value of 2 under the normalized id returns 2.
        Map<String, Integer> stages = getStatStagesForPokemon(side, pokemonName);
        if (stages.isEmpty()) {
            return 0;
        }

        String normalizedStat = normalizeBattleStatId(stat);
        if (normalizedStat == null || normalizedStat.isBlank()) {
            return 0;
        }

        return stages.getOrDefault(normalizedStat, 0);
    }

    /**
     * Gets stat stages without side (tries both sides).
     * Use getStatStagesForPokemon(side, pokemonName) when side is known.
     */
    public static Map<String, Integer> getStatStagesForPokemon(String pokemonName) {
        if (pokemonName == null) return Collections.emptyMap();
        
        // Generate lookup variants
        Set<String> variants = buildStatStageLookupVariants(null, pokemonName);

        // Use a sided entry only when exactly one side has stats for the variant
        for (String variant : variants) {
            // For each variant both sides are checked; a map is used only if exactly one side has
            // a non-empty entry. E.g. player {atk=1} with no opponent entry returns the player
            // map.
            Map<String, Integer> playerResult = statStages.get(makeSidedKey("player", variant));
            Map<String, Integer> opponentResult = statStages.get(makeSidedKey("opponent", variant));
            
            // If both sides hold stats under the same name, as in a mirror match, neither is
            // chosen; the next variant is tried, and then the plain keys.
            if (playerResult != null && !playerResult.isEmpty() && 
                (opponentResult == null || opponentResult.isEmpty())) {
                return playerResult;
            } else if (opponentResult != null && !opponentResult.isEmpty() && 
                       (playerResult == null || playerResult.isEmpty())) {
                return opponentResult;
            }
        }

        // Fallback: exact key match against variants
        for (String variant : variants) {
            // Plain keys are consulted only after no variant resolved to exactly one side.
            Map<String, Integer> result = statStages.get(variant);
            if (result != null && !result.isEmpty()) {
                return result;
            }
        }
        
        // Last resort: case-insensitive key match
        for (Map.Entry<String, Map<String, Integer>> entry : statStages.entrySet()) {
            for (String variant : variants) {
                if (entry.getKey().equalsIgnoreCase(variant)) {
                    // As in the sided overload, this case-insensitive pass may return an empty
                    // stored map.
                    return entry.getValue();
                }
            }
        }
        
        return Collections.emptyMap();
    }

    public static Map<String, Map<String, Integer>> getAllStatStages() {
        // Returns the live shared map, so iteration reflects concurrent updates and writes through
        // it change tracked state.
        return statStages;
    }

    public static Map<String, Integer> getScreensForSide(String side) {
        // The side must be non-null because ConcurrentHashMap rejects null keys; a missing side
        // gives an immutable empty map, otherwise the live inner map.
        return screens.getOrDefault(side, Collections.emptyMap());
    }

    public static Map<String, Integer> getHazardsForSide(String side) {
        // Same rules as getScreensForSide: non-null side, immutable empty default, live inner map
        // otherwise.
        return hazards.getOrDefault(side, Collections.emptyMap());
    }

    public static int getTailwindTurns(String side) {
        // The side must be non-null; a side with no entry reports 0 turns.
        return tailwind.getOrDefault(side, 0);
    }

    public static String getTeraType(String side, String pokemonName) {
        if (pokemonName == null) return null;
        String lower = pokemonName.toLowerCase(Locale.ROOT);
        String normalized = normalizePokemonName(pokemonName);
        String stripped = stripBattleFormPrefixes(normalized);
        // The LinkedHashSet keeps the order lowercase, normalized, stripped and drops duplicates,
        // so a name that normalizes to its own lowercase form is looked up once.
        Set<String> variants = new java.util.LinkedHashSet<>();
        variants.add(lower);
        // Null or blank normalization results are left out, so the lowercase name is always the
        // first candidate.
        if (normalized != null && !normalized.isBlank()) variants.add(normalized);
        if (stripped != null && !stripped.isBlank()) variants.add(stripped);

        // Side-qualified keys win over plain ones, so a tera type stored for this side is found
        // before any shared plain entry.
        if (side != null && !side.isEmpty()) {
            for (String variant : variants) {
                String sidedKey = makeSidedKey(side, variant);
                String result = terastallized.get(sidedKey);
                if (result != null) return result;
            }
        }

        for (String variant : variants) {
            String result = terastallized.get(variant);
            if (result != null) return result;
        }

        // Partial match fallback: stored key contains variant or variant contains stored key
        for (Map.Entry<String, String> entry : terastallized.entrySet()) {
            // Partial matching goes both ways: a stored "rotom" matches the variant "rotom-wash"
            // because the variant contains the key. ConcurrentHashMap has no defined iteration
            // order, so among several matches any one may be returned.
            String key = entry.getKey();
            // Skip side-tagged keys in fallback
            if (key.contains("_") && (key.startsWith("player_") || key.startsWith("opponent_"))) continue;
            for (String variant : variants) {
                if (variant == null || variant.isBlank()) continue;
                if (key.contains(variant) || variant.contains(key)) {
                    return entry.getValue();
                }
            }
        }
        // Null means no stored entry matched, which callers read as not terastallized.
        return null;
    }
    
    /**
     * Gets the terastallized type for a Pokemon, if any.
     * Returns null if the Pokemon hasn't terastallized.
     */
    public static String getTeraType(String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        
        // Builds the same ordered variant set as the sided overload, but tries only plain keys
        // directly.
        String lower = pokemonName.toLowerCase(Locale.ROOT);
        String normalized = normalizePokemonName(pokemonName);
        String stripped = stripBattleFormPrefixes(normalized);
        
        Set<String> variants = new java.util.LinkedHashSet<>();
        variants.add(lower);
        if (normalized != null && !normalized.isBlank()) {
            variants.add(normalized);
        }
        if (stripped != null && !stripped.isBlank()) {
            variants.add(stripped);
        }
        
        // Try direct key lookup with all variants
        for (String variant : variants) {
            String teraType = terastallized.get(variant);
            if (teraType != null) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Tera type '{}' for '{}' (direct match: '{}')", 
                    teraType, pokemonName, variant);
                return teraType;
            }
        }
        
        // Partial match fallback: stored key contains variant or vice versa
        for (Map.Entry<String, String> entry : terastallized.entrySet()) {
            // This fallback does not skip side-tagged keys: a side-qualified key that contains the
            // variant text also matches, so an entry stored for either side can be returned.
            for (String variant : variants) {
                if (variant == null || variant.isBlank()) continue;
                if (entry.getKey().contains(variant) || variant.contains(entry.getKey())) {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Tera type '{}' for '{}' (partial match: {}, variant: {})", 
                        entry.getValue(), pokemonName, entry.getKey(), variant);
                    return entry.getValue();
                }
            }
        }
        
        // Reached only when neither direct nor partial matching found an entry.
        return null;
    }
    
    private static boolean isTerastallizationKey(String key) {
        // Null or blank input is rejected before lowercasing.
        if (key == null || key.isBlank()) return false;
        String lower = key.toLowerCase(Locale.ROOT);
        // Any of these substrings is enough; e.g. "battle.terastallize" lowercases to text that
        // contains "terastalliz" and returns true.
        return lower.contains("terastalliz")
            || lower.contains("terastaliz")
            || lower.contains(".terastall")
            || lower.contains(".terastal");
    }

    /**
     * Checks if a Pokemon has terastallized.
     */
    public static boolean isTerastallized(String pokemonName) {
        // Uses the unsided lookup, so its partial-match rules apply and a name that only shares a
        // substring with a stored key also counts as terastallized.
        return getTeraType(pokemonName) != null;
    }

}
