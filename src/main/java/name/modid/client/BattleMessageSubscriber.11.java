package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

public class BattleMessageSubscriber {
        private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();
        private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
        private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();
        private static final Map<String, Integer> roosted = new ConcurrentHashMap<>();
        private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();
        private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();
        private static final Map<String, String> reflectTypes = new ConcurrentHashMap<>();
        private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
        private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
        private static boolean hasWeatherRock = false;
        private static int lastTurnNumber = 0;

    private static String resolveCanonicalSpeciesFromBattle(String pokemonName) {
        if (pokemonName == null || pokemonName.isBlank()) {
            return null;
        }

        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) {
                return null;
            }

            for (String candidate : buildBattleSearchCandidates(pokemonName)) {
                ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
                String playerMatch = findCanonicalSpeciesOnSide(playerSide, candidate);

                ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);
                String opponentMatch = findCanonicalSpeciesOnSide(opponentSide, candidate);

                if (playerMatch != null && opponentMatch == null) {
                    return playerMatch;
                } else if (opponentMatch != null && playerMatch == null) {
                    return opponentMatch;
                } else if (playerMatch != null && opponentMatch != null && playerMatch.equals(opponentMatch)) {
                    return playerMatch;
                }
            }
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[SIDE_FROM_BATTLE] Error resolving species from battle for {}: {}",
                    pokemonName, t.getMessage());
        }

        return null;
    }

    private static String resolveCanonicalSpeciesOnSide(String side, String pokemonName) {
        if (side == null || side.isBlank() || pokemonName == null || pokemonName.isBlank()) {
            return null;
        }

        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) {
                return null;
            }

            ClientBattleSide targetSide = switch (side.toLowerCase(Locale.ROOT)) {
                case "player" -> BattleSideHelper.getPlayerSide(battle);
                case "opponent" -> BattleSideHelper.getOpponentSide(battle);
                default -> null;
            };
            if (targetSide == null) {
                return null;
            }

            for (String candidate : buildBattleSearchCandidates(pokemonName)) {
                String match = findCanonicalSpeciesOnSide(targetSide, candidate);
                if (match != null && !match.isBlank()) {
                    return match;
                }
            }
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[SIDE_FROM_BATTLE] Error resolving species on side {} for {}: {}",
                    side, pokemonName, t.getMessage());
        }

        return null;
    }

    private static Set<String> buildStatStageLookupVariants(String side, String pokemonName) {
        Set<String> variants = new LinkedHashSet<>();
        if (pokemonName == null || pokemonName.isBlank()) {
            return variants;
        }

        String lower = pokemonName.toLowerCase(Locale.ROOT).trim();
        if (!lower.isBlank()) {
            variants.add(lower);
        }

        variants.addAll(buildBattleSearchCandidates(pokemonName));

        String canonicalOnSide = resolveCanonicalSpeciesOnSide(side, pokemonName);
        if (canonicalOnSide != null && !canonicalOnSide.isBlank()) {
            variants.add(canonicalOnSide);
            String strippedCanonical = stripBattleFormPrefixes(canonicalOnSide);
            if (!strippedCanonical.isBlank()) {
                variants.add(strippedCanonical);
            }
        }

        String canonicalFromBattle = resolveCanonicalSpeciesFromBattle(pokemonName);
        if (canonicalFromBattle != null && !canonicalFromBattle.isBlank()) {
            variants.add(canonicalFromBattle);
            String strippedCanonical = stripBattleFormPrefixes(canonicalFromBattle);
            if (!strippedCanonical.isBlank()) {
                variants.add(strippedCanonical);
            }
        }

        return variants;
    }

    /**
     * Determine the side (player/opponent) of a Pokemon by checking if it exists in the active battle.
     */
    private static String determineSideFromBattle(String pokemonName) {
        if (pokemonName == null || pokemonName.isEmpty()) return null;

        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) return null;

            for (String normalizedSearch : buildBattleSearchCandidates(pokemonName)) {
                ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
                boolean inPlayer = sideContainsPokemon(playerSide, normalizedSearch);

                ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);
                boolean inOpponent = sideContainsPokemon(opponentSide, normalizedSearch);

                if (inPlayer && !inOpponent) {
                    return "player";
                } else if (inOpponent && !inPlayer) {
                    return "opponent";
                }
            }
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[SIDE_FROM_BATTLE] Error checking battle for {}: {}", pokemonName, t.getMessage());
        }

        return null;
    }

    /**
     * Strip owner names from Pokemon names.
     * Handles formats like "Red's Pikachu", "Pikachu de Red", etc.
     */
    private static String stripOwnerPrefix(String name) {
        if (name == null) return null;
        // Look for "'s " pattern
        int apostropheIdx = name.lastIndexOf("'s ");
        if (apostropheIdx > 0) {
            return name.substring(apostropheIdx + 3).trim();
        }

        // Look for " de " pattern (Spanish)
        int deIdx = name.indexOf(" de ");
        if (deIdx > 0) {
            return name.substring(0, deIdx).trim();
        }

        // Look for " von " pattern (German)
        int vonIdx = name.indexOf(" von ");
        if (vonIdx > 0) {
            return name.substring(0, vonIdx).trim();
        }

        // Look for " di " pattern (Italian)
        int diIdx = name.indexOf(" di ");
        if (diIdx > 0) {
            return name.substring(0, diIdx).trim();
        }

        return name.trim();
    }

    /**
     * Format item ID to readable name.
     * E.g., "choice_band" -> "Choice Band"
     */
    private static String formatItemName(String itemId) {
        if (itemId == null || itemId.isBlank()) return itemId;

        String[] words = itemId.replace("_", " ").split(" ");
        StringBuilder result = new StringBuilder();

        for (String word : words) {
            if (!word.isEmpty()) {
                if (result.length() > 0) result.append(" ");
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1).toLowerCase());
                }
            }
        }

        return result.toString();
    }

    public static boolean isSoaked(String side, String pokemonName) {
        if (pokemonName == null) {
            return false;
        }
        if (side == null || side.isEmpty()) {
            return false;
        }

        String sidedKey = makeSidedKey(side, pokemonName);
        return soaked.containsKey(sidedKey);
    }

    public static boolean isSoaked(String pokemonName) {
        if (pokemonName == null) {
            return false;
        }

        String lower = pokemonName.toLowerCase();

        // check unsided first
        if (soaked.containsKey(lower)) {
            return true;
        }

        // check both sides
        if (soaked.containsKey(makeSidedKey("player", lower))) {
            return true;
        }
        if (soaked.containsKey(makeSidedKey("opponent", lower))) {
            return true;
        }

        return false;
    }

        public static boolean hasDoubleShocked(String side, String pokemonName) {
            if (pokemonName == null) {
                return false;
            }
            if (side == null || side.isEmpty()) {
                return false;
            }

            String sidedKey = makeSidedKey(side, pokemonName);
            return doubleShocked.containsKey(sidedKey);
        }

        public static boolean hasDoubleShocked(String pokemonName) {
            if (pokemonName == null) {
                return false;
            }

            String lower = pokemonName.toLowerCase();
            if (doubleShocked.containsKey(lower)) {
                return true;
            }

            if (doubleShocked.containsKey(makeSidedKey("player", lower))) {
                return true;
            }
            if (doubleShocked.containsKey(makeSidedKey("opponent", lower))) {
                return true;
            }

            return false;
        }

        public static String getMeloettaForm(String pokemonName) {
            if (pokemonName == null) {
                return null;
            }

            String form = meloettaForm.get(pokemonName.toLowerCase());
            if (form != null) {
                return form;
            }
            return meloettaForm.get("meloetta");
        }

        public static String getMeloettaForm(String side, String pokemonName) {
            if (pokemonName == null) {
                return null;
            }

            String form;
            if (side != null && !side.isEmpty()) {
                String sidedKey = makeSidedKey(side, pokemonName);
                form = meloettaForm.get(sidedKey);
                if (form != null) {
                    return form;
                }
            }

            return getMeloettaForm(pokemonName);
        }

        private static void setTransformedType(String pokemonName, String type) {
            if (pokemonName == null || type == null) {
                return;
            }

            String key = pokemonName.toLowerCase();
            soaked.remove(key);
            burnedUp.remove(key);

            transformedTypes.put(key, type);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Set {} transformed type to {}",
                    pokemonName, type);
        }

        public static String getTransformedType(String side, String pokemonName) {
            if (pokemonName == null) {
                return null;
            }

            String lower = pokemonName.toLowerCase();
            String normalized = normalizePokemonName(pokemonName);

            // only side-specific keys are checked here
            if (side != null && !side.isEmpty()) {
                String sidedKey = makeSidedKey(side, lower);
                String result = transformedTypes.get(sidedKey);
                if (result != null) {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getTransformedType found '{}' for key '{}'", result, sidedKey);
                    return result;
                }
                // also check with normalized name
                if (!lower.equals(normalized)) {
                    sidedKey = makeSidedKey(side, normalized);
                    result = transformedTypes.get(sidedKey);
                    if (result != null) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getTransformedType found '{}' for normalized key '{}'", result, sidedKey);
                        return result;
                    }
                }
            }

            return null;
        }

        public static String getTransformedType(String pokemonName) {
            if (pokemonName == null) {
                return null;
            }

            String lower = pokemonName.toLowerCase();
            String normalized = normalizePokemonName(pokemonName);

            String result = transformedTypes.get(lower);
            if (result != null) {
                return result;
            }

            if (!lower.equals(normalized)) {
                result = transformedTypes.get(normalized);
                if (result != null) {
                    return result;
                }
            }

            for (String name : new String[]{lower, normalized}) {
                result = transformedTypes.get(makeSidedKey("player", name));
                if (result != null) {
                    return result;
                }
                result = transformedTypes.get(makeSidedKey("opponent", name));
                if (result != null) {
                    return result;
                }
            }

            // debug: show available transformedTypes keys
            if (!transformedTypes.isEmpty()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getTransformedType lookup for '{}' (normalized: '{}') failed. Available keys: {}",
                        lower, normalized, transformedTypes.keySet());
            }

            return null;
        }

        public static String getAddedType(String side, String pokemonName) {
            if (pokemonName == null) {
                return null;
            }
            if (side == null || side.isEmpty()) {
                return null;
            }

            String sidedKey = makeSidedKey(side, pokemonName);
            return addedTypes.get(sidedKey);
        }

        public static String getAddedType(String pokemonName) {
            if (pokemonName == null) {
                return null;
            }

            String lower = pokemonName.toLowerCase();
            String result = addedTypes.get(lower);
            if (result != null) {
                return result;
            }

            result = addedTypes.get(makeSidedKey("player", lower));
            if (result != null) {
                return result;
            }
            result = addedTypes.get(makeSidedKey("opponent", lower));
            return result;
        }

        public static String getReflectTypeTarget(String pokemonName) {
            if (pokemonName == null) {
                return null;
            }
            return reflectTypes.get(pokemonName.toLowerCase(Locale.ROOT));
        }

        public static String getReflectTypeTarget(String side, String pokemonName) {
            if (pokemonName == null) {
                return null;
            }

            if (side != null && !side.isBlank()) {
                String sidedKey = makeSidedKey(side, pokemonName);
                String target = reflectTypes.get(sidedKey);
                if (target != null) {
                    return target;
                }
            }

            return reflectTypes.get(pokemonName.toLowerCase(Locale.ROOT));
        }

        public static boolean hasBurnedUp(String side, String pokemonName) {
            if (pokemonName == null) {
                return false;
            }
            if (side == null || side.isEmpty()) {
                return false;
            }

            String sidedKey = makeSidedKey(side, pokemonName);
            return burnedUp.containsKey(sidedKey);
        }

        public static boolean hasBurnedUp(String pokemonName) {
            if (pokemonName == null) {
                return false;
            }

            String lower = pokemonName.toLowerCase();

            if (burnedUp.containsKey(lower)) {
                return true;
            }

            if (burnedUp.containsKey(makeSidedKey("player", lower))) {
                return true;
            }
            if (burnedUp.containsKey(makeSidedKey("opponent", lower))) {
                return true;
            }

            if (!burnedUp.isEmpty()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] hasBurnedUp('{}') = false, burnedUp keys: {}",
                        lower, burnedUp.keySet());
            }

            return false;
        }

        /**
         * Check if a Pokemon has used Roost this turn.
         */
        public static boolean isRoosted(String side, String pokemonName) {
            if (pokemonName == null) {
                return false;
            }
            if (side == null || side.isEmpty()) {
                return false;
            }

            String sidedKey = makeSidedKey(side, pokemonName);
            Integer roostTurn = roosted.get(sidedKey);
            return roostTurn != null && roostTurn == lastTurnNumber;
        }

        public static boolean isRoosted(String pokemonName) {
            if (pokemonName == null) {
                return false;
            }

            String lower = pokemonName.toLowerCase();
            Integer roostTurn = roosted.get(lower);
            if (roostTurn != null && roostTurn == lastTurnNumber) {
                return true;
            }

            roostTurn = roosted.get(makeSidedKey("player", lower));
            if (roostTurn != null && roostTurn == lastTurnNumber) {
                return true;
            }
            roostTurn = roosted.get(makeSidedKey("opponent", lower));
            return roostTurn != null && roostTurn == lastTurnNumber;
        }

        /**
         * Get the type(s) for a Mega Evolved Pokemon based on its form.
         * Returns null when no override is known.
         */
        private static List<String> getMegaFormTypes(String pokemonName, String megaForm) {
            String lower = pokemonName.toLowerCase();

            // Charizard Mega forms
            if (lower.contains("charizard") && "x".equals(megaForm)) {
                return java.util.Arrays.asList("Fire", "Dragon"); // Mega Charizard X
            }
            if (lower.contains("charizard") && "y".equals(megaForm)) {
                return java.util.Arrays.asList("Fire", "Flying"); // Mega Charizard Y
            }
            if (lower.contains("charizard")) {
                return null;
            }

            // Mewtwo forms
            if (lower.contains("mewtwo") && "x".equals(megaForm)) {
                return java.util.Arrays.asList("Psychic", "Fighting"); // Mega Mewtwo X
            }
            if (lower.contains("mewtwo") && "y".equals(megaForm)) {
                return java.util.Arrays.asList("Psychic"); // Mega Mewtwo Y
            }

            // Other mega forms that might have type changes
            if (lower.contains("ampharos")) {
                return java.util.Arrays.asList("Electric", "Dragon"); // Mega Ampharos is Electric/Dragon
            }
            if (lower.contains("aggron")) {
                return java.util.Arrays.asList("Steel"); // Mega Aggron is pure Steel
            }
            if (lower.contains("altaria")) {
                return java.util.Arrays.asList("Dragon", "Fairy"); // Mega Altaria is Dragon/Fairy
            }
            if (lower.contains("lopunny")) {
                return java.util.Arrays.asList("Normal", "Fighting"); // Mega Lopunny is Normal/Fighting
            }
            if (lower.contains("gyarados")) {
                return java.util.Arrays.asList("Water", "Dark"); // Mega Gyarados is Water/Dark
            }
            if (lower.contains("sceptile")) {
                return java.util.Arrays.asList("Grass", "Dragon"); // Mega Sceptile is Grass/Dragon
            }
            if (lower.contains("pinsir")) {
                return java.util.Arrays.asList("Bug", "Flying"); // Mega Pinsir is Bug/Flying
            }
            if (lower.contains("audino")) {
                return java.util.Arrays.asList("Normal", "Fairy"); // Mega Audino is Normal/Fairy
            }

            return null;
        }

        /**
         * Get the Mega type(s) for a Pokemon, or null if not Mega Evolved.
         * Looks up the unsided key only.
         */
        public static List<String> getMegaTypes(String pokemonName) {
            if (pokemonName == null) {
                return null;
            }
            return megaEvolved.get(pokemonName.toLowerCase());
        }

        /**
         * Get Mega Evolution type for a specific Pokemon on a specific side.
         */
        public static List<String> getMegaTypes(String side, String pokemonName) {
            if (pokemonName == null) {
                return null;
            }

            String nameLower = pokemonName.toLowerCase(Locale.ROOT);

            // Side-specific lookup
            if (side != null && !side.isEmpty()) {
                String sidedKey = side.toLowerCase(Locale.ROOT) + "_" + nameLower;
                return megaEvolved.get(sidedKey);
            }

            // Don't fall back to generic
            return null;
        }

        public static boolean isMegaEvolved(String pokemonName) {
            if (pokemonName == null) {
                return false;
            }
            String queryKey = pokemonName.toLowerCase();
            boolean result = megaEvolved.containsKey(queryKey);
            if (!result) {
                result = megaEvolved.containsKey("player_" + queryKey) || megaEvolved.containsKey("opponent_" + queryKey);
            }

            return result;
        }

        /**
         * Check if a Pokemon is Mega Evolved on a specific side.
         */
        public static boolean isMegaEvolved(String side, String pokemonName) {
            if (pokemonName == null) {
                return false;
            }

            String nameLower = pokemonName.toLowerCase(Locale.ROOT);

            // Check side-specific key
            if (side != null && !side.isEmpty()) {
                String sidedKey = side.toLowerCase(Locale.ROOT) + "_" + nameLower;
                return megaEvolved.containsKey(sidedKey);
            }

            // Don't fall back to generic
            return false;
        }

    /**
         * Extract a clean Pokemon name from the text before an action, stripping a leading
         * "The opposing " or "Wild " and anything up to the last "'s ".
         */
        private static String extractPokemonNameFromMessage(String text, String action) {
            String lower = text.toLowerCase();
            int actionIdx = lower.indexOf(action);
            if (actionIdx <= 0) {
                CobblemonBattleInfoClient.debug("[extractPokemonNameFromMessage] Action '{}' not found in text: '{}'", action, text);
                return null;
            }

            String beforeAction = text.substring(0, actionIdx).trim();
            CobblemonBattleInfoClient.debug("[extractPokemonNameFromMessage] Before action: '{}'", beforeAction);

            // Remove "The opposing " prefix
            if (beforeAction.startsWith("The opposing ")) {
                beforeAction = beforeAction.substring("The opposing ".length());
            }
            // Remove "Wild " prefix
            else if (beforeAction.startsWith("Wild ")) {
                beforeAction = beforeAction.substring("Wild ".length());
            }

            // If there's an apostrophe-s (owner name), get the part after it
            if (beforeAction.contains("'s ")) {
                int lastApostrophe = beforeAction.lastIndexOf("'s ");
                beforeAction = beforeAction.substring(lastApostrophe + 3);
            }

            String result = beforeAction.trim();
            CobblemonBattleInfoClient.debug("[extractPokemonNameFromMessage] Extracted name: '{}'", result);
            return result;
        }

        /**
         * Check if the current player's team has a weather rock.
         */
        private static void checkPlayerWeatherRock(Object battle) {
            try {
                Method getSide1 = battle.getClass().getMethod("getSide1");
                Method getSide2 = battle.getClass().getMethod("getSide2");
                Object side1 = getSide1.invoke(battle);
                Object side2 = getSide2.invoke(battle);

                Method getRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
                Object request = getRequest.invoke(battle);

                Object playerSide = side1;

                if (request != null) {
                    // Get the active Pokemon from the request to identify the player's side
                    try {
                        Method getActivePokemon = request.getClass().getMethod("getActivePokemon");
                        Object activePokemon = getActivePokemon.invoke(request);

                        if (activePokemon != null) {
                            Method getActor = activePokemon.getClass().getMethod("getActor");
                            Object requestActor = getActor.invoke(activePokemon);

                            // Check if requestActor is in side1's actors
                            Method getActors = side1.getClass().getMethod("getActors");
                            Object actors1 = getActors.invoke(side1);

                            if (actors1 instanceof Iterable<?>) {
                                boolean found = false;
                                for (Object actor : (Iterable<?>) actors1) {
                                    if (actor == requestActor) {
                                        found = true;
                                        break;
                                    }
                                }
                                playerSide = found ? side1 : side2;
                            }
                        }
                    } catch (Exception e) {
                        // Fallback to side1
                    }
                }

                Method getActors = playerSide.getClass().getMethod("getActors");
                Object actors = getActors.invoke(playerSide);

                if (actors instanceof Iterable<?>) {
                    for (Object actor : (Iterable<?>) actors) {
                        try {
                            Method getPokemon = actor.getClass().getMethod("getPokemon");
                            Object pokemonList = getPokemon.invoke(actor);

                            if (pokemonList instanceof Iterable<?>) {
                                for (Object pokemon : (Iterable<?>) pokemonList) {
                                    if (checkPokemonHeldItemForRock(pokemon)) {
                                        hasWeatherRock = true;
                                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Weather rock detected on player's team! Weather will last 8 turns.");
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking actor Pokemon: {}", e.getMessage());
                        }
                    }
                }

                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No weather rock found on player's team.");
            } catch (Exception e) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking for weather rock: {}", e.getMessage());
            }
        }

}
