package name.modid.client;

import name.modid.CobblemonBattleInfoClient;

public class BattleMessageSubscriber {

    // Weather tracking
    private static String currentWeather = "";
    // Terrain tracking
    private static String currentTerrain = "";
    private static int weatherTurns = 0; // -1 = infinite, 0 = ended
    private static int terrainTurns = 0;
    /**
     * Compared with currentTurnNumber so terrain is not counted down on the turn it starts. Reset
     * to 0 when terrain is cleared.
     */
    private static int terrainStartTurn = 0;
    /**
     * Cleared by the first weather decrement after weather is set, which skips that one countdown.
     */
    private static boolean weatherJustSet = false;

    // Screen tracking per side: side -> (screen type -> turns remaining)
    private static final java.util.Map<String, java.util.Map<String, Integer>> screens = new java.util.concurrent.ConcurrentHashMap<>();

    // Entry hazard tracking per side: side -> (hazard type -> layers)
    private static final java.util.Map<String, java.util.Map<String, Integer>> hazards = new java.util.concurrent.ConcurrentHashMap<>();

    // Per-Pokemon volatile status tracking
    // Leech Seed tracker (pokemon -> seeded)
    private static final java.util.Map<String, Boolean> leechSeeded = new java.util.concurrent.ConcurrentHashMap<>();
    // Ingrain roots tracker (pokemon -> rooted)
    private static final java.util.Map<String, Boolean> ingrained = new java.util.concurrent.ConcurrentHashMap<>();
    // Aqua Ring tracker (pokemon -> active)
    private static final java.util.Map<String, Boolean> aquaRing = new java.util.concurrent.ConcurrentHashMap<>();
    // Substitute tracker (pokemon -> has substitute)
    private static final java.util.Map<String, Boolean> hasSubstitute = new java.util.concurrent.ConcurrentHashMap<>();
    // Confusion tracker
    private static final java.util.Map<String, Boolean> confused = new java.util.concurrent.ConcurrentHashMap<>();
    // Foresight/Miracle Eye target tracker
    private static final java.util.Map<String, Boolean> identified = new java.util.concurrent.ConcurrentHashMap<>();
    // Taunt tracker
    private static final java.util.Map<String, Boolean> taunted = new java.util.concurrent.ConcurrentHashMap<>();
    // Encore tracker
    private static final java.util.Map<String, Boolean> encored = new java.util.concurrent.ConcurrentHashMap<>();
    // Salt Cure tracker
    private static final java.util.Map<String, Boolean> saltCured = new java.util.concurrent.ConcurrentHashMap<>();
    // Infestation tracker
    private static final java.util.Map<String, Boolean> infested = new java.util.concurrent.ConcurrentHashMap<>();

    // Trick Room tracking (turns remaining, decrements each turn)
    private static int trickRoomTurns = 0;
    // Tailwind tracking per side: side -> turns remaining
    private static final java.util.Map<String, Integer> tailwind = new java.util.concurrent.ConcurrentHashMap<>();
    // Soaked tracker (Water type from Soak move)
    private static final java.util.Map<String, Boolean> soaked = new java.util.concurrent.ConcurrentHashMap<>();
    // Magnet Rise tracker (pokemon -> turns remaining)
    private static final java.util.Map<String, Integer> magnetRise = new java.util.concurrent.ConcurrentHashMap<>();
    // Telekinesis tracker (pokemon -> turns remaining)
    private static final java.util.Map<String, Integer> telekinesis = new java.util.concurrent.ConcurrentHashMap<>();

    // Transformed types tracker (pokemon -> current type in lowercase)
    private static final java.util.Map<String, String> transformedTypes = new java.util.concurrent.ConcurrentHashMap<>();
    // Added types tracker (pokemon -> added type like "ghost" for Trick-or-Treat)
    private static final java.util.Map<String, String> addedTypes = new java.util.concurrent.ConcurrentHashMap<>();
    // Reflect types tracker (pokemon -> reflected type like "Water" for Reflect
    // Type)
    private static final java.util.Map<String, String> reflectTypes = new java.util.concurrent.ConcurrentHashMap<>();
    // Smack Down grounded tracker
    private static final java.util.Map<String, Boolean> smackDownGrounded = new java.util.concurrent.ConcurrentHashMap<>();

    // Gravity tracking (decrements each turn)
    private static int gravityTurns = 0;
    // Wonder Room tracking
    private static int wonderRoomTurns = 0;
    // Magic Room tracking
    private static int magicRoomTurns = 0;
    // Perish Song tracking
    private static int perishSongTurns = 0; // 0 = not active
    private static int perishSongStartTurn = 0; // Turn when Perish Song was used
    // Embargo tracker (pokemon -> turns remaining, decrements each turn)
    private static final java.util.Map<String, Integer> embargo = new java.util.concurrent.ConcurrentHashMap<>();
    // Heal Block tracker (pokemon -> turns remaining, decrements each turn)
    private static final java.util.Map<String, Integer> healBlock = new java.util.concurrent.ConcurrentHashMap<>();
    // Light Clay tracking
    private static boolean hasLightClay = false;
    // Current battle turn number - for determining turn boundaries
    private static int currentTurnNumber = 0;
    // Map owner display text (e.g. "Ash") to side ("player"/"opponent")
    private static final java.util.Map<String, String> ownerTextToSide = new java.util.concurrent.ConcurrentHashMap<>();
    // Water Sport / Mud Sport - global field effects
    private static int waterSportTurns = 0;
    private static int mudSportTurns = 0;

    // Best-effort: remove per-entity volatiles based on the message and first arg
    private static void tryRemoveVolatileStatusFromArgs(String effectId, Object[] args) {
        try {
            String pokemonFull = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            // A missing or blank name means there is nothing to key on, so no map is touched.
            if (pokemonName == null || pokemonName.isBlank())
                return;
            pokemonName = stripOwnerPrefix(pokemonName);
            // Storage keys use the stripped, lowercased name, while the side lookup below uses the
            // full, unstripped text.
            String lowerName = pokemonName.toLowerCase();

            // Resolve side from owner mapping (e.g., "Ash's" → player)
            String side = (pokemonFull != null) ? ownerTextToSide.get(pokemonFull.toLowerCase(java.util.Locale.ROOT))
                    : null;
            // When pokemonFull is null, side stays null and only the unsided key is used.
            if (side == null && pokemonFull != null) {
                // Heuristic fallback: if format looks like "<Owner>'s <name>" assume player side
                // Otherwise, assume opponent side
                if (pokemonFull.contains("'s ")) {
                    side = "player";
                } else {
                    side = "opponent";
                }
            }
            String storageKey = (side != null) ? makeSidedKey(side, lowerName) : lowerName;

            // Removal always clears both the sided and the unsided key, so an entry stored under
            // either form is cleared. Unknown ids fall through to default and change nothing.
            switch (effectId.toLowerCase()) {
                case "leechseed":
                    leechSeeded.remove(storageKey);
                    leechSeeded.remove(lowerName); // clean up old unsided key
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} leech seed removed [key: {}]",
                            pokemonName, storageKey);
                    break;
                case "ingrain":
                    ingrained.remove(storageKey);
                    ingrained.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} ingrain ended [key: {}]", pokemonName,
                            storageKey);
                    break;
                case "aquaring":
                    aquaRing.remove(storageKey);
                    aquaRing.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Aqua Ring ended [key: {}]",
                            pokemonName, storageKey);
                    break;
                case "substitute":
                    hasSubstitute.remove(storageKey);
                    hasSubstitute.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Substitute faded! [key: {}]",
                            pokemonName, storageKey);
                    break;
                case "embargo":
                    embargo.remove(storageKey);
                    embargo.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Embargo ended [key: {}]", pokemonName,
                            storageKey);
                    break;
                case "healblock":
                    healBlock.remove(storageKey);
                    healBlock.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Heal Block ended [key: {}]",
                            pokemonName, storageKey);
                    break;
                case "magnetrise":
                    magnetRise.remove(storageKey);
                    magnetRise.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Magnet Rise ended [key: {}]",
                            pokemonName, storageKey);
                    break;
                case "telekinesis":
                    telekinesis.remove(storageKey);
                    telekinesis.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Telekinesis ended [key: {}]",
                            pokemonName, storageKey);
                    break;
                case "smackdown":
                    smackDownGrounded.remove(storageKey);
                    smackDownGrounded.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is no longer grounded [key: {}]",
                            pokemonName, storageKey);
                    break;
                // An ended type change clears all three replacement-type maps at once. Added types
                // are kept separately and only cleared by "typeadd".
                case "typechange":
                    reflectTypes.remove(storageKey);
                    reflectTypes.remove(lowerName);
                    transformedTypes.remove(storageKey);
                    transformedTypes.remove(lowerName);
                    soaked.remove(storageKey);
                    soaked.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} type change ended [key: {}]",
                            pokemonName, storageKey);
                    break;
                case "typeadd":
                    addedTypes.remove(storageKey);
                    addedTypes.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} added type removed [key: {}]",
                            pokemonName, storageKey);
                    break;
                case "confusion":
                    confused.remove(storageKey);
                    confused.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is no longer confused [key: {}]",
                            pokemonName, storageKey);
                    break;
                case "taunt":
                    taunted.remove(storageKey);
                    taunted.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is no longer taunted [key: {}]",
                            pokemonName, storageKey);
                    break;
                case "encore":
                    encored.remove(storageKey);
                    encored.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Encore ended [key: {}]", pokemonName,
                            storageKey);
                    break;
                case "saltcure":
                    saltCured.remove(storageKey);
                    saltCured.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Salt Cure ended [key: {}]",
                            pokemonName, storageKey);
                    break;
                case "infestation":
                    infested.remove(storageKey);
                    infested.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Infestation ended [key: {}]",
                            pokemonName, storageKey);
                    break;
                // Foresight and Miracle Eye share one map, so ending either clears the identified
                // flag.
                case "foresight":
                case "miracleeye":
                    identified.remove(storageKey);
                    identified.remove(lowerName);
                    CobblemonBattleInfoClient.debug(
                            "[BattleMessageSubscriber] {} is no longer identified [from args]", pokemonName);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error removing volatile status from args",
                    e);
        }
    }

    private static void decrementHazardTurnsIfAny() {
        // No hazard currently has a turn limit
    }

    // Weather decrement - every turn
    private static void decrementWeatherTurnsIfActive() {
        try {
            if (currentWeather == null || currentWeather.isEmpty())
                return;
            if (weatherTurns < 0)
                return; // infinite

            // Skip decrement on the same turn weather was just set
            if (weatherJustSet) {
                weatherJustSet = false;
                CobblemonBattleInfoClient
                        .debug("[BattleMessageSubscriber] Skipping weather decrement - just set this turn");
                return;
            }

            if (weatherTurns > 0) {
                weatherTurns--;
            }
            // Weather is not cleared here when its turns run out
        } catch (Throwable ignored) {
        }
    }

    // Terrain decrement - every turn
    private static void decrementTerrainTurnsIfActive() {
        try {
            if (currentTerrain == null || currentTerrain.isEmpty())
                return;
            // Only decrement if we've passed the turn where terrain started
            if (terrainStartTurn == currentTurnNumber)
                return;
            if (terrainTurns > 0) {
                terrainTurns--;
            }
            // Clear terrain once its turns run out
            if (terrainTurns <= 0) {
                currentTerrain = "";
                terrainTurns = 0;
                // Resetting the start turn keeps a stale value from blocking the countdown of the
                // next terrain.
                terrainStartTurn = 0;
            }
        } catch (Throwable ignored) {
        }
    }

    // Trick Room / Wonder Room / Magic Room decrement
    private static void decrementRoomTurnsIfActive() {
        // Each room is counted down independently and floored at 0, so 0 always means inactive.
        try {
            // Trick Room: decrement and clamp to 0
            if (trickRoomTurns > 0) {
                trickRoomTurns--;
            }
            // Ensure never negative due to prior components
            if (trickRoomTurns < 0)
                trickRoomTurns = 0;

            // Wonder Room
            if (wonderRoomTurns > 0) {
                wonderRoomTurns--;
            }
            if (wonderRoomTurns < 0)
                wonderRoomTurns = 0;

            // Magic Room
            if (magicRoomTurns > 0) {
                magicRoomTurns--;
            }
            if (magicRoomTurns < 0)
                magicRoomTurns = 0;
        } catch (Throwable ignored) {
        }
    }

    // Perish Song decrement
    private static void decrementPerishSongTurnsIfActive() {
        try {
            if (perishSongTurns <= 0)
                return;

            // Skip decrement on the turn Perish Song was used
            if (perishSongStartTurn == currentTurnNumber)
                return;

            perishSongTurns--;

            if (perishSongTurns <= 0) {
                perishSongTurns = 0;
                perishSongStartTurn = 0;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Pulls plain text out of an object that streams characters to a sink. It scans the runtime
     * class's directly implemented interfaces for a one-argument "accept", feeds it a proxy sink,
     * and collects what the sink receives. Returns null when no such method is found or any
     * reflective step throws, so callers must handle null.
     */
    private static String extractTextFromFormattedCharSequence(Object formattedCharSeq) {
        try {
            StringBuilder sb = new StringBuilder();
            java.lang.reflect.Method acceptMethod = null;
            Class<?> sinkType = null;
            // Try to find accept method on any interface implemented by formattedCharSeq
            for (Class<?> iface : formattedCharSeq.getClass().getInterfaces()) {
                for (java.lang.reflect.Method m : iface.getMethods()) {
                    if (m.getName().equals("accept") && m.getParameterCount() == 1) {
                        acceptMethod = m;
                        sinkType = m.getParameterTypes()[0];
                        break;
                    }
                }
                if (acceptMethod != null)
                    break;
            }
            if (acceptMethod != null && sinkType != null) {
                Object sinkProxy = java.lang.reflect.Proxy.newProxyInstance(
                        sinkType.getClassLoader(), new Class<?>[] { sinkType },
                        (proxy, method, args) -> {
                            if (method.getName().equals("accept")) {
                                if (args != null && args.length >= 3) {
                                    // The third sink argument is taken as the code point. Calls
                                    // with fewer than three arguments add nothing but still return
                                    // true, so the stream keeps going.
                                    int codePoint = ((Number) args[2]).intValue();
                                    sb.appendCodePoint(codePoint);
                                }
                                // Returning true tells the source to continue; a false here would
                                // cut the text short after the first character.
                                return true;
                            }
                            return null;
                        });
                acceptMethod.invoke(formattedCharSeq, sinkProxy);
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // --- Screen and Hazard Helpers ---

    // Decrement screen turns for a side
    private static void decrementScreenTurns(String side) {
        java.util.Map<String, Integer> sideScreens = screens.get(side);
        if (sideScreens != null) {
            java.util.List<String> toExtend = new java.util.ArrayList<>();
            for (java.util.Map.Entry<String, Integer> entry : sideScreens.entrySet()) {
                int currentTurns = entry.getValue();
                if (currentTurns > 0) {
                    // A screen that reaches 0 stays; Light Clay detection may extend it
                    int newTurns = currentTurns - 1;
                    entry.setValue(newTurns);

                    // Check if screen hit 0 - might need extension
                    if (newTurns == 0 && !hasLightClay) {
                        toExtend.add(entry.getKey());
                    }
                }
            }
            // Remove screens that have gone negative
            sideScreens.entrySet().removeIf(e -> e.getValue() < 0);
        }
    }

    // Detect if Light Clay is being used (screen lasted past 5 turns)
    private static void detectLightClayAndExtendScreens() {
        // Check for any screen that has hit 0 and hasn't been extended yet
        for (String side : new String[] { "player", "opponent" }) {
            java.util.Map<String, Integer> sideScreens = screens.get(side);
            if (sideScreens != null) {
                for (java.util.Map.Entry<String, Integer> entry : sideScreens.entrySet()) {
                    if (entry.getValue() == 0 && !hasLightClay) {
                        // This screen survived past 5 turns - Light Clay is active!
                        hasLightClay = true;
                        entry.setValue(3); // Extend by 3 more turns
                        CobblemonBattleInfoClient.debug(
                                "[BattleMessageSubscriber] Screen continued past 5 turns - Light Clay detected! Adding 3 more turns for {}",
                                entry.getKey());
                    }
                }
            }
        }
    }

    // Decrement Tailwind turns for a side
    private static void decrementTailwindTurns(String side) {
        if (tailwind.containsKey(side)) {
            int current = tailwind.get(side);
            if (current > 1) {
                tailwind.put(side, current - 1);
            } else {
                tailwind.remove(side);
            }
        }
    }

    // Water Sport / Mud Sport getters and decrement
    public static int getWaterSportTurns() {
        return waterSportTurns;
    }

    /**
     * Floored at 0; 0 means Water Sport is not active.
     */
    private static void decrementWaterSportTurns() {
        if (waterSportTurns > 0) {
            waterSportTurns--;
        }
    }

    public static int getMudSportTurns() {
        return mudSportTurns;
    }

    private static void decrementMudSportTurns() {
        if (mudSportTurns > 0) {
            mudSportTurns--;
        }
    }

    // Magnet Rise / Telekinesis decrement and getters
    public static int getMagnetRiseTurns(String pokemonName) {
        // This null check matters because ConcurrentHashMap throws on a null key instead of
        // returning the default.
        if (pokemonName == null)
            return 0;
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    /**
     * Get magnet rise turns with side awareness
     */
    public static int getMagnetRiseTurns(String side, String pokemonName) {
        if (pokemonName == null)
            return 0;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            int turns = magnetRise.getOrDefault(sidedKey, 0);
            if (turns > 0)
                return turns;
        }
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    /**
     * Reads only unsided keys. Either effect with a positive count makes the Pokemon ungrounded.
     */
    public static boolean hasUngroundedEffect(String pokemonName) {
        if (pokemonName == null)
            return false;
        String lower = pokemonName.toLowerCase();
        return magnetRise.getOrDefault(lower, 0) > 0 ||
                telekinesis.getOrDefault(lower, 0) > 0;
    }

    public static boolean hasUngroundedEffect(String side, String pokemonName) {
        if (pokemonName == null)
            return false;

        // Try side-specific first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            if (magnetRise.getOrDefault(sidedKey, 0) > 0) {
                return true;
            }
            if (telekinesis.getOrDefault(sidedKey, 0) > 0) {
                return true;
            }
        }

        // Fallback to generic
        String lower = pokemonName.toLowerCase();
        return magnetRise.getOrDefault(lower, 0) > 0 ||
                telekinesis.getOrDefault(lower, 0) > 0;
    }

    /**
     * Reports the longer of the two effects. Example: Magnet Rise 3 and Telekinesis 2 give 3.
     */
    public static int getUngroundedTurns(String pokemonName) {
        if (pokemonName == null)
            return 0;
        String lower = pokemonName.toLowerCase();
        int magnetTurns = magnetRise.getOrDefault(lower, 0);
        int teleTurns = telekinesis.getOrDefault(lower, 0);
        return Math.max(magnetTurns, teleTurns);
    }

    /**
     * Check if a specific Pokemon is Magnet Rising.
     */
    public static boolean isMagnetRiseActive(String pokemonName) {
        if (pokemonName == null)
            return false;
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    /**
     * Check magnet rise with side awareness
     */
    public static boolean isMagnetRiseActive(String side, String pokemonName) {
        if (pokemonName == null)
            return false;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            if (magnetRise.getOrDefault(sidedKey, 0) > 0) {
                return true;
            }
        }
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    /**
     * Check if a specific Pokemon is under Telekinesis.
     */
    public static boolean isTelekinesisActive(String pokemonName) {
        if (pokemonName == null)
            return false;
        return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    /**
     * Check telekinesis with side awareness
     */
    public static boolean isTelekinesisActive(String side, String pokemonName) {
        if (pokemonName == null)
            return false;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            if (telekinesis.getOrDefault(sidedKey, 0) > 0) {
                return true;
            }
        }
        return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    /**
     * Same lookup order as the Magnet Rise getter: a positive sided count first, then the unsided
     * key.
     */
    public static int getTelekinesisturns(String side, String pokemonName) {
        if (pokemonName == null)
            return 0;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            int turns = telekinesis.getOrDefault(sidedKey, 0);
            if (turns > 0)
                return turns;
        }
        return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    /**
     * Entries that reach 0 are removed in the same call, so lookups then fall back to the
     * getOrDefault value of 0.
     */
    private static void decrementMagnetRiseTurns() {
        magnetRise.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        magnetRise.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    private static void decrementTelekinesiseTurns() {
        telekinesis.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        telekinesis.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    // Check if a Pokemon is grounded (affected by Gravity, Ingrain, or Smack Down)
    public static boolean isGrounded(String pokemonName) {
        if (pokemonName == null)
            return false;
        String lower = pokemonName.toLowerCase();
        return gravityTurns > 0
                || ingrained.getOrDefault(lower, false)
                || smackDownGrounded.getOrDefault(lower, false);
    }

    // Get Gravity turns remaining
    public static int getGravityTurns() {
        return gravityTurns;
    }

    // Get current battle turn number
    public static int getCurrentTurn() {
        return currentTurnNumber;
    }

    public static boolean isSmackDownGrounded(String pokemonName) {
        if (pokemonName == null)
            return false;
        return smackDownGrounded.getOrDefault(pokemonName.toLowerCase(), false);
    }

    /**
     * Check smack down with side awareness
     */
    public static boolean isSmackDownGrounded(String side, String pokemonName) {
        if (pokemonName == null)
            return false;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Boolean val = smackDownGrounded.get(sidedKey);
            if (val != null)
                return val;
        }
        return smackDownGrounded.getOrDefault(pokemonName.toLowerCase(), false);
    }

    /**
     * Get ungrounded turns with side awareness
     */
    public static int getUngroundedTurns(String side, String pokemonName) {
        if (pokemonName == null)
            return 0;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            int magnetTurns = magnetRise.getOrDefault(sidedKey, 0);
            int teleTurns = telekinesis.getOrDefault(sidedKey, 0);
            if (magnetTurns > 0 || teleTurns > 0) {
                return Math.max(magnetTurns, teleTurns);
            }
        }
        // Fallback to generic
        String lower = pokemonName.toLowerCase();
        int magnetTurns = magnetRise.getOrDefault(lower, 0);
        int teleTurns = telekinesis.getOrDefault(lower, 0);
        return Math.max(magnetTurns, teleTurns);
    }

    // Decrement Gravity turns
    private static void decrementGravityTurns() {
        // Gravity is floored at 0, and the wear-off message is logged only on the call that moves
        // it from 1 to 0.
        if (gravityTurns > 0) {
            gravityTurns--;
            if (gravityTurns == 0) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Gravity wore off!");
            }
        }
    }

    // Decrement Embargo effects
    private static void decrementEmbargoTurns() {
        // Same countdown-and-remove rule as Magnet Rise: an entry reaching 0 disappears in this
        // call.
        embargo.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        embargo.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    // Decrement Heal Block effects
    private static void decrementHealBlockTurns() {
        healBlock.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        healBlock.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    // Helper to set a screen for a side
    private static void setScreen(String side, String screen, int turns) {
        screens.computeIfAbsent(side, k -> new java.util.concurrent.ConcurrentHashMap<>()).put(screen, turns);
    }

    // Helper to remove a screen for a side
    private static void removeScreen(String side, String screen) {
        // Removing from a side with no screens does nothing.
        java.util.Map<String, Integer> sideScreens = screens.get(side);
        if (sideScreens != null) {
            sideScreens.remove(screen);
        }
    }

    // Helper to set a hazard for a side
    private static void setHazard(String side, String hazard, int layers) {
        // Sets the layer count outright, with no cap. addHazardLayer applies the cap.
        hazards.computeIfAbsent(side, k -> new java.util.concurrent.ConcurrentHashMap<>()).put(hazard, layers);
    }

    // Helper to add a hazard layer
    private static void addHazardLayer(String side, String hazard, int maxLayers) {
        java.util.Map<String, Integer> sideHazards = hazards.computeIfAbsent(side,
                k -> new java.util.concurrent.ConcurrentHashMap<>());
        int current = sideHazards.getOrDefault(hazard, 0);
        sideHazards.put(hazard, Math.min(current + 1, maxLayers));
    }

    // Helper to remove a hazard
    private static void removeHazard(String side, String hazard) {
        java.util.Map<String, Integer> sideHazards = hazards.get(side);
        if (sideHazards != null) {
            sideHazards.remove(hazard);
        }
    }

    // Helper to clear all hazards for a side
    private static void clearAllHazards(String side) {
        // The side's map is emptied but kept, so later layers are added to the same map.
        java.util.Map<String, Integer> sideHazards = hazards.get(side);
        if (sideHazards != null) {
            sideHazards.clear();
        }
    }
}
