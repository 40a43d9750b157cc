/*
 * Reads battle chat messages that arrive as translatable components and keeps a client-side model
 * of the battle from them. It tracks which Pokemon belong to the local player or the opponent,
 * stat stages, weather, terrain, turn count, type-changing moves, grounding, forms, and revealed
 * abilities, moves and items. processTranslatableMessage splits each translation key on dots,
 * records switch sides, then dispatches on the third segment to inline code or helper methods. All
 * state lives in static fields shared across messages, so later lines depend on earlier ones, such
 * as a switch mapping a Pokemon's text to a side.
 */
package name.modid.client;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Holds all of its battle state in static members, so one copy serves every message the client
 * receives; no instance state is kept.
 */
public class BattleMessageSubscriber {
    
    /**
     * Bundles what is learned about the Pokemon named in one message argument: its side ('player'
     * or 'opponent' in the branches that read it), its species id and the argument's full rendered
     * text. The ability, used_move, item and frisk branches get one from
     * resolveRevealedPokemonContext and read its three accessors.
     */
    private record RevealedPokemonContext(String side, String speciesId, String fullText) {
    }

    // Active battlefield effects
    private static String currentWeather = "";
    /**
     * An empty string means no terrain; a fieldend message whose effect id contains 'terrain'
     * resets this together with terrainTurns and terrainStartTurn.
     */
    private static String currentTerrain = "";
    /**
     * Remaining weather turns. The weather end message zeroes it along with currentWeather and
     * weatherStartTurn, and an upkeep message seen while it is 0 and hasWeatherRock is false sets
     * it to 3.
     */
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    /**
     * Reset to 0 with the other two terrain fields whenever a terrain fieldend message arrives.
     */
    private static int terrainStartTurn = 0;

    /**
     * Stat stages per Pokemon. The outer key is makeSidedKey(side, species) when a side is known
     * and the bare lowercase species otherwise; the inner map goes from stat name to stage. Haze
     * clears the whole map, Clear Smog and fainting remove one entry, Psych Up replaces one entry
     * with a copy of another, and Baton Pass merges a saved copy into the incoming Pokemon's
     * entry.
     */
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    /**
     * Keyed by side, not by Pokemon. A Baton Pass stores a copy of the user's stages here, or an
     * empty map when it had none, and the next switch-in on that side removes the entry. The
     * removal consumes it even when it is empty, so a second switch on that side receives nothing.
     */
    private static final Map<String, Map<String, Integer>> pendingBatonPassStats = new ConcurrentHashMap<>();
    /**
     * Set to true under makeSidedKey(side, species) when that Pokemon is seen using Burn Up; with
     * no side found for the user nothing is stored.
     */
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    /**
     * Same as burnedUp but written when the used move is Double Shock.
     */
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();
    /**
     * Keyed by the user's bare species id, not a sided key, and holds the side that most recently
     * used Burn Up or Double Shock with that species; a later use from the other side overwrites
     * it.
     */
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>();
    /**
     * Maps a sided key, or the bare lowercase name when no side is found, to the value of
     * lastTurnNumber when the Roost singleturn message arrived, so the turn of the Roost is kept
     * alongside the Pokemon.
     */
    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>();
    /**
     * Entries here are removed by bare lowercase name whenever Smack Down, Thousand Arrows or
     * Gravity grounds that Pokemon.
     */
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();
    /**
     * Removed together with magnetRise under the same bare lowercase name whenever a grounding
     * message is handled.
     */
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();
    /**
     * Maps an attacker key from buildHiddenPowerAttackerKey to a Hidden Power type already worked
     * out for that attacker; the used_move branch reads it to colour the whole move line.
     */
    private static final Map<String, String> hiddenPowerResolvedTypes = new ConcurrentHashMap<>();
    /**
     * Context for a Hidden Power use still waiting for an effectiveness message. It is set to null
     * whenever any other move is used and when an immune, miss, fail, damage or hitcount message
     * arrives; supereffective and resisted messages go to tryResolvePendingHiddenPowerFromEffect
     * instead.
     */
    private static HiddenPowerPendingContext pendingHiddenPowerContext = null;
    /**
     * Context from trackSwapBoostUsage for Heart Swap, Power Swap or Guard Swap; any other used
     * move sets it back to null, so it never carries past a different move line.
     */
    private static SwapBoostPendingContext pendingSwapBoostContext = null;
    /**
     * Keyed by bare lowercase name with the owner prefix stripped, not by side; every write in
     * this handler stores true.
     */
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();
    /**
     * Maps a sided key or bare species id to a list; on fainting the sided entry is removed first
     * and the bare entry only when no sided entry was removed.
     */
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    /**
     * Current Meloetta form, 'aria' or 'pirouette', keyed by makeSidedKey(side, "meloetta"), or
     * plain "meloetta" when no side can be found; formechange messages write it.
     */
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
    /**
     * Once true, the upkeep branch skips its 3-turn extension; the weather end branch leaves this
     * flag as it is.
     */
    private static boolean hasWeatherRock = false;
    /**
     * Zeroed together with currentWeather and weatherTurns when a weather end message arrives.
     */
    private static int weatherStartTurn = 0;

    // Turn tracking
    private static int lastTurnNumber = 0;
    /**
     * Turn shown by TurnCounterRenderer. It only moves forward, and lastTurnNumber is set equal to
     * it each time it advances; Roost records lastTurnNumber, which stays 0 until the first turn
     * message.
     */
    private static int currentTurnNumber = 0;

    // Active Pokemon tracking (for side detection)
    private static String currentActivePlayerPokemon = null;
    /**
     * Both active-Pokemon fields hold the species id from the latest switch on that side and are
     * overwritten on every switch, so only the most recent switch-in per side is kept.
     */
    private static String currentActiveOpponentPokemon = null;

    /**
     * Holds lowercase species ids and lowercase full texts of Pokemon seen switching in for the
     * local player. A player switch also takes the species id out of opponentPokemon, and Roost
     * side detection consults this set.
     */
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    /**
     * The opponent counterpart of localPlayerPokemon, holding lowercase species ids and lowercase
     * full texts from opponent switches.
     */
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();

    /**
     * Maps the lowercase full text of a Pokemon, as rendered in messages, to 'player' or
     * 'opponent'. Switch messages fill it; the fainted, Meloetta and Roost code look text up here
     * first and use other rules on a miss.
     */
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

    /**
     * When true, the handler logs every key mentioning mega, forme, transform, switch, sendout or
     * sent, and does so before the cobblemon.battle filter, so keys from other namespaces are
     * logged as well.
     */
    private static boolean translationKeyDebugLogging = false;

    /**
     * Handles one translatable chat message. A null key returns at once; otherwise the key goes to
     * BattleLogger and the terastallization check, then keys with fewer than three segments or
     * outside cobblemon.battle stop. Switch keys update side tracking before the third segment
     * picks a case, so 'cobblemon.battle.boost.atk' splits into four parts and lands in the boost
     * case. Results land in the static fields or helper calls.
     */
    private static void processTranslatableMessage(TranslatableContents msg) {
        // Everything is wrapped in one try/catch so no exception escapes this handler.
        try {
            String key = msg.getKey();
            if (key == null)
                return;

            Object[] args = msg.getArgs();
            // Splitting on a literal dot, 'cobblemon.battle.weather.raindance.start' gives five
            // parts, so the weather case reads the id from parts[3] and the action from parts[4].
            String[] parts = key.split("\\.");

            // Runs before any filtering, so every translatable key, battle or not, reaches
            // BattleLogger.
            BattleLogger.onBattleTranslationKey(key, args);

            // This check runs ahead of the namespace filter below, so a key isTerastallizationKey
            // accepts is applied whatever its namespace.
            if (isTerastallizationKey(key)) {
                CobblemonBattleInfoClient.debug(
                        "[BattleMessageSubscriber] TERA key hook: {} (args: {})",
                        key,
                        args == null ? 0 : args.length);

                tryApplyTerastallizationFromArgs(parts, args);
            }

            if (key.contains("switch")) {
                CobblemonBattleInfoClient.debug(
                        "[processTranslatableMessage] SWITCH KEY: {} args={}",
                        key,
                        msg.getArgs() == null ? 0 : msg.getArgs().length);
            }

            // MEGA DEBUG - detect all mega/forme change keys
            if (translationKeyDebugLogging) {
                // The inner try with its empty catch keeps a failure in this optional logging from
                // reaching the outer catch, which would skip all handling of the message.
                try {
                    if (key.contains("mega") || key.contains("forme") || key.contains("transform")) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] MEGA DEBUG - Key: {} args: {}",
                                key, msg.getArgs() == null ? 0 : msg.getArgs().length);
                    }

                    // SWITCH DEBUG - detect all switch-related keys
                    if (key.contains("switch") || key.contains("sendout") || key.contains("sent")) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SWITCH DEBUG - Key: {} args: {}", key,
                                msg.getArgs() == null ? 0 : msg.getArgs().length);
                        if (msg.getArgs() != null) {
                            for (int i = 0; i < msg.getArgs().length; i++) {
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i,
                                        safeExtractPlainText(msg.getArgs()[i]));
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            // At least three segments are needed because parts[2] picks the case below; a key such
            // as 'cobblemon.battle' alone ends here.
            if (parts.length < 3)
                return;

            // Only handle battle messages here
            if (!"cobblemon".equals(parts[0]) || !"battle".equals(parts[1]))
                return;

            // Debug switch-related keys
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Battle TK: {} (args: {})", key,
                    args == null ? 0 : args.length);

            // Debug print for switch-like lines
            if (key.contains("switch") ||
                    key.contains("withdraw") ||
                    key.contains("recall") ||
                    key.contains("return") ||
                    key.contains("sendout")) {

                CobblemonBattleInfoClient.debug(
                        "[BattleMessageSubscriber] SWITCH KEY: {} (args: {})",
                        key,
                        args == null ? 0 : args.length);

                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        CobblemonBattleInfoClient.debug(
                                "[BattleMessageSubscriber]   arg[{}]: {}",
                                i,
                                safeExtractPlainText(args[i]));
                    }
                }
            }

            // debug print for focus energy / crit
            if (key.contains("focus") || key.contains("pump") || key.contains("critical") || key.contains("crit")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FOCUS/CRIT KEY DETECTED: {} (args: {})", key,
                        args == null ? 0 : args.length);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i,
                                safeExtractPlainText(args[i]));
                    }
                }
            }

            // Debug grounding moves
            if (key.contains("smack") || key.contains("ground") || key.contains("fell") || key.contains("gravity")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] GROUNDING KEY DETECTED: {}", key);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i,
                                safeExtractPlainText(args[i]));
                    }
                }
            }

            // debug logging for type-changing keys
            if (key.contains("burn") || key.contains("type") || key.contains("transform") || key.contains("shock")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TYPE/BURN DEBUG - Key: {} (args: {})", key,
                        args == null ? 0 : args.length);

                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        CobblemonBattleInfoClient.debug(
                                "[BattleMessageSubscriber]   arg[{}]: {}",
                                i,
                                safeExtractPlainText(args[i]));
                    }
                }
            }

            // SIDE TRACKING: Extract owner from switch messages and separate by owner
            if (key.contains("switch.self") && args != null && args.length >= 1) {
                // "cobblemon.battle.switch.self": arg[0] is plain Pokemon name
                String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                // fullText is the whole rendered text of arg 0, which can include an owner prefix,
                // while speciesId is only the species; both are recorded because later lookups use
                // either form.
                String fullText = safeExtractPlainText(args[0]);
                String ownerFromSwitch = null;
                // The owner is known only when arg 0 is itself a translatable with key
                // cobblemon.battle.owned_pokemon; its first argument is the owner text that
                // determineSideFromTrainerName classifies.
                if (args[0] instanceof Component c
                        && c.getContents() instanceof TranslatableContents tc) {

                    CobblemonBattleInfoClient.debug(
                            "[SIDE_TRACK] switch.self translation key: '{}', args: {}",
                            tc.getKey(),
                            tc.getArgs().length);

                    // Check if this is a translatable with owner_pokemon format
                    if (tc.getKey().equals("cobblemon.battle.owned_pokemon")
                            && tc.getArgs().length >= 1) {
                        ownerFromSwitch = safeExtractPlainText(tc.getArgs()[0]);
                    }
                }

                // Without a species id nothing from this switch is recorded, not even the
                // text-to-side mapping.
                if (speciesId != null) {
                    // Try to determine side, but don't crash if we can't
                    String switchSide = (ownerFromSwitch == null)
                            ? "player" // fallback for UNKNOWN side
                            : determineSideFromTrainerName(ownerFromSwitch);

                    // If still null, fall back to player side
                    if (switchSide == null) {
                        // Both a missing owner and an owner determineSideFromTrainerName cannot
                        // place resolve to 'player', so this branch always ends with a side.
                        switchSide = "player";
                    }

                    // Only add owner-prefixed text to ownerTextToSide (never bare Pokemon name)
                    if (fullText != null && ownerFromSwitch != null) {
                        // Lowercased with Locale.ROOT, the same way every lookup into
                        // ownerTextToSide lowercases its text, so the match ignores case.
                        String lowerFullText = fullText.toLowerCase(Locale.ROOT);
                        ownerTextToSide.put(lowerFullText, switchSide);
                        CobblemonBattleInfoClient.debug(
                                "[SIDE_TRACK] Mapped {} from switch with owner: '{}'",
                                switchSide.toUpperCase(Locale.ROOT),
                                lowerFullText);
                    } else {
                        CobblemonBattleInfoClient.debug(
                                "[SIDE_TRACK] Skipped mapping bare Pokemon name: '{}' (no owner info)",
                                fullText);
                    }

                    // A player switch adds the species id and full text to localPlayerPokemon and
                    // removes the species id from opponentPokemon, so a species first seen as the
                    // opponent's moves across once the player sends it out.
                    if ("player".equals(switchSide)) {
                        localPlayerPokemon.add(speciesId.toLowerCase(Locale.ROOT));
                        opponentPokemon.remove(speciesId.toLowerCase(Locale.ROOT));

                        if (fullText != null)
                            localPlayerPokemon.add(fullText.toLowerCase(Locale.ROOT));
                        CobblemonBattleInfoClient
                                .debug("[SIDE_TRACK] Added to localPlayerPokemon: '{}', '{}'", speciesId, fullText);

                        currentActivePlayerPokemon = speciesId;
                        CobblemonBattleInfoClient
                                .debug("[SIDE_TRACK] Player active Pokemon set to: '{}'", speciesId);
                    } else {
                        // Opponent switches add to opponentPokemon and also register the species
                        // through BattleMessageColorizer.registerOpponentPokemon.
                        opponentPokemon.add(speciesId.toLowerCase(Locale.ROOT));
                        if (fullText != null)
                            opponentPokemon.add(fullText.toLowerCase(Locale.ROOT));

                        BattleMessageColorizer.registerOpponentPokemon(speciesId);

                        CobblemonBattleInfoClient
                                .debug("[SIDE_TRACK] Added to opponentPokemon: '{}', '{}'", speciesId, fullText);

                        currentActiveOpponentPokemon = speciesId;
                        CobblemonBattleInfoClient
                                .debug("[SIDE_TRACK] Opponent active Pokemon set to: '{}'", speciesId);
                    }

                    // Baton Pass: Transfer stats from previous Pokemon to this one
                    Map<String, Integer> batonStats = pendingBatonPassStats.remove(switchSide);
                    // putAll merges into any stages the incoming Pokemon already has, the passed
                    // value winning per stat: passed {atk=2} onto existing {atk=-1, spe=1} gives
                    // {atk=2, spe=1}. An empty pending map from a boost-less Baton Pass was still
                    // removed above but transfers nothing.
                    if (batonStats != null && !batonStats.isEmpty()) {
                        String newStatKey = makeSidedKey(switchSide, speciesId);
                        Map<String, Integer> newStats = statStages.computeIfAbsent(newStatKey,
                                k -> new ConcurrentHashMap<>());
                        newStats.putAll(batonStats);
                        CobblemonBattleInfoClient.debug(
                                "[BattleMessageSubscriber] Baton Pass: Transferred stats to {}'s {}: {}",
                                switchSide, speciesId, batonStats);
                    }
                }
            }

            // ============================================================
            // SIDE TRACKING FOR SWITCH.OTHER (Opponent/Partner switches)
            // ============================================================
            else if (key.contains("switch.other") && args != null && args.length >= 2) {
                // "cobblemon.battle.switch.other": arg[0] trainer, arg[1] plain Pokemon name
                String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1); // Comes from arg[1], NOT "other"
                // For switch.other the Pokemon is arg 1 and the trainer is arg 0, the reverse of
                // switch.self, where the Pokemon is arg 0.
                String fullText = safeExtractPlainText(args[1]);
                String trainerName = safeExtractPlainText(args[0]);

                CobblemonBattleInfoClient.debug("[SIDE_TRACK] switch.other args[0]='{}', args[1]='{}'",
                        trainerName, fullText);

                if (speciesId != null) {
                    String switchSide = determineSideFromTrainerName(trainerName);

                    // If it's not explicitly the player, it's the opponent (partner)
                    if (switchSide == null) {
                        // Any trainer determineSideFromTrainerName cannot place counts as the
                        // opponent, the opposite of the switch.self fallback.
                        switchSide = "opponent";
                    }

                    // Track owner mapping for this Pokemon
                    if (fullText != null) {
                        String lowerFullText = fullText.toLowerCase(Locale.ROOT);
                        // Here the full text is mapped whether or not it carries an owner prefix,
                        // whereas the switch.self branch maps text only when an owner was found.
                        ownerTextToSide.put(lowerFullText, switchSide);
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Mapped {} from switch (direct): '{}'",
                                switchSide.toUpperCase(Locale.ROOT), lowerFullText);
                    }

                    if ("player".equals(switchSide)) {
                        localPlayerPokemon.add(speciesId.toLowerCase(Locale.ROOT));
                        opponentPokemon.remove(speciesId.toLowerCase(Locale.ROOT));

                        if (fullText != null)
                            localPlayerPokemon.add(fullText.toLowerCase(Locale.ROOT));
                        CobblemonBattleInfoClient
                                .debug("[SIDE_TRACK] Added to localPlayerPokemon: '{}', '{}'", speciesId, fullText);

                        currentActivePlayerPokemon = speciesId;
                        CobblemonBattleInfoClient
                                .debug("[SIDE_TRACK] Player active Pokemon set to: '{}'", speciesId);
                    } else {
                        opponentPokemon.add(speciesId.toLowerCase(Locale.ROOT));
                        if (fullText != null)
                            opponentPokemon.add(fullText.toLowerCase(Locale.ROOT));

                        BattleMessageColorizer.registerOpponentPokemon(speciesId);

                        CobblemonBattleInfoClient
                                .debug("[SIDE_TRACK] Added to opponentPokemon: '{}', '{}'", speciesId, fullText);

                        currentActiveOpponentPokemon = speciesId;
                        CobblemonBattleInfoClient
                                .debug("[SIDE_TRACK] Opponent active Pokemon set to: '{}'", speciesId);
                    }

                    // Baton Pass: Transfer stats from previous Pokemon to this one
                    Map<String, Integer> batonStats = pendingBatonPassStats.remove(switchSide);
                    // Same Baton Pass hand-over as the switch.self branch, using the side worked
                    // out from the trainer in arg 0.
                    if (batonStats != null && !batonStats.isEmpty()) {
                        String newStatKey = makeSidedKey(switchSide, speciesId);
                        Map<String, Integer> newStats = statStages.computeIfAbsent(newStatKey,
                                k -> new ConcurrentHashMap<>());
                        newStats.putAll(batonStats);
                        CobblemonBattleInfoClient.debug(
                                "[BattleMessageSubscriber] Baton Pass: Transferred stats to {}'s {}: {}",
                                switchSide, speciesId, batonStats);
                    }
                }
            }

            // parts[2] picks the handler. Switch keys also arrive here, so
            // 'cobblemon.battle.switch.self' is handled both by the side tracking above and by the
            // switch case below, in that order.
            switch (parts[2]) {

                // ---------- Switch / sendout / forced switch ----------
                case "switch_in":
                case "sendout":
                case "switch":
                    // By the time this runs, the side tracking above has already updated ownership
                    // and the active Pokemon for this switch.
                    tryApplySwitchInFromArgs(parts, args);

                    // When we see switch from the "self" perspective, mark as player's action
                    if (key.contains("switch.self") && args != null && args.length >= 1) {
                        BattleMessageColorizer.registerPlayerSwitchAction();
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered player switch action");
                    }
                    break;

                case "withdraw":
                case "recall":
                case "return":
                    // Withdraw, recall and return share one helper; no ownership sets or
                    // active-Pokemon fields are touched for them.
                    tryApplySwitchOutFromArgs(parts, args);
                    break;

                case "dragged_out":
                    // The full key is passed along with parts and args, unlike the other switch
                    // helpers.
                    tryApplyForcedSwitchFromArgs(parts, args, key);
                    break;

                // ---------- Ability popups (record revealed abilities) ----------
                case "ability": {
                    // The popup helper runs first; the recording below reads the same args whether
                    // or not the helper used them.
                    tryApplyAbilityPopupFromArgs(parts, args);

                    // Record revealed abilities from messages
                    // Format: arg[0] = owner, arg[1] = ability name (translatable key)
                    if (args != null && args.length >= 2) {
                        String localizedAbilityName = safeExtractPlainText(args[1]);
                        String abilityId = null;

                        // Extract ability ID from translation key: "cobblemon.ability.keenEye" ->
                        // "keenEye"
                        if (args[1] instanceof Component c
                                && c.getContents() instanceof TranslatableContents tc) {
                            String abilityKey = tc.getKey();
                            if (abilityKey != null && abilityKey.startsWith("cobblemon.ability.")) {
                                String[] abilityParts = abilityKey.split("\\.");
                                if (abilityParts.length >= 3) {
                                    abilityId = abilityParts[2];
                                }
                            }
                        }

                        // Fallback: derive ID from localized name
                        if (abilityId == null && localizedAbilityName != null) {
                            // Fallback when arg 1 is not a cobblemon.ability translatable: 'Keen
                            // Eye' becomes 'keeneye' by lowercasing and dropping everything
                            // outside a-z and 0-9, so it can differ in case from an id taken from
                            // a key.
                            abilityId = localizedAbilityName.toLowerCase(java.util.Locale.ROOT)
                                    .replaceAll("[^a-z0-9]", "");
                            CobblemonBattleInfoClient.debug(
                                    "[BattleMessageSubscriber] Derived ability ID from name: '{}' -> '{}'",
                                    localizedAbilityName, abilityId);
                        }

                        // Register metadata for colorization
                        if (localizedAbilityName != null && abilityId != null) {
                            // Colour metadata is registered for either side; only the recording
                            // further down is limited to the opponent.
                            BattleMessageColorizer.registerAbilityMetadata(localizedAbilityName, abilityId);
                            CobblemonBattleInfoClient.debug(
                                    "[BattleMessageSubscriber] Registered ability: '{}' (id: '{}')",
                                    localizedAbilityName, abilityId);
                        }

                        // Extract owner and species from arg[0]
                        RevealedPokemonContext abilityPokemon = resolveRevealedPokemonContext(args, 0);
                        String pokemonSpecies = abilityPokemon.speciesId();
                        String abilitySide = abilityPokemon.side();

                        CobblemonBattleInfoClient.debug(
                                "[BattleMessageSubscriber] Recording ability - Pokemon: '{}', Side: '{}', AbilityId: '{}', Display: '{}'",
                                pokemonSpecies, abilitySide, abilityId, localizedAbilityName);

                        // Store revealed ability info if we have all the data
                        if ("opponent".equals(abilitySide) && pokemonSpecies != null && abilityId != null
                                && localizedAbilityName != null) {
                            // Only opponent reveals are stored, and only when side, species,
                            // ability id and display name are all known; player abilities and
                            // partly resolved lines are logged and dropped.
                            RevealedBattleInfo.recordAbility(abilitySide, pokemonSpecies, abilityId,
                                    localizedAbilityName);
                            CobblemonBattleInfoClient.debug(
                                    "[BattleMessageSubscriber] SUCCESS - Recorded ability for opponent: {} = {}",
                                    pokemonSpecies, localizedAbilityName);
                        } else {
                            CobblemonBattleInfoClient.debug(
                                    "[BattleMessageSubscriber] SKIPPED recording - side='{}', species='{}', abilityId='{}', display='{}'",
                                    abilitySide, pokemonSpecies, abilityId, localizedAbilityName);
                        }
                    }
                    break;
                }

                // ---------- Terastallization ----------
                case "terastallize": {
                    // Logs each argument, with its rendered string and, for translatables, its
                    // key, before the terastallization is applied.
                    CobblemonBattleInfoClient.debug(
                            "[BattleMessageSubscriber] TERA KEY RECEIVED: {} args={}",
                            String.join(".", parts),
                            args != null ? args.length : 0);

                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            String argStr = "null";

                            if (arg instanceof Component c) {
                                argStr = "Component{getString='" + c.getString() + "'";
                                if (c.getContents() instanceof TranslatableContents tc) {
                                    argStr += ", key='" + tc.getKey() + "'";
                                }
                                argStr += "}";
                            } else if (arg != null) {
                                argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
                            }

                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TERA args[{}] = {}", i, argStr);
                        }
                    }

                    tryApplyTerastallizationFromArgs(parts, args);
                    break;
                }

                // ---------- Mega Evolution / Forme Change ----------
                // Handles both explicit "mega" keys and "formechange" keys that indicate mega
                // forme changes
                case "mega": {
                    // Same argument dump as the terastallize case, followed by
                    // tryApplyMegaEvolutionFromArgs without a form hint.
                    CobblemonBattleInfoClient.debug(
                            "[BattleMessageSubscriber] MEGA KEY RECEIVED: {} args={}",
                            String.join(".", parts),
                            args != null ? args.length : 0);

                    // Debug: log all arguments
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            String argStr = "null";

                            if (arg instanceof Component c) {
                                argStr = "Component{getString='" + c.getString() + "'";
                                if (c.getContents() instanceof TranslatableContents tc) {
                                    argStr += ", key='" + tc.getKey() + "'";
                                }
                                argStr += "}";
                            } else if (arg != null) {
                                argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
                            }

                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] MEGA args[{}] = {}", i, argStr);
                        }
                    }
                    tryApplyMegaEvolutionFromArgs(parts, args);
                    break;
                }

                case "formechange": {
                    // Debug: log all arguments for mega forme change
                    CobblemonBattleInfoClient.debug(
                            "[BattleMessageSubscriber] FORMECHANGE KEY: {} args={}",
                            String.join(".", parts),
                            args != null ? args.length : 0);

                    // Check if this is a Pokemon that has a forme change but NOT a mega
                    boolean isNonMegaFormChange = false;
                    String formeChangePokemon = null;

                    if (args != null && args.length >= 1) {
                        // The Pokemon is looked for in arg 0 and, when that yields no species, in
                        // arg 1.
                        formeChangePokemon = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                        if (formeChangePokemon == null && args.length >= 2) {
                            formeChangePokemon = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
                        }

                        // These are substring tests, so any species id containing one of these
                        // names, form suffix included, counts as a non-mega change and skips mega
                        // handling entirely.
                        if (formeChangePokemon != null) {
                            // Pokemon with non-mega form changes
                            isNonMegaFormChange = formeChangePokemon.contains("meloetta") ||
                                    formeChangePokemon.contains("darmanitan") ||
                                    formeChangePokemon.contains("aegislash") ||
                                    formeChangePokemon.contains("wishiwashi") ||
                                    formeChangePokemon.contains("minior") ||
                                    formeChangePokemon.contains("mimikyu") ||
                                    formeChangePokemon.contains("morpeko") ||
                                    formeChangePokemon.contains("eiscue") ||
                                    formeChangePokemon.contains("zygarde") ||
                                    formeChangePokemon.contains("castform") ||
                                    formeChangePokemon.contains("cherrim");
                        }
                    }

                    // Non-mega changes end the case here; of these, only Meloetta has its form
                    // stored, the rest are only logged.
                    if (isNonMegaFormChange) {
                        CobblemonBattleInfoClient.debug(
                                "[BattleMessageSubscriber] FORMECHANGE: Skipping non-mega form change for {}",
                                formeChangePokemon);

                        // Handle specific form changes that affect move color
                        if (formeChangePokemon.contains("meloetta")) {
                            // Get side info
                            String pokemonFull = safeExtractPlainText(args[0]);
                            // Side lookup goes through ownerTextToSide first, then any text
                            // containing "'s " counts as 'player' and any other text as
                            // 'opponent'. The side stays null only when arg 0 yields no text, and
                            // then the unsided key 'meloetta' is used.
                            String side = (pokemonFull != null)
                                    ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT))
                                    : null;
                            if (side == null && pokemonFull != null) {
                                side = (pokemonFull.contains("'s ")) ? "player" : "opponent";
                            }
                            String storageKey = (side != null) ? makeSidedKey(side, "meloetta") : "meloetta";

                            // Check which form (Aria vs Pirouette) from the forme name in args
                            String formArg = (args.length >= 2 && args[1] != null) ? args[1].toString().toLowerCase()
                                    .trim() : "";

                            // The form is read from arg 1's toString(), lowercased and trimmed; a
                            // value containing neither 'pirouette' nor 'aria' leaves the stored
                            // form unchanged.
                            if (formArg.contains("pirouette")) {
                                meloettaForm.put(storageKey, "pirouette");
                                CobblemonBattleInfoClient.debug(
                                        "[BattleMessageSubscriber] Meloetta changed to Pirouette form [key: {}]",
                                        storageKey);
                            } else if (formArg.contains("aria")) {
                                meloettaForm.put(storageKey, "aria");
                                CobblemonBattleInfoClient.debug(
                                        "[BattleMessageSubscriber] Meloetta changed to Aria form [key: {}]",
                                        storageKey);
                            }
                        }
                        break;
                    }

                    // Debug: log all arguments
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            String argStr = "null";

                            if (arg instanceof Component c) {
                                argStr = "Component{getString='" + c.getString() + "'";
                                if (c.getContents() instanceof TranslatableContents tc) {
                                    argStr += ", key='" + tc.getKey() + "'";
                                }
                                argStr += "}";
                            } else if (arg != null) {
                                argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
                            }

                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FORMECHANGE args[{}] = {}",
                                    i, argStr);
                        }
                    }

                    // Try to detect the intended form ("x" or "y") from arg[1]
                    String megaForm = null;
                    // Only an arg 1 whose trimmed, lowercased toString() is exactly 'x' or 'y'
                    // yields a form; anything else leaves megaForm null, and null is passed on as
                    // is.
                    if (args != null && args.length >= 2 && args[1] != null) {
                        String formArg = args[1].toString().toLowerCase().trim();
                        // Check for explicit mega forme indicators
                        if (formArg.equals("x")) {
                            megaForm = "x";
                        } else if (formArg.equals("y")) {
                            megaForm = "y";
                        }
                    }

                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FORMECHANGE detected form from args[1]: {}", megaForm);
                    tryApplyMegaEvolutionFromArgsWithForm(parts, args, megaForm);
                    break;
                }

                // ---------- Fainted Pokemon (clean up mappings) ----------
                case "fainted": {
                    // The side is looked up by lowercase full text, then by the species id itself;
                    // with no full text the side stays null and only the bare keys are cleared.
                    if (args != null && args.length >= 1) {
                        String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                        String pokemonFull = safeExtractPlainText(args[0]);

                        // Get side from ownerTextToSide mapping
                        String side = null;
                        if (pokemonFull != null) {
                            side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
                            if (side == null && speciesId != null) {
                                // Try bare Pokemon name as fallback
                                side = ownerTextToSide.get(speciesId);
                            }
                        }

                        if (speciesId != null && !speciesId.isBlank()) {
                            // Remove from sided mega storage if we have side info
                            String sidedKey = (side != null) ? makeSidedKey(side, speciesId) : null;
                            boolean removed = false;
                            // With a side, the sided mega and stat entries are removed; the bare
                            // mega entry goes only when no sided mega entry was removed, while the
                            // bare stat entry is removed every time, clearing stages stored when
                            // no side was known.
                            if (sidedKey != null) {
                                removed = megaEvolved.remove(sidedKey) != null;
                                statStages.remove(sidedKey);
                            }
                            // Also try bare key
                            if (!removed) {
                                megaEvolved.remove(speciesId);
                            }
                            statStages.remove(speciesId);
                            CobblemonBattleInfoClient.debug(
                                    "[BattleMessageSubscriber] Fainted: Cleared status for '{}' (side: {})",
                                    speciesId, side);
                        }
                    }
                    break;
                }

                // ---------- Turn tracking ----------
                case "turn": {
                    // 0 means no number was read; a missing or non-numeric fourth segment, or a
                    // value of 0 or less, leads to the fallback below.
                    int newTurn = 0;

                    // Try to read turn number from key (cobblemon.battle.turn.<n>)
                    if (parts.length >= 4) {
                        try {
                            newTurn = Integer.parseInt(parts[3]);
                        } catch (NumberFormatException ignored) {
                        }
                    }

                    // If Cobblemon didn't provide a number, fall back to incrementing
                    if (newTurn <= 0) {
                        // The fallback counts on from the current turn: with currentTurnNumber 4
                        // and the key 'cobblemon.battle.turn' the new turn is 5, and with 0 it is
                        // 1.
                        newTurn = Math.max(currentTurnNumber + 1, 1);
                    }

                    // Only advance forward; ignore any out-of-order resends like 2 after 8
                    if (newTurn > lastTurnNumber) {
                        // With lastTurnNumber 8, a resent turn 2 changes nothing here, while turn
                        // 9 updates both counters and the renderer.
                        currentTurnNumber = newTurn;

                        // Update the on-screen turn display
                        TurnCounterRenderer.setTurn(currentTurnNumber);

                        lastTurnNumber = currentTurnNumber;
                    }

                    // Per-turn effect updates
                    decrementScreenTurns("player");
                    decrementScreenTurns("opponent");
                    decrementHazardTurnsIfAny();
                    decrementTailwindTurns("player"); // decrement Tailwind turns for player
                    decrementTailwindTurns("opponent"); // decrement Tailwind turns for opponent
                    decrementWeatherTurnsIfActive(); // decrement weather turns
                    decrementTerrainTurnsIfActive(); // decrement terrain turns
                    decrementRoomTurnsIfActive(); // decrement room turns
                    decrementPerishSongTurnsIfActive(); // decrement Perish Song turns
                    decrementGravityTurns(); // decrement Gravity turns
                    decrementEmbargoTurns(); // decrement Embargo turns
                    decrementHealBlockTurns(); // decrement Heal Block turns
                    break;
                }

                // ---------- Weather effects (with metadata) ----------
                case "weather":
                    // Expects 'cobblemon.battle.weather.<id>.<action>'; shorter weather keys are
                    // ignored entirely.
                    if (parts.length >= 5) {
                        String weatherId = parts[3];
                        String action = parts[4]; // "start", "end", or "upkeep"

                        if ("start".equals(action)) {
                            setWeatherFromId(weatherId);

                            // Register weather metadata if we have a message
                            if (args != null && args.length > 0) {
                                // Colour metadata is only registered when the start message
                                // carries at least one argument.
                                BattleMessageColorizer.registerWeatherMetadata(weatherId);
                            }
                        } else if ("end".equals(action)) {
                            // Ending weather resets its turns and start turn but leaves
                            // hasWeatherRock as it was.
                            currentWeather = "";
                            weatherTurns = 0;
                            weatherStartTurn = 0;
                        } else if ("upkeep".equals(action)) {
                            // Weather upkeep - if weatherTurns is 0, this might be Weather Rock extending
                            if (weatherTurns == 0 && !hasWeatherRock) {
                                // An upkeep at 0 turns is treated as an extension: weatherTurns
                                // becomes 3 and hasWeatherRock turns true so this happens once. If
                                // no weather was recorded yet, the id from the key is applied and
                                // weatherTurns is set to 3 again after setWeatherFromId, so 3 is
                                // what remains whatever that call set.
                                hasWeatherRock = true;
                                weatherTurns = 3;
                                if (currentWeather.isEmpty()) {
                                    setWeatherFromId(weatherId);
                                    weatherTurns = 3;
                                }
                            }
                        }
                    }
                    break;

                case "fieldstart":
                    if (parts.length >= 4) {
                        String effect = parts[3];

                        // Any fieldstart whose effect id contains 'terrain' is handled as terrain;
                        // every other field effect goes to the room helper.
                        if (effect.contains("terrain")) {
                            setTerrainFromId(effect);
                        } else {
                            // Room effects
                            setRoomFromId(effect);
                        }
                    }
                    break;

                case "fieldactivate":
                    if (parts.length >= 4)
                        activateFieldEffectFromId(parts[3]);
                    break;

                case "fieldend":
                    if (parts.length >= 4) {
                        String effect = parts[3];

                        // Same split as fieldstart: terrain ids reset all three terrain fields,
                        // any other id goes to clearRoomFromId.
                        if (effect.contains("terrain")) {
                            currentTerrain = "";
                            terrainTurns = 0;
                            terrainStartTurn = 0;
                        } else {
                            // Room effects
                            clearRoomFromId(effect);
                        }
                    }
                    break;

                // ---------- Screens / side effects / hazards ----------
                case "sidestart":
                    if (parts.length >= 5) {
                        // Needs five segments with the effect id in parts[4]. The side effect is
                        // tried first, and only an id that applySideEffectFromId reports as not
                        // handled is tried as a hazard.
                        String side = determineSideFromPartsOrArgs(parts, args);
                        String effectId = parts[4];

                        if (!applySideEffectFromId(side, effectId))
                            applyHazardFromId(side, effectId);
                    }
                    break;

                case "sideend":
                    if (parts.length >= 5) {
                        String side = determineSideFromPartsOrArgs(parts, args);
                        String effectId = parts[4];

                        // Removal mirrors the start: removeSideEffectFromId first, and when it
                        // reports false the hazard is removed by the display name from
                        // hazardDisplayName.
                        if (!removeSideEffectFromId(side, effectId)) {
                            removeHazard(side, hazardDisplayName(effectId));
                        }
                    }
                    break;

                // ---------- Stat boosts/unboosts ----------
                case "boost":
                case "unboost":

                    CobblemonBattleInfoClient
                            .debug("[BattleMessageSubscriber] ========== STAT BOOST/UNBOOST ==========");
                    CobblemonBattleInfoClient
                            .debug("[BattleMessageSubscriber] Key: {}, isBoost: {}", key, "boost".equals(parts[2]));
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Parts: {}", Arrays.toString(parts));
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Args count: {}",
                            args == null ? 0 : args.length);
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}] type: {}", i,
                                    arg == null ? "null" : arg.getClass().getName());
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}] value: {}", i,
                                    safeExtractPlainText(arg));
                            if (arg instanceof Component c
                                    && c.getContents() instanceof TranslatableContents tc) {
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}] translation key: {}", i,
                                        tc.getKey());
                            }
                        }
                    }
                    // parts[2] gives the direction, true for boost and false for unboost, and both
                    // go through the same helper.
                    tryApplyStatBoost(parts, args, "boost".equals(parts[2]));
                    break;

                case "setboost":
                    // Set boost command (abilities or items that set specific stat stages)
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== SETBOOST ==========");
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Key: {}", key);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Parts: {}", Arrays.toString(parts));
                    tryApplySetBoost(parts, args);
                    break;

                case "clearallboost":
                    // Clear all stat boosts for all Pokemon
                    CobblemonBattleInfoClient
                            .debug("[BattleMessageSubscriber] ========== CLEARALLBOOST (Haze) ==========");
                    // Clears every entry for both sides, sided and bare keys alike.
                    statStages.clear();
                    CobblemonBattleInfoClient
                            .debug("[BattleMessageSubscriber] Cleared all stat stages");
                    break;

                case "clearboost":
                    // Clear stat boosts for a specific Pokemon (Clear Smog)
                    CobblemonBattleInfoClient
                            .debug("[BattleMessageSubscriber] ========== CLEARBOOST ==========");
                    if (args != null && args.length >= 1) {
                        String pokemonFull = safeExtractPlainText(args[0]);
                        // The species comes from the args helper, falling back to the full text
                        // with its owner prefix stripped; stripOwnerPrefix runs again on the
                        // result so a prefixed name from either path is reduced.
                        String speciesId = safeExtractPokemonNameFromArgs(args, 0);
                        if (speciesId == null && pokemonFull != null) {
                            speciesId = stripOwnerPrefix(pokemonFull);
                        }
                        if (speciesId != null) {
                            String pokemon = stripOwnerPrefix(speciesId).toLowerCase(java.util.Locale.ROOT);
                            String side = determineSideFromFullText(pokemonFull, pokemon);
                            // When determineSideFromFullText finds no side the bare lowercase
                            // species is the key, so only an entry stored under that bare key is
                            // cleared.
                            String statKey = (side != null) ? makeSidedKey(side, pokemon) : pokemon;
                            statStages.remove(statKey);
                            CobblemonBattleInfoClient.debug(
                                    "[BattleMessageSubscriber] Cleared stat stages for {} (key: {})",
                                    pokemon, statKey);
                        }
                    }
                    break;

                case "copyboost":
                    // Psych Up: Copy stat changes from target to user
                    // Format: args[0] = user, args[1] = target
                    CobblemonBattleInfoClient.debug(
                            "[BattleMessageSubscriber] ========== COPYBOOST (Psych Up) ==========");
                    if (args != null && args.length >= 2) {
                        // Extract full text for side determination
                        String userFull = safeExtractPlainText(args[0]);
                        // Full text is kept for each of user and target because side detection
                        // works from it, while the stripped species builds the keys.
                        String targetFull = safeExtractPlainText(args[1]);

                        // Extract species for display and key construction
                        String userSpecies = safeExtractPokemonNameFromArgs(args, 0);
                        String targetSpecies = safeExtractPokemonNameFromArgs(args, 1);
                        if (userSpecies == null && userFull != null)
                            userSpecies = stripOwnerPrefix(userFull);
                        if (targetSpecies == null && targetFull != null)
                            targetSpecies = stripOwnerPrefix(targetFull);

                        if (userSpecies != null && targetSpecies != null) {
                            String userPokemon = stripOwnerPrefix(userSpecies).toLowerCase(java.util.Locale.ROOT);
                            String targetPokemon = stripOwnerPrefix(targetSpecies).toLowerCase(java.util.Locale.ROOT);

                            String userSide = determineSideFromFullText(userFull, userPokemon);
                            String targetSide = determineSideFromFullText(targetFull, targetPokemon);

                            // Keys are built as in clearboost, sided when a side is found and bare
                            // otherwise, separately for user and target.
                            String userKey = (userSide != null) ? makeSidedKey(userSide, userPokemon) : userPokemon;
                            String targetKey = (targetSide != null) ? makeSidedKey(targetSide, targetPokemon)
                                    : targetPokemon;

                            Map<String, Integer> targetStats = statStages.get(targetKey);
                            if (targetStats != null && !targetStats.isEmpty()) {
                                Map<String, Integer> userStats = statStages.computeIfAbsent(userKey,
                                        k -> new ConcurrentHashMap<>());
                                // The user's stages are replaced, not merged: target {atk=2}
                                // copied onto user {def=1} leaves the user with {atk=2}. When the
                                // target has no stages recorded, the user's entry is left as it
                                // was.
                                userStats.clear();
                                userStats.putAll(targetStats);
                                CobblemonBattleInfoClient.debug(
                                        "[BattleMessageSubscriber] Psych Up: Copied stats from {} to {} (targetKey: {}, userKey: {})",
                                        targetPokemon, userPokemon, targetKey, userKey);
                            } else {
                                CobblemonBattleInfoClient.debug(
                                        "[BattleMessageSubscriber] Psych Up: No stats to copy from {} (targetKey: {})",
                                        targetPokemon, targetKey);
                            }
                        }
                    }
                    break;

                case "swapboost":
                    // Stat stage swap (Heart Swap/Guard Swap/Power Swap)
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== SWAPBOOST ==========");
                    tryApplySwapBoost(parts, args);
                    break;

                case "invertboost":
                    // Topsy-Turvy: inverts stat stages (positive becomes negative and vice versa)
                    CobblemonBattleInfoClient
                            .debug("[BattleMessageSubscriber] ========== INVERTBOOST (Topsy-Turvy) ==========");
                    // Only args are passed; the key segments carry nothing more for this message.
                    tryApplyInvertBoost(args);
                    break;

                // ---------- Move usage (record revealed moves) ----------
                case "used_move":
                case "used_move_on": {
                    if (args != null && args.length >= 2) {
                        String localizedMoveName = safeExtractPlainText(args[1]);
                        // The whole move line is rendered in the client's language from the same
                        // key and args; Hidden Power colour overrides are keyed by this full text.
                        String localizedMoveLine = Component.translatable(key, args).getString();
                        RevealedPokemonContext moveUser = resolveRevealedPokemonContext(args, 0);
                        String userFull = moveUser.fullText();
                        String userSpecies = moveUser.speciesId();
                        String moveSide = moveUser.side();
                        String moveId = null;
                        String moveType = null;

                        // Store move metadata from translation key
                        if (args[1] instanceof Component c
                                && c.getContents() instanceof TranslatableContents tc) {
                            String moveKey = tc.getKey();
                            // The move id is the third key segment, lowercased, and the type is
                            // looked up from it; with a non-translatable arg 1 both stay null, so
                            // the move is neither coloured nor recorded.
                            if (moveKey != null && moveKey.startsWith("cobblemon.move.")) {
                                String[] moveParts = moveKey.split("\\.");
                                if (moveParts.length >= 3) {
                                    moveId = moveParts[2].toLowerCase(Locale.ROOT);
                                    moveType = getMoveTypeFromId(moveId);
                                }
                            }
                        }

                        // The attacker key and any earlier resolved type are only looked up for
                        // Hidden Power; for other moves both stay null.
                        boolean hiddenPowerMove = isHiddenPowerMoveId(moveId);
                        String hiddenPowerAttackerKey = hiddenPowerMove
                                ? buildHiddenPowerAttackerKey(moveSide, userFull, userSpecies)
                                : null;
                        String inferredHiddenPowerType = hiddenPowerAttackerKey == null
                                ? null
                                : hiddenPowerResolvedTypes.get(hiddenPowerAttackerKey);

                        // A move with a known type is registered for colouring. Hidden Power
                        // without a type has its name-keyed metadata removed, and when this
                        // attacker's type is already resolved an override is registered for the
                        // whole rendered line instead.
                        if (localizedMoveName != null && moveType != null) {
                            BattleMessageColorizer.registerMoveMetadata(localizedMoveName, moveType, moveId);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered move: '{}' -> '{}'",
                                    localizedMoveName, moveType);
                        } else if (localizedMoveName != null && hiddenPowerMove) {
                            BattleMessageColorizer.removeMoveMetadata(localizedMoveName);
                            if (inferredHiddenPowerType != null && localizedMoveLine != null && !localizedMoveLine.isBlank()) {
                                BattleMessageColorizer.registerMoveLineOverride(localizedMoveLine, localizedMoveName,
                                        inferredHiddenPowerType, moveId);
                                CobblemonBattleInfoClient.debug(
                                        "[BattleMessageSubscriber] Applied inferred Hidden Power type '{}' to '{}'.",
                                        inferredHiddenPowerType, localizedMoveLine);
                            } else {
                                CobblemonBattleInfoClient.debug(
                                        "[BattleMessageSubscriber] Hidden Power move '{}' is still unresolved on the client; leaving it uncolored until effectiveness inference narrows the subtype.",
                                        localizedMoveName);
                            }
                        } else {
                            CobblemonBattleInfoClient.debug(
                                    "[BattleMessageSubscriber] Could not register move: '{}' (moveId: '{}', moveType: '{}')",
                                    localizedMoveName, moveId, moveType);
                        }

                        // Hidden Power hands its details to trackHiddenPowerUsage; any other move
                        // drops the pending context, so a later effectiveness message cannot be
                        // tied to an earlier Hidden Power.
                        if (hiddenPowerMove) {
                            trackHiddenPowerUsage(
                                    hiddenPowerAttackerKey,
                                    localizedMoveName,
                                    localizedMoveLine,
                                    moveId,
                                    args,
                                    moveSide);
                        } else {
                            pendingHiddenPowerContext = null;
                        }

                        // The same pattern for swap moves: heartswap, powerswap and guardswap are
                        // tracked, and any other move clears the pending swap context.
                        if (moveId != null && ("heartswap".equals(moveId)
                                || "powerswap".equals(moveId)
                                || "guardswap".equals(moveId))) {
                            trackSwapBoostUsage(moveId, args);
                        } else {
                            pendingSwapBoostContext = null;
                        }

                        // Record revealed moves for opponents
                        if ("opponent".equals(moveSide) && userSpecies != null
                                && moveId != null && localizedMoveName != null) {
                            // Only opponent moves are recorded; moveType may still be null here
                            // when getMoveTypeFromId has no type for the id.
                            RevealedBattleInfo.recordMove(moveSide, userSpecies, moveId, localizedMoveName, moveType);
                        }

                        // Baton Pass: Save stats for transfer
                        if (moveId != null && "batonpass".equals(moveId.toLowerCase())) {
                            // Baton Pass needs a side from determineSideFromFullText; with none,
                            // nothing is saved and the next switch-in receives no stages. The
                            // saved map is a copy, so stage changes after this line do not reach
                            // it.
                            String batonSide = determineSideFromFullText(userFull, userSpecies);
                            if (batonSide != null && userSpecies != null) {
                                String statKey = makeSidedKey(batonSide, userSpecies);
                                Map<String, Integer> currentStats = statStages.get(statKey);
                                if (currentStats != null && !currentStats.isEmpty()) {
                                    pendingBatonPassStats.put(batonSide, new ConcurrentHashMap<>(currentStats));
                                    CobblemonBattleInfoClient.debug(
                                            "[BattleMessageSubscriber] Baton Pass: Saved stats for {} side: {}",
                                            batonSide, currentStats);
                                } else {
                                    // Store empty map to indicate Baton Pass was used
                                    pendingBatonPassStats.put(batonSide, new ConcurrentHashMap<>());
                                    CobblemonBattleInfoClient.debug(
                                            "[BattleMessageSubscriber] Baton Pass: No stats to pass for {} side",
                                            batonSide);
                                }
                            }
                        }

                        // Burn Up / Double Shock: Track type change
                        // After using Burn Up, the Pokemon loses Fire type
                        // After using Double Shock, the Pokemon loses Electric type
                        if (moveId != null) {
                            String moveIdLower = moveId.toLowerCase();
                            if ("burnup".equals(moveIdLower) || "doubleshock".equals(moveIdLower)) {
                                // The flags are written under a sided key, so same-species Pokemon
                                // on opposite sides are tracked apart; without a side nothing is
                                // recorded.
                                String burnSide = determineSideFromFullText(userFull, userSpecies);
                                if (burnSide != null && userSpecies != null) {
                                    String storageKey = makeSidedKey(burnSide, userSpecies);
                                    if ("burnup".equals(moveIdLower)) {
                                        burnedUp.put(storageKey, true);
                                        CobblemonBattleInfoClient.debug(
                                                "[BattleMessageSubscriber] {} used Burn Up - lost Fire type! (key: {}, side: {})",
                                                userSpecies, storageKey, burnSide);
                                    } else {
                                        doubleShocked.put(storageKey, true);
                                        CobblemonBattleInfoClient.debug(
                                                "[BattleMessageSubscriber] {} used Double Shock - lost Electric type! (key: {}, side: {})",
                                                userSpecies, storageKey, burnSide);
                                    }
                                    // Keyed by bare species, so this answers which side a given
                                    // species last used one of these moves from.
                                    lastBurnUpDoubleShockSide.put(userSpecies, burnSide);
                                }
                            }
                        }

                        // Check for Smack Down / Thousand Arrows - grounds the target
                        if (localizedMoveName != null && args.length >= 3) {
                            // The name fallback lowercases the localized name and removes spaces,
                            // so it only matches names that read as 'Smack Down' or 'Thousand
                            // Arrows'. The enclosing check needs a target in arg 2, so a
                            // two-argument used_move line never grounds through this branch.
                            String moveLower = localizedMoveName.toLowerCase().replace(" ", "");
                            boolean isGroundingMove = false;

                            // Check by moveId first (most reliable)
                            if (moveId != null) {
                                String moveIdLower = moveId.toLowerCase();
                                isGroundingMove = "smackdown".equals(moveIdLower) || "thousandarrows".equals(moveIdLower);
                            }

                            // Fallback: check by move name
                            if (!isGroundingMove) {
                                isGroundingMove = "smackdown".equals(moveLower) || "thousandarrows".equals(moveLower);
                            }

                            if (isGroundingMove) {
                                String targetName = safeExtractPokemonNameFromArgs(args, 2); // Target is at index 2
                                if (targetName != null && !targetName.isBlank()) {
                                    // Grounding is stored and cleared under the bare lowercase
                                    // name with its owner prefix stripped, not under a sided key.
                                    targetName = stripOwnerPrefix(targetName);
                                    String lowerName = targetName.toLowerCase();

                                    smackDownGrounded.put(lowerName, true);
                                    // When grounded, these effects are removed
                                    magnetRise.remove(lowerName);
                                    telekinesis.remove(lowerName);
                                    
                                    CobblemonBattleInfoClient.debug(
                                            "[BattleMessageSubscriber] {} was hit by {}! Now grounded. [from used_move_on]",
                                            targetName, localizedMoveName);
                                }
                            }
                        }
                    }
                    break;
                }

                // ---------- Generic volatile statuses + trackers ----------
                case "start":
                    CobblemonBattleInfoClient.debug(
                            "[BattleMessageSubscriber] START detected - Full key: {}, parts.length: {}, args.length: {}",
                            key, parts.length, args == null ? 0 : args.length);
                    if (parts.length >= 4) {
                        String effectId = parts[3];
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Effect ID: {}", effectId);
                    }
                    for (int i = 0; i < parts.length; i++) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   parts[{}]: {}",
                                i, parts[i]);
                    }

                    // Needs the effect id in parts[3] and the affected Pokemon in arg 0; otherwise
                    // a start message is only logged.
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3];

                        // Check for ability popups first (like Slow Start)
                        cobblemon_battle_extras$tryApplyAbilityPopupFromStartEffect(effectId, args);

                        // Extract status effect metadata for colorization
                        String localizedMessage = Component.translatable(key, args).getString();
                        // Only the six major status codes and confusion give a status type, and
                        // the match lowercases the effect id first, so 'BRN' and 'brn' both give
                        // 'burn'. Any other effect registers no status colour but still goes on to
                        // volatile tracking.
                        String statusType = null;

                        // Identify status type from effect ID
                        switch (effectId.toLowerCase()) {
                            case "brn":
                                statusType = "burn";
                                break;
                            case "psn":
                                statusType = "poison";
                                break;
                            case "tox":
                                statusType = "badly poisoned";
                                break;
                            case "par":
                                statusType = "paralysis";
                                break;
                            case "slp":
                                statusType = "sleep";
                                break;
                            case "frz":
                                statusType = "freeze";
                                break;
                            case "confusion":
                                statusType = "confusion";
                                break;
                        }

                        // Register status effect metadata if we identified one
                        if (statusType != null && localizedMessage != null) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, statusType);
                        }

                        // Focus Energy is tracked separately from other volatile statuses
                        if ("focusenergy".equals(effectId)) {
                            tryApplyFocusEnergy(args);
                            // This break leaves the outer switch, so Focus Energy is never also
                            // passed to tryApplyVolatileStatusFromArgs.
                            break;
                        }

                        // Every other start effect, status codes included, goes to volatile
                        // tracking with the effect id exactly as it appeared in the key.
                        tryApplyVolatileStatusFromArgs(effectId, args);
                    }
                    break;

                case "end":

                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3];
                        // End messages use the same segment layout as start messages, with the
                        // effect id in parts[3].
                        tryRemoveVolatileStatusFromArgs(effectId, args);
                    }
                    break;

                // ---------- Move message detection (grounding moves) ----------
                case "move":
                    // Format: cobblemon.battle.move.<moveName>
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        // Here the move comes from the key itself, lowercased, rather than from an
                        // argument.
                        String moveName = parts[3].toLowerCase();
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Move message detected: {}", moveName);

                        // Check for Smack Down / Thousand Arrows
                        if ("smackdown".equals(moveName) || "thousandarrows".equals(moveName)) {
                            // The target is args[1] when present, otherwise args[0]
                            String targetName = safeExtractPokemonNameFromArgs(args, args.length > 1 ? 1 : 0);

                            // With two or more args the target is arg 1, otherwise arg 0; a
                            // missing or blank name records nothing.
                            if (targetName != null && !targetName.isBlank()) {
                                targetName = stripOwnerPrefix(targetName);
                                String lowerName = targetName.toLowerCase();

                                smackDownGrounded.put(lowerName, true);
                                // When grounded, these effects are removed
                                magnetRise.remove(lowerName);
                                telekinesis.remove(lowerName);
                                
                                CobblemonBattleInfoClient.debug(
                                        "[BattleMessageSubscriber] {} was hit by {}! Now grounded. [from move message]",
                                        targetName, moveName);
                            }
                        }
                    }
                    break;

                // ---------- Singleturn message detection (Roost) ----------
                case "singleturn":
                    // Format: cobblemon.battle.singleturn.<effectName>
                    // args[0] is the Pokemon affected
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3].toLowerCase();
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Singleturn message detected: {} (turn: {})", effectId, lastTurnNumber);

                        if ("roost".equals(effectId)) {
                            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
                            if (pokemonName != null && !pokemonName.isBlank()) {
                                // Extract full text for side determination
                                String pokemonFull = safeExtractPlainText(args[0]);
                                // The owner prefix is stripped before lowercasing, so lowerName is
                                // the bare name used for the set lookup below.
                                pokemonName = stripOwnerPrefix(pokemonName);
                                String lowerName = pokemonName.toLowerCase();

                                // Get side
                                String side = (pokemonFull != null)
                                        ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT))
                                        : null;
                                // Side order is ownerTextToSide, then "'s " in the text means
                                // 'player', then membership of localPlayerPokemon, else
                                // 'opponent'. For example, a text without "'s " whose name a
                                // player switch added resolves to 'player'.
                                if (side == null && pokemonFull != null) {
                                    if (pokemonFull.contains("'s ")) {
                                        side = "player";
                                    } else if (localPlayerPokemon.contains(lowerName)) {
                                        side = "player";
                                    } else {
                                        side = "opponent";
                                    }
                                }

                                String storageKey = (side != null) ? makeSidedKey(side, lowerName) : lowerName;
                                // Stores the turn at which Roost was seen; before any turn message
                                // this is 0.
                                roosted.put(storageKey, lastTurnNumber);
                                CobblemonBattleInfoClient.debug(
                                        "[BattleMessageSubscriber] {} used Roost (loses Flying type for turn {}) [from singleturn args] (key: {}, side: {})",
                                        pokemonName, lastTurnNumber, storageKey, side);
                            }
                        }
                    }
                    break;

                // ---------- Activation message detection (grounding effects) ----------
                case "activate":
                    // Format: cobblemon.battle.activate.<effectName> <target>
                    // e.g., activate.smackdown or activate.gravity
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3].toLowerCase();
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Activate message detected: {}", effectId);

                        // Check for Smack Down / Gravity
                        if ("smackdown".equals(effectId) || "gravity".equals(effectId)) {
                            // The Pokemon being grounded is args[0]
                            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
                            // Smack Down and Gravity activations ground arg 0 the same way as the
                            // move messages, under its bare lowercase name.
                            if (pokemonName != null && !pokemonName.isBlank()) {
                                pokemonName = stripOwnerPrefix(pokemonName);
                                String lowerName = pokemonName.toLowerCase();

                                smackDownGrounded.put(lowerName, true);
                                // When grounded, these effects are removed
                                magnetRise.remove(lowerName);
                                telekinesis.remove(lowerName);
                                
                                CobblemonBattleInfoClient.debug(
                                        "[BattleMessageSubscriber] {} grounded by {}! [from activate message]",
                                        pokemonName, effectId);
                            }
                        }

                        // Infestation is tracked as a volatile status
                        if ("infestation".equals(effectId)) {
                            // Infestation arrives as an activate message rather than a start
                            // message, so it is routed to volatile tracking from here.
                            tryApplyVolatileStatusFromArgs("infestation", args);
                        }
                    }
                    break;

                // ---------- Held Item Tracking ----------
                case "item":
                case "enditem":
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        // The item id is the fourth key segment, lowercased; 'enditem' in parts[2]
                        // is what sends the held item to markHeldItemConsumed below.
                        String itemId = parts[3].toLowerCase();
                        boolean isEndItem = "enditem".equals(parts[2]);

                        CobblemonBattleInfoClient.debug(
                                "[BattleMessageSubscriber] Item message detected: {} (parts[2]: {}, isEndItem: {})",
                                itemId, parts[2], isEndItem);

                        RevealedPokemonContext itemPokemon = resolveRevealedPokemonContext(args, 0);
                        String pokemonSpecies = itemPokemon.speciesId();
                        String itemSide = itemPokemon.side();
                        String localizedItemName = null;

                        // Extract localized item name from second arg
                        if (args.length >= 2) {
                            localizedItemName = safeExtractPlainText(args[1]);
                        }

                        // Fallback if no localized name
                        if (localizedItemName == null || localizedItemName.isBlank()) {
                            // Without a usable arg 1 the display name is built from the id by
                            // formatItemName.
                            localizedItemName = formatItemName(itemId);
                        }

                        // Record revealed held items (metadata only)
                        if ("opponent".equals(itemSide) && pokemonSpecies != null
                                && itemId != null && localizedItemName != null) {
                            // Only opponent items are recorded, and recordHeldItem runs before
                            // markHeldItemConsumed for the same side and species.
                            RevealedBattleInfo.recordHeldItem(itemSide, pokemonSpecies, itemId, localizedItemName);
                        }

                        // If item was consumed, mark it
                        if (isEndItem && "opponent".equals(itemSide) && pokemonSpecies != null) {
                            RevealedBattleInfo.markHeldItemConsumed(itemSide, pokemonSpecies);
                        }

                        // WhiteHerb: Clear all negative stat drops when item is used/consumed
                        // Handle both "white_herb" and "whiteherb" formats
                        String normalizedItemId = (itemId != null) ? itemId.replace("_", "") : "";
                        if ("whiteherb".equals(normalizedItemId) && pokemonSpecies != null) {
                            // White Herb clears negative stages for either side, falling back to
                            // determineSideFromBattle; with no side at all the bare species is the
                            // key.
                            String side = itemSide;
                            if (side == null) {
                                // Fallback: try to find the Pokemon in our active teams
                                side = determineSideFromBattle(pokemonSpecies);
                            }
                            String statKey = (side != null) ? makeSidedKey(side, pokemonSpecies) : pokemonSpecies;
                            clearNegativeStatStages(statKey, pokemonSpecies);
                        }
                    }
                    break;

                // ---------- Frisk (reveal held items) ----------
                case "frisk":
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Frisk message detected");

                    // Needs user, target and item info in three args; shorter frisk messages are
                    // only logged.
                    if (args != null && args.length >= 3) {
                        // Format: [user, target, itemInfo]

                        RevealedPokemonContext friskUser = resolveRevealedPokemonContext(args, 0);
                        String userSide = friskUser.side();

                        RevealedPokemonContext friskTarget = resolveRevealedPokemonContext(args, 1);
                        String targetSpecies = friskTarget.speciesId();
                        String targetSide = friskTarget.side();

                        // Extract item information from arg[2]
                        String itemName = safeExtractPlainText(args[2]);
                        String itemId = null;

                        // Try to extract item ID from translation key
                        if (args[2] instanceof Component c
                                && c.getContents() instanceof TranslatableContents tc) {
                            String itemKey = tc.getKey();
                            if (itemKey != null) {
                                // Everything after the first two key segments forms the item ID
                                String[] itemParts = itemKey.split("\\.");
                                if (itemParts.length >= 3) {
                                    // The item id is every key segment from the third on, joined
                                    // by underscores: 'a.b.c.d' gives 'c_d', and 'a.b.held_item.c'
                                    // gives 'held_item_c', which the prefix strip below turns into
                                    // 'c'.
                                    itemId = String.join("_", Arrays.copyOfRange(itemParts, 2, itemParts.length));
                                    // Also strip "held_item_" prefix if present
                                    if (itemId.startsWith("held_item_")) {
                                        itemId = itemId.substring("held_item_".length());
                                    }
                                }
                            }
                        }

                        // Fallback: derive item ID from name
                        if (itemId == null && itemName != null) {
                            // Fallback from the display name, lowercased with spaces turned into
                            // underscores.
                            itemId = itemName.toLowerCase().replace(" ", "_");
                        }

                        // If the target side is unknown or equals the user's side,
                        // assume the target is on the opposite side.
                        if (userSide != null) {
                            // For example, user side 'player' with the target resolved as 'player'
                            // or null becomes 'opponent', which lets the item be recorded; with no
                            // user side the target side is used as resolved.
                            String oppositeSide = "player".equals(userSide) ? "opponent" : "player";
                            if (targetSide == null || targetSide.equals(userSide)) {
                                targetSide = oppositeSide;
                            }
                        }

                        // Record the held item if we have all the necessary data
                        if ("opponent".equals(targetSide) && targetSpecies != null
                                && itemId != null && itemName != null) {
                            RevealedBattleInfo.recordHeldItem(targetSide, targetSpecies, itemId, itemName);
                        }
                    }
                    break;

                // ---------- Effectiveness / miss / damage messages ----------
                case "supereffective":
                case "resisted":
                case "immune":
                case "miss":
                case "fail":
                case "damage":
                case "hitcount": {
                    // Extract effectiveness metadata for colorization
                    String localizedMessage = Component.translatable(key, args).getString();

                    // Determine effectiveness type from the message key structure
                    // parts[0] = cobblemon, parts[1] = battle, parts[2] = effectiveness type
                    switch (parts[2]) {
                        case "supereffective":
                            // Damage and hitcount pass through this inner switch without
                            // registering anything; their only effect is clearing the pending
                            // Hidden Power context below.
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "super");
                            break;
                        case "resisted":
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "resisted");
                            break;
                        case "immune":
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "immune");
                            break;
                        case "miss":
                        case "fail":
                            BattleMessageColorizer.registerMissMetadata(localizedMessage);
                            break;
                    }

                    // Effectiveness information (super/resisted) may resolve a pending
                    // Hidden Power tracker
                    if ("supereffective".equals(parts[2]) || "resisted".equals(parts[2])) {
                        // The effect name is passed as is, either 'supereffective' or 'resisted'.
                        tryResolvePendingHiddenPowerFromEffect(parts[2]);
                    } else if ("immune".equals(parts[2]) || "miss".equals(parts[2]) ||
                            "fail".equals(parts[2]) || "damage".equals(parts[2]) ||
                            "hitcount".equals(parts[2])) {
                        // Clear the pending tracker; this battle message closes the interaction.
                        pendingHiddenPowerContext = null;
                    }
                    break;
                }

                // ---------- Handle status effects like burn, paralysis, etc. ----------
                default:

                    // Extract status effect metadata for colorization
                    if (key != null && key.contains("cobblemon.battle")) {
                        // Extract effectiveness info from generic messages
                        String localizedMessage = Component.translatable(key, args).getString();
                        // Reached for any battle key not handled above. Effectiveness checks form
                        // one if/else chain on the key, so the first match wins: a key containing
                        // both 'miss' and 'crit' counts as a miss. The status checks form a
                        // second, separate chain, so one message can register both kinds of
                        // colour.
                        String lowerKey = key.toLowerCase();
                        String lowerMessage = localizedMessage.toLowerCase();

                        if (lowerKey.contains("supereffective") || lowerKey.contains("super.effective")) {
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "super");
                        } else if (lowerKey.contains("resisted") || lowerKey.contains("not.very.effective")
                                || lowerKey.contains("notveryeffective")) {
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "resisted");
                        } else if (lowerKey.contains("immune") || lowerKey.contains("no.effect")
                                || lowerKey.contains("noeffect")) {
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "immune");
                        } else if (lowerKey.contains("miss") || lowerKey.contains("fail") || lowerKey.contains("avoid")) {
                            BattleMessageColorizer.registerMissMetadata(localizedMessage);
                        } else if (lowerKey.contains("critical") || lowerKey.contains("crit")) {
                            BattleMessageColorizer.registerCriticalHitMetadata(localizedMessage);
                        }

                        // Check for burn (key-based OR text-based)
                        if (lowerKey.contains(".brn") || lowerMessage.contains("burn")) {
                            // The status chain also tests the rendered text for the English words
                            // given, and the first hit wins: a message containing both 'burn' and
                            // 'poison' registers only burn.
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "burn");
                        }
                        // Check for poison
                        else if (lowerKey.contains(".psn") || lowerKey.contains(".tox")
                                || lowerMessage.contains("poison")) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "poison");
                        }
                        // Check for paralysis
                        else if (lowerKey.contains(".par") || lowerMessage.contains("paralyz")) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "paralysis");
                        }
                        // Check for sleep
                        else if (lowerKey.contains(".slp") || lowerMessage.contains("asleep")
                                || lowerMessage.contains("sleep")) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "sleep");
                        }
                        // Check for freeze
                        else if (lowerKey.contains(".frz") || lowerMessage.contains("frozen")
                                || lowerMessage.contains("freeze")) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "freeze");
                        }
                    }
                    break;
            }
        } catch (Throwable t) {
            // Ignore any failure while handling a battle message
        }
    }

}
