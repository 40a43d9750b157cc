package name.modid.client;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.contents.TranslatableContents;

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

}
