package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;

import java.io.BufferedWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import name.modid.client.battlelog.BattleLogManager;
import name.modid.client.battlelog.DamageTracker;
import name.modid.client.battlelog.EnhancedBattleLogWidget;
import name.modid.client.battlelog.XPTracker;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static name.modid.CobblemonBattleInfoClient.debug;

/**
 * Records complete battle logs and saves them to files.
 * Supports both PvP and NPC/Trainer battles.
 * Stores battle logs in the user's game folder.
 */
public class BattleLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleLogger");

    public enum BattleType {
        PVP,
        NPC,
        WILD,
        UNKNOWN
    }

    // Current battle state
    private static boolean isRecording = false;
    /**
     * All state is static, so only one battle is tracked at a time.
     */
    private static BattleLogEntry currentLog = null;
    private static String currentOpponentName = null;
    private static String currentOpponentUUID = null;
    private static boolean isPvPBattle = false;
    private static BattleType currentBattleType = BattleType.UNKNOWN;

    // Buffer for messages that come in before battle starts
    private static final List<String> earlyMessageBuffer = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Starts at 0, so the first buffered message always starts a fresh buffer.
     */
    private static long lastEarlyMessageTime = 0;
    private static final long EARLY_MESSAGE_TIMEOUT = 5000; // 5 seconds

    // Flags from switch translation keys
    private static boolean sawPlayerSwitchFromKey = false;
    private static boolean sawOpponentSwitchFromKey = false;

    // Recent battles cache (loaded from disk on init)
    private static final List<BattleLogEntry> recentLogs = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Both lists are CopyOnWriteArrayList, so they can be iterated while other code adds to them
     * without a ConcurrentModificationException.
     */
    private static final int MAX_RECENT_LOGS = 50;

    // Storage directory
    private static Path logDirectory = null;

    /**
     * Initialize the battle logger.
     * Creates the log directory and loads existing logs.
     */
    public static void init() {
        try {
            Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
            // logDirectory must be set before loadRecentLogsIndex runs. getAllLogs calls init
            // whenever the directory is still null.
            logDirectory = gameDir.resolve("cobblemon-battle-logs");

            Files.createDirectories(logDirectory);

            debug("[BattleLogger] Log directory: {}", logDirectory);

            // Load the index of recent logs
            loadRecentLogsIndex();
        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Failed to initialize: {}", e.getMessage());
        }
    }

    /**
     * Called when battle starts.
     */
    public static void onBattleStart() {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) {
                return;
            }

            // Never replicate spectated battles to file
            if (BattleSideHelper.isSpectating(battle)) {
                // Spectated battles still reset the display trackers, but no entry is created, so
                // later messages only go to the buffer.
                isPvPBattle = false;
                isRecording = false;
                currentBattleType = BattleType.UNKNOWN;
                earlyMessageBuffer.clear();
                BattleLogManager.onBattleStart();
                DamageTracker.clear();
                EnhancedBattleLogWidget.clear();
                XPTracker.onBattleStart();
                debug("[BattleLogger] Spectating battle - not recording to file");
                return;
            }

            // First try to detect battle type from messages (more reliable for split message patterns)
            BattleType messageBasedType = detectBattleTypeFromMessages();
            // This must run before any branch below clears earlyMessageBuffer, because detection
            // reads the buffer.
            debug("[BattleLogger] Message-based detection result: {}, buffer size: {}",
                  messageBasedType, earlyMessageBuffer.size());
            if (!earlyMessageBuffer.isEmpty()) {
                debug("[BattleLogger] First buffered message: '{}'", earlyMessageBuffer.get(0));
            }

            // Get opponent info
            BattleParticipantInfo opponentInfo = getOpponentInfo(battle);
            // No tracker reset happens here. The previous battle's display state stays until
            // onBattleEnd.
            if (opponentInfo == null) {
                currentBattleType = BattleType.UNKNOWN;
                isPvPBattle = false;
                isRecording = false;
                LOGGER.warn("[BattleLogger] Could not get opponent info, not recording");
                return;
            }

            debug("[BattleLogger] API-based detection: battleType={}, opponentName='{}', uuid='{}'",
                  opponentInfo.battleType, opponentInfo.name, opponentInfo.uuid);

            // Determine final battle type - a WILD result from either the API or the messages wins
            if (opponentInfo.battleType == BattleType.WILD) {
                // WILD from either the API or the messages wins. An NPC result from the messages
                // never overrides the API type.
                currentBattleType = BattleType.WILD;
                debug("[BattleLogger] API detected WILD battle - NOT RECORDING");
            } else if (messageBasedType == BattleType.WILD){
                currentBattleType = BattleType.WILD;
                debug("[BattleLogger] Message/key detection says WILD battle - NOT RECORDING");
            } else {
                currentBattleType = opponentInfo.battleType;
                debug("[BattleLogger] Using API battle type: {}", currentBattleType);
            }

            // Don't record wild battles
            if (currentBattleType == BattleType.WILD || (currentBattleType != BattleType.PVP && currentBattleType != BattleType.NPC)) {
                // Everything that is not PVP or NPC, including UNKNOWN, is reported as WILD from
                // now on and is not recorded.
                isPvPBattle = false;
                isRecording = false;
                currentBattleType = BattleType.WILD;
                // Still clear the message buffer
                earlyMessageBuffer.clear();
                // Reset BattleLogManager to track damage for display widget
                BattleLogManager.onBattleStart();
                DamageTracker.clear();
                XPTracker.onBattleStart();
                debug("[BattleLogger] Wild battle detected, not recording");
                return;
            }
            isPvPBattle = currentBattleType == BattleType.PVP;

            // Checked after type detection, so getCurrentBattleType and isPvPBattle stay correct
            // while recording is off.
            if (!BattleExtrasConfig.isBattleLogRecordingEnabled()) {
                isRecording = false;
                earlyMessageBuffer.clear();
                BattleLogManager.onBattleStart();
                DamageTracker.clear();
                XPTracker.onBattleStart();
                debug("[BattleLogger] Battle log recording disabled in config, not recording to file");
                return;
            }

            isPvPBattle = currentBattleType == BattleType.PVP;
            isRecording = true;
            currentOpponentName = opponentInfo.name;
            currentOpponentUUID = opponentInfo.uuid;

            // Reset the damage tracker for the new battle
            BattleLogManager.onBattleStart();
            DamageTracker.clear();
            EnhancedBattleLogWidget.clear();
            XPTracker.onBattleStart();

            // Get player info
            String playerName = Minecraft.getInstance().player != null ?
                    Minecraft.getInstance().player.getName().getString() : "Unknown";

            // Create log entry
            currentLog = new BattleLogEntry();
            currentLog.playerName = playerName;
            currentLog.opponentName = currentOpponentName;
            currentLog.opponentUUID = currentOpponentUUID;
            currentLog.battleType = currentBattleType;
            currentLog.startTime = System.currentTimeMillis();
            // The same "yyyy-MM-dd HH:mm:ss" layout that parseLogFileInfo produces. getShortDate
            // relies on the first 10 characters being the date.
            currentLog.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

            // Add both teams to log
            currentLog.playerTeam = getPlayerTeam(battle, true);
            // The opponent list taken here is the one that addOpponentPokemon later appends to,
            // including during the replay below.
            currentLog.opponentTeam = getPlayerTeam(battle, false);

            String battleTypeStr = currentBattleType == BattleType.PVP ? "PvP" : "NPC/Trainer";
            debug("[BattleLogger] Started recording {} battle: {} vs {}",
                   battleTypeStr, playerName, currentOpponentName);

            // Log header
            addLogMessage("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            addLogMessage("                    BATTLE START");
            addLogMessage("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            addLogMessage("");
            addLogMessage("Battle Type: " + battleTypeStr);
            addLogMessage("Date: " + currentLog.date);
            addLogMessage(playerName + " vs " + currentOpponentName);
            addLogMessage("");
            addLogMessage("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            addLogMessage("");

            // Process any early-buffered messages (like tag team)
            if (!earlyMessageBuffer.isEmpty()) {
                debug("[BattleLogger] Replaying {} early messages", earlyMessageBuffer.size());
                // The replay has to follow the header and the creation of currentLog, because
                // processAndAddMessage does nothing without an entry. Iterating the
                // CopyOnWriteArrayList works on a snapshot.
                for (String earlyMsg : earlyMessageBuffer) {
                    processAndAddMessage(earlyMsg);
                }
                earlyMessageBuffer.clear();
            }

        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Error starting battle log: {}", e.getMessage());
        }
    }

    /**
     * Called when battle ends.
     */
    public static void onBattleEnd(String result) {
        // Reset BattleLogManager for display widget (ALWAYS do this)
        BattleLogManager.onBattleEnd();
        DamageTracker.clear();
        XPTracker.onBattleEnd();

        // The display trackers above are reset even when nothing was being recorded.
        if (!isRecording || currentLog == null) {
            reset();
            return;
        }

        try {
            currentLog.endTime = System.currentTimeMillis();
            currentLog.result = result != null ? result : "Unknown";

            // Log footer
            addLogMessage("");
            addLogMessage("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            addLogMessage("                     BATTLE END");
            addLogMessage("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            addLogMessage("");
            addLogMessage("Result: " + currentLog.result);
            addLogMessage("Duration: " + formatDuration(currentLog.endTime - currentLog.startTime));
            addLogMessage("");
            addLogMessage("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

            // Save the log
            saveBattleLog(currentLog);

            debug("[BattleLogger] Battle ended. Result: {}", result);

        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Error ending battle log: {}", e.getMessage());
        } finally {
            // Runs even if saving throws, so the next battle never starts with this battle's
            // state.
            reset();
        }
    }

    // Track pending opponent name (waiting for "sent" or "sent out" + "out [Pokemon]!")
    private static String pendingOpponentName = null;

    /**
     * Add a battle message to the log.
     * Also tracks opponent Pokemon for shadow team detection.
     * Buffers messages if battle hasn't officially started yet.
     */
    public static void addBattleMessage(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }

        String cleanMessage = message.trim();
        if (cleanMessage.isEmpty()) {
            return;
        }

        // Once recording, messages skip the buffer entirely.
        if (isRecording && currentLog != null) {
            processAndAddMessage(cleanMessage);
            return;
        }

        // Buffer early messages
        long now = System.currentTimeMillis();
        // Any gap over EARLY_MESSAGE_TIMEOUT since the last buffered message discards the buffer.
        // Each new message restarts the window, so a steady stream keeps growing it until reset.
        if (now - lastEarlyMessageTime > EARLY_MESSAGE_TIMEOUT) {
            earlyMessageBuffer.clear();
        }
        earlyMessageBuffer.add(cleanMessage);
        lastEarlyMessageTime = now;

        debug("[BattleLogger] Buffered early message: '{}'", cleanMessage);
    }

    /**
     * Capture battle switch markers from translation keys (resilient to message format/localization).
     */
    public static void onBattleTranslationKey(String key, Object[] args) {
        if (key == null || key.isBlank()) {
            return;
        }

        // Locale.ROOT keeps key matching independent of the user's locale.
        String lowerKey = key.toLowerCase(Locale.ROOT);
        if (!isSwitchLikeKey(lowerKey)) {
            return;
        }

        // null means the side could not be decided, and then no flag is set.
        Boolean isPlayerSide = resolveSwitchSideFromKey(lowerKey, args);
        if (isPlayerSide == null) {
            return;
        }

        if (isPlayerSide) {
            sawPlayerSwitchFromKey = true;
            debug("[BattleLogger] Key switch marker: player ({})", key);
        } else {
            sawOpponentSwitchFromKey = true;

            String opponentPokemon = extractPokemonNameFromSwitchArgs(args);
            if (opponentPokemon != null && !opponentPokemon.isBlank()) {
                addOpponentPokemon(opponentPokemon);
                debug("[BattleLogger] Key switch marker: opponent ({}) pokemon={}", key, opponentPokemon);
            } else {
                debug("[BattleLogger] Key switch marker: opponent ({})", key);
            }
        }
    }

    private static boolean isSwitchLikeKey(String lowerKey) {
        return lowerKey.contains("switch.self")
            || lowerKey.contains("switch.other")
            || lowerKey.contains("switch_in")
            || lowerKey.contains(".sendout")
            || lowerKey.contains(".switch");
    }

    private static Boolean resolveSwitchSideFromKey(String lowerKey, Object[] args) {
        if (lowerKey.contains("switch.self")) {
            return Boolean.TRUE;
        }

        if (lowerKey.contains("switch.other")) {
            return Boolean.FALSE;
        }

        // Keys other than "switch.self" and "switch.other" are resolved by comparing the first
        // argument, as plain text, exactly with the local player's name.
        if (args == null || args.length == 0) {
            return null;
        }

        String trainerName = safeExtractPlainText(args[0]);
        if (trainerName == null || trainerName.isBlank()) {
            return null;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return null;
        }

        String localPlayerName = mc.player.getName().getString();
        if (localPlayerName == null || localPlayerName.isBlank()) {
            return null;
        }

        return trainerName.equals(localPlayerName);
    }

    private static String extractPokemonNameFromSwitchArgs(Object[] args) {
        if (args == null || args.length == 0) {
            return null;
        }

        // Pokemon name is taken from the second argument if there is one, otherwise the first
        int pokemonArgIndex = args.length >= 2 ? 1 : 0;
        // Example: args ("Brock", "Brock's Onix!") give "Onix" after the owner prefix and the "!"
        // are removed.
        String pokemonName = safeExtractPlainText(args[pokemonArgIndex]);
        if (pokemonName == null || pokemonName.isBlank()) {
            return null;
        }

        pokemonName = stripOwnerPrefix(pokemonName).trim();

        if (pokemonName.endsWith("!") || pokemonName.endsWith(".")) {
            pokemonName = pokemonName.substring(0, pokemonName.length() - 1).trim();
        }

        return pokemonName.isBlank() ? null : pokemonName;
    }

    private static String safeExtractPlainText(Object obj) {
        if (obj == null) {
            return null;
        }

        try {
            if (obj instanceof Component c) {
                return c.getString();
            }
            // Objects that are not Components are read through a public getString method if they
            // have one. If that call fails, toString is used. If getString returns null, the
            // result is null.
            java.lang.reflect.Method getString = obj.getClass().getMethod("getString");
            Object out = getString.invoke(obj);
            return out != null ? out.toString() : null;
        } catch (Exception ignored) {
            return obj.toString();
        }
    }

    private static String stripOwnerPrefix(String value) {
        if (value == null) {
            return null;
        }

        int idx = value.lastIndexOf("'s ");
        // Uses the last "'s " and needs at least one character after it. Otherwise the value is
        // returned unchanged.
        if (idx >= 0 && idx + 3 < value.length()) {
            return value.substring(idx + 3);
        }

        return value;
    }

    /**
     * Process a message and add it to the log.
     */
    private static void processAndAddMessage(String cleanMessage) {
        if (currentLog == null) return;

        // The branches below form a small state machine across messages. pendingOpponentName holds
        // a possible trainer name until a later line shows what it sent out. The standalone
        // "Name!" check must come first: a line like "Salamence!" matches none of the later
        // branches and would fall through to the final else, which clears the pending name before
        // it could be used. Any other line that does not end with "!" or ".", has no "'s ", " used
        // ", "fainted" or "turn", and does not start with "go!" becomes the new pending name.
        String lower = cleanMessage.toLowerCase();

        // Check if this is a standalone capitalized word ending in "!" following a pending trainer name
        // MUST be checked FIRST before other patterns!
        if (pendingOpponentName != null && lower.endsWith("!") && !lower.contains(" ") &&
            Character.isUpperCase(cleanMessage.charAt(0))) {
            // This looks like a Pokemon name on its own line, like "Salamence!"
            String pokemonName = cleanMessage.substring(0, cleanMessage.length() - 1).trim();
            // Accepts names of 2 to 19 characters after the "!" is removed.
            if (!pokemonName.isEmpty() && pokemonName.length() > 1 && pokemonName.length() < 20) {
                addOpponentPokemon(pokemonName);
                debug("[BattleLogger] Tracked opponent Pokemon from standalone name: {}", pokemonName);
            }
            pendingOpponentName = null;
        }
        // Check if this continues a pending "sent" with "out [Pokemon]!"
        else if (lower.startsWith("out ") && pendingOpponentName != null) {
            // 4 is the length of "out ". endIdx > 0 requires at least one character before the
            // "!".
            String afterOut = cleanMessage.substring(4);
            int endIdx = afterOut.indexOf('!');
            if (endIdx > 0) {
                String pokemonName = afterOut.substring(0, endIdx).trim();
                addOpponentPokemon(pokemonName);
                debug("[BattleLogger] Tracked opponent Pokemon from 'out' continuation: {}", pokemonName);
            }
            pendingOpponentName = null;
        }
        // Check if this continues a pending trainer name with "sent out [Pokemon]!"
        else if (lower.startsWith("sent out ") && pendingOpponentName != null) {
            // 9 is the length of "sent out ".
            String afterSentOut = cleanMessage.substring(9);
            int endIdx = afterSentOut.indexOf('!');
            if (endIdx > 0) {
                String pokemonName = afterSentOut.substring(0, endIdx).trim();
                addOpponentPokemon(pokemonName);
                debug("[BattleLogger] Tracked opponent Pokemon from 'sent out' continuation: {}", pokemonName);
            }
            pendingOpponentName = null;
        }
        // Check for full "sent out" message with Pokemon name on same line
        else if (lower.contains(" sent out ") && !lower.startsWith("go!")) {
            int sentOutIdx = lower.indexOf(" sent out ");
            if (sentOutIdx > 0) {
                // 10 is the length of " sent out ". Example: "Brock sent out Onix!" has the match
                // at 5, so the text from 15 is "Onix!" and the name is "Onix".
                String afterSentOut = cleanMessage.substring(sentOutIdx + 10);
                // Check if there's a Pokemon name after "sent out"
                int endIdx = afterSentOut.indexOf('!');
                if (endIdx > 0) {
                    String pokemonName = afterSentOut.substring(0, endIdx).trim();
                    addOpponentPokemon(pokemonName);
                    debug("[BattleLogger] Tracked opponent Pokemon from full 'sent out': {}", pokemonName);
                }
            }
            // Cleared even when no name was found, so a later bare "Name!" line is not credited to
            // an older trainer line.
            pendingOpponentName = null;
        }
        // Check for end of opponent name "XXX sent" (need another message for Pokemon name)
        else if (lower.endsWith(" sent")) {
            // These two endings cannot both match, so " sent" and " sent out" never compete.
            // sentIdx > 0 rejects a line that is only " sent".
            int sentIdx = lower.lastIndexOf(" sent");
            if (sentIdx > 0) {
                pendingOpponentName = cleanMessage.substring(0, sentIdx).trim();
                debug("[BattleLogger] Pending 'sent' - waiting for 'out [Pokemon]!' from: {}", pendingOpponentName);
            }
        }
        // Check for end of opponent name "XXX sent out" (need another message for Pokemon name)
        else if (lower.endsWith(" sent out")) {
            int sentOutIdx = lower.lastIndexOf(" sent out");
            if (sentOutIdx > 0) {
                pendingOpponentName = cleanMessage.substring(0, sentOutIdx).trim();
                debug("[BattleLogger] Pending 'sent out' - waiting for '[Pokemon]!' from: {}", pendingOpponentName);
            }
        }
        // Check if this looks like a trainer name (for later "sent out" messages)
        // Only save as pending if it's clearly a name (not ending with ! or containing ' used ', etc)
        else if (!lower.contains("'s ") && !lower.endsWith("!") && !lower.endsWith(".") &&
                 !lower.startsWith("go!") && !lower.contains(" used ") && !lower.contains("fainted") &&
                 !lower.contains("turn") && !lower.equals("")) {
            // This might be a trainer name for a future "sent out" message
            pendingOpponentName = cleanMessage;
        }
        else {
            // Clear pending if message doesn't match patterns
            pendingOpponentName = null;
        }

        // Try to track opponent Pokemon from this message (fallback for other formats)
        trackOpponentPokemonFromMessage(cleanMessage);

        // Add turn separator
        if (lower.contains("turn")) {
            // Any message whose lowercase text contains "turn" gets a blank line and a separator
            // before it.
            addLogMessage("");
            addLogMessage("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        }

        // Add the message
        addLogMessage(cleanMessage);
    }

    /**
     * Try to extract opponent Pokemon names from battle messages.
     * Looks for possessive patterns like "OpponentName's Pokemon".
     */
    private static void trackOpponentPokemonFromMessage(String message) {
        if (currentLog == null) return;

        String playerName = currentLog.playerName;
        if (playerName == null || playerName.isEmpty()) return;

        String lower = message.toLowerCase();

        // Only process messages that are clearly about Pokemon being sent out or used
        // Do NOT look at random possessive messages (e.g., abilities, held items)
        boolean isSentOutMessage = lower.contains("sent out ");
        boolean isUsedMessage = lower.contains(" used ");
        boolean isOnTargetMessage = lower.contains(" on ") && lower.endsWith("!");

        if (!isSentOutMessage && !isUsedMessage && !isOnTargetMessage) {
            return;
        }

        // Look for possessive patterns ("Owner's Pokemon") not belonging to the player
        int apostropheIdx = message.indexOf("'s ");
        // Each "'s " is tried in turn. The owner is all the text before it, not just the word
        // before it. A possessive at index 0 has no owner and ends the scan. Example with player
        // "Ash": "Brock's Onix used Tackle on Ash's Pikachu!" gives "Onix" for owner "Brock". The
        // second owner is "Brock's Onix used Tackle on Ash", which ends with "Ash", so "Pikachu"
        // is skipped.
        while (apostropheIdx > 0) {
            String ownerName = message.substring(0, apostropheIdx);
            // Remove "on " prefix if present
            if (ownerName.toLowerCase().startsWith("on ")) {
                ownerName = ownerName.substring(3);
            }

            // Skip if this is the player's possessive
            if (ownerName.equals(playerName) || ownerName.endsWith(playerName)) {
                // Moves past this "'s " so the same index is never tried twice. A -1 result ends
                // the loop.
                apostropheIdx = message.indexOf("'s ", apostropheIdx + 3);
                continue;
            }

            // Extract the Pokemon name after 's
            String afterApostrophe = message.substring(apostropheIdx + 3);

            // Find where the Pokemon name ends (period, exclamation, space, apostrophe, or end)
            int endIdx = -1;
            for (int i = 0; i < afterApostrophe.length(); i++) {
                char c = afterApostrophe.charAt(i);
                if (c == ' ' || c == '!' || c == '.' || c == '\'') {
                    endIdx = i;
                    break;
                }
            }

            String pokemonName;
            if (endIdx > 0) {
                pokemonName = afterApostrophe.substring(0, endIdx).trim();
            } else {
                pokemonName = afterApostrophe.trim();
            }

            // Candidates must be 2 to 19 characters long and start with an upper-case letter.
            if (!pokemonName.isEmpty() && pokemonName.length() > 1 && pokemonName.length() < 20) {
                // Additional validation - Pokemon names should start with uppercase
                if (Character.isUpperCase(pokemonName.charAt(0))) {
                    addOpponentPokemon(pokemonName);
                }
            }

            // Look for another possessive in the same message
            int nextIdx = message.indexOf("'s ", apostropheIdx + 3);
            // Also covers -1, meaning no further possessive, which ends the loop.
            if (nextIdx <= apostropheIdx) {
                break;
            }
            apostropheIdx = nextIdx;
        }
    }

    /**
     * Add an opponent Pokemon to the tracked team list.
     * Only called from specific patterns to avoid false positives.
     */
    private static void addOpponentPokemon(String pokemonName) {
        if (pokemonName == null || pokemonName.isEmpty() || currentLog == null) {
            return;
        }

        // Clean up the Pokemon name (remove parentheses if present like "Nickname (Species)")
        if (pokemonName.contains("(") && pokemonName.contains(")")) {
            int parenStart = pokemonName.indexOf('(');
            int parenEnd = pokemonName.indexOf(')');
            if (parenEnd > parenStart) {
                // Only the text between the first "(" and the first ")" is kept. Example: "Sparky
                // (Pikachu)" becomes "Pikachu". "()" leaves an empty string, which the isEmpty
                // check below catches before substring(0, 1) could throw.
                pokemonName = pokemonName.substring(parenStart + 1, parenEnd).trim();
            }
        }

        // Reject common battle message words that shouldn't be Pokemon names
        String lowerName = pokemonName.toLowerCase();
        // Set.of throws IllegalArgumentException on duplicate elements. Because this set is built
        // on every call, a repeated word here would make every call fail.
        java.util.Set<String> blacklist = java.util.Set.of(
            "drizzle", "drought", "intimidate", "pressure", "levitate", "synchronize",
            "blaze", "torrent", "overgrow", "swarm", "guts", "marvel", "scale",
            "hp", "attack", "defense", "special", "speed", "accuracy", "evasion", "evasiveness",
            "stat", "stats", "turn", "move", "moves", "ability", "type", "types",
            "team", "power", "effect", "effects", "status", "condition",
            "the", "and", "for", "was", "has", "had", "will", "can", "lost", "restored", "rose",
            "fell", "sharply", "harshly", "drastically"
        );

        if (blacklist.contains(lowerName)) {
            return;
        }

        // Add to tracked team if not already there
        if (!pokemonName.isEmpty()) {
            // Capitalize first letter for consistency
            String capitalizedName = pokemonName.substring(0, 1).toUpperCase() +
                                     pokemonName.substring(1).toLowerCase();

            // Duplicates are checked on the normalized form. Example: "PIKACHU" and "pikachu" both
            // become "Pikachu" and are stored once.
            if (!currentLog.opponentTeam.contains(capitalizedName)) {
                currentLog.opponentTeam.add(capitalizedName);
                debug("[BattleLogger] Added opponent Pokemon to team: {}", capitalizedName);
            }
        }
    }

    /**
     * Add a formatted log message.
     */
    private static void addLogMessage(String message) {
        if (currentLog != null) {
            currentLog.messages.add(message);
        }
    }

    /**
     * Save the battle log to a file and store in recent logs.
     */
    private static void saveBattleLog(BattleLogEntry log) {
        if (logDirectory == null) {
            init();
        }

        try {
            // Create filename
            String dateStr = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(log.startTime));
            String safeName = sanitizeFileName(log.opponentName);
            // onBattleStart records only PVP and NPC battles, so "Battle" is reached only by
            // entries built some other way.
            String prefix = log.battleType == BattleType.PVP ? "PvP" : (log.battleType == BattleType.NPC ? "NPC" : "Battle");
            // Example: "PvP_AshVsBrock_<date>_<time>.txt". parseLogFileInfo and the getAllLogs
            // glob patterns depend on this layout.
            String fileName = String.format("%s_%sVs%s_%s.txt", prefix, sanitizeFileName(log.playerName), safeName, dateStr);

            Path logFile = logDirectory.resolve(fileName);

            // Store the filename in the log entry
            log.fileName = fileName;

            // Write the log file
            try (BufferedWriter writer = Files.newBufferedWriter(logFile, StandardCharsets.UTF_8)) {
                for (String line : log.messages) {
                    writer.write(line);
                    writer.newLine();
                }
            }

            // Add to recent logs
            recentLogs.add(0, log);
            while (recentLogs.size() > MAX_RECENT_LOGS) {
                recentLogs.remove(recentLogs.size() - 1);
            }

            // Save the index
            saveRecentLogsIndex();

            debug("[BattleLogger] Saved battle log: {}", fileName);

            // The chat notice needs both config switches and a live player. The file is written
            // either way.
            if (Minecraft.getInstance().player != null
                    && BattleExtrasConfig.isBattleLogRecordingEnabled()
                    && BattleExtrasConfig.isBattleLogChatMessagesEnabled()) {
                Minecraft.getInstance().player.displayClientMessage(
                    Component.translatable("message.cobblemon-battle-extras.battle_log.saved", fileName), false
                );
            }

        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Failed to save battle log: {}", e.getMessage());
        }
    }

    /**
     * Detect battle type from early messages.
     * Looks for specific message patterns to distinguish NPC/Trainer battles.
     */
    private static BattleType detectBattleTypeFromMessages() {
        // Prefer explicit in-battle switch keys when available.
        if (sawOpponentSwitchFromKey) {
            // Switch keys win over text patterns. One opponent switch marks the battle as NPC,
            // even if player switches were also seen.
            return BattleType.NPC;
        }
        if (sawPlayerSwitchFromKey && !sawOpponentSwitchFromKey) {
            return BattleType.WILD;
        }

        if (earlyMessageBuffer.isEmpty()) {
            return BattleType.UNKNOWN;
        }

        // Check for message patterns that indicate the battle type
        // "[Trainer] sent out [Pokemon]!" or split "[Trainer] sent" + "out [Pokemon]!" means NPC/trainer battle
        for (int i = 0; i < earlyMessageBuffer.size(); i++) {
            String msg = earlyMessageBuffer.get(i);
            String lower = msg.toLowerCase().trim();

            // Check for split message pattern: "X sent" followed by "out Pokemon!"
            if ((lower.endsWith(" sent") || lower.endsWith("sent")) && i + 1 < earlyMessageBuffer.size()) {
                // The split form "X sent" followed by "out ..." on the next buffered line counts
                // as a trainer send-out, like "sent out" on one line.
                String nextMsg = earlyMessageBuffer.get(i + 1).toLowerCase().trim();
                if (nextMsg.startsWith("out ")) {
                    debug("[BattleLogger] Detected split 'sent' + 'out' pattern - NPC/Trainer battle");
                    return BattleType.NPC;
                }
            }

            // Check for "sent out" pattern in a single message
            if (lower.contains("sent out")) {
                debug("[BattleLogger] Detected 'sent out' in message - NPC/Trainer battle");
                return BattleType.NPC;
            }
        }

        // Check for patterns that specifically indicate WILD battles
        // Wild battles have "Go! [Pokemon]!" as one of the first messages (no "X sent out")
        for (String msg : earlyMessageBuffer) {
            // Reached only when no send-out pattern was found. Any buffered action line starting
            // with "go!" then marks the battle as WILD. Lines without "!", "." or "turn" are
            // skipped, and "go!" lines always contain "!".
            String lower = msg.toLowerCase().trim();

            // Skip non-action messages
            if (lower.isEmpty() || (!lower.contains("!") && !lower.contains(".") && !lower.contains("turn"))) {
                continue;
            }

            // Check for "Go! [Pokemon]!" which indicates wild battle
            if (lower.startsWith("go!")) {
                debug("[BattleLogger] Detected 'Go!' as first action message - WILD battle");
                return BattleType.WILD;
            }
        }

        return BattleType.UNKNOWN;
    }

    /**
     * Get information about the opponent in the battle.
     */
    private static BattleParticipantInfo getOpponentInfo(ClientBattle battle) {
        try {
            ClientBattleSide side1 = battle.getSide1();
            ClientBattleSide side2 = battle.getSide2();

            if (side1 == null || side2 == null) {
                return null;
            }

            // Determine which side is opponent by checking active pokemon
            SingleActionRequest request = battle.getFirstUnansweredRequest();
            // The actor behind the first unanswered request belongs to the local player, so its
            // side is the player's side. With no request, side1 is assumed to be the player.
            // getPlayerTeam uses the same rule, so the two must stay in step.
            boolean side1IsPlayer = true;

            if (request != null && request.getActivePokemon() != null) {
                ClientBattleActor requestActor = request.getActivePokemon().getActor();
                side1IsPlayer = side1.getActors().stream()
                        .anyMatch(a -> a == requestActor);
            }

            ClientBattleSide opponentSide = side1IsPlayer ? side2 : side1;

            // Get opponent actor info
            List<ClientBattleActor> actors = opponentSide.getActors();
            if (actors.isEmpty()) {
                return null;
            }

            ClientBattleActor firstActor = actors.get(0);
            BattleParticipantInfo info = new BattleParticipantInfo();

            // Try to get display name first (this shows trainer/player name)
            try {
                // Methods are looked up by name through reflection. If a method is missing,
                // control falls to the next lookup, and the name or UUID stays null.
                Method getDisplayName = firstActor.getClass().getMethod("getDisplayName");
                Object displayName = getDisplayName.invoke(firstActor);
                if (displayName != null) {
                    // Convert to string if it's an MC Component
                    try {
                        Method getString = displayName.getClass().getMethod("getString");
                        info.name = (String) getString.invoke(displayName);
                    } catch (Exception e) {
                        info.name = displayName.toString();
                    }
                }
            } catch (Exception e) {
                // Try actor's name directly
                try {
                    Method getName = firstActor.getClass().getMethod("getName");
                    Object name = getName.invoke(firstActor);
                    if (name != null) {
                        info.name = name.toString();
                    }
                } catch (Exception e2) {
                    // Ignore
                }
            }

            // Try to get UUID
            try {
                // A UUID counts as valid only if it is present, non-empty and not the all-zero
                // UUID. Only a valid UUID allows PVP below.
                Method getUuid = firstActor.getClass().getMethod("getUuid");
                Object uuid = getUuid.invoke(firstActor);
                if (uuid != null) {
                    info.uuid = uuid.toString();
                }
            } catch (Exception e) {
                // Try alternate method
                try {
                    Method getPlayerUUID = firstActor.getClass().getMethod("getPlayerUUID");
                    Object uuid = getPlayerUUID.invoke(firstActor);
                    if (uuid != null) {
                        info.uuid = uuid.toString();
                    }
                } catch (Exception e2) {
                    // Ignore
                }
            }

            // A UUID counts as valid if it is present and not the all-zero UUID
            boolean hasValidUuid = info.uuid != null && !info.uuid.isEmpty() &&
                                   !info.uuid.equals("00000000-0000-0000-0000-000000000000");

            // Determine actor type directly
            boolean isPlayerActor = false;
            boolean isWildActor = false;
            String actorTypeString = "UNKNOWN";

            try {
                // actorTypeString stays "UNKNOWN" when getType throws. Then only the UUID fallback
                // sets isPlayerActor.
                Object actorType = firstActor.getType();
                actorTypeString = actorType != null ? actorType.toString().toUpperCase() : "UNKNOWN";
                isPlayerActor = actorTypeString.equals("PLAYER");
                isWildActor = actorTypeString.equals("WILD");
                debug("[BattleLogger] Opponent actor type: {}, isPlayer: {}, isWild: {}",
                     actorTypeString, isPlayerActor, isWildActor);
            } catch (Exception e) {
                // Fallback: use UUID presence
                isPlayerActor = hasValidUuid;
                debug("[BattleLogger] Failed to get actor type, fallback to UUID check: hasValidUuid={}", hasValidUuid);
            }

            // Fall back to a generic name if none was found
            if (info.name == null || info.name.isEmpty()) {
                // A missing name becomes "Opponent", and the name branches below treat that value
                // as unnamed.
                info.name = "Opponent";
            }
            // The first matching rule decides, in this order: WILD actor type, a name containing
            // "wild", a PLAYER actor with a valid UUID gives PVP, NPC actor type, and any other
            // name except "opponent" gives NPC. Only an unnamed opponent with no deciding type
            // stays UNKNOWN.
            String lowerName = info.name.toLowerCase();

            // Primary: use actor type when available
            if (isWildActor) {
                info.battleType = BattleType.WILD;
                debug("[BattleLogger] Detected WILD battle from actor type");
            }
            // Only treat explicit wild naming as wild here.
            else if (lowerName.contains("wild")) {
                info.battleType = BattleType.WILD;
                debug("[BattleLogger] Detected WILD battle from name containing 'wild'");
            }
            // PLAYER actor with a valid UUID is treated as PvP
            else if (isPlayerActor && hasValidUuid) {
                info.battleType = BattleType.PVP;
                debug("[BattleLogger] Detected PVP battle from PLAYER actor type with valid UUID");
            }
            else if (actorTypeString.equals("NPC")) {
                // Explicit NPC type from API
                info.battleType = BattleType.NPC;
                debug("[BattleLogger] Detected NPC battle from actor type: opponent name = {}", info.name);
            }
            else if (!lowerName.isEmpty() && !lowerName.equals("opponent")) {
                // If we have a name (not generic "Opponent"), assume it's an NPC
                info.battleType = BattleType.NPC;
                debug("[BattleLogger] Detected NPC battle from name: opponent name = {}", info.name);
            }
            else if (!lowerName.isEmpty() && !lowerName.equals("opponent") && !lowerName.equals("unknown")) {
                // We have a real name but actor type is unknown/missing - treat as NPC
                info.battleType = BattleType.NPC;
                LOGGER.warn("[BattleLogger] Unknown actor type '{}', but treating as NPC due to name: {}", actorTypeString, info.name);
            }
            else {
                // Generic unknown battle - we can't distinguish
                info.battleType = BattleType.UNKNOWN;
                debug("[BattleLogger] Unknown battle type");
            }

            return info;

        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Error getting opponent info: {}", e.getMessage());
        }

        return null;
    }

    /**
     * Get the team of a player (or opponent).
     */
    private static List<String> getPlayerTeam(ClientBattle battle, boolean isPlayerSide) {
        List<String> team = new ArrayList<>();

        try {
            ClientBattleSide side1 = battle.getSide1();
            ClientBattleSide side2 = battle.getSide2();

            SingleActionRequest request = battle.getFirstUnansweredRequest();
            boolean side1IsPlayer = true;

            // The side is chosen exactly as in getOpponentInfo.
            if (request != null && request.getActivePokemon() != null) {
                ClientBattleActor requestActor = request.getActivePokemon().getActor();
                side1IsPlayer = side1.getActors().stream().anyMatch(a -> a == requestActor);
            }

            ClientBattleSide targetSide = isPlayerSide ?
                    (side1IsPlayer ? side1 : side2) :
                    (side1IsPlayer ? side2 : side1);

            if (targetSide == null) {
                // For opponent, try using tracked opponent Pokemon as fallback
                if (!isPlayerSide) {
                    return formatTrackedOpponentTeam();
                }
                return team;
            }

            List<ClientBattleActor> actors = targetSide.getActors();
            for (ClientBattleActor actor : actors) {
                try {
                    Method getPokemon = actor.getClass().getMethod("getPokemon");
                    Object pokemonList = getPokemon.invoke(actor);

                    // The primary path adds every name it finds, including repeats. The
                    // getActivePokemon fallback adds only names not already in the list.
                    if (pokemonList instanceof Iterable) {
                        for (Object pokemon : (Iterable<?>) pokemonList) {
                            String pokemonName = getPokemonDisplayName(pokemon);
                            if (pokemonName != null && !pokemonName.isEmpty()) {
                                team.add(pokemonName);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Try getActivePokemon as fallback
                    try {
                        Method getActive = actor.getClass().getMethod("getActivePokemon");
                        Object activeList = getActive.invoke(actor);
                        if (activeList instanceof Iterable) {
                            for (Object active : (Iterable<?>) activeList) {
                                Method getBattlePokemon = active.getClass().getMethod("getBattlePokemon");
                                Object battlePokemon = getBattlePokemon.invoke(active);
                                if (battlePokemon != null) {
                                    String name = getPokemonDisplayName(battlePokemon);
                                    if (name != null && !team.contains(name)) {
                                        team.add(name);
                                    }
                                }
                            }
                        }
                    } catch (Exception e2) {
                        // Ignore
                    }
                }
            }

            // For opponent, if we couldn't get team from actors, use tracked
            if (!isPlayerSide && team.isEmpty()) {
                // Only the opponent falls back to names tracked by BattleMessageSubscriber. The
                // player's side returns an empty list when nothing was found.
                return formatTrackedOpponentTeam();
            }

        } catch (Exception e) {
            debug("[BattleLogger] Error getting team: {}", e.getMessage());
            if (!isPlayerSide) {
                return formatTrackedOpponentTeam();
            }
        }

        return team;
    }

    /**
     * Format the tracked opponent team for display.
     */
    private static List<String> formatTrackedOpponentTeam() {
        List<String> formatted = new ArrayList<>();
        for (String name : BattleMessageSubscriber.getTrackedOpponentPokemon()) {
            // Only the first letter is changed, and the rest keeps its case.
            if (name != null && !name.isEmpty()) {
                // Capitalize first letter
                String capitalized = name.substring(0, 1).toUpperCase() + name.substring(1);
                formatted.add(capitalized);
            }
        }
        return formatted;
    }

    /**
     * Get display name of a Pokemon.
     */
    private static String getPokemonDisplayName(Object pokemon) {
        // Tried in order: display name, then getName, then the species name. Only the species name
        // goes through formatPokemonName.
        try {
            // Try getDisplayName first
            try {
                Method getDisplayName = pokemon.getClass().getMethod("getDisplayName");
                Object displayName = getDisplayName.invoke(pokemon);
                if (displayName != null) {
                    try {
                        Method getString = displayName.getClass().getMethod("getString");
                        return (String) getString.invoke(displayName);
                    } catch (Exception e) {
                        return displayName.toString();
                    }
                }
            } catch (Exception e) {
                // Try getName
            }

            // Try getName directly on Pokemon
            try {
                Method getName = pokemon.getClass().getMethod("getName");
                Object name = getName.invoke(pokemon);
                if (name != null) {
                    return name.toString();
                }
            } catch (Exception e) {
                // Try species
            }

            // Fallback to species name
            try {
                Method getSpecies = pokemon.getClass().getMethod("getSpecies");
                Object species = getSpecies.invoke(pokemon);
                if (species != null) {
                    Method getName = species.getClass().getMethod("getName");
                    Object name = getName.invoke(species);
                    if (name != null) {
                        // Clean up the name
                        return formatPokemonName(name.toString());
                    }
                }
            } catch (Exception e) {
                // Ignore
            }
        } catch (Exception e) {
            // Ignore
        }

        return null;
    }

    /**
     * Format species name (remove namespace prefix, capitalize).
     */
    private static String formatPokemonName(String name) {
        if (name == null || name.isEmpty()) return name;

        // Remove namespace
        if (name.contains(":")) {
            // Drops everything up to the first ":". Example: "cobblemon:pikachu" becomes
            // "Pikachu".
            name = name.substring(name.indexOf(":") + 1);
        }

        // Capitalize first letter
        return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
    }

    /**
     * Format duration in human-readable format.
     */
    private static String formatDuration(long millis) {
        // Sub-second remainders are dropped. Example: 125000 ms is 125 s, which gives "2 min 5
        // sec". Anything under 1000 ms gives "0 sec".
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;

        if (minutes > 0) {
            return String.format("%d min %d sec", minutes, seconds);
        } else {
            return String.format("%d sec", seconds);
        }
    }

    /**
     * Sanitize a string for use as a filename.
     */
    private static String sanitizeFileName(String name) {
        if (name == null) return "Unknown";
        // Example: "Ash Ketchum" becomes "Ash_Ketchum". The added underscores are why
        // parseLogFileInfo rejoins the middle parts.
        return name.replaceAll("[^a-zA-Z0-9_-]", "_");
    }

    /**
     * Reset the logger state.
     */
    private static void reset() {
        // The switch-key flags and the early buffer are cleared only here, so they carry from one
        // battle start to the next until a battle ends.
        isRecording = false;
        currentLog = null;
        currentOpponentName = null;
        currentOpponentUUID = null;
        isPvPBattle = false;
        currentBattleType = BattleType.UNKNOWN;
        earlyMessageBuffer.clear();
        pendingOpponentName = null;
        sawPlayerSwitchFromKey = false;
        sawOpponentSwitchFromKey = false;
    }

    /**
     * Check if currently recording.
     */
    public static boolean isRecording() {
        return isRecording;
    }

    /**
     * Check if current battle is PvP.
     */
    public static boolean isPvPBattle() {
        return isPvPBattle;
    }

    /**
     * Get current battle type.
     */
    public static BattleType getCurrentBattleType() {
        return currentBattleType;
    }

    /**
     * Resolve battle type for the current active battle.
     * If a battle type is already known, returns it.
     * Otherwise performs a best-effort live classification of the opponent.
     */
    public static BattleType resolveBattleTypeForCurrentBattle() {
        // After onBattleStart this is usually set. The live lookup runs before a battle starts,
        // while spectating, after reset, or when the opponent could not be read, and it never
        // changes the stored state.
        if (currentBattleType != BattleType.UNKNOWN) {
            return currentBattleType;
        }

        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) {
                return BattleType.UNKNOWN;
            }

            BattleParticipantInfo opponentInfo = getOpponentInfo(battle);
            if (opponentInfo != null && opponentInfo.battleType != null) {
                return opponentInfo.battleType;
            }
        } catch (Throwable ignored) {
            // Fall back to UNKNOWN
        }

        return BattleType.UNKNOWN;
    }

    /**
     * Get recent battle logs.
     */
    public static List<BattleLogEntry> getRecentLogs() {
        // A copy, so callers cannot change the cache.
        return new ArrayList<>(recentLogs);
    }

    /**
     * Get the log directory path.
     */
    public static Path getLogDirectory() {
        if (logDirectory == null) {
            init();
        }
        return logDirectory;
    }

    /**
     * Get the content of a specific battle log file.
     */
    public static List<String> loadBattleLog(String fileName) {
        List<String> lines = new ArrayList<>();
        try {
            Path logFile = logDirectory.resolve(fileName);
            // A missing file gives an empty list. Any failure is logged and also gives an empty
            // list.
            if (Files.exists(logFile)) {
                lines = Files.readAllLines(logFile, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Error loading log: {}", e.getMessage());
        }
        return lines;
    }

    /**
     * Get a list of all battle logs in the directory.
     */
    public static List<BattleLogEntry> getAllLogs() {
        List<BattleLogEntry> logs = new ArrayList<>();

        try {
            // Files are matched by prefix only: "PvP_" and "NPC_", plus "BattleLog_" files listed
            // as PvP. The result is sorted by startTime, newest first.
            if (logDirectory == null) {
                init();
            }

            // Get PvP logs (they start with "PvP_")
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(logDirectory, "PvP_*.txt")) {
                for (Path file : stream) {
                    BattleLogEntry entry = parseLogFileInfo(file, BattleType.PVP);
                    if (entry != null) {
                        logs.add(entry);
                    }
                }
            }

            // Get NPC logs (they start with "NPC_")
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(logDirectory, "NPC_*.txt")) {
                for (Path file : stream) {
                    BattleLogEntry entry = parseLogFileInfo(file, BattleType.NPC);
                    if (entry != null) {
                        logs.add(entry);
                    }
                }
            }

            // Get old format logs, treated as PvP (they start with "BattleLog_")
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(logDirectory, "BattleLog_*.txt")) {
                for (Path file : stream) {
                    BattleLogEntry entry = parseLogFileInfo(file, BattleType.PVP);
                    if (entry != null) {
                        logs.add(entry);
                    }
                }
            }

            // Sort by date descending
            logs.sort((a, b) -> Long.compare(b.startTime, a.startTime));

        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Error listing logs: {}", e.getMessage());
        }

        return logs;
    }

    /**
     * Parse log file to extract basic info.
     */
    private static BattleLogEntry parseLogFileInfo(Path file, BattleType battleType) {
        try {
            String fileName = file.getFileName().toString();
            BattleLogEntry entry = new BattleLogEntry();
            entry.fileName = fileName;
            entry.battleType = battleType;

            // Parse filename: [BattleType]_[player]Vs[opponent]_[date]_[time].txt
            // or BattleLog_[player]Vs[opponent]_[date]_[time].txt (old format)
            String withoutExt = fileName.replace(".txt", "");
            String[] parts = withoutExt.split("_");

            if (parts.length >= 3) {
                // Extract player vs opponent
                String vspart = String.join("_", Arrays.copyOfRange(parts, 1, Math.max(2, parts.length - 2))); // [player]Vs[opponent]
                // The split happens at the first "vs" found, ignoring case. A zero index means the
                // text starts with "vs", and then both names stay as the empty default.
                int vsIndex = vspart.toLowerCase().indexOf("vs");
                if (vsIndex > 0) {
                    entry.playerName = vspart.substring(0, vsIndex);
                    entry.opponentName = vspart.substring(vsIndex + 2);
                }

                // Extract date/time
                if (parts.length >= 4) {
                    // The date and time are always the last two parts, matching the
                    // "yyyy-MM-dd_HH-mm-ss" pattern used by saveBattleLog. With fewer than four
                    // parts, startTime stays 0 and the entry sorts last in getAllLogs.
                    String dateStr = parts[parts.length - 2] + "_" + parts[parts.length - 1];
                    // Try to format date nicely
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                        Date date = sdf.parse(dateStr);
                        entry.startTime = date.getTime();
                        entry.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                    } catch (Exception e) {
                        // If the date text does not parse, the file's last-modified time stands in
                        // for the start time.
                        entry.startTime = Files.getLastModifiedTime(file).toMillis();
                        entry.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(entry.startTime));
                    }
                }
            }

            // Read the file for the result line
            try {
                List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                for (String line : lines) {
                    if (line.startsWith("Result: ")) {
                        // 8 is the length of "Result: ", the footer line written by onBattleEnd.
                        entry.result = line.substring(8);
                        break;
                    }
                }
            } catch (Exception e) {
                // Ignore
            }

            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Load the recent logs index from disk.
     */
    private static void loadRecentLogsIndex() {
        // Load basic info from all log files on startup
        recentLogs.clear();
        // Replaces the cache with up to MAX_RECENT_LOGS entries from disk, newest first, because
        // getAllLogs sorts by startTime descending.
        recentLogs.addAll(getAllLogs());

        // Keep only the most recent
        while (recentLogs.size() > MAX_RECENT_LOGS) {
            recentLogs.remove(recentLogs.size() - 1);
        }
    }

    /**
     * Save the recent logs index to disk.
     */
    private static void saveRecentLogsIndex() {
        // Logs are already saved with their files, no additional index needed
    }

    /**
     * Delete a battle log file.
     */
    public static boolean deleteLog(String fileName) {
        try {
            Path logFile = logDirectory.resolve(fileName);
            // Returns false when the file does not exist. On success, the matching entry is also
            // removed from the recent-logs cache.
            if (Files.exists(logFile)) {
                Files.delete(logFile);
                recentLogs.removeIf(log -> fileName.equals(log.fileName));
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Error deleting log: {}", e.getMessage());
        }
        return false;
    }

    /**
     * Inner class for participant information.
     */
    private static class BattleParticipantInfo {
        String name;
        String uuid;
        BattleType battleType = BattleType.UNKNOWN;
    }

    /**
     * Represents a battle log entry.
     */
    public static class BattleLogEntry {
        /**
         * Fields default to empty values rather than null, so getDisplayTitle and getShortDate
         * work on entries that were only partly parsed.
         */
        public String playerName = "";
        public String opponentName = "";
        public String opponentUUID = "";
        public String date = "";
        public String result = "";
        public String fileName = "";
        public BattleType battleType = BattleType.UNKNOWN;
        public long startTime = 0;
        public long endTime = 0;
        public List<String> playerTeam = new ArrayList<>();
        public List<String> opponentTeam = new ArrayList<>();
        public List<String> messages = new ArrayList<>();

        public String getDisplayTitle() {
            String prefix = battleType == BattleType.PVP ? "[PvP] " : (battleType == BattleType.NPC ? "[NPC] " : "");
            return prefix + playerName + " vs " + opponentName;
        }

        public String getShortDate() {
            // Keeps only the "yyyy-MM-dd" part of the stored date.
            if (date.length() > 10) {
                return date.substring(0, 10);
            }
            return date;
        }

        public boolean isPvP() {
            return battleType == BattleType.PVP;
        }

        public boolean isNPC() {
            return battleType == BattleType.NPC;
        }
    }
}
