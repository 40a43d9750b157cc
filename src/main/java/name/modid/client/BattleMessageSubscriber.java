package name.modid.client;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.ai.StrongBattleAIKt;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.battlelog.BattleLogEntry;
import name.modid.client.battlelog.BattleLogManager;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // Debug toggles (disabled by default).
    private static final String PROP_DEBUG_KEYS = "battleextras.debugKeys";
    private static final String ENV_DEBUG_KEYS = "BATTLEEXTRAS_DEBUG_KEYS";

    // Optional filter to reduce log spam. When set, only keys containing this substring (case-insensitive)
    // will be logged. The special value "battle" matches keys containing "cobblemon.battle".
    private static final String PROP_DEBUG_KEYS_FILTER = "battleextras.debugKeysFilter";
    private static final String ENV_DEBUG_KEYS_FILTER = "BATTLEEXTRAS_DEBUG_KEYS_FILTER";
    
    // State tracking
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0;
    private static boolean weatherJustSet = false;

    // Stat stage tracking - PER POKEMON
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>(); // pokemonName -> stat -> stage

    // Baton Pass: remember stat stages for the outgoing Pokémon so the next switch-in can inherit them.
    private static final Map<String, Map<String, Integer>> pendingBatonPassStats = new ConcurrentHashMap<>();
    
    // Screen tracking - PER POKEMON (Light Screen, Reflect)
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>(); // pokemonName -> screen -> turns

    // Hazards tracking (Stealth Rock, Spikes, Toxic Spikes, Sticky Web)
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();
    
    // Individual Pokémon status
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();

    // Foresight / Miracle Eye condition tracking
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();

    // Taunt tracking
    private static final Map<String, Boolean> taunted = new ConcurrentHashMap<>();

    // Encore tracking
    private static final Map<String, Boolean> encored = new ConcurrentHashMap<>();

    // Salt Cure tracking
    private static final Map<String, Boolean> saltCured = new ConcurrentHashMap<>();

    // Infestation tracking
    private static final Map<String, Boolean> infested = new ConcurrentHashMap<>();
    
    // Global effects
    private static int trickRoomTurns = 0;
    
    // Tailwind tracking - PER SIDE
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>(); // side -> turns remaining

	// Tera Type tracking - PER POKEMON for overlay display
	private static final Map<String, String> terastallized = new ConcurrentHashMap<>();
    
    // Soaked Pokémon - SIDED keys (e.g., "player_pikachu")
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();
    
    // Burn Up tracking - SIDED
    // burnedUp: sided keys for Fire types that used Burn Up (lost their Fire type)
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    
    // Double Shock tracking - SIDED
    // doubleShocked: sided keys for Electric types that used Double Shock (lost their Electric type)
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();
    
    // Pending Burn Up / Double Shock tracking (for follow-up messages)
    private static String pendingBurnUpPokemon = null;      // Attacker key (sided) when Burn Up is detected
    private static String pendingDoubleShockPokemon = null; // Attacker key (sided) when Double Shock is detected

    // Track the side of the Pokémon that most recently used Burn Up or Double Shock.
    // Values: "player" or "opponent".
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>();
    
    // Pending soak tracking (for follow-up messages)
    // pendingSoakPokemon: key (sided) of the Pokemon that caused the soak
    // pendingSoakTarget: the "full" text of the target
    private static String pendingSoakPokemon = null;
    private static String pendingSoakTarget = null;
    
    // Pending Tera side hint
    private static String pendingTeraSide = null; // "player" | "opponent"
    
    // Roost tracking - SIDED
    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>();
    
    // Magnet Rise tracking - SIDED
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>(); // sidedKey -> turns remaining
    private static String pendingMagnetRisePokemon = null; // Pokemon using Magnet Rise this turn
    
    // Telekinesis tracking - SIDED
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>(); // sidedKey -> turns remaining
    private static String pendingTelekinesisMessage = null; // Track when we see the used telekinesis message
    
    // Heal Block tracking - SIDED
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>(); // sidedKey -> turns remaining
    private static String pendingHealBlockPokemon = null; // For followup "unable to heal" messages
    private static String pendingEmbargoPokemon = null;   // For followup "unable to use items" messages
    
    // Side-wide screens - SIDED
    private static String pendingSafeguardSide = null; // "player" or "opponent" for side screen
    private static String pendingLuckyChantSide = null; // "player" or "opponent" for Lucky Chant side screen
    private static String pendingMistSide = null; // "player" or "opponent" for Mist message
    private static String pendingSendOutTrainer = null; // Trainer name for followup "Go!" message
    
    // Transform tracking - when a Pokemon uses Transform, its type becomes the target's type - SIDED
    private static String pendingTransformTypePokemon = null; // Pokemon that just transformed
    private static String pendingTransformTypeName = null;    // The resulting type name
    private static final String[] ALL_TYPES = {
        "Normal", "Fire", "Water", "Electric", "Grass", "Ice", 
        "Fighting", "Poison", "Ground", "Flying", "Psychic", "Bug", 
        "Rock", "Ghost", "Dragon", "Dark", "Steel", "Fairy"
    };

    // Possible Hidden Power types.
    private static final String[] HIDDEN_POWER_TYPES = {
            "fighting", "flying", "poison", "ground", "rock", "bug",
            "ghost", "steel", "fire", "water", "grass", "electric",
            "psychic", "ice", "dragon", "dark"
    };

    // Tracks Pokémon that have used Transform. Key is sided key (e.g., "player_primarina").
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();
    private static final Map<String, String> reflectTypes = new ConcurrentHashMap<>();

    // Hidden Power type resolution state.
    private static final Map<String, Set<String>> hiddenPowerCandidates = new ConcurrentHashMap<>();
    private static final Map<String, String> hiddenPowerResolvedTypes = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> hiddenPowerObservedMoveLines = new ConcurrentHashMap<>();

    // --- Hidden Power context stitching ---
    // Context of a Hidden Power usage, kept so follow-up messages can be attributed to it.
    private static final class HiddenPowerPendingContext {
        private final String attackerKey;
        private final String localizedMoveName;
        private final String localizedMoveLine;
        private final String moveId;
        private final String targetFull;
        private final String targetSpecies;
        private final String targetSide;

        private HiddenPowerPendingContext(String attackerKey, String localizedMoveName, String localizedMoveLine,
                String moveId, String targetFull, String targetSpecies, String targetSide) {
            this.attackerKey = attackerKey;
            this.localizedMoveName = localizedMoveName;
            this.localizedMoveLine = localizedMoveLine;
            this.moveId = moveId;
            this.targetFull = targetFull;
            this.targetSpecies = targetSpecies;
            this.targetSide = targetSide;
        }
    }

    private static HiddenPowerPendingContext pendingHiddenPowerContext = null;

    // Swap Boosts (Heart/Guard/Power/Speed Swap) context stitching.
    // Short-lived context so follow-up stat-change messages can be attributed to the user.
    private static final class SwapBoostPendingContext {
        private final String effectId;
        private final String userFull;
        private final String userSpecies;
        private final String targetFull;
        private final String targetSpecies;

        private SwapBoostPendingContext(String effectId, String userFull, String userSpecies, String targetFull,
                String targetSpecies) {
            this.effectId = effectId;
            this.userFull = userFull;
            this.userSpecies = userSpecies;
            this.targetFull = targetFull;
            this.targetSpecies = targetSpecies;
        }
    }

    private record RevealedPokemonContext(String side, String speciesId, String fullText) {}

    private static SwapBoostPendingContext pendingSwapBoostContext = null;

    // Pending added type for follow-up type messages.
    private static String pendingAddedType = null;

    // Reflect Type tracking: user and target of the pending type copy.
    private static String pendingReflectTypePokemon = null;
    private static String pendingReflectTypeTarget = null;

    // Smack Down / Thousand Arrows grounding. Key is sided key (e.g., "player_primarina").
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();

    // Buffer for consecutive stat change messages (for overlay display)
    private static final StringBuilder statChangeBuffer = new StringBuilder();
    private static long lastStatChangeMessageTime = 0;
    private static final long STAT_CHANGE_BUFFER_TIMEOUT_MS = 100;
    
    // Global field effects - track remaining turns (similar to trick room)
    private static int gravityTurns = 0;
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;
    private static int perishSongTurns = 0;
    private static int perishSongStartTurn = 0; // Track when perish was applied
    
    // Embargo tracking - SIDED
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>(); // sidedKey -> turns remaining
    
    // Light Clay tracking - player side only
    private static boolean hasLightClay = false;
    
    // Mega evolution tracking - by name
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    
    // Meloetta forme tracking - maps Pokemon name to current forme
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
    private static String pendingMeloettaFormPokemon = null; // Track pending forme change
    
    // Battle state tracking
    private static final Map<String, String> pokemonAbilities = new ConcurrentHashMap<>();
    private static final Map<String, String> activePrimalPokemon = new ConcurrentHashMap<>();
    
    // PP tracking: sided Pokemon key -> move name -> PP data
    private static final Map<String, Map<String, int[]>> pokemonMovePP = new ConcurrentHashMap<>();
    
    // Weather Rock tracking - player side only
    private static boolean hasWeatherRock = false;
    private static int weatherStartTurn = 0;
    
    private static boolean subscribed = false;
    private static Object lastBattle = null;
    private static int tickCounter = 0;
    private static int lastTurnNumber = 0;
    private static int currentTurnNumber = 0; // Track current turn from battle messages
    
    // Track Pokemon counts
    private static int playerPokemonCount = 0;
    private static int opponentPokemonCount = 0;
    private static String lastPokemonName = null;
    // Track active Pokémon by side for tera type detection
    private static String currentActivePlayerPokemon = null;
    private static String currentActiveOpponentPokemon = null;
    
    // Stat message buffer for stat boosts/drops (Swords Dance, etc.)
    private static String pendingStatMessage = null;
    
    // Message buffer for single-message-at-a-time system
    private static long lastMessageTime = 0;
    
    // Message buffer for chat overlay consolidation (100ms window)
    private static final StringBuilder messageBuffer = new StringBuilder();
    private static long lastBufferMessageTime = 0;
    private static final long MESSAGE_BUFFER_TIMEOUT = 100; // 100ms consolidation window
    
    /**
     * Normalize a Pokemon name: lowercase, keeping only letters and digits.
     */
    private static String normalizePokemonName(String pokemonName) {
        if (pokemonName == null) return null;
        return pokemonName.toLowerCase(java.util.Locale.ROOT)
            .replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Create a consistent sided key for Pokemon tracking.
     * This prevents collisions when both sides have Pokemon with the same nickname.
     * Format: "side_lowercasedname" (e.g., "player_pikachu", "opponent_pikachu")
     */
    private static String makeSidedKey(String side, String pokemonName) {
        if (pokemonName == null) return null;
        String safeSide = side != null && !side.isEmpty() ? side.toLowerCase() : "unknown";
        return safeSide + "_" + pokemonName.toLowerCase(java.util.Locale.ROOT);
    }
    
    /**
     * Find the side of a Pokemon from its message text and name.
     * Case-insensitive matching for nicknames.
     */
    private static String determineSideFromFullText(String pokemonFullText, String pokemonLower) {
        // Always try battle-based resolution first.
        String side = determineSideFromBattleCandidates(pokemonFullText, pokemonLower);
        if (side != null) return side;

        side = null;

        String fullLower = pokemonFullText == null ? null : pokemonFullText.toLowerCase(java.util.Locale.ROOT);
        String normalizedSpecies = normalizePokemonName(pokemonLower);

        // 1. Try owner-text lookup.
        //    Prefer the full owner text when available; otherwise try the species token.
        if (side == null && pokemonFullText != null) {
            side = ownerTextToSide.get(fullLower);
        }
        if (side == null && pokemonLower != null) {
            side = ownerTextToSide.get(pokemonLower.toLowerCase(java.util.Locale.ROOT));
        }
        if (side == null && normalizedSpecies != null) {
            side = ownerTextToSide.get(normalizedSpecies);
        }

        // 2. Try direct battle candidate match by species.
        if (side == null && normalizedSpecies != null) {
            side = determineSideFromBattle(normalizedSpecies);
        }

        // 3. Try stripped name
        if (side == null && pokemonFullText != null) {
            String strippedName = stripOwnerPrefix(pokemonFullText);
            String normalizedStripped = normalizePokemonName(strippedName);
            if (side == null && normalizedStripped != null) {
                side = determineSideFromBattle(normalizedStripped);
            }
            if (side == null) {
                String ownerName = extractOwnerNameFromBattleText(pokemonFullText);
                if (ownerName != null) {
                    side = determineSideFromTrainerName(ownerName);
                }
            }
            // If the message has no explicit owner prefix, default to opponent
            if (side == null && !hasOwnerPrefix(pokemonFullText)) {
                side = "opponent";
            }
        }
        // Fallback to existing sets if still undetermined
        if (side == null && pokemonLower != null) {
            String lowerSpecies = pokemonLower.toLowerCase(java.util.Locale.ROOT);
            if (localPlayerPokemon.contains(lowerSpecies)
                    || (normalizedSpecies != null && localPlayerPokemon.contains(normalizedSpecies))) {
                side = "player";
            } else if (opponentPokemon.contains(lowerSpecies)
                    || (normalizedSpecies != null && opponentPokemon.contains(normalizedSpecies))) {
                side = "opponent";
            }
        }
        
        return side;
    }

    private static boolean hasOwnerPrefix(String pokemonFullText) {
        if (pokemonFullText == null) return false;
        return pokemonFullText.contains("'s ")
                || pokemonFullText.contains(" de ")
                || pokemonFullText.contains(" von ")
                || pokemonFullText.contains(" di ");
    }

    /**
     * Extract trainer name from localized "{Name}'s {Pokemon}" or "{Pokemon} de {Name}" patterns.
     */
    private static String extractOwnerNameFromBattleText(String pokemonFullText) {
        if (pokemonFullText == null) return null;

        int apostropheIdx = pokemonFullText.indexOf("'s ");
        if (apostropheIdx > 0) {
            return pokemonFullText.substring(0, apostropheIdx);
        }

        int deIdx = pokemonFullText.indexOf(" de ");
        if (deIdx > 0) {
            return pokemonFullText.substring(deIdx + 4);
        }

        int vonIdx = pokemonFullText.indexOf(" von ");
        if (vonIdx > 0) {
            return pokemonFullText.substring(vonIdx + 5);
        }

        int diIdx = pokemonFullText.indexOf(" di ");
        if (diIdx > 0) {
            return pokemonFullText.substring(diIdx + 4);
        }

        return null;
    }

    private static String determineSideFromTrainerName(String trainerName) {
        if (trainerName == null || trainerName.isBlank()) return null;

        // Prefer ClientBattle actor ownership mapping first.
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            String resolvedSide = BattleSideHelper.resolveTrainerSide(battle, trainerName);
            if (resolvedSide != null && !resolvedSide.isBlank()) {
                return resolvedSide;
            }
        } catch (Throwable ignored) {
        }

        // Leave opponent side ambiguous unless explicitly known from battle actor data.
        if (localPlayerName != null && trainerName.equalsIgnoreCase(localPlayerName)) {
            return "player";
        }

        return null;
    }
    
    /**
     * Get the pokemon name (without side prefix) from a sided key
     * Returns null if key is null
     */
    private static String extractNameFromSidedKey(String sidedKey) {
        if (sidedKey == null) return null;
        int idx = sidedKey.indexOf('_');
        return idx >= 0 ? sidedKey.substring(idx + 1) : sidedKey;
    }
    
    // Player name tracking - used to identify player vs opponent
    private static String localPlayerName = null;
    // Track which Pokemon belong to the local player (lowercase names)
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    // Track which Pokemon belong to the opponent (lowercase names)
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    // Map owner texts (lowercased) from messages to 'player' or 'opponent'
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();
    // Track held items per pokemon key
    private static final Map<String, String> heldItems = new ConcurrentHashMap<>();
    private static boolean translationKeyDebugLogging = false;
    // Optional filter for debug logging. Only logged when key contains this substring (case-insensitive).
    // Example: -Dbattleextras.debugKeysFilter=battle.message
    private static String translationKeyDebugFilter = null;

    private static long lastPacketHookDebugMs = 0;
    private static long lastPacketFilteredKeyDebugMs = 0;
    private static String lastFilteredKey = null;
    private static long lastPacketKeyInfoMs = 0;
    private static String lastInfoKey = null;

    // Cached reflection objects used for battle polling
    private static Class<?> cachedCobblemonClientClass = null;
    private static Object cachedCobblemonClientInstance = null;
    private static java.lang.reflect.Method cachedGetBattleMethod = null;
    private static boolean reflectionCacheInitialized = false;

    // Common accessor method names used when scanning translatable contents.
    private static final String[] ACCESSOR_METHOD_NAMES = new String[] {
        "getComponent", "component", "getText",
        "getMessage", "getContents", "contents",
        "getArgs", "args"
    };

    // Separate, smaller list used only for debug logging/inspection.
    private static final String[] DEBUG_ACCESSOR_METHOD_NAMES = new String[] {
        "getMessage", "getComponent", "message", "component",
        "getText", "text"
    };

    // Cache of discovered classes -> methods to avoid repeated reflection lookups
    private static final Map<Class<?>, Map<String, java.lang.reflect.Method>> methodCache = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Set<String>> methodNotFoundCache = new ConcurrentHashMap<>();

    // Debounce repeated identical ability popups (if both key and legacy paths fire)
    private static final ConcurrentHashMap<String, Long> recentAbilityPopups = new ConcurrentHashMap<>();
    private static final long ABILITY_POPUP_DEDUPE_WINDOW_MS = 1500;

    // Track when the last key-path ability popup fired so we can suppress legacy popups
    private static volatile long lastAbilityPopupFromKeyMs = 0;
    private static final long SUPPRESS_LEGACY_ABILITY_WINDOW_MS = 2000;

    private static int waterSportTurns = 0;
    private static int mudSportTurns = 0;

    static {
        translationKeyDebugLogging = readBooleanToggle(PROP_DEBUG_KEYS, ENV_DEBUG_KEYS, translationKeyDebugLogging);
        translationKeyDebugFilter = readStringToggle(PROP_DEBUG_KEYS_FILTER, ENV_DEBUG_KEYS_FILTER, null);
        if (translationKeyDebugLogging) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Translation-key debug logging enabled ({} / {}).",
                    PROP_DEBUG_KEYS, ENV_DEBUG_KEYS);
        }
    }

    // Reads a string from a system property, then an environment variable, else the default.
    private static String readStringToggle(String systemPropertyName, String envVarName, String defaultValue) {
        try {
            String prop = System.getProperty(systemPropertyName);
            if (prop != null && !prop.isBlank()) {
                return prop.trim();
            }
        } catch (Throwable ignored) {
        }
        try {
            String env = System.getenv(envVarName);
            if (env == null || env.isBlank()) {
                return defaultValue;
            }
            return env.trim();
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    private static boolean shouldDebugLogKey(String key) {
        try {
            if (!translationKeyDebugLogging) return false;
            if (key == null) return false;
            if (translationKeyDebugFilter == null || translationKeyDebugFilter.isBlank()) return true;
            String f = translationKeyDebugFilter.toLowerCase(Locale.ROOT);
            if (f.equals("battle")) {
                return key.toLowerCase(Locale.ROOT).contains("cobblemon.battle");
            }
            return key.toLowerCase(Locale.ROOT).contains(f);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Reads a boolean from a system property, then an environment variable, else the default.
    private static boolean readBooleanToggle(String systemPropertyName, String envVarName, boolean defaultValue) {
        try {
            String prop = System.getProperty(systemPropertyName);
            if (prop != null && !prop.isBlank()) {
                return Boolean.parseBoolean(prop.trim());
            }
        } catch (Throwable ignored) {
        }
        try {
            String env = System.getenv(envVarName);
            if (env == null || env.isBlank()) {
                return defaultValue;
            }
            return Boolean.parseBoolean(env.trim());
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    public static void onBattleTranslatableMessage(TranslatableContents tc) {
        try {
            if (tc == null) return;
            if (translationKeyDebugLogging) {
                long now = System.currentTimeMillis();
                if (now - lastPacketHookDebugMs > 2000L) {
                    lastPacketHookDebugMs = now;
                    try {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] BattleMessageHandler hook is firing (TranslatableContents packets observed). If you still don't see TK(packet) lines, your debug filter is excluding them.");
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (shouldDebugLogKey(tc.getKey())) {
                try {
                    long now = System.currentTimeMillis();
                    if (now - lastPacketKeyInfoMs > 250L && (lastInfoKey == null || !lastInfoKey.equals(tc.getKey()))) {
                        lastPacketKeyInfoMs = now;
                        lastInfoKey = tc.getKey();
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TKi(packet): {} args={}",
                                tc.getKey(), tc.getArgs() != null ? tc.getArgs().length : 0);
                    }
                } catch (Throwable ignored) {
                }
                try {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TK(packet): {} args={}", tc.getKey(),
                            tc.getArgs() != null ? tc.getArgs().length : 0);
                } catch (Throwable ignored) {
                }
            } else if (translationKeyDebugLogging) {
                try {
                    long now = System.currentTimeMillis();
                    if (now - lastPacketFilteredKeyDebugMs > 2000L
                            && (lastFilteredKey == null || !lastFilteredKey.equals(tc.getKey()))) {
                        lastPacketFilteredKeyDebugMs = now;
                        lastFilteredKey = tc.getKey();
                        String f = translationKeyDebugFilter == null ? "" : translationKeyDebugFilter;
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Debug filter '{}' excluded key: {}",
                                f, tc.getKey());
                    }
                } catch (Throwable ignored) {
                }
            }
            processTranslatableMessage(tc);
        } catch (Throwable ignored) {
        }
    }

    public static void onBattleTransformPacket(BattleTransformPokemonPacket packet) {
        try {
            if (packet == null) return;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Transform packet received - PNX: {} (NOT marking as mega - handled by message parsing)",
                    packet.getPnx());
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error processing transform packet", t);
        }
    }

    private static void initReflectionCache() {
        if (reflectionCacheInitialized) return;
        try {
            cachedCobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            cachedCobblemonClientInstance = cachedCobblemonClientClass.getField("INSTANCE").get(null);
            cachedGetBattleMethod = cachedCobblemonClientInstance.getClass().getMethod("getBattle");
            reflectionCacheInitialized = true;
        } catch (Exception ignored) {
        }
    }

    public static void tick() {
        tickCounter++;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                if (subscribed) {
                    reset();
                }
                return;
            }
            if (localPlayerName == null && mc.player.getName() != null) {
                localPlayerName = mc.player.getName().getString();
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Local player name: {}", localPlayerName);
            }
            initReflectionCache();
            if (!reflectionCacheInitialized || cachedGetBattleMethod == null || cachedCobblemonClientInstance == null) {
                return;
            }
            Object battle = cachedGetBattleMethod.invoke(cachedCobblemonClientInstance);
            if (battle == null) {
                if (subscribed) {
                    reset();
                }
                return;
            }
            if (battle != lastBattle) {
                if (lastBattle != null || subscribed) {
                    reset();
                }
                lastBattle = battle;
                subscribed = false;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] New battle detected!");
                checkPlayerWeatherRock(battle);
                checkPlayerLightClay(battle);
                extractOpponentPokemonFromBattle(battle);
            }
            if (!subscribed) {
                subscribeToMessages(battle);
            }
        } catch (Exception ignored) {
        }
    }

    private static void subscribeToMessages(Object battle) {
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribing via reflection");

            Method getMessages = battle.getClass().getMethod("getMessages");
            Object messageQueue = getMessages.invoke(battle);
            
            Method subscribeMethod = null;
            for (Method m : messageQueue.getClass().getMethods()) {
                if (m.getName().equals("subscribe") && m.getParameterCount() == 1) {
                    subscribeMethod = m;
                    break;
                }
            }
            
            if (subscribeMethod == null) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No subscribe method found");
                return;
            }

            // Cache Kotlin Unit instance so the proxy can return it without looking it up again
            Class<?> function1Class = Class.forName("kotlin.jvm.functions.Function1");
            final Object kotlinUnit;
            try {
                Class<?> unitClass = Class.forName("kotlin.Unit");
                kotlinUnit = unitClass.getField("INSTANCE").get(null);
            } catch (Exception e) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Failed to cache Kotlin Unit");
                return;
            }
            
            Object function1Proxy = Proxy.newProxyInstance(
                function1Class.getClassLoader(),
                new Class[]{ function1Class },
                (proxy, method, args) -> {
                    if (method.getName().equals("invoke") && args != null && args.length == 1) {
                        Object msg = args[0];
                        processMessage(msg);
                    }
                    return kotlinUnit;
                }
            );
            
            subscribeMethod.invoke(messageQueue, function1Proxy);
            subscribed = true;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribed successfully!");
                
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribe error: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Process a message object from the battle queue
     */
    private static void processMessage(Object msg) {
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] processMessage called with: {}", 
                msg != null ? msg.getClass().getName() : "null");

            // Opt-in debug logging of translation keys
            if (translationKeyDebugLogging) {
                // Try direct accessors on the message object that return a component
                try {
                    for (String m : DEBUG_ACCESSOR_METHOD_NAMES) {
                        try {
                            Method method = getCachedMethod(msg.getClass(), m);
                            if (method != null) {
                                Object r = method.invoke(msg);
                                if (r instanceof net.minecraft.network.chat.Component c
                                        && c.getContents() instanceof TranslatableContents directTc
                                        && BattleMessageSubscriber.shouldDebugLogKey(directTc.getKey())) {
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TK(direct:{}): {} args={}", m, directTc.getKey(), directTc.getArgs() != null ? directTc.getArgs().length : 0);
                                }
                            }
                        } catch (Throwable ignored) {
                            // ignore reflection failures for noisy accessors
                        }
                    }
                } catch (Throwable ignored) {}
            }


            // Scan message object graph for TranslatableContents nodes
            java.util.List<TranslatableContents> foundKeys = extractAllTranslatableContents(msg);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found {} translation keys in message", foundKeys.size());
            for (var tc : foundKeys) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing key: {}", tc.getKey());

                if (BattleMessageSubscriber.shouldDebugLogKey(tc.getKey())) {
                    try {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TK: {} args={}", tc.getKey(), tc.getArgs() != null ? tc.getArgs().length : 0);
                    } catch (Throwable ignored) {}
                }

                processTranslatableMessage(tc);
            }

            String text = extractTextFromFormattedCharSequence(msg);
            if (text != null && !text.isEmpty()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Raw message: '{}'", text);
                
                long currentTime = System.currentTimeMillis();
                
                // If more than 100ms since last message part, process buffer
                if (currentTime - lastBufferMessageTime > MESSAGE_BUFFER_TIMEOUT && messageBuffer.length() > 0) {
                    String completeMessage = messageBuffer.toString();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing buffered: '{}'", completeMessage);
                    BattleLogger.addBattleMessage(completeMessage);
                    messageBuffer.setLength(0);
                }
                
                // Add to buffer (with space separator if buffer not empty)
                if (messageBuffer.length() > 0) {
                    messageBuffer.append(" ");
                }
                messageBuffer.append(text.trim());
                lastBufferMessageTime = currentTime;
                
                // Check if message ends with punctuation (indicating complete message)
                String trimmed = text.trim();
                if (trimmed.endsWith("!") || trimmed.endsWith(".") || trimmed.endsWith("?")) {
                    String completeMessage = messageBuffer.toString();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing complete: '{}'", completeMessage);
                    BattleLogger.addBattleMessage(completeMessage);
                    messageBuffer.setLength(0);
                }
            }

        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Process error: {}", e.getMessage(), e);
        }
    }

    /**
     * Recursively find all nested TranslatableContents instances inside a message object.
     */
    private static java.util.List<TranslatableContents> extractAllTranslatableContents(Object msg) {
        java.util.List<TranslatableContents> out = new java.util.ArrayList<>();
        java.util.Set<Object> visited = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        try {
            extractAllTranslatableContents0(msg, out, visited, 0);
        } catch (Throwable ignored) {}
        return out;
    }

    private static void extractAllTranslatableContents0(Object obj, java.util.List<TranslatableContents> out, java.util.Set<Object> visited, int depth) {
        if (obj == null) return;
        
        // Limit recursion depth
        if (depth > 6) return;

        // Quick return if we've already seen this object
        if (visited.contains(obj)) return;
        visited.add(obj);

        if (obj instanceof net.minecraft.network.chat.Component c) {
            var tc = tryGetTranslatableContents(c);
            if (tc != null) out.add(tc);
            try {
                if (c.getContents() instanceof TranslatableContents inner) {
                    Object[] args = inner.getArgs();
                    if (args != null) {
                        for (Object a : args) {
                            extractAllTranslatableContents0(a, out, visited, depth + 1);
                        }
                    }
                }
            } catch (Throwable ignored) {}
            return;
        }

        if (obj.getClass().isArray()) {
            int len = java.lang.reflect.Array.getLength(obj);
            for (int i = 0; i < len; i++) {
                Object a = java.lang.reflect.Array.get(obj, i);
                extractAllTranslatableContents0(a, out, visited, depth + 1);
            }
            return;
        }

        if (obj instanceof Iterable<?> it) {
            for (Object a : it) extractAllTranslatableContents0(a, out, visited, depth + 1);
            return;
        }

        for (String m : ACCESSOR_METHOD_NAMES) {
            try {
                Method method = getCachedMethod(obj.getClass(), m);
                if (method != null) {
                    Object r = method.invoke(obj);
                    extractAllTranslatableContents0(r, out, visited, depth + 1);
                }
            } catch (Throwable ignored) {
                // swallow reflection errors and continue
            }
        }
    }

    // Get a cached method or null if it doesn't exist
    private static Method getCachedMethod(Class<?> clazz, String methodName) {
        // Check "not found" cache first to skip repeated lookups
        java.util.Set<String> notFound = methodNotFoundCache.get(clazz);
        if (notFound != null && notFound.contains(methodName)) return null;

        // Check per-class cache
        java.util.Map<String, Method> classMethods = methodCache.get(clazz);
        if (classMethods != null) {
            Method cached = classMethods.get(methodName);
            if (cached != null) return cached;
        }

        // Method not cached - lookup and cache it
        try {
            Method method = clazz.getMethod(methodName);
            methodCache.computeIfAbsent(clazz, k -> new java.util.concurrent.ConcurrentHashMap<>()).put(methodName, method);
            return method;
        } catch (NoSuchMethodException e) {
            // Cache the "not found" result to avoid repeated lookups
            methodNotFoundCache.computeIfAbsent(clazz, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(methodName);
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Get TranslatableContents from a Component, or null if it has none.
     */
    private static TranslatableContents tryGetTranslatableContents(net.minecraft.network.chat.Component component) {
        try {
            if (component == null) return null;
            
            Object contents = component.getContents();
            
            return (contents instanceof TranslatableContents tc) ? tc : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void processTranslatableMessage(TranslatableContents msg) {
        // Everything is wrapped in one try/catch so no exception escapes this handler.
        try {
            String key = msg.getKey();
            if (key == null)
                return;

            Object[] args = msg.getArgs();
            String[] parts = key.split("\\.");

            BattleLogger.onBattleTranslationKey(key, args);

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
                String fullText = safeExtractPlainText(args[0]);
                String ownerFromSwitch = null;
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

                if (speciesId != null) {
                    // Try to determine side, but don't crash if we can't
                    String switchSide = (ownerFromSwitch == null)
                            ? "player" // fallback for UNKNOWN side
                            : determineSideFromTrainerName(ownerFromSwitch);

                    // If still null, fall back to player side
                    if (switchSide == null) {
                        switchSide = "player";
                    }

                    // Only add owner-prefixed text to ownerTextToSide (never bare Pokemon name)
                    if (fullText != null && ownerFromSwitch != null) {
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
                String fullText = safeExtractPlainText(args[1]);
                String trainerName = safeExtractPlainText(args[0]);

                CobblemonBattleInfoClient.debug("[SIDE_TRACK] switch.other args[0]='{}', args[1]='{}'",
                        trainerName, fullText);

                if (speciesId != null) {
                    String switchSide = determineSideFromTrainerName(trainerName);

                    // If it's not explicitly the player, it's the opponent (partner)
                    if (switchSide == null) {
                        switchSide = "opponent";
                    }

                    // Track owner mapping for this Pokemon
                    if (fullText != null) {
                        String lowerFullText = fullText.toLowerCase(Locale.ROOT);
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

            switch (parts[2]) {

                // ---------- Switch / sendout / forced switch ----------
                case "switch_in":
                case "sendout":
                case "switch":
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
                    tryApplySwitchOutFromArgs(parts, args);
                    break;

                case "dragged_out":
                    tryApplyForcedSwitchFromArgs(parts, args, key);
                    break;

                // ---------- Ability popups (record revealed abilities) ----------
                case "ability": {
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
                            abilityId = localizedAbilityName.toLowerCase(java.util.Locale.ROOT)
                                    .replaceAll("[^a-z0-9]", "");
                            CobblemonBattleInfoClient.debug(
                                    "[BattleMessageSubscriber] Derived ability ID from name: '{}' -> '{}'",
                                    localizedAbilityName, abilityId);
                        }

                        // Register metadata for colorization
                        if (localizedAbilityName != null && abilityId != null) {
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
                        formeChangePokemon = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                        if (formeChangePokemon == null && args.length >= 2) {
                            formeChangePokemon = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
                        }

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

                    if (isNonMegaFormChange) {
                        CobblemonBattleInfoClient.debug(
                                "[BattleMessageSubscriber] FORMECHANGE: Skipping non-mega form change for {}",
                                formeChangePokemon);

                        // Handle specific form changes that affect move color
                        if (formeChangePokemon.contains("meloetta")) {
                            // Get side info
                            String pokemonFull = safeExtractPlainText(args[0]);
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
                        newTurn = Math.max(currentTurnNumber + 1, 1);
                    }

                    // Only advance forward; ignore any out-of-order resends like 2 after 8
                    if (newTurn > lastTurnNumber) {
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
                    if (parts.length >= 5) {
                        String weatherId = parts[3];
                        String action = parts[4]; // "start", "end", or "upkeep"

                        if ("start".equals(action)) {
                            setWeatherFromId(weatherId);

                            // Register weather metadata if we have a message
                            if (args != null && args.length > 0) {
                                BattleMessageColorizer.registerWeatherMetadata(weatherId);
                            }
                        } else if ("end".equals(action)) {
                            currentWeather = "";
                            weatherTurns = 0;
                            weatherStartTurn = 0;
                        } else if ("upkeep".equals(action)) {
                            // Weather upkeep - if weatherTurns is 0, this might be Weather Rock extending
                            if (weatherTurns == 0 && !hasWeatherRock) {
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
                        String speciesId = safeExtractPokemonNameFromArgs(args, 0);
                        if (speciesId == null && pokemonFull != null) {
                            speciesId = stripOwnerPrefix(pokemonFull);
                        }
                        if (speciesId != null) {
                            String pokemon = stripOwnerPrefix(speciesId).toLowerCase(java.util.Locale.ROOT);
                            String side = determineSideFromFullText(pokemonFull, pokemon);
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

                            String userKey = (userSide != null) ? makeSidedKey(userSide, userPokemon) : userPokemon;
                            String targetKey = (targetSide != null) ? makeSidedKey(targetSide, targetPokemon)
                                    : targetPokemon;

                            Map<String, Integer> targetStats = statStages.get(targetKey);
                            if (targetStats != null && !targetStats.isEmpty()) {
                                Map<String, Integer> userStats = statStages.computeIfAbsent(userKey,
                                        k -> new ConcurrentHashMap<>());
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
                    tryApplyInvertBoost(args);
                    break;

                // ---------- Move usage (record revealed moves) ----------
                case "used_move":
                case "used_move_on": {
                    if (args != null && args.length >= 2) {
                        String localizedMoveName = safeExtractPlainText(args[1]);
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
                            if (moveKey != null && moveKey.startsWith("cobblemon.move.")) {
                                String[] moveParts = moveKey.split("\\.");
                                if (moveParts.length >= 3) {
                                    moveId = moveParts[2].toLowerCase(Locale.ROOT);
                                    moveType = getMoveTypeFromId(moveId);
                                }
                            }
                        }

                        boolean hiddenPowerMove = isHiddenPowerMoveId(moveId);
                        String hiddenPowerAttackerKey = hiddenPowerMove
                                ? buildHiddenPowerAttackerKey(moveSide, userFull, userSpecies)
                                : null;
                        String inferredHiddenPowerType = hiddenPowerAttackerKey == null
                                ? null
                                : hiddenPowerResolvedTypes.get(hiddenPowerAttackerKey);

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
                            RevealedBattleInfo.recordMove(moveSide, userSpecies, moveId, localizedMoveName, moveType);
                        }

                        // Baton Pass: Save stats for transfer
                        if (moveId != null && "batonpass".equals(moveId.toLowerCase())) {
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
                                    lastBurnUpDoubleShockSide.put(userSpecies, burnSide);
                                }
                            }
                        }

                        // Check for Smack Down / Thousand Arrows - grounds the target
                        if (localizedMoveName != null && args.length >= 3) {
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

                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3];

                        // Check for ability popups first (like Slow Start)
                        cobblemon_battle_extras$tryApplyAbilityPopupFromStartEffect(effectId, args);

                        // Extract status effect metadata for colorization
                        String localizedMessage = Component.translatable(key, args).getString();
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
                            break;
                        }

                        tryApplyVolatileStatusFromArgs(effectId, args);
                    }
                    break;

                case "end":

                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3];
                        tryRemoveVolatileStatusFromArgs(effectId, args);
                    }
                    break;

                // ---------- Move message detection (grounding moves) ----------
                case "move":
                    // Format: cobblemon.battle.move.<moveName>
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String moveName = parts[3].toLowerCase();
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Move message detected: {}", moveName);

                        // Check for Smack Down / Thousand Arrows
                        if ("smackdown".equals(moveName) || "thousandarrows".equals(moveName)) {
                            // The target is args[1] when present, otherwise args[0]
                            String targetName = safeExtractPokemonNameFromArgs(args, args.length > 1 ? 1 : 0);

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
                                pokemonName = stripOwnerPrefix(pokemonName);
                                String lowerName = pokemonName.toLowerCase();

                                // Get side
                                String side = (pokemonFull != null)
                                        ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT))
                                        : null;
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
                            tryApplyVolatileStatusFromArgs("infestation", args);
                        }
                    }
                    break;

                // ---------- Held Item Tracking ----------
                case "item":
                case "enditem":
                    if (parts.length >= 4 && args != null && args.length >= 1) {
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
                            localizedItemName = formatItemName(itemId);
                        }

                        // Record revealed held items (metadata only)
                        if ("opponent".equals(itemSide) && pokemonSpecies != null
                                && itemId != null && localizedItemName != null) {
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
                            itemId = itemName.toLowerCase().replace(" ", "_");
                        }

                        // If the target side is unknown or equals the user's side,
                        // assume the target is on the opposite side.
                        if (userSide != null) {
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

    private static void tryApplyAbilityPopupFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length < 2)
                return;

            net.minecraft.network.chat.Component pokemonComponent =
                    cobblemon_battle_extras$resolvePokemonComponent(args, 0);
            net.minecraft.network.chat.Component abilityComponent = null;
            String abilityId = null;

            if (args[1] instanceof Component) {
                abilityComponent = (Component) args[1];

                if (abilityComponent.getContents() instanceof TranslatableContents) {
                    TranslatableContents tc = (TranslatableContents) abilityComponent.getContents();
                    String key = tc.getKey();
                    if (key != null && key.startsWith("cobblemon.ability.")) {
                        String[] p = key.split("\\.");
                        if (p.length >= 3) {
                            abilityId = p[p.length - 1];
                        }
                    }
                }
            } else if (args[1] instanceof String) {
                abilityId = cobblemon_battle_extras$normalizeIdentifier((String) args[1]);
            }

            String abilityFallbackName = safeExtractAbilityNameFromArgs(args, 1);
            if (abilityId == null || abilityId.isBlank()) {
                abilityId = cobblemon_battle_extras$normalizeIdentifier(abilityFallbackName);
            }

            if (abilityComponent == null || cobblemon_battle_extras$rendersAsRawTranslationKey(abilityComponent)) {
                abilityComponent = cobblemon_battle_extras$createAbilityComponent(abilityId, abilityFallbackName);
            }

            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) {
                pokemonName = safeExtractPlainText(args[0]);
            }
            if (pokemonName == null || pokemonName.isBlank()) {
                pokemonName = "Pokemon";
            }
            if (abilityId == null || abilityId.isBlank()) {
                abilityId = "ability";
            }

            if (shouldShowAbilityPopup(pokemonName, abilityId)) {
                if (pokemonComponent != null && abilityComponent != null) {
                    AbilityPopupRenderer.showAbilityPopup(pokemonComponent, abilityComponent);
                }
                markAbilityPopupShown(pokemonName, abilityId);
                markAbilityPopupShownFromKey();
            }
        } catch (Throwable e) {}
    }
    
    /** Apply switch-in (send-out) state: ensure the new Pokemon is tracked and marked active for its side. */
    private static void tryApplySwitchInFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length < 2) return;

            // Cobblemon token usage: cobblemon.battle.switch.switchin(trainer_name, pokemon_name)
            String trainerName = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 1);
            if (pokemonName == null || pokemonName.isBlank()) return;

            // Determine side and track the Pokemon so colorizer/popup can resolve sides robustly
            String resolvedSide = determineSideFromTrainerName(trainerName);
            if (resolvedSide == null) {
                resolvedSide = determineSideFromBattleCandidates(trainerName, pokemonName);
            }
            // Unresolved side defaults to opponent
            if (resolvedSide == null) {
                resolvedSide = "opponent";
            }
            if ("player".equals(resolvedSide)) {
                localPlayerPokemon.add(pokemonName.toLowerCase());
                opponentPokemon.remove(pokemonName.toLowerCase());
                currentActivePlayerPokemon = pokemonName;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked player Pokemon (switch-in via TK): {} (now active)",
                        pokemonName);
            } else {
                if (!localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                    opponentPokemon.add(pokemonName.toLowerCase());
                    BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                    currentActiveOpponentPokemon = pokemonName;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (switch-in via TK): {} (now active)",
                            pokemonName);
                }
            }
        } catch (Throwable t) {}
    }

    /** Clear stat stages and volatile status for a switched-out Pokemon. */
    private static void tryApplySwitchOutFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length < 1) return;
            // Cobblemon token usage: cobblemon.battle.switch.switchout(pokemon_name)
            String pokemonName = null;

            // The pokemon may also be at index 1; be defensive
            if (args.length >= 2) {
                pokemonName = safeExtractPokemonNameFromArgs(args, 1);
            }
            if (pokemonName == null || pokemonName.isBlank()) {
                pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            }
            if (pokemonName == null || pokemonName.isBlank()) return;

            pokemonName = stripOwnerPrefix(pokemonName);

            clearStatStagesForPokemon(pokemonName);
            clearVolatileStatus(pokemonName);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Switch-out (TK): Cleared stat stages and volatile status for {}",
                    pokemonName);
        } catch (Throwable t) {}
    }

    /** Update currently active Pokemon for a forced switch and clear the replaced Pokemon's stat stages and volatile status. */
    private static void tryApplyForcedSwitchFromArgs(String[] parts, Object[] args, String key) {
        try {
            if (args == null || args.length < 1) return;

            // The new Pokemon should be at index 0 for forced switch keys
            String newPokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (newPokemonName == null || newPokemonName.isBlank()) {
                // If safeExtract fails, try extracting as plain text component
                newPokemonName = safeExtractPlainText(args[0]);
            }

            if (newPokemonName != null) {
                String beforeStrip = newPokemonName;
                newPokemonName = stripOwnerPrefix(newPokemonName);
            }

            // Extract owner from owned/enemy/wild Pokemon wrapper keys
            String ownerName = null;
            if (args[0] instanceof Component) {
                Component ownedComp = (Component) args[0];
                if (ownedComp.getContents() instanceof TranslatableContents) {
                    TranslatableContents otc = (TranslatableContents) ownedComp.getContents();
                    String wrapperKey = otc.getKey();
                    if (wrapperKey != null && (wrapperKey.contains("owned_pokemon") || wrapperKey.contains("enemy_pokemon") || wrapperKey.contains("wild_pokemon"))) {
                        if (otc.getArgs().length >= 1) {
                            // The first arg in the wrapper is the owner/trainer name
                            ownerName = safeExtractPlainText(otc.getArgs()[0]);
                        }
                    }
                }
            }

            // Find the old active Pokemon from the same team as the new one,
            // so an enemy switch keeps the player's active Pokemon.
            String oldActivePokemon = null;
            String side = null;

            if (newPokemonName != null) {
                String lowerNewPokemon = newPokemonName.toLowerCase(Locale.ROOT);

                // If we extracted an owner name, use it to determine the side
                if (ownerName != null) {
                    side = determineSideFromTrainerName(ownerName);

                    // Determine which active Pokemon to replace based on the SIDE
                    if ("player".equals(side)) {
                        side = "player";
                        oldActivePokemon = currentActivePlayerPokemon;
                        currentActivePlayerPokemon = newPokemonName;
                        localPlayerPokemon.add(lowerNewPokemon);
                    } else if ("opponent".equals(side)) {
                        side = "opponent";
                        oldActivePokemon = currentActiveOpponentPokemon;
                        currentActiveOpponentPokemon = newPokemonName;
                        opponentPokemon.add(lowerNewPokemon);
                    }
                } else {
                    // Fallback: no owner extracted, try to infer from tracked Pokemon sets
                    if (localPlayerPokemon.contains(lowerNewPokemon)) {
                        side = "player";
                        oldActivePokemon = currentActivePlayerPokemon;
                        currentActivePlayerPokemon = newPokemonName;
                    } else if (opponentPokemon.contains(lowerNewPokemon)) {
                        side = "opponent";
                        oldActivePokemon = currentActiveOpponentPokemon;
                        currentActiveOpponentPokemon = newPokemonName;
                    } else {
                        // Last fallback: use the owner text map, then the owner name inferred from the text
                        String fullText = safeExtractPlainText(args[0]);
                        if (fullText != null) {
                            String lowerFull = fullText.toLowerCase(Locale.ROOT);
                            String mappedSide = ownerTextToSide.get(lowerFull);
                            if (mappedSide != null) {
                                side = mappedSide;
                                if ("player".equals(side)) {
                                    oldActivePokemon = currentActivePlayerPokemon;
                                    currentActivePlayerPokemon = newPokemonName;
                                    localPlayerPokemon.add(lowerNewPokemon);
                                } else {
                                    oldActivePokemon = currentActiveOpponentPokemon;
                                    currentActiveOpponentPokemon = newPokemonName;
                                    opponentPokemon.add(lowerNewPokemon);
                                }
                            } else {
                                String ownerFallback = extractOwnerNameFromBattleText(fullText);
                                String inferredSide = determineSideFromTrainerName(ownerFallback);
                                if ("player".equals(inferredSide)) {
                                    oldActivePokemon = currentActivePlayerPokemon;
                                    currentActivePlayerPokemon = newPokemonName;
                                    localPlayerPokemon.add(lowerNewPokemon);
                                    side = "player";
                                    ownerTextToSide.put(lowerFull, "player");
                                } else {
                                    oldActivePokemon = currentActiveOpponentPokemon;
                                    currentActiveOpponentPokemon = newPokemonName;
                                    opponentPokemon.add(lowerNewPokemon);
                                    side = "opponent";
                                    ownerTextToSide.put(lowerFull, "opponent");
                                }
                            }
                        }
                    }
                }

                // Clear stat stages and volatile status for the old Pokemon when it switches out.
                if (oldActivePokemon != null && !oldActivePokemon.equalsIgnoreCase(newPokemonName)) {
                    clearStatStagesForPokemon(oldActivePokemon);
                    clearVolatileStatus(oldActivePokemon);
                }
            }
        } catch (Throwable t) {
            // Never crash while handling battle converters
            LOGGER.error("[BattleMessageSubscriber] Error in tryApplyForcedSwitchFromArgs: {}", t.getMessage(), t);
        }
    }

    private static boolean shouldShowAbilityPopup(String pokemonName, String abilityName) {
        try {
            String k = (pokemonName + "|" + abilityName).toLowerCase(java.util.Locale.ROOT);
            long now = System.currentTimeMillis();
            Long last = recentAbilityPopups.get(k);
            return last == null || (now - last) > 1500L;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static void markAbilityPopupShown(String pokemonName, String abilityName) {
        try {
            String k = (pokemonName + "|" + abilityName).toLowerCase(java.util.Locale.ROOT);
            recentAbilityPopups.put(k, System.currentTimeMillis());
        } catch (Throwable ignored) {}
    }

    private static void markAbilityPopupShownFromKey() {
        try {
            lastAbilityPopupFromKeyMs = System.currentTimeMillis();
        } catch (Throwable ignored) {}
    }

    private static boolean shouldRunLegacyAbilityParsing() {
        try {
            long now = System.currentTimeMillis();
            return (now - lastAbilityPopupFromKeyMs) > 2000L;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static String safeExtractAbilityNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof Component) {
                Component c = (Component) o;

                // Prefer the last segment of a translatable key, formatted as a title.
                if (c.getContents() instanceof TranslatableContents) {
                    TranslatableContents tc = (TranslatableContents) c.getContents();
                    String key = tc.getKey();
                    if (key != null) {
                        String[] p = key.split("\\.");
                        if (p.length >= 3) {
                            String id = p[p.length - 1];
                            if (id != null && !id.isBlank()) {
                                return formatIdentifierToTitle(id);
                            }
                        }
                    }

                    // Otherwise extract args from translatable if present
                    Object[] a = tc.getArgs();
                    if (a != null && a.length > 0) {
                        String s = safeExtractPlainText(a[0]);
                        if (s != null && !s.isBlank()) return s;
                    }
                }

                // Otherwise get displayed text
                try {
                    String s = c.getString();
                    if (s != null && !s.isBlank()) return s;
                } catch (Throwable ignored) {}
            }
            String s = String.valueOf(o);
            return (s == null || s.isBlank()) ? null : s;
        } catch (Throwable ignored) {
            return null;
        }
    }
    
    private static String safeExtractPlainText(Object o) {
        try {
            if (o == null) return null;
            if (!(o instanceof Component)) {
                String s = String.valueOf(o);
                return (s == null || s.isBlank()) ? null : s;
            }
            Component c = (Component) o;
            try {
                String s = c.getString();
                return (s == null || s.isBlank()) ? null : s;
            } catch (Throwable ignored) {}
            return null;
        } catch (Throwable ignored) { return null; }
    }

    private static net.minecraft.network.chat.Component cobblemon_battle_extras$resolvePokemonComponent(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;

            Object value = args[idx];
            if (value instanceof net.minecraft.network.chat.Component) {
                return (net.minecraft.network.chat.Component) value;
            }

            String pokemonText = safeExtractPlainText(value);
            if (pokemonText == null || pokemonText.isBlank()) {
                pokemonText = safeExtractPokemonNameFromArgs(args, idx);
            }

            return (pokemonText == null || pokemonText.isBlank()) ? null : net.minecraft.network.chat.Component.literal(pokemonText);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String cobblemon_battle_extras$normalizeIdentifier(String raw) {
        if (raw == null) {
            return null;
        }

        String normalized = raw.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]+", "");
        return normalized.isBlank() ? null : normalized;
    }

    private static net.minecraft.network.chat.Component cobblemon_battle_extras$createAbilityComponent(String abilityId, String fallbackName) {
        try {
            String normalizedAbilityId = abilityId;
            if (normalizedAbilityId == null || normalizedAbilityId.isBlank()) {
                normalizedAbilityId = cobblemon_battle_extras$normalizeIdentifier(fallbackName);
            }

            if (normalizedAbilityId != null && !normalizedAbilityId.isBlank()) {
                String translationKey = "cobblemon.ability." + normalizedAbilityId;
                if (cobblemon_battle_extras$hasResolvedTranslation(translationKey)) {
                    return net.minecraft.network.chat.Component.translatable(translationKey);
                }
            }

            String displayName = fallbackName;
            if (displayName == null || displayName.isBlank()) {
                displayName = formatIdentifierToTitle(normalizedAbilityId);
            }

            return (displayName == null || displayName.isBlank()) ? null
                    : net.minecraft.network.chat.Component.literal(formatIdentifierToTitle(displayName));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean cobblemon_battle_extras$hasResolvedTranslation(String translationKey) {
        try {
            if (translationKey == null || translationKey.isBlank()) {
                return false;
            }

            return !translationKey.equals(
                    net.minecraft.network.chat.Component.translatable(translationKey).getString()
            );
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean cobblemon_battle_extras$rendersAsRawTranslationKey(net.minecraft.network.chat.Component component) {
        try {
            if (component == null || !(component.getContents() instanceof TranslatableContents)) {
                return false;
            }

            TranslatableContents tc = (TranslatableContents) component.getContents();
            String translationKey = tc.getKey();
            return translationKey != null && translationKey.equals(component.getString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void cobblemon_battle_extras$tryApplyAbilityPopupFromStartEffect(String effectId, Object[] args) {
        try {
            if (args == null || args.length < 1) {
                return;
            }

            String abilityId = cobblemon_battle_extras$normalizeIdentifier(effectId);
            if (abilityId == null || abilityId.isBlank()) {
                return;
            }

            String translationKey = "cobblemon.ability." + abilityId;
            if (!cobblemon_battle_extras$hasResolvedTranslation(translationKey)) {
                return;
            }

            net.minecraft.network.chat.Component abilityComponent = cobblemon_battle_extras$createAbilityComponent(abilityId, effectId);
            if (abilityComponent == null) {
                return;
            }

            net.minecraft.network.chat.Component pokemonComponent = cobblemon_battle_extras$resolvePokemonComponent(args, 0);
            if (pokemonComponent == null) {
                return;
            }

            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) {
                pokemonName = safeExtractPlainText(args[0]);
            }
            if (pokemonName == null || pokemonName.isBlank()) {
                return;
            }

            if (shouldShowAbilityPopup(pokemonName, abilityId)) {
                AbilityPopupRenderer.showAbilityPopup(pokemonComponent, abilityComponent);
                markAbilityPopupShown(pokemonName, abilityId);
                markAbilityPopupShownFromKey();
            }
        } catch (Throwable e) {}
    }

    private static String formatIdentifierToTitle(String id) {
        try {
            String s = id;
            if (s == null) return null;
            // replace underscores and hyphens with spaces, then capitalize words
            s = s.replace('_', ' ').replace('-', ' ').trim();
            if (s.isEmpty()) return null;
            String[] parts = s.split("\\s+");
            StringBuilder out = new StringBuilder();
            for (String p : parts) {
                if (p.isBlank()) continue;
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(p.charAt(0)));
                if (p.length() > 1) out.append(p.substring(1));
            }
            return out.toString();
        } catch (Throwable ignored) {
            return id;
        }
    }

    // Try to parse the tera handler message and store terastallized state
    private static void tryApplyTerastallizationFromArgs(String[] parts, Object[] args) {
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyTerastallizationFromArgs called");
            if (args == null || args.length == 0) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: No args!");
                return;
            }

            String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId='{}'", speciesId);
            if (speciesId == null || speciesId.isBlank()) {
                // Fallback: compute speciesId straight from the full action text
                String pokemonFull = safeExtractPlainText(args[0]);
                if (pokemonFull != null) {
                    speciesId = normalizePokemonName(stripOwnerPrefix(pokemonFull));
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId from stripOwnerPrefix='{}'", speciesId);
                }
            }
            if (speciesId == null || speciesId.isBlank()) return;

            String pokemonFull = safeExtractPlainText(args[0]);
            String canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonFull != null ? pokemonFull : speciesId);
            if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
                canonicalSpecies = resolveCanonicalSpeciesFromBattle(speciesId);
            }
            if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
                canonicalSpecies = speciesId;
            }
            canonicalSpecies = stripBattleFormPrefixes(normalizePokemonName(canonicalSpecies));
            if (canonicalSpecies == null || canonicalSpecies.isBlank()) return;

            // Resolve side (player/opponent) using owner text and heuristics. Use side-scoped keys to avoid cross-side contamination.
            String side = determineSideFromFullText(pokemonFull, canonicalSpecies);
            if (side == null) {
                side = determineSideFromBattleCandidates(pokemonFull, canonicalSpecies);
            }
            if (side == null) {
                // Conservative default: when owner is missing in key text, assume opponent.
                if (pokemonFull != null && !hasOwnerPrefix(pokemonFull)) {
                    side = "opponent";
                }
            }
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId='{}' canonical='{}' pokemonFull='{}' -> side='{}' (map keys: {})", speciesId, canonicalSpecies, pokemonFull, side, ownerTextToSide.keySet());

            // The tera type is usually args[1], otherwise it is looked up from the key parts
            String teraType = null;
            if (args.length >= 2) {
                teraType = safeExtractTypeNameFromArgs(args, 1);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: teraType from args[1]='{}'", teraType);
            }
            if ((teraType == null || teraType.isBlank()) && parts != null) {
                for (String p : parts) {
                    if (p == null) continue;
                    String t = typeNameFromId(p);
                    if (t != null) {
                        teraType = t;
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: teraType from parts='{}'", teraType);
                        break;
                    }
                }
            }
            if (teraType == null || teraType.isBlank()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: No teraType found!");
                return;
            }

            String normalizedSpecies = stripBattleFormPrefixes(normalizePokemonName(speciesId));
            java.util.Set<String> storageKeys = new java.util.LinkedHashSet<>();

            // Keep a fallback key that is not side-scoped.
            storageKeys.add(canonicalSpecies);
            if (normalizedSpecies != null && !normalizedSpecies.isBlank()) {
                storageKeys.add(normalizedSpecies);
            }

            if (side != null && !side.isBlank()) {
                storageKeys.add(makeSidedKey(side, canonicalSpecies));
                if (normalizedSpecies != null && !normalizedSpecies.isBlank()) {
                    storageKeys.add(makeSidedKey(side, normalizedSpecies));
                }
                if (pokemonFull != null && !pokemonFull.isBlank()) {
                    ownerTextToSide.putIfAbsent(pokemonFull.toLowerCase(Locale.ROOT), side);
                }
            }

            for (String storageKey : storageKeys) {
                if (storageKey == null || storageKey.isBlank()) continue;
                terastallized.put(storageKey, teraType);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera STORED: '{}' -> {}", storageKey, teraType);
            }
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera STORE COMPLETE: keys={} type={}", storageKeys, teraType);
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera error", t);
        }
    }
    
    // =========================================================================
    // MEGA EVOLUTION TRACKING
    // =========================================================================
    
    /**
     * Apply mega evolution from args.
     */
    private static void tryApplyMegaEvolutionFromArgs(String[] parts, Object[] args) {
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgs called - key: {}, args: {}",
                String.join(".", parts), args == null ? 0 : args.length);

            // Delegate to the implementation with a null megaForm.
            tryApplyMegaEvolutionFromArgsWithForm(parts, args, null);
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplyMegaEvolutionFromArgs", t);
        }
    }

    private static void tryApplyMegaEvolutionFromArgsWithForm(String[] parts, Object[] args, String megaForm) {
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgsWithForm called - key: {}, args: {}, form: {}",
                    String.join(".", parts), args == null ? 0 : args.length, megaForm);

            if (args == null || args.length == 0) {
                LOGGER.warn("[BattleMessageSubscriber] Mega: No args provided!");
                return;
            }

            int speciesIdx = (args.length >= 2 && safeLooksLikeActorLabel(args[0])) ? 1 : 0;
            String idKeyLower = safeExtractPokemonSpeciesIdLowerFromArgs(args, speciesIdx);

            if (idKeyLower == null || idKeyLower.isBlank()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: Failed to extract Pokemon species ID from args");
                return;
            }

            String pokemonFull = safeExtractPlainText(args[speciesIdx]);
            String side = null;
            if (pokemonFull != null) {
                side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
                if (side == null) side = ownerTextToSide.get(idKeyLower);
            }
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: species='{}' pokemonFull='{}' -> side='{}'",
                    idKeyLower, pokemonFull, side);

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

            if (megaEvolved.containsKey(storageKey)) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: Types already set for '{}', skipping", storageKey);
                return;
            }

            // Call getMegaFormTypes with the form so it can apply Pokemon-specific handling
            List<String> megaTypes = getMegaFormTypes(idKeyLower, megaForm);
            if (megaTypes == null || megaTypes.isEmpty()) megaTypes = Collections.emptyList();
            megaEvolved.put(storageKey, megaTypes);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega stored: '{}' (form={}) with types: {}", storageKey, megaForm, megaTypes);

            CritChanceCache.markForClearing();

            if (parts.length >= 3 && "mega".equals(parts[2])) {
                try {
                    String fullKey = String.join(".", parts);
                    net.minecraft.network.chat.Component megaMessage = net.minecraft.network.chat.Component.translatable(fullKey, args);
                    String localizedText = megaMessage.getString();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Evolution full message: '{}'", localizedText);

                    String lowerText = localizedText.toLowerCase();

                    if (args.length > 0 && args[0] instanceof net.minecraft.network.chat.Component pokemonComp) {
                        String pokemonText = pokemonComp.getString();
                        String messageWithoutPokemon = localizedText.replace(pokemonText, "").trim();
                        if (!messageWithoutPokemon.isEmpty()) {
                            BattleMessageColorizer.registerEffectMetadata(messageWithoutPokemon, "mega_evolved");
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered Mega Evolution phrase for colorization: '{}'",
                                    messageWithoutPokemon);
                        }
                    }

                    BattleMessageColorizer.registerEffectMetadata("Mega Evolved!", "mega_evolved");
                    BattleMessageColorizer.registerEffectMetadata("Mega Evolved", "mega_evolved");
                    BattleMessageColorizer.registerEffectMetadata("mega evolved!", "mega_evolved");
                    BattleMessageColorizer.registerEffectMetadata("mega evolved", "mega_evolved");
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered 'Mega Evolved!' variations for colorization");

                    if (lowerText.contains("mega")) {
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

    private static String safeExtractPokemonSpeciesIdLowerFromArgs(Object[] args, int idx) {
        String fallbackText = null;
        try {
            if (args == null || idx >= args.length) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Invalid args or index (args={}, idx={})", args == null ? "null" : args.length, idx);
                return null;
            }
            Object o = args[idx];
            fallbackText = safeExtractPlainText(o);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: args[{}] = {} (type: {})", idx, o, o == null ? "null" : o.getClass().getSimpleName());

            if (o instanceof Component c) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Component string: '{}', contents type: {}", c.getString(), c.getContents().getClass().getSimpleName());
                if (c.getContents() instanceof TranslatableContents tc) {
                    String key = tc.getKey();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Translation key: '{}'", key);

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

        if (fallbackText != null && !fallbackText.isBlank()) {
            String canonicalFromBattle = resolveCanonicalSpeciesFromBattle(fallbackText);
            if (canonicalFromBattle != null && !canonicalFromBattle.isBlank()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS from live battle match - '{}'", canonicalFromBattle);
                return canonicalFromBattle;
            }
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

        boolean weatherChanged = !currentWeather.equals(previousWeather);

        // Only reset countdown if weather actually changed OR if it's Primal weather
        if (isPrimalWeather) {
            weatherTurns = -1; // Sentinel: indefinite/permanent for Primal weather
            weatherStartTurn = 0; // Permanent weather doesn't use turn tracking
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Primal weather set to '{}' (permanent, ID: '{}')", currentWeather, weatherId);
        } else {
            int weatherDuration = hasWeatherRock ? 8 : 5;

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

        private static void activateFieldEffectFromId(String effectId) {
            if (effectId == null) return;
            String id = effectId.toLowerCase(java.util.Locale.ROOT);
            if (id.contains("perishsong")) {
                perishSongTurns = 3; // Standard Perish Song duration
                perishSongStartTurn = currentTurnNumber > 0 ? currentTurnNumber : (lastTurnNumber > 0 ? lastTurnNumber : 1);
            }
        }

        private static void applyHazardFromId(String side, String hazardId) {
            String hazard = hazardDisplayName(hazardId);
            if (hazard.isEmpty()) return;
            if (hazard.equals("Spikes")) addHazardLayer(side, hazard, 3);
            else if (hazard.equals("Toxic Spikes")) addHazardLayer(side, hazard, 2);
            else setHazard(side, hazard, 1);
        }

    private static String hazardDisplayName(String hazardId) {
        if (hazardId == null) return "";
        String id = hazardId.toLowerCase(java.util.Locale.ROOT);
        if (id.contains("stealthrock")) return "Stealth Rock";
        if (id.contains("toxicspikes")) return "Toxic Spikes";
        if (id.contains("spikes")) return "Spikes";
        if (id.contains("stickyweb")) return "Sticky Web";
        return "";
    }

    private static void tryApplyStatBoost(String[] parts, Object[] args, boolean isBoost) {
        try {
            if (parts.length < 4 || args == null || args.length < 2) return;
            
            String severity = parts[3];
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

            Set<String> storageKeys = buildStatStageStorageKeys(side, canonicalSpecies, pokemonSpecies, pokemonFullText);
            if (storageKeys.isEmpty()) {
                storageKeys.add(side != null ? makeSidedKey(side, canonicalSpecies) : canonicalSpecies);
            }

            Integer delta = resolveStatStageDelta(severity);
            if (delta == null) {
                CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Skipping unsupported boost severity '{}'", severity);
                return;
            }
            int current = 0;
            for (String storageKey : storageKeys) {
                Map<String, Integer> stages = statStages.get(storageKey);
                if (stages != null && stages.containsKey(stat)) {
                    current = stages.getOrDefault(stat, 0);
                    break;
                }
            }
            int next = isBoost ? Math.min(6, current + delta) : Math.max(-6, current - delta);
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

                    String side = null;
                    if (ownerNameFromKey != null) {
                        side = determineSideFromTrainerName(ownerNameFromKey);
                    }
                    if (side == null) {
                        side = determineSideFromFullText(pokemonFullText, canonicalSpecies);
                    }

                    Set<String> candidateSpecies = new LinkedHashSet<>();
                    candidateSpecies.add(canonicalSpecies);
                    candidateSpecies.addAll(buildBattleSearchCandidates(pokemonSpecies));
                    candidateSpecies.addAll(buildBattleSearchCandidates(pokemonFullText));
                    candidateSpecies.addAll(buildBattleSearchCandidates(canonicalSpecies));

                    Set<String> storageKeys = new LinkedHashSet<>();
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

    private static void tryApplySwapBoost(String[] parts, Object[] args) {
        try {
            if (parts.length < 4 || args == null || args.length < 1) {
                return;
            }
            String effect = parts[3];
            Set<String> swappedStats = switch (effect) {
                case "powerswap" -> Set.of("attack", "specialattack");
                case "guardswap" -> Set.of("defence", "specialdefence");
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

            String userSide = determineSideFromFullText(userFull, userCanonical);
            String targetSide = determineSideFromFullText(targetFull, targetCanonical);

            Set<String> userKeys = buildStatStageStorageKeys(userSide, userCanonical, userSpecies, userFull);
            Set<String> targetKeys = buildStatStageStorageKeys(targetSide, targetCanonical, targetSpecies, targetFull);
            Map<String, Integer> userStages = new java.util.HashMap<>(getTrackedStagesSnapshot(userKeys));
            Map<String, Integer> targetStages = new java.util.HashMap<>(getTrackedStagesSnapshot(targetKeys));

            Set<String> statsToSwap = swappedStats.isEmpty() ? new LinkedHashSet<>() : new LinkedHashSet<>(swappedStats);
            if (statsToSwap.isEmpty()) {
                statsToSwap.addAll(userStages.keySet());
                statsToSwap.addAll(targetStages.keySet());
            }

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
            
            String pokemonName = stripOwnerPrefix(pokemonSpecies);
            String lowerPokemon = pokemonName.toLowerCase(java.util.Locale.ROOT);
            
            String side = null;
            if (pokemonFullText != null) {
                side = ownerTextToSide.get(pokemonFullText.toLowerCase(java.util.Locale.ROOT));
            }
            if (side == null) {
                side = ownerTextToSide.get(lowerPokemon);
            }
            if (side == null && pokemonFullText != null) {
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
            stages.put("crit", 2);
            
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Focus Energy APPLIED: {} (side: {}, key: {}) Crit = +2", pokemonName, side, statKey);
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error applying Focus Energy", e);
        }
    }

    /**
     * Handle Topsy-Turvy effect - inverts stat stage boosts/drops for the target
     */
    private static void tryApplyInvertBoost(Object[] args) {
        try {
            if (args == null || args.length < 1) return;

            String targetFull = safeExtractPlainText(args[0]);
            String targetSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            if (targetSpecies == null || targetSpecies.isBlank()) {
                targetSpecies = safeExtractPokemonNameFromArgs(args, 0);
            }
            if ((targetSpecies == null || targetSpecies.isBlank()) && targetFull != null) {
                targetSpecies = stripOwnerPrefix(targetFull).toLowerCase(Locale.ROOT);
            }
            if (targetSpecies == null || targetSpecies.isBlank()) return;

            String targetPokemon = stripOwnerPrefix(targetSpecies).toLowerCase(Locale.ROOT);
            String targetSide = determineSideFromFullText(targetFull, targetPokemon);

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
                    if ("Crit".equalsIgnoreCase(stat)) continue; // crit stage is not a stat-stage boost
                    int invertedValue = Math.max(-6, Math.min(6, -v));
                    if (invertedValue != v) {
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
            String result = arg == null ? null : arg.toString();
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Non-Component result: '{}'", result);
            return result;
        } catch (Throwable t) {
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
                    return parts[2]; // Return the type name part (e.g., "fire" from "cobblemon.type.fire")
                }
                // Fallback: return full key if format doesn't match
                return key;
            } else {
                // Anything else falls back to its toString()
                return arg == null ? null : arg.toString();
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

            String normalizedMoveId = moveId.toLowerCase(java.util.Locale.ROOT);
            String hiddenPowerVariantType = getHiddenPowerTypeFromMoveId(normalizedMoveId);
            if (hiddenPowerVariantType != null) {
                return hiddenPowerVariantType;
            }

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
            return (String) getNameMethod.invoke(elementalType);
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Could not get move type for '{}': {}", moveId, e.getMessage());
            return null;
        }
    }

    private static boolean isHiddenPowerMoveId(String moveId) {
        if (moveId == null) return false;
        return moveId.toLowerCase(java.util.Locale.ROOT).startsWith("hiddenpower");
    }

    private static String getHiddenPowerTypeFromMoveId(String moveId) {
        if (!isHiddenPowerMoveId(moveId)) return null;

        String suffix = moveId.toLowerCase(java.util.Locale.ROOT)
            .substring("hiddenpower".length())
            .replace("_", "")
            .replace("-", "");
        if (suffix.isEmpty()) {
            return null;
        }

        return switch (suffix) {
            case "normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground",
                    "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy" -> suffix;
            default -> null;
        };
    }

    private static void trackHiddenPowerUsage(String attackerKey, String localizedMoveName, String localizedMoveLine, String moveId, Object[] args, String moveSide) {
        if (attackerKey == null || attackerKey.isBlank() || localizedMoveName == null || localizedMoveName.isBlank()) {
            pendingHiddenPowerContext = null;
            return;
        }

        if (localizedMoveLine != null && !localizedMoveLine.isBlank()) {
            hiddenPowerObservedMoveLines.computeIfAbsent(attackerKey, key -> ConcurrentHashMap.newKeySet()).add(localizedMoveLine);
        }

        String targetFull = null;
        String targetSpecies = null;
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

        String targetSide = determineSideFromFullText(targetFull, targetSpecies);
        if (targetSide == null && targetSpecies != null) {
            targetSide = determineSideFromBattle(targetSpecies);
        }
        if (targetSide == null && moveSide != null && !moveSide.isBlank()) {
            targetSide = "player".equals(moveSide) ? "opponent" : "player";
        }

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
        pendingHiddenPowerContext = null;
        if (context == null || effectKind == null || effectKind.isBlank()) {
            return;
        }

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

        Set<String> effectCandidates = inferHiddenPowerCandidates(defenderTypes, effectKind);
        if (effectCandidates.isEmpty()) {
            CobblemonBattleInfoClient.debug(
                "[BattleMessageSubscriber] No Hidden Power candidates matched effect '{}' against defender types {}.",
                effectKind,
                defenderTypes
            );
            return;
        }

        Set<String> previousCandidates = hiddenPowerCandidates.get(context.attackerKey);
        Set<String> narrowedCandidates = new LinkedHashSet<>();
        if (previousCandidates == null || previousCandidates.isEmpty()) {
            narrowedCandidates.addAll(effectCandidates);
        } else {
            narrowedCandidates.addAll(previousCandidates);
            narrowedCandidates.retainAll(effectCandidates);
        }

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
        ClientBattlePokemon battlePokemon = findActiveBattlePokemon(side, pokemonFullText, pokemonSpecies);
        if (battlePokemon != null && battlePokemon.getUuid() != null) {
            String prefix = side == null || side.isBlank() ? "unknown" : side.toLowerCase(java.util.Locale.ROOT);
            return prefix + "_" + battlePokemon.getUuid();
        }

        String effectiveSide = side;
        if (effectiveSide == null || effectiveSide.isBlank()) {
            effectiveSide = determineSideFromBattleCandidates(pokemonFullText, pokemonSpecies);
        }

        String canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonFullText);
        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonSpecies);
        }
        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            String fallbackName = pokemonSpecies == null || pokemonSpecies.isBlank() ? pokemonFullText : pokemonSpecies;
            canonicalSpecies = normalizePokemonName(stripOwnerPrefix(fallbackName));
        }

        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            return null;
        }
        return effectiveSide == null || effectiveSide.isBlank()
            ? canonicalSpecies
            : makeSidedKey(effectiveSide, canonicalSpecies);
    }

    private static Set<String> inferHiddenPowerCandidates(List<String> defenderTypes, String effectKind) {
        Set<String> candidates = new LinkedHashSet<>();
        if (defenderTypes == null || defenderTypes.isEmpty() || effectKind == null || effectKind.isBlank()) {
            return candidates;
        }

        boolean superEffective = "supereffective".equals(effectKind);
        boolean resisted = "resisted".equals(effectKind);
        if (!superEffective && !resisted) {
            return candidates;
        }

        for (String candidateType : HIDDEN_POWER_TYPES) {
            double multiplier = getTypeEffectivenessMultiplier(candidateType, defenderTypes);
            if (superEffective && multiplier > 1.0) {
                candidates.add(candidateType);
            } else if (resisted && multiplier > 0.0 && multiplier < 1.0) {
                candidates.add(candidateType);
            }
        }

        return candidates;
    }

    private static double getTypeEffectivenessMultiplier(String attackType, List<String> defenderTypes) {
        var attackerElementalType = TypeIconRenderer.stringToElementalType(attackType);
        if (attackerElementalType == null || defenderTypes == null) {
            return 1.0;
        }

        double multiplier = 1.0;
        for (String defenderTypeName : defenderTypes) {
            var defenderElementalType = TypeIconRenderer.stringToElementalType(defenderTypeName);
            if (defenderElementalType == null) {
                continue;
            }
            multiplier *= StrongBattleAIKt.getDamageMultiplier(attackerElementalType, defenderElementalType);
        }
        return multiplier;
    }

    private static List<String> getDisplayedTypeNamesForBattlePokemon(String side, String pokemonFullText, String pokemonSpecies) {
        ClientBattlePokemon battlePokemon = findActiveBattlePokemon(side, pokemonFullText, pokemonSpecies);
        if (battlePokemon == null) {
            return Collections.emptyList();
        }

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

        String canonicalSpecies = normalizePokemonName(battlePokemon.getSpecies().getName());
        List<ElementalType> displayedTypes = TypeIconRenderer.getDisplayTypes(
                battlePokemon,
                canonicalSpecies,
                effectiveSide,
                battlePokemon.getUuid().toString()
        );

        if (displayedTypes == null || displayedTypes.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>();
        for (ElementalType displayedType : displayedTypes) {
            if (displayedType == null || displayedType.getName() == null) {
                continue;
            }
            result.add(displayedType.getName().toLowerCase(Locale.ROOT));
        }
        return result;
    }

    private static ClientBattlePokemon findActiveBattlePokemon(String preferredSide, String pokemonFullText, String pokemonSpecies) {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) {
                return null;
            }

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
            if (Objects.equals(playerMatch.getUuid(), opponentMatch.getUuid())) {
                return playerMatch;
            }
            return null;
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Failed to resolve active battle Pokemon for '{}' / '{}': {}", pokemonFullText, pokemonSpecies, t.getMessage());
            return null;
        }
    }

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

    private static boolean matchesBattlePokemonSearch(ClientBattlePokemon battlePokemon, String normalizedSearch) {
        if (battlePokemon == null || normalizedSearch == null || normalizedSearch.isBlank()) {
            return false;
        }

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
            String pokemonFull = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) {
                return;
            }

            // Strip owner prefix if present (e.g. "Player's Iron Bundle" -> "Iron Bundle")
            pokemonName = stripOwnerPrefix(pokemonName);
            String lowerName = pokemonName.toLowerCase();
            // Build sided key to prevent cross-contamination between same-species Pokemon on different sides
            String side = pokemonFull != null ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;
            if (side == null && pokemonFull != null) {
                // Fallback: check if this Pokemon belongs to the local player by:
                // 1. Checking if owner prefix contains local player name (e.g. "Player's Eelektross")
                // 2. Checking if pokemon name matches a known local player Pokemon species
                boolean hasOwnerPrefix = false;
                if (localPlayerName != null && !localPlayerName.isBlank()) {
                    String fullLower = pokemonFull.toLowerCase(Locale.ROOT);
                    String nameLower = localPlayerName.toLowerCase(Locale.ROOT);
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
            String storageKey = side != null ? makeSidedKey(side, lowerName) : lowerName;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing effect '{}' for pokemon '{}' (key: {}, side: {})", effectId.toLowerCase(), pokemonName, storageKey, side);

            switch (effectId.toLowerCase()) {
                case "leechseed": leechSeeded.put(storageKey, true); break;
                case "ingrain": ingrained.put(storageKey, true); break;
                case "aquaring": aquaRing.put(storageKey, true); break;
                case "substitute":
                    hasSubstitute.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} created a Substitute! [key: {}, side: {}]", pokemonName, storageKey, side);
                    break;
                case "embargo":
                    embargo.put(storageKey, 5); // Embargo lasts 5 turns
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns) [key: {}]", pokemonName, storageKey);
                    break;
                case "healblock":
                    healBlock.put(storageKey, 5); // Heal Block lasts 5 turns
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns) [key: {}]", pokemonName, storageKey);
                    break;
                case "magnetrise":
                    magnetRise.put(storageKey, 5);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Magnet Rise! (5 turns) [key: {}]", pokemonName, storageKey);
                    break;
                case "telekinesis":
                    telekinesis.put(storageKey, 3);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Telekinesis! (3 turns) [key: {}]", pokemonName, storageKey);
                    break;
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
                                String trackedSide = lastBurnUpDoubleShockSide.get(lowerName);
                                if (trackedSide != null) {
                                    effectiveSide = trackedSide;
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Using tracked side '{}' for {} Burn Up/Double Shock (was: {})", trackedSide, lowerName, side);
                                    // Clear the tracked side once used
                                    lastBurnUpDoubleShockSide.remove(lowerName);
                                }
                                String effectiveKey = makeSidedKey(effectiveSide, lowerName);
                                
                                // Mark the type loss as Burn Up
                                burnedUp.put(effectiveKey, true);
                                
                                // Extract the remaining type if present (e.g., "??? / Psychic")
                                if (typeId.contains("/")) {
                                    String[] typeParts = typeId.split("/");
                                    for (String part : typeParts) {
                                        if (!"???".equals(part.trim()) && !part.trim().isEmpty()) {
                                            // This is the remaining type after Burn Up/Double Shock removed one
                                            String remainingType = part.trim();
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
                                transformedTypes.put(storageKey, normalizedType);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} transformed into {} type! [from typechange args] (key: {}, side: {})", pokemonName, normalizedType, storageKey, side);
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
                            String targetLower = stripOwnerPrefix(targetName).toLowerCase(Locale.ROOT);
                            // Build sided key for the target to ensure correct lookup
                            String targetSide = determineSideFromFullText(targetFull, targetLower);
                            String targetStorageKey = targetSide != null ? makeSidedKey(targetSide, targetLower) : targetLower;
                        // Store the pending Reflect Type copy
                        reflectTypes.put(storageKey, targetStorageKey);
                        // Clear any transformed type and other status since Reflect Type copies the target's type
                        transformedTypes.remove(storageKey);
                        soaked.remove(storageKey);
                        burnedUp.remove(storageKey);
                        addedTypes.remove(storageKey);
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} copied {}'s type via Reflect Type [sourceKey: {}, targetKey: {}]", pokemonName, targetName, storageKey, targetStorageKey);
                        }
                    }
                    break;
                case "typeadd":
                    if (args.length >= 2) {
                        String typeId = safeExtractTypeIdFromArgs(args, 1);
                        if (typeId != null && !typeId.isBlank()) {
                            String normalizedType = typeId.substring(0, 1).toUpperCase() + typeId.substring(1).toLowerCase();
                            addedTypes.put(storageKey, normalizedType);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} had {} type added! [from typeadd args] (key: {})", pokemonName, normalizedType, storageKey);
                        }
                    }
                    break;
                case "confusion": confused.put(storageKey, true); CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is now confused! [key: {}]", pokemonName, storageKey); break;
                case "taunt": taunted.put(storageKey, true); CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is taunted! [key: {}]", pokemonName, storageKey); break;
                case "encore": encored.put(storageKey, true); CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Encore! [key: {}]", pokemonName, storageKey); break;
                case "saltcure": saltCured.put(storageKey, true); CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is afflicted by Salt Cure! [key: {}]", pokemonName, storageKey); break;
                case "infestation": infested.put(storageKey, true); CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is trapped by Infestation! [key: {}]", pokemonName, storageKey); break;
                case "foresight":
                case "miracleeye": identified.put(storageKey, true); CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was identified! [key: {}]", pokemonName, storageKey); break;
                case "burnup": 
                    burnedUp.put(storageKey, true); 
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type! [key: {}]", pokemonName, storageKey); 
                    break;
                case "doubleshock": 
                    doubleShocked.put(storageKey, true); 
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Double Shock and lost Electric type! [key: {}]", pokemonName, storageKey); 
                    break;
            }
        } catch (Throwable e) { CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error applying volatile status from args", e); }
    }

    // Best-effort: remove per-entity volatiles based on the message and first arg
    private static void tryRemoveVolatileStatusFromArgs(String effectId, Object[] args) {
        try {
            String pokemonFull = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank())
                return;
            pokemonName = stripOwnerPrefix(pokemonName);
            String lowerName = pokemonName.toLowerCase();

            // Resolve side from owner mapping (e.g., "Ash's" → player)
            String side = (pokemonFull != null) ? ownerTextToSide.get(pokemonFull.toLowerCase(java.util.Locale.ROOT))
                    : null;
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
                terrainStartTurn = 0;
            }
        } catch (Throwable ignored) {
        }
    }

    // Trick Room / Wonder Room / Magic Room decrement
    private static void decrementRoomTurnsIfActive() {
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
                                    int codePoint = ((Number) args[2]).intValue();
                                    sb.appendCodePoint(codePoint);
                                }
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
        if (gravityTurns > 0) {
            gravityTurns--;
            if (gravityTurns == 0) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Gravity wore off!");
            }
        }
    }

    // Decrement Embargo effects
    private static void decrementEmbargoTurns() {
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
        java.util.Map<String, Integer> sideScreens = screens.get(side);
        if (sideScreens != null) {
            sideScreens.remove(screen);
        }
    }

    // Helper to set a hazard for a side
    private static void setHazard(String side, String hazard, int layers) {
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
        java.util.Map<String, Integer> sideHazards = hazards.get(side);
        if (sideHazards != null) {
            sideHazards.clear();
        }
    }

    private static void clearStatStagesForPokemon(String pokemonName) {
        if (pokemonName == null) return;
        
        String lowerName = pokemonName.toLowerCase();
        
        // Clear stat stages for all forms of this Pokemon
        // Remove exact match and sided variants
        statStages.remove(pokemonName);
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
        
        boolean removed = stages.entrySet().removeIf(entry ->
            entry.getValue() != null && entry.getValue() < 0);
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
        
        messageBuffer.setLength(0);
        lastBufferMessageTime = 0;
        
        // Reset turn counter
        TurnCounterRenderer.reset();
        
        // Clear opponent Pokemon tracking from colorizer
        BattleMessageColorizer.clearOpponentPokemon();
        BattleMessageColorizer.clearBattleScopedMetadata();
        RevealedBattleInfo.clear();
    }

    private static boolean sideContainsPokemon(ClientBattleSide side, String normalizedSearch) {
        return findCanonicalSpeciesOnSide(side, normalizedSearch) != null;
    }

    private static String findCanonicalSpeciesOnSide(ClientBattleSide side, String normalizedSearch) {
        if (side == null || normalizedSearch == null || normalizedSearch.isBlank()) {
            return null;
        }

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

                if (normalizedSearch.equals(normalizedDisplayName)
                    || normalizedSearch.equals(normalizedSpeciesName)
                    || strippedSearch.equals(normalizedDisplayName)
                    || strippedSearch.equals(normalizedSpeciesName)
                    || normalizedSearch.equals(strippedDisplay)
                    || normalizedSearch.equals(strippedSpecies)
                    || strippedSearch.equals(strippedDisplay)
                    || strippedSearch.equals(strippedSpecies)) {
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
        Set<String> candidates = new LinkedHashSet<>();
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
        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonSpecies);
        }
        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            String fallbackName = pokemonSpecies != null && !pokemonSpecies.isBlank() ? pokemonSpecies : pokemonFullText;
            canonicalSpecies = normalizePokemonName(stripOwnerPrefix(fallbackName));
        }

        canonicalSpecies = stripBattleFormPrefixes(canonicalSpecies);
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

        candidateSpecies.removeIf(candidate -> candidate == null || candidate.isBlank());

        Set<String> storageKeys = new LinkedHashSet<>();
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
                String stat = normalizeBattleStatId(entry.getKey());
                Integer value = entry.getValue();
                if (stat == null || stat.isBlank() || value == null || value == 0) {
                    continue;
                }
                sanitizedStages.put(stat, Math.max(-6, Math.min(6, value)));
            }
        }

        for (String storageKey : storageKeys) {
            if (storageKey == null || storageKey.isBlank()) {
                continue;
            }

            if (sanitizedStages.isEmpty()) {
                statStages.remove(storageKey);
                continue;
            }

            Map<String, Integer> stages = statStages.computeIfAbsent(storageKey, k -> new ConcurrentHashMap<>());
            stages.clear();
            stages.putAll(sanitizedStages);
        }
    }

    private static Integer resolveStatStageDelta(String severity) {
        return switch (severity) {
            case "sharp", "2" -> 2;
            case "drastic", "severe", "3" -> 3;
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

        if (normalized.startsWith("cobblemon.stat.")) {
            String[] parts = normalized.split("\\.");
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
            case "specialdefence", "specialdefense", "spdef", "spdefense", "spd" -> "specialdefence";
            case "speed", "spe" -> "speed";
            case "accuracy", "acc" -> "accuracy";
            case "evasion", "eva" -> "evasion";
            case "crit", "critical", "criticalhit", "criticalhits" -> "crit";
            default -> normalized;
        };
    }

    private static RevealedPokemonContext resolveRevealedPokemonContext(Object[] args, int idx) {
        if (args == null || idx >= args.length) {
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
            case NEUTRAL -> null;
        };
    }

    private static String stripBattleFormPrefixes(String normalizedName) {
        if (normalizedName == null || normalizedName.isBlank()) {
            return "";
        }

        String candidate = normalizedName;
        String[] prefixes = {"gigantamax", "gmax", "dynamax", "dmax"};
        for (String prefix : prefixes) {
            if (candidate.startsWith(prefix) && candidate.length() > prefix.length()) {
                return candidate.substring(prefix.length());
            }
        }
        return candidate;
    }

    private static String determineSideFromBattleCandidates(String pokemonFullText, String pokemonLower) {
        Set<String> candidates = new LinkedHashSet<>();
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

    /**
     * Checks if a Pokemon is holding a Weather Rock
     */
    private static boolean checkPokemonHeldItemForRock(Object pokemon) {
        try {
            // Try various methods to get held item
            String[] methodNames = {"getHeldItem", "heldItem", "getItem", "item"};
            for (String methodName : methodNames) {
                try {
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
            
            return false;
            
        } catch (Exception e) {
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
            if (itemString.contains("heat_rock") || itemString.contains("heatrock") ||
                itemString.contains("damp_rock") || itemString.contains("damprock") ||
                itemString.contains("icy_rock") || itemString.contains("icyrock") ||
                itemString.contains("smooth_rock") || itemString.contains("smoothrock")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found weather rock: {}", itemString);
                return true;
            }
            
            // Try getId() method
            String[] idMethods = {"getId", "getRegistryName", "getName", "name"};
            for (String methodName : idMethods) {
                try {
                    java.lang.reflect.Method method = item.getClass().getMethod(methodName);
                    Object result = method.invoke(item);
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
        hasWeatherRock = hasRock;
    }

    /**
     * Checks if the player has Light Clay (extends screens to 8 turns)
     * Only checks Pokemon on the player's side to avoid detecting enemy items
     */
    private static void checkPlayerLightClay(Object battle) {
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
                        
                        if (side1Actors instanceof Iterable) {
                            boolean found = false;
                            for (Object actor : (Iterable<?>) side1Actors) {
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
            
            java.lang.reflect.Method getActors = playerSide.getClass().getMethod("getActors");
            Object actors = getActors.invoke(playerSide);
            
            if (actors instanceof Iterable) {
                for (Object actor : (Iterable<?>) actors) {
                    try {
                        java.lang.reflect.Method getPokemon = actor.getClass().getMethod("getPokemon");
                        Object pokemonList = getPokemon.invoke(actor);
                        
                        if (pokemonList instanceof Iterable) {
                            for (Object pokemon : (Iterable<?>) pokemonList) {
                                if (checkPokemonHeldItemForLightClay(pokemon)) {
                                    hasLightClay = true;
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Light Clay detected on player's team! Screens will last 8 turns.");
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
        try {
            // Try various methods to get held item
            String[] methodNames = {"getHeldItem", "heldItem", "getItem", "item"};
            for (String methodName : methodNames) {
                try {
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
            if (itemString.contains("light_clay") || itemString.contains("lightclay")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Light Clay: {}", itemString);
                return true;
            }
            
            // Try getId() method
            String[] idMethods = {"getId", "getRegistryName", "getName", "name"};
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
        hasLightClay = hasClay;
    }

    /**
     * Extracts opponent Pokemon names from the battle object
     */
    private static void extractOpponentPokemonFromBattle(Object battle) {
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
                        java.lang.reflect.Method getActivePokemon = actor.getClass().getMethod("getActivePokemon");
                        Object activePokemonList = getActivePokemon.invoke(actor);
                        
                        if (activePokemonList instanceof Iterable) {
                            for (Object activePokemon : (Iterable<?>) activePokemonList) {
                                java.lang.reflect.Method getBattlePokemon = activePokemon.getClass().getMethod("getBattlePokemon");
                                Object battlePokemon = getBattlePokemon.invoke(activePokemon);
                                
                                if (battlePokemon != null) {
                                    java.lang.reflect.Method getSpecies = battlePokemon.getClass().getMethod("getSpecies");
                                    Object species = getSpecies.invoke(battlePokemon);
                                    java.lang.reflect.Method getName = species.getClass().getMethod("getName");
                                    String pokemonName = (String) getName.invoke(species);
                                    
                                    if (pokemonName != null && !pokemonName.isEmpty()) {
                                        opponentPokemon.add(pokemonName.toLowerCase());
                                        // Also register with colorizer for dynamic color coding
                                        BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered opponent Pokemon at battle start: {}", pokemonName);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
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
    public static String getCurrentTerrain() { return currentTerrain; }
    public static int getLastTurnNumber() { return lastTurnNumber; }
    public static int getWeatherTurns()     { return weatherTurns; }
    public static int getTerrainTurns()     { return terrainTurns; }
    public static int getPerishSongTurns()  { return perishSongTurns; }
    public static int getTrickRoomTurns()   { return trickRoomTurns; }
    public static int getWonderRoomTurns()  { return wonderRoomTurns; }
    public static int getMagicRoomTurns()   { return magicRoomTurns; }

    public static int getEmbargoTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        int turns = embargo.getOrDefault(pokemonName.toLowerCase(), 0);
        if (turns > 0) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getEmbargoTurns('{}') = {}", pokemonName, turns);
        }
        return turns;
    }

    public static int getEmbargoTurns(String side, String pokemonName) {
        if (pokemonName == null) return 0;
        // Try side-specific key first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer val = embargo.get(sidedKey);
            if (val != null && val > 0) return val;
        }
        // Fallback to plain key
        return embargo.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    public static int getHealBlockTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        int turns = healBlock.getOrDefault(pokemonName.toLowerCase(), 0);
        if (turns > 0) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getHealBlockTurns('{}') = {}", pokemonName, turns);
        }
        return turns;
    }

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
        if (pokemonName == null) return Collections.emptyMap();
        Set<String> variants = buildStatStageLookupVariants(side, pokemonName);
        
        // If side is provided, try sided key matches for each variant
        if (side != null && !side.isEmpty()) {
            for (String variant : variants) {
                String sidedKey = makeSidedKey(side, variant);
                Map<String, Integer> result = statStages.get(sidedKey);
                if (result != null && !result.isEmpty()) {
                    CobblemonBattleInfoClient.debug("[STAT_RETRIEVE] Found stats for {} (side: {}, key: {}, variant: {}): {}", pokemonName, side, sidedKey, variant, result);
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
        
        CobblemonBattleInfoClient.debug("[STAT_RETRIEVE] No stats found for {} (side: {}, variants: {}). All keys: {}", pokemonName, side, variants, statStages.keySet());
        return Collections.emptyMap();
    }

    /**
     * Gets a specific stat stage for a Pokemon on a specific side.
     */
    public static int getStatStage(String side, String pokemonName, String stat) {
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
            Map<String, Integer> playerResult = statStages.get(makeSidedKey("player", variant));
            Map<String, Integer> opponentResult = statStages.get(makeSidedKey("opponent", variant));
            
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
            Map<String, Integer> result = statStages.get(variant);
            if (result != null && !result.isEmpty()) {
                return result;
            }
        }
        
        // Last resort: case-insensitive key match
        for (Map.Entry<String, Map<String, Integer>> entry : statStages.entrySet()) {
            for (String variant : variants) {
                if (entry.getKey().equalsIgnoreCase(variant)) {
                    return entry.getValue();
                }
            }
        }
        
        return Collections.emptyMap();
    }

    public static Map<String, Map<String, Integer>> getAllStatStages() {
        return statStages;
    }

    public static Map<String, Integer> getScreensForSide(String side) {
        return screens.getOrDefault(side, Collections.emptyMap());
    }

    public static Map<String, Integer> getHazardsForSide(String side) {
        return hazards.getOrDefault(side, Collections.emptyMap());
    }

    public static int getTailwindTurns(String side) {
        return tailwind.getOrDefault(side, 0);
    }

    public static String getTeraType(String side, String pokemonName) {
        if (pokemonName == null) return null;
        String lower = pokemonName.toLowerCase(Locale.ROOT);
        String normalized = normalizePokemonName(pokemonName);
        String stripped = stripBattleFormPrefixes(normalized);
        Set<String> variants = new java.util.LinkedHashSet<>();
        variants.add(lower);
        if (normalized != null && !normalized.isBlank()) variants.add(normalized);
        if (stripped != null && !stripped.isBlank()) variants.add(stripped);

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
            for (String variant : variants) {
                if (variant == null || variant.isBlank()) continue;
                if (entry.getKey().contains(variant) || variant.contains(entry.getKey())) {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Tera type '{}' for '{}' (partial match: {}, variant: {})", 
                        entry.getValue(), pokemonName, entry.getKey(), variant);
                    return entry.getValue();
                }
            }
        }
        
        return null;
    }
    
    private static boolean isTerastallizationKey(String key) {
        if (key == null || key.isBlank()) return false;
        String lower = key.toLowerCase(Locale.ROOT);
        return lower.contains("terastalliz")
            || lower.contains("terastaliz")
            || lower.contains(".terastall")
            || lower.contains(".terastal");
    }

    /**
     * Checks if a Pokemon has terastallized.
     */
    public static boolean isTerastallized(String pokemonName) {
        return getTeraType(pokemonName) != null;
    }

    public static boolean isTerastallized(String side, String pokemonName) {
        return getTeraType(side, pokemonName) != null;
    }

    public static boolean isIngrained(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = ingrained.get(sidedKey);
        return val != null && val;
    }

    public static boolean isIngrained(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (ingrained.containsKey(lower) && ingrained.get(lower)) return true;
        if (ingrained.containsKey(makeSidedKey("player", lower)) && ingrained.get(makeSidedKey("player", lower))) return true;
        if (ingrained.containsKey(makeSidedKey("opponent", lower)) && ingrained.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean hasAquaRing(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = aquaRing.get(sidedKey);
        return val != null && val;
    }

    public static boolean hasAquaRing(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (aquaRing.containsKey(lower) && aquaRing.get(lower)) return true;
        if (aquaRing.containsKey(makeSidedKey("player", lower)) && aquaRing.get(makeSidedKey("player", lower))) return true;
        if (aquaRing.containsKey(makeSidedKey("opponent", lower)) && aquaRing.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean hasEmbargo(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Integer val = embargo.get(sidedKey);
        return val != null && val > 0;
    }

    public static boolean hasEmbargo(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (embargo.containsKey(lower) && embargo.get(lower) > 0) return true;
        if (embargo.containsKey(makeSidedKey("player", lower)) && embargo.get(makeSidedKey("player", lower)) > 0) return true;
        if (embargo.containsKey(makeSidedKey("opponent", lower)) && embargo.get(makeSidedKey("opponent", lower)) > 0) return true;
        return false;
    }

    public static boolean hasHealBlock(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Integer val = healBlock.get(sidedKey);
        return val != null && val > 0;
    }

    public static boolean hasHealBlock(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (healBlock.containsKey(lower) && healBlock.get(lower) > 0) return true;
        if (healBlock.containsKey(makeSidedKey("player", lower)) && healBlock.get(makeSidedKey("player", lower)) > 0) return true;
        if (healBlock.containsKey(makeSidedKey("opponent", lower)) && healBlock.get(makeSidedKey("opponent", lower)) > 0) return true;
        return false;
    }

    public static boolean isLeechSeeded(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = leechSeeded.get(sidedKey);
        return val != null && val;
    }

    public static boolean isLeechSeeded(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (leechSeeded.containsKey(lower) && leechSeeded.get(lower)) return true;
        if (leechSeeded.containsKey(makeSidedKey("player", lower)) && leechSeeded.get(makeSidedKey("player", lower))) return true;
        if (leechSeeded.containsKey(makeSidedKey("opponent", lower)) && leechSeeded.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean hasSubstitute(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = hasSubstitute.get(sidedKey);
        return val != null && val;
    }

    public static boolean hasSubstitute(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (hasSubstitute.containsKey(lower) && hasSubstitute.get(lower)) return true;
        if (hasSubstitute.containsKey(makeSidedKey("player", lower)) && hasSubstitute.get(makeSidedKey("player", lower))) return true;
        if (hasSubstitute.containsKey(makeSidedKey("opponent", lower)) && hasSubstitute.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean isConfused(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = confused.get(sidedKey);
        return val != null && val;
    }

    public static boolean isConfused(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (confused.containsKey(lower) && confused.get(lower)) return true;
        if (confused.containsKey(makeSidedKey("player", lower)) && confused.get(makeSidedKey("player", lower))) return true;
        if (confused.containsKey(makeSidedKey("opponent", lower)) && confused.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean isIdentified(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = identified.get(sidedKey);
        return val != null && val;
    }

    public static boolean isIdentified(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (identified.containsKey(lower) && identified.get(lower)) return true;
        if (identified.containsKey(makeSidedKey("player", lower)) && identified.get(makeSidedKey("player", lower))) return true;
        if (identified.containsKey(makeSidedKey("opponent", lower)) && identified.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean hasTaunt(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = taunted.get(sidedKey);
        return val != null && val;
    }

    public static boolean hasTaunt(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (taunted.containsKey(lower) && taunted.get(lower)) return true;
        if (taunted.containsKey(makeSidedKey("player", lower)) && taunted.get(makeSidedKey("player", lower))) return true;
        if (taunted.containsKey(makeSidedKey("opponent", lower)) && taunted.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean hasEncore(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = encored.get(sidedKey);
        return val != null && val;
    }

    public static boolean hasEncore(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (encored.containsKey(lower) && encored.get(lower)) return true;
        if (encored.containsKey(makeSidedKey("player", lower)) && encored.get(makeSidedKey("player", lower))) return true;
        if (encored.containsKey(makeSidedKey("opponent", lower)) && encored.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean isSaltCured(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = saltCured.get(sidedKey);
        return val != null && val;
    }

    public static boolean isSaltCured(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (saltCured.containsKey(lower) && saltCured.get(lower)) return true;
        if (saltCured.containsKey(makeSidedKey("player", lower)) && saltCured.get(makeSidedKey("player", lower))) return true;
        if (saltCured.containsKey(makeSidedKey("opponent", lower)) && saltCured.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean hasInfestation(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = infested.get(sidedKey);
        return val != null && val;
    }

    public static boolean hasInfestation(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (infested.containsKey(lower) && infested.get(lower)) return true;
        if (infested.containsKey(makeSidedKey("player", lower)) && infested.get(makeSidedKey("player", lower))) return true;
        if (infested.containsKey(makeSidedKey("opponent", lower)) && infested.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean isLocalPlayerPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        return localPlayerPokemon.contains(pokemonName.toLowerCase());
    }

    public static boolean isOpponentPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        return opponentPokemon.contains(pokemonName.toLowerCase());
    }

    public static List<String> getTrackedOpponentPokemon() {
        return new ArrayList<>(opponentPokemon);
    }

    public static void clearVolatileStatus(String pokemonName) {
        if (pokemonName == null) return;
        String lower = pokemonName.toLowerCase();

        leechSeeded.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        ingrained.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        aquaRing.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        hasSubstitute.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        confused.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        identified.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        taunted.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        encored.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        saltCured.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        infested.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        soaked.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        burnedUp.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        magnetRise.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        telekinesis.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        smackDownGrounded.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        transformedTypes.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        reflectTypes.entrySet().removeIf(e -> {
            String key = e.getKey().toLowerCase(Locale.ROOT);
            return key.equals(lower) || key.endsWith("_" + lower);
        });
        addedTypes.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));

        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Cleared volatile status for {}", pokemonName);
    }

    public static void initializeMovePP(String pokemonName, String moveName, int currentPP, int maxPP) {
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        Map<String, int[]> movePP = pokemonMovePP.computeIfAbsent(lowerPokemon, k -> new ConcurrentHashMap<>());

        if (!movePP.containsKey(lowerMove)) {
            movePP.put(lowerMove, new int[]{currentPP, maxPP});
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Initialized PP for {}'s {}: {}/{}",
                pokemonName, moveName, currentPP, maxPP);
        }
    }

    public static int[] getMovePP(String pokemonName, String moveName) {
        if (pokemonName == null || moveName == null) return null;

        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP == null) return null;

        return movePP.get(lowerMove);
    }

    public static boolean hasPPDataFor(String pokemonName) {
        if (pokemonName == null) return false;
        return pokemonMovePP.containsKey(pokemonName.toLowerCase());
    }

    public static int[] getMovePPForAnyPokemon(String moveName) {
        if (moveName == null) return null;

        String lowerMove = moveName.toLowerCase();

        for (Map<String, int[]> moveMap : pokemonMovePP.values()) {
            if (moveMap.containsKey(lowerMove)) {
                return moveMap.get(lowerMove);
            }
        }

        return null;
    }

    public static void captureHeldItemIfNeeded(String pokemonName) {
        if (pokemonName == null) return;

        String lowerName = pokemonName.toLowerCase();

        if (heldItems.containsKey(lowerName)) {
            return;
        }

        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) return;

            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Field instanceField = cobblemonClass.getField("INSTANCE");
            Object cobblemonInstance = instanceField.get(null);

            if (cobblemonInstance == null) return;

            Method getStorage = cobblemonInstance.getClass().getMethod("getStorage");
            Object storageInstance = getStorage.invoke(cobblemonInstance);

            if (storageInstance == null) return;

            Method getPartyMethod = null;
            Class<?> secondParamClass = null;

            for (Method method : storageInstance.getClass().getMethods()) {
                if (method.getName().equals("getParty") && method.getParameterCount() == 2) {
                    Class<?>[] params = method.getParameterTypes();
                    if (params[0] == UUID.class) {
                        getPartyMethod = method;
                        secondParamClass = params[1];
                        break;
                    }
                }
            }

            if (getPartyMethod == null || secondParamClass == null) return;

            Object secondParam = null;
            if (secondParamClass.getName().contains("class_5455") || secondParamClass.getName().contains("RegistryAccess")) {
                secondParam = mc.level.registryAccess();
            }

            if (secondParam == null) return;

            Object party = getPartyMethod.invoke(storageInstance, mc.player.getUUID(), secondParam);

            if (party == null) return;

            for (Object partyPokemon : (Iterable<?>) party) {
                if (partyPokemon instanceof Pokemon pkm) {
                    String speciesName = pkm.getSpecies().getName().toLowerCase();
                    if (speciesName.equals(lowerName)) {
                        ItemStack heldItem = pkm.heldItem();
                        if (heldItem != null && !heldItem.isEmpty()) {
                            String itemId = heldItem.getItem().toString();
                            heldItems.put(lowerName, itemId);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Captured held item for {}: {}", pokemonName, itemId);
                        } else {
                            heldItems.put(lowerName, "");
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Could not capture held item for {}: {}", pokemonName, e.getMessage());
        }
    }

    public static String getHeldItem(String pokemonName) {
        if (pokemonName == null) return null;

        captureHeldItemIfNeeded(pokemonName);

        String item = heldItems.get(pokemonName.toLowerCase());
        return (item == null || item.isEmpty()) ? null : item;
    }

    public static String getHeldItem(String side, String pokemonName) {
        if (pokemonName == null) return null;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            String item = heldItems.get(sidedKey);
            if (item != null && !item.isEmpty()) {
                return item;
            }
        }
        return getHeldItem(pokemonName);
    }

}
