/*
 * Keeps a client-side record of the current battle's field state in static fields, updated from
 * battle messages. Callers pass each message as its translation key split on dots plus its
 * translation arguments. The Mega Evolution path reads a species id and a battle side from those
 * arguments, infers an X or Y form, and stores the Mega types once per key. It then registers
 * phrases from the localized message for colorizing. Other helpers turn effect ids into
 * side-effect, weather, terrain and room timers, mostly by lower-cased substring matching.
 */
package name.modid.client;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static, so every caller shares one set of battle counters and maps. The two maps
 * and the side lookup are concurrent maps, while the turn counters are plain fields.
 */
public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // === CURRENT BATTLE STATE ===
    // Tracks active weather, terrain, and room effects
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    /**
     * Recorded by setTerrainFromId from lastTurnNumber, falling back to 1 before any turn has been
     * seen.
     */
    private static int terrainStartTurn = 0;  // Track when terrain started
    /**
     * Set to true only when a non-Primal weather actually changes, alongside a fresh weatherTurns
     * and weatherStartTurn.
     */
    private static boolean weatherJustSet = false;  // Flag to ignore first countdown for weather
    /**
     * Trick Room and the other room-style counters below are set to 5 by setRoomFromId and zeroed
     * by clearRoomFromId.
     */
    private static int trickRoomTurns = 0;

    /**
     * Keyed by side ("player" or "opponent" as produced by determineSideFromPartsOrArgs). Each
     * value is the remaining Tailwind turns, set to 4 on apply and removed on end.
     */
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();
    private static int gravityTurns = 0;
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;
    /**
     * When true, Light Screen, Reflect and Aurora Veil last 8 turns instead of 5; Mist, Safeguard
     * and Lucky Chant stay at 5.
     */
    private static boolean hasLightClay = false;
    // Mega-evolved Pokemon keyed by (sided) species id, with their Mega types
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    /**
     * When true, non-Primal weather gets 8 turns instead of 5. It has no effect on Primal weather,
     * which uses the -1 sentinel.
     */
    private static boolean hasWeatherRock = false;
    private static int weatherStartTurn = 0;  // Track when weather started
    /**
     * Read by setTerrainFromId for the terrain start turn, while weather start uses
     * currentTurnNumber instead.
     */
    private static int lastTurnNumber = 0;  // Track last turn number seen
    private static int currentTurnNumber = 0;  // Current turn number (updated immediately)
    // Lower-cased Pokemon display text or species id -> battle side
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();
    private static int waterSportTurns = 0;
    private static int mudSportTurns = 0;

    /**
     * Records a Mega Evolution from one message. It finds the species index and id, resolves a
     * side through ownerTextToSide, and infers the form if none was given. It stores types under a
     * sided or plain key, marks the crit cache, and then registers colorization phrases when
     * parts[2] is "mega". Every failure is caught and logged, so the caller never sees an
     * exception.
     */
    private static void tryApplyMegaEvolutionFromArgsWithForm(String[] parts, Object[] args, String megaForm) {
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgsWithForm called - key: {}, args: {}, form: {}",
                    String.join(".", parts), args == null ? 0 : args.length, megaForm);

            if (args == null || args.length == 0) {
                LOGGER.warn("[BattleMessageSubscriber] Mega: No args provided!");
                return;
            }

            // Some messages lead with an actor label such as "Opposing Pokemon" before the Pokemon
            // itself. For args ["Opposing Pokemon", Charizard] the species is read from index 1.
            // With a single argument, index 0 is used even if it looks like a label.
            int speciesIdx = (args.length >= 2 && safeLooksLikeActorLabel(args[0])) ? 1 : 0;
            String idKeyLower = safeExtractPokemonSpeciesIdLowerFromArgs(args, speciesIdx);

            if (idKeyLower == null || idKeyLower.isBlank()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: Failed to extract Pokemon species ID from args");
                return;
            }

            // The side is looked up first by the full lower-cased display text and then by the
            // species id. It stays null when neither matches, and then the storage key is the bare
            // species id.
            String pokemonFull = safeExtractPlainText(args[speciesIdx]);
            String side = null;
            if (pokemonFull != null) {
                side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
                if (side == null) side = ownerTextToSide.get(idKeyLower);
            }
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: species='{}' pokemonFull='{}' -> side='{}'",
                    idKeyLower, pokemonFull, side);

            // Only runs when the caller gave no form. It scans every Component argument in order
            // and stops at the first hit. X patterns are tested before Y within each argument, so
            // text containing both "-x" and "-y" yields "x".
            if (megaForm == null && args.length > 0) {
                for (Object arg : args) {
                    if (arg instanceof Component c) {
                        String text = c.getString().toLowerCase();
                        if (text.contains("x form") || text.contains("mega x") || text.contains("-x")) {
                            megaForm = "x";
                            break;
                        } else if (text.contains("y form") || text.contains("mega y") || text.contains("-y")) {
                            megaForm = "y";
                            break;
                        }
                    }
                }
            }

            // Build storage key with side if available
            String storageKey = side != null ? makeSidedKey(side, idKeyLower) : idKeyLower;

            // The first stored entry wins. A repeated Mega message for the same key returns here
            // before the crit cache is marked or any phrases are registered.
            if (megaEvolved.containsKey(storageKey)) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: Types already set for '{}', skipping", storageKey);
                return;
            }

            // Call getMegaFormTypes with the form so it can apply Pokemon-specific handling
            List<String> megaTypes = getMegaFormTypes(idKeyLower, megaForm);
            // An empty list is still stored, so the Pokemon is remembered as Mega-evolved even
            // when no types could be found.
            if (megaTypes == null || megaTypes.isEmpty()) megaTypes = Collections.emptyList();
            megaEvolved.put(storageKey, megaTypes);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega stored: '{}' (form={}) with types: {}", storageKey, megaForm, megaTypes);

            CritChanceCache.markForClearing();

            // Colorization phrases are registered only after the types are stored. A failure
            // inside this block is caught separately and cannot undo the stored Mega entry.
            if (parts.length >= 3 && "mega".equals(parts[2])) {
                try {
                    String fullKey = String.join(".", parts);
                    // Rebuilds the message from the joined key and the original args, so the
                    // rendered text is in the client's current language.
                    net.minecraft.network.chat.Component megaMessage = net.minecraft.network.chat.Component.translatable(fullKey, args);
                    String localizedText = megaMessage.getString();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Evolution full message: '{}'", localizedText);

                    String lowerText = localizedText.toLowerCase();

                    if (args.length > 0 && args[0] instanceof net.minecraft.network.chat.Component pokemonComp) {
                        String pokemonText = pokemonComp.getString();
                        // Removes the Pokemon's own text to leave the reusable phrase. For
                        // example, "Charizard has Mega Evolved!" minus "Charizard" leaves "has
                        // Mega Evolved!".
                        String messageWithoutPokemon = localizedText.replace(pokemonText, "").trim();
                        if (!messageWithoutPokemon.isEmpty()) {
                            BattleMessageColorizer.registerEffectMetadata(messageWithoutPokemon, "mega_evolved");
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered Mega Evolution phrase for colorization: '{}'",
                                    messageWithoutPokemon);
                        }
                    }

                    // These fixed English variants are registered on every Mega message, whatever
                    // the localized wording.
                    BattleMessageColorizer.registerEffectMetadata("Mega Evolved!", "mega_evolved");
                    BattleMessageColorizer.registerEffectMetadata("Mega Evolved", "mega_evolved");
                    BattleMessageColorizer.registerEffectMetadata("mega evolved!", "mega_evolved");
                    BattleMessageColorizer.registerEffectMetadata("mega evolved", "mega_evolved");
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered 'Mega Evolved!' variations for colorization");

                    if (lowerText.contains("mega")) {
                        // Pairs each word containing "mega" with the word after it. For "Charizard
                        // Mega Evolved!", i=1 gives "Mega Evolved!", which is trimmed to "Mega
                        // Evolved" and registered both with and without "!". The loop bound stops
                        // before the last word, so a final "Mega" never starts a pair.
                        String[] words = localizedText.split("\\s+");
                        for (int i = 0; i < words.length - 1; i++) {
                            if (words[i].toLowerCase().contains("mega")) {
                                String phrase = words[i] + " " + words[i + 1];
                                String cleanPhrase = phrase.replaceAll("[!?.,;]$", "");
                                BattleMessageColorizer.registerEffectMetadata(cleanPhrase, "mega_evolved");
                                BattleMessageColorizer.registerEffectMetadata(cleanPhrase + "!", "mega_evolved");
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered Mega Evolution phrases: '{}' and '{}!'",
                                        cleanPhrase, cleanPhrase);
                            }
                        }
                    }
                } catch (Throwable regError) {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Failed to register Mega Evolution colorization metadata", regError);
                }
            }
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega extraction error", t);
        }
    }

    /**
     * True when the first argument's text contains one of five owner labels such as "wild pokemon"
     * or "ally pokemon". Null input or any exception gives false.
     */
    private static boolean safeLooksLikeActorLabel(Object arg) {
        try {
            if (arg == null) return false;
            String s;
            if (arg instanceof Component c) s = c.getString();
            else s = String.valueOf(arg);
            if (s == null) return false;
            String lower = s.toLowerCase(Locale.ROOT);
            return lower.contains("owned pokemon") ||
                    lower.contains("opposing pokemon") ||
                    lower.contains("wild pokemon") ||
                    lower.contains("ally pokemon") ||
                    lower.contains("enemy pokemon");
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Returns a lower-case species id or null. It tries a "cobblemon.species.<id>" translation key
     * first, then recurses into wrapper keys (owned, enemy or wild). As a last resort it uses the
     * argument's plain text, matched against the live battle or normalized.
     */
    private static String safeExtractPokemonSpeciesIdLowerFromArgs(Object[] args, int idx) {
        String fallbackText = null;
        try {
            if (args == null || idx >= args.length) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Invalid args or index (args={}, idx={})", args == null ? "null" : args.length, idx);
                return null;
            }
            Object o = args[idx];
            // The plain text is captured before any key parsing, so the text fallback below still
            // works if parsing throws.
            fallbackText = safeExtractPlainText(o);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: args[{}] = {} (type: {})", idx, o, o == null ? "null" : o.getClass().getSimpleName());

            if (o instanceof Component c) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Component string: '{}', contents type: {}", c.getString(), c.getContents().getClass().getSimpleName());
                if (c.getContents() instanceof TranslatableContents tc) {
                    String key = tc.getKey();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Translation key: '{}'", key);

                    // For a key such as "cobblemon.species.charizard.name", p[2] gives
                    // "charizard". A third segment equal to "name" is rejected and falls through
                    // to the text fallback.
                    if (key != null && key.startsWith("cobblemon.species.")) {
                        String[] p = key.split("\\.");
                        if (p.length >= 3) {
                            String id = p[2];
                            if (id != null && !id.isBlank() && !id.equals("name")) {
                                String result = id.toLowerCase(Locale.ROOT);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS - Extracted species ID: '{}'", result);
                                return result;
                            }
                        }
                    } else if (key != null && (key.contains("owned_pokemon") || key.contains("enemy_pokemon") || key.contains("wild_pokemon"))) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Found wrapper key '{}', checking nested args", key);
                        Object[] nestedArgs = tc.getArgs();
                        if (nestedArgs != null) {
                            for (int i = 0; i < nestedArgs.length; i++) {
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Checking nested arg[{}]", i);
                                String nestedResult = safeExtractPokemonSpeciesIdLowerFromArgs(nestedArgs, i);
                                if (nestedResult != null) {
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS from nested - Extracted species ID: '{}'", nestedResult);
                                    return nestedResult;
                                }
                            }
                        }
                    } else {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Translation key doesn't start with 'cobblemon.species.': '{}'", key);
                    }
                } else {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Component contents is not TranslatableContents");
                }
            } else if (o != null) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Argument is not a Component");
            }
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Exception", t);
        }

        // Reached after any failed key path or a caught exception. A match against the live battle
        // is preferred over the normalized display name.
        if (fallbackText != null && !fallbackText.isBlank()) {
            String canonicalFromBattle = resolveCanonicalSpeciesFromBattle(fallbackText);
            if (canonicalFromBattle != null && !canonicalFromBattle.isBlank()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS from live battle match - '{}'", canonicalFromBattle);
                return canonicalFromBattle;
            }
            // The owner prefix is removed first, then the name is normalized, and finally battle
            // form prefixes are stripped.
            String normalized = normalizePokemonName(stripOwnerPrefix(fallbackText));
            String stripped = stripBattleFormPrefixes(normalized);
            if (stripped != null && !stripped.isBlank()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Fallback normalized - '{}'", stripped);
                return stripped;
            }
        }

        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: FAILED to extract species ID");
        return null;
    }

    /**
     * Returns the last segment of a translatable key that has at least three segments, converted
     * by formatIdentifierToTitle. It returns null for non-Component or non-translatable arguments,
     * short keys, or any exception.
     */
    private static String safeExtractPokemonSpeciesNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (!(o instanceof Component c)) return null;
            if (!(c.getContents() instanceof TranslatableContents tc)) return null;
            String key = tc.getKey();
            if (key == null) return null;
            String[] p = key.split("\\.");
            if (p.length < 3) return null;
            String id = p[p.length - 1];
            if (id == null || id.isBlank()) return null;
            return formatIdentifierToTitle(id);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Tries sources in this order and returns the first recognized type: the whole translation
     * key, each dot segment of it, nested arguments recursively, the rendered text, and finally
     * String.valueOf of the argument. For a key ending in ".fire", the first step already returns
     * "Fire".
     */
    private static String safeExtractTypeNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof Component c && c.getContents() instanceof TranslatableContents tc) {
                String key = tc.getKey();
                String fromKey = typeNameFromId(key);
                if (fromKey != null) return fromKey;
                String[] p = key.split("\\.");
                for (String part : p) {
                    String fromPart = typeNameFromId(part);
                    if (fromPart != null) return fromPart;
                }
                Object[] nested = tc.getArgs();
                if (nested != null) {
                    for (int i = 0; i < nested.length; i++) {
                        String nestedType = safeExtractTypeNameFromArgs(nested, i);
                        if (nestedType != null) return nestedType;
                    }
                }
                String rendered = c.getString();
                String fromRendered = typeNameFromId(rendered);
                if (fromRendered != null) return fromRendered;
            }
            return typeNameFromId(String.valueOf(o));
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Lower-cases the input, keeps only the text after the last dot, and maps the 18 standard type
     * names plus "stellar" to title case. Anything else gives null. For example, "Type.WATER"
     * gives "Water".
     */
    private static String typeNameFromId(String id) {
        try {
            if (id == null) return null;
            String t = id.toLowerCase(Locale.ROOT);
            if (t.contains(".")) {
                String[] p = t.split("\\.");
                t = p[p.length - 1];
            }
            return switch (t) {
                case "normal" -> "Normal";
                case "fire" -> "Fire";
                case "water" -> "Water";
                case "electric" -> "Electric";
                case "grass" -> "Grass";
                case "ice" -> "Ice";
                case "fighting" -> "Fighting";
                case "poison" -> "Poison";
                case "ground" -> "Ground";
                case "flying" -> "Flying";
                case "psychic" -> "Psychic";
                case "bug" -> "Bug";
                case "rock" -> "Rock";
                case "ghost" -> "Ghost";
                case "dragon" -> "Dragon";
                case "dark" -> "Dark";
                case "steel" -> "Steel";
                case "fairy" -> "Fairy";
                case "stellar" -> "Stellar";
                default -> null;
            };
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Defaults to true, the player's side, when there are no arguments, the first argument is not
     * a translatable Component, or anything throws. Otherwise it is true only if the first
     * argument's key contains "ally" or "self".
     */
    private static boolean isSelfSide(Object[] args) {
        try {
            if (args == null || args.length == 0) return true;
            Object firstArg = args[0];
            if (!(firstArg instanceof Component c)) return true;
            if (!(c.getContents() instanceof TranslatableContents tc)) return true;
            return tc.getKey().contains("ally") || tc.getKey().contains("self");
        } catch (Throwable e) { return true; }
    }

    // Fallback helper to determine side from parts or args when token matching is unavailable
    private static String determineSideFromPartsOrArgs(String[] parts, Object[] args) {
        try {
            if (parts != null && parts.length >= 4) {
                String p = parts[3].toLowerCase(Locale.ROOT);
                if (p.contains("opponent") || p.contains("foe") || p.contains("enemy")) return "opponent";
                if (p.contains("self") || p.contains("ally") || p.contains("player")) return "player";
            }
        } catch (Throwable ignored) {}
        try {
            if (args != null && args.length > 0) {
                String token = safeExtractPlainText(args[0]);
                String species = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                String sideFromBattle = determineSideFromBattleCandidates(token, species);
                if (sideFromBattle != null) return sideFromBattle;
            }
        } catch (Throwable ignored) {}
        return isSelfSide(args) ? "player" : "opponent";
    }

    /**
     * Returns true when the id matched a known side effect, so the caller can tell whether it was
     * handled. A null side counts as "player". The "reflecttype" check keeps Reflect Type from
     * being taken as Reflect, and "misty" keeps Misty Terrain from being taken as Mist.
     */
    private static boolean applySideEffectFromId(String side, String effectId) {
        try {
            if (side == null) side = "player";
            if (effectId == null) return false;
            String id = effectId.toLowerCase(Locale.ROOT);
            int screenDuration = hasLightClay ? 8 : 5;
            if (id.contains("lightscreen") || id.contains("light_screen")) {
                setScreen(side, "Light Screen", screenDuration);
                return true;
            }
            if ((id.contains("reflect") || id.contains("reflectscreen")) && !id.contains("reflecttype")) {
                setScreen(side, "Reflect", screenDuration);
                return true;
            }
            if (id.contains("auroraveil") || id.contains("aurora_veil")) {
                setScreen(side, "Aurora Veil", screenDuration);
                return true;
            }
            if (id.contains("mist") && !id.contains("misty")) {
                setScreen(side, "Mist", 5);
                return true;
            }
            if (id.contains("safeguard")) {
                setScreen(side, "Safeguard", 5);
                return true;
            }
            if (id.contains("luckychant") || id.contains("lucky_chant")) {
                setScreen(side, "Lucky Chant", 5);
                return true;
            }
            if (id.contains("tailwind")) {
                tailwind.put(side, 4);
                return true;
            }
            return false;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Uses the same substring tests as applySideEffectFromId in the same order, so an id that
     * starts an effect also ends it. Screens go through removeScreen, and Tailwind drops its
     * side's entry.
     */
    private static boolean removeSideEffectFromId(String side, String effectId) {
        try {
            if (side == null) side = "player";
            if (effectId == null) return false;
            String id = effectId.toLowerCase(Locale.ROOT);
            if (id.contains("lightscreen") || id.contains("light_screen")) {
                removeScreen(side, "Light Screen");
                return true;
            }
            if ((id.contains("reflect") || id.contains("reflectscreen")) && !id.contains("reflecttype")) {
                removeScreen(side, "Reflect");
                return true;
            }
            if (id.contains("auroraveil") || id.contains("aurora_veil")) {
                removeScreen(side, "Aurora Veil");
                return true;
            }
            if (id.contains("mist") && !id.contains("misty")) {
                removeScreen(side, "Mist");
                return true;
            }
            if (id.contains("safeguard")) {
                removeScreen(side, "Safeguard");
                return true;
            }
            if (id.contains("luckychant") || id.contains("lucky_chant")) {
                removeScreen(side, "Lucky Chant");
                return true;
            }
            if (id.contains("tailwind")) {
                tailwind.remove(side);
                return true;
            }
            return false;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Exact ids for Primal weather are checked before the substring tests. A null or unknown id
     * logs and returns without changing any weather field. "hail" is tested before "snow", so an
     * id containing both becomes Hail.
     */
    private static void setWeatherFromId(String weatherId) {
        String id = weatherId == null ? "" : weatherId.toLowerCase(Locale.ROOT);
        String previousWeather = currentWeather;

        // Determine the new weather
        boolean isPrimalWeather = false;
        if (id.equals("primordialsea")) {
            currentWeather = "Heavy Rain";
            isPrimalWeather = true;
        } else if (id.equals("desolateland")) {
            currentWeather = "Harsh Sunlight";
            isPrimalWeather = true;
        } else if (id.equals("deltastream")) {
            currentWeather = "Strong Winds";
            isPrimalWeather = true;
        } else if (id.contains("rain")) {
            currentWeather = "Rain";
        } else if (id.contains("sun") || id.equals("sunnyday")) {
            currentWeather = "Sun";
        } else if (id.contains("sandstorm")) {
            currentWeather = "Sandstorm";
        } else if (id.contains("hail")) {
            currentWeather = "Hail";
        } else if (id.contains("snow")) {
            currentWeather = "Snow";
        } else {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Unknown weather ID: '{}'", weatherId);
            return;
        }

        // A change is judged by display name, so two different ids that both map to "Rain" count
        // as no change.
        boolean weatherChanged = !currentWeather.equals(previousWeather);

        // Only reset countdown if weather actually changed OR if it's Primal weather
        if (isPrimalWeather) {
            // -1 marks weather with no countdown, and weatherStartTurn is zeroed because it is not
            // tracked for Primal weather.
            weatherTurns = -1; // Sentinel: indefinite/permanent for Primal weather
            weatherStartTurn = 0; // Permanent weather doesn't use turn tracking
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Primal weather set to '{}' (permanent, ID: '{}')", currentWeather, weatherId);
        } else {
            int weatherDuration = hasWeatherRock ? 8 : 5;

            // Only a real change restarts the timer. With no Weather Rock, switching Sun to Rain
            // on turn 3 gives weatherTurns 5, weatherStartTurn 3 and weatherJustSet true. Setting
            // Rain again keeps whatever count is running.
            if (weatherChanged) {
                // Weather actually changed - set new countdown
                weatherTurns = weatherDuration;
                weatherStartTurn = currentTurnNumber; // Track when weather started
                weatherJustSet = true; // Ignore first countdown
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Weather CHANGED to '{}' with {} turns on turn {} (ID: '{}')", currentWeather, weatherTurns, currentTurnNumber, weatherId);
            } else {
                // Same weather set again - the running countdown is kept
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Weather '{}' refreshed (ID: '{}')", currentWeather, weatherId);
            }
        }
    }

    /**
     * Matches the first of electric, grassy, misty or psychic. The 5-turn count and the start turn
     * are then set from currentTerrain after the branch. When lastTurnNumber is 7 the start turn
     * is 7; before any turn is seen it is 1.
     */
    private static void setTerrainFromId(String terrainId) {
        if (terrainId == null) return;
        String id = terrainId.toLowerCase(Locale.ROOT);
        if (id.contains("electric")) {
            currentTerrain = "Electric Terrain";
        } else if (id.contains("grassy")) {
            currentTerrain = "Grassy Terrain";
        } else if (id.contains("misty")) {
            currentTerrain = "Misty Terrain";
        } else if (id.contains("psychic")) {
            currentTerrain = "Psychic Terrain";
        }
        terrainTurns = currentTerrain.isEmpty() ? 0 : 5;
        terrainStartTurn = lastTurnNumber > 0 ? lastTurnNumber : 1; // Track when terrain started
    }

    /**
     * Only the first matching substring is applied, in the order Trick Room, Gravity, Wonder Room,
     * Magic Room, Water Sport, Mud Sport, each with a fixed 5 turns. Unknown or null ids change
     * nothing.
     */
    private static void setRoomFromId(String effectId) {
        if (effectId == null) return;
        String id = effectId.toLowerCase(Locale.ROOT);
        if (id.contains("trickroom")) {
            trickRoomTurns = 5;
        } else if (id.contains("gravity")) {
            gravityTurns = 5;
        } else if (id.contains("wonderroom")) {
            wonderRoomTurns = 5;
        } else if (id.contains("magicroom")) {
            magicRoomTurns = 5;
        } else if (id.contains("watersport")) {
            waterSportTurns = 5;
        } else if (id.contains("mudsport")) {
            mudSportTurns = 5;
        }
    }

    /**
     * Uses the same substring order as setRoomFromId and sets the matched counter to 0, which is
     * the value read as inactive.
     */
    private static void clearRoomFromId(String effectId) {
        if (effectId == null) return;
        String id = effectId.toLowerCase(Locale.ROOT);
        if (id.contains("trickroom")) {
            trickRoomTurns = 0;
        } else if (id.contains("gravity")) {
            gravityTurns = 0;
        } else if (id.contains("wonderroom")) {
            wonderRoomTurns = 0;
        } else if (id.contains("magicroom")) {
            magicRoomTurns = 0;
        } else if (id.contains("watersport")) {
            waterSportTurns = 0;
        } else if (id.contains("mudsport")) {
            mudSportTurns = 0;
        }
    }
}
