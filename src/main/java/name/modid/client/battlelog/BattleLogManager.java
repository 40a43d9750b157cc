/*
 * Keeps the client-side battle log as a bounded list of rows. Each incoming Cobblemon battle
 * message goes through addMessage, which repairs missing translations, colors actor and target
 * names by side, classifies the row, appends it and bumps a revision counter that the UI uses for
 * caching. Side detection tries these in order: the last move's actor for move outcomes, argument
 * 0 of action keys, a recursive probe of keys and text, Pokémon-centric arguments, and finally the
 * leading words of the text; each step is backed by lookups in the live ClientBattle and in the
 * tracked Pokémon lists. A move-usage row opens a pending damage context, and a percent suffix on
 * that row is built from HP snapshots taken after each logged message and from direct samples
 * passed to recordDirectMoveDamage. The context closes on a turn change, a new move, too many
 * follow-up lines or an unrelated line. All state is static and is reset by onBattleEnd, clear and
 * the first onBattleStart of a battle.
 */
package name.modid.client.battlelog;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleLogAbilityTooltipHelper;
import name.modid.client.BattleLogMoveTooltipHelper;
import name.modid.client.BattleMessageColorizer;
import name.modid.client.BattleMessageSubscriber;
import name.modid.client.BattleSideHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton manager for storing and managing battle log entries.
 * 
 * Features:
 * - Stores up to MAX_ENTRIES (500) battle log entries
 * - Tracks all message types: moves, damage, healing, effects, status changes
 * - Colorizes messages based on context (player vs opponent, damage vs healing)
 * - Uses BattleMessageSubscriber's tracked Pokemon to resolve sides
 * - Thread-safe using CopyOnWriteArrayList for concurrent access
 */
public final class BattleLogManager {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleLogManager");
    /**
     * Cap enforced by trimToMaxEntries, which drops the oldest rows first; addTurnMarker and
     * addHpChangeEntry do not call it, so the list can sit above this until the next caller that
     * trims.
     */
    private static final int MAX_ENTRIES = 500;
    /**
     * Upper bound on archivedSingleTargetMoveDamages; archivePendingMoveDamageContext removes from
     * the front, so the oldest archived contexts are dropped first.
     */
    private static final int MAX_ARCHIVED_SINGLE_TARGET_DAMAGE_CONTEXTS = 12;
    /**
     * Side colors as RGB ints: green for the local player's side, red for the opponent, and gold
     * for ability names. getSideColor maps NEUTRAL to null, so callers leave such arguments
     * unstyled.
     */
    private static final int COLOR_PLAYER = 0x55FF55;
    private static final int COLOR_OPPONENT = 0xFF5555;
    private static final int COLOR_ABILITY = 0xFFD700;
    /**
     * Compared against the raw key in addMessage and against the lowercased key in
     * categorizeMessage.
     */
    private static final String TURN_KEY = "cobblemon.battle.turn";
    /**
     * Prefix that marks battle keys for fallback keys and category extraction; the category is the
     * third dot-separated segment, for example damage in cobblemon.battle.damage.generic.
     */
    private static final String COBBLEMON_BATTLE_PREFIX = "cobblemon.battle.";
    /**
     * A pending move context closes once more than this many follow-up lines have been seen in it,
     * so with 8 the ninth follow-up ends decoration of that row.
     */
    private static final int MAX_PENDING_MOVE_DAMAGE_MESSAGES = 8;
    /**
     * Matches a whole-word cobblemon key with at least two segments after the prefix, such as
     * cobblemon.move.foo inside rendered text; a bare cobblemon.move does not match.
     * sanitizeEmbeddedCobblemonKeys replaces each match with readable words.
     */
    private static final Pattern COBBLEMON_KEY_PATTERN =
        Pattern.compile("\\bcobblemon\\.[a-z0-9_]+(?:\\.[a-z0-9_]+)+\\b");
    
    // Thread-safe list to allow rendering thread to read while network thread writes
    private static final List<BattleLogEntry> entries = new CopyOnWriteArrayList<>();
    /**
     * Bumped on every change to the list or to a row's content; readers compare it with a cached
     * value to know when to rebuild. Because the field is volatile, a value written on one thread
     * is visible to readers on another.
     */
    private static volatile int revision = 0;
    /**
     * Turn stamped onto new rows; set from turn messages or addTurnMarker and reset to 0 by the
     * reset methods.
     */
    private static int currentTurn = 0;
    /**
     * Set by onBattleStart and cleared by onBattleEnd; addMessage calls onBattleStart itself when
     * this is false, so the first message of a battle wipes rows left from before.
     */
    private static boolean inBattle = false;
    /**
     * Side and turn of the latest move-usage row whose side was known. A turn of -1 means no such
     * row, so the same-turn check in detectMoveOutcomeActorSide fails until a move is logged.
     */
    private static BattleLogEntry.ActionSide lastMoveActorSide = BattleLogEntry.ActionSide.NEUTRAL;
    private static int lastMoveActorTurn = -1;
    /**
     * HP percent (0 to 100) of each active battler, keyed by its lowercased UUID and replaced
     * wholesale at the end of each logged message; capture compares current HP with these values
     * to get damage dealt since the previous message.
     */
    private static final Map<String, Float> hpPercentSnapshotByPokemonKey = new ConcurrentHashMap<>();
    /**
     * Context of the latest move-usage row that is still waiting for damage to be attached; null
     * when no move is open.
     */
    private static PendingMoveDamage pendingMoveDamage = null;
    /** Keep a short recent history of simple one-target move contexts so late-but-valid damage samples can still decorate the right row. */
    private static final List<PendingMoveDamage> archivedSingleTargetMoveDamages = new ArrayList<>();
    
    
    /**
     * No instances; every member is static.
     */
    private BattleLogManager(){}
    
    /**
     * Adds a message to the battle log.
     * This is the main entry point for incoming battle messages.
     * 
     * @param message The translatable message component
     * @param translationKey The Cobblemon translation key for the message
     */
    public static void addMessage(Component message, String translationKey) {
        // A null message is ignored entirely: no row, no turn change and no snapshot refresh.
        if (message == null) return;

        // Auto-initialize if message arrives before battle detection
        if (!inBattle) {
            CobblemonBattleInfoClient.debug("[BattleLogManager] Received message before battle start, " +
                "auto-initializing");
            onBattleStart();
        }

        // If this is a turn message, extract the turn number
        if (TURN_KEY.equals(translationKey)) {
            // A new turn ends the open move context. Damage still visible in HP since the last
            // snapshot is attached to its row first, then a damaging single-target context is
            // archived for late samples, and only then is the pending slot cleared.
            capturePendingMoveDamageFromTrackedTargets();
            archivePendingMoveDamageContext();
            clearPendingMoveDamageContext();
            // If no integer can be read from argument 0, the turn stays unchanged and the turn
            // line falls through to be logged like any other message.
            Integer turnNum = extractTurnNumber(message);
            if (turnNum != null) {
                currentTurn = turnNum;
                // Don't add turn markers as separate entries - they're just metadata
                return;
            }
        }

        // Rewrite or finalize any pending move damage decoration before adding a new battle entry.
        handlePendingMoveDamageBeforeEntry(message, translationKey);

        // Use the full Cobblemon component (includes textures/tooltips) and only
        // replace it when the translation key is missing.
        Component displayMessage = resolveDisplayMessage(message, translationKey);

        // Colorize the message based on content
        Component finalMessage = colorizeByTranslationKey(displayMessage, translationKey);

        // Determine entry type from translation key
        BattleLogEntry.EntryType type = categorizeMessage(translationKey);

        // Determine which side this action belongs to
        BattleLogEntry.ActionSide actionSide = detectActionSide(message, translationKey);

        // Create and store the entry
        BattleLogEntry entry = new BattleLogEntry(currentTurn, type, actionSide, finalMessage, translationKey);
        // The steps below depend on this row being last: updatePendingMoveDamageContextAfterEntry
        // takes entries.size() - 1 as the row a new move context points at.
        entries.add(entry);
        // Move-usage rows record their side here before any outcome line of the same move is
        // classified, which detectMoveOutcomeActorSide relies on.
        updateMoveActionContext(translationKey, actionSide);
        // Passes finalMessage, not the raw message, so the target arguments and move style read
        // for the new context come from the colored component.
        updatePendingMoveDamageContextAfterEntry(finalMessage, translationKey, actionSide);

        // Notify UI and limit history
        bumpRevision();
        trimToMaxEntries();
        // Snapshots are taken last, so the next call measures only the HP change that happens
        // between this message and the next.
        refreshBattleHpSnapshots();
    }
    
    /**
     * Adds a turn marker to the log.
     * Called when a new turn begins.
     * 
     * @param turn The turn number
     */
    public static void addTurnMarker(int turn) {
        // Unlike addMessage, this neither closes the pending move context nor trims the list; it
        // only sets the turn and appends a neutral TURN row with a fixed key.
        currentTurn = turn;
        
        // Example: turn 3 gives the literal text ─── Turn 3 ───.
        Component turnMsg = Component.literal("─── Turn " + turn + " ───");
        BattleLogEntry entry = new BattleLogEntry(
            turn, 
            BattleLogEntry.EntryType.TURN, 
            BattleLogEntry.ActionSide.NEUTRAL,
            turnMsg, 
            "battle.turn"
        );
        entries.add(entry);
        bumpRevision();
    }
    
    /**
     * Adds an XP message to the log.
     * 
     * @param message The XP message component
     */
    public static void addXPMessage(Component message) {
        // XP rows are attributed to the player side and stamped with the current turn; their OTHER
        // type keeps them out of the MOVE, HP and EFFECT results of getEntriesByType.
        BattleLogEntry entry = new BattleLogEntry(
            currentTurn, 
            BattleLogEntry.EntryType.OTHER, 
            BattleLogEntry.ActionSide.PLAYER,
            message, 
            "battle.xp_gained"
        );
        entries.add(entry);
        bumpRevision();
        trimToMaxEntries();
    }
    
    /**
     * Adds an HP change message directly to the log.
     * Format: "↓ -15% → PokemonName" or "↑ +10% → PokemonName"
     * 
     * @param pokemonName The name of the Pokemon
     * @param changePercent The HP change percentage (its absolute value is shown)
     * @param isHealing Whether this is healing (true) or damage (false)
     */
    public static void addHpChangeEntry(String pokemonName, float changePercent, boolean isHealing) {
        // The arrow and sign come from isHealing, not from the sign of changePercent. Example:
        // -15.0 with isHealing false gives ↓ -15% → name; 12.5 with isHealing true gives ↑ +12.5%
        // → name.
        String arrow = isHealing ? "↑" : "↓";
        String sign = isHealing ? "+" : "-";
        String percentStr = formatPercent(Math.abs(changePercent));
        
        Component msg = Component.literal(arrow + " " + sign + percentStr + "% → " + pokemonName);
        // Damage rows share the HP type that categorizeMessage gives faint and switch lines.
        BattleLogEntry.EntryType type = isHealing 
            ? BattleLogEntry.EntryType.HEALING 
            : BattleLogEntry.EntryType.HP;
            
        BattleLogEntry entry = new BattleLogEntry(
            currentTurn, 
            type, 
            BattleLogEntry.ActionSide.NEUTRAL,
            msg, 
            "battle.hp_change"
        );
        entries.add(entry);
        bumpRevision();
    }

    /**
     * Records direct move damage for a target so the active move entry can be decorated
     * with the damage percent.
     */
    public static void recordDirectMoveDamage(String targetRef, float damagePercent) {
        // Samples at or below 0.05 percent count as no damage; the same 0.05 threshold is used for
        // every damage comparison in this class.
        if (damagePercent <= 0.05F) {
            return;
        }

        // Takes the open move context when it can accept this target, or else the newest archived
        // single-target context from this turn that names the target. Null means there is no row
        // to decorate, and the sample is dropped.
        PendingMoveDamage pendingContext = resolveActiveMoveDamageContext(targetRef);
        if (pendingContext == null) {
            return;
        }

        // A context has no tracked targets when its move line named no battler that could be
        // resolved. Only damaging moves accept samples then, and the target must be found in the
        // live battle.
        if (!pendingContext.hasTrackedTargets()) {
            if (!pendingContext.isDamagingMove()) {
                return;
            }

            BattlePokemonLookup fallbackTarget = resolveBattlePokemonLookup(targetRef);
            if (fallbackTarget == null) {
                return;
            }

            // Only allow unbound direct-damage fallback for enemy targets on unresolved move contexts.
            if (fallbackTarget.side() == BattleLogEntry.ActionSide.NEUTRAL
                    || fallbackTarget.side() == pendingContext.actorSide) {
                return;
            }

            // The row must still be a move-usage row from the context's turn; otherwise the sample
            // is dropped.
            int fallbackEntryIndex = resolveMoveDamageEntryIndex(pendingContext);
            if (fallbackEntryIndex < 0) {
                return;
            }

            // Samples are cumulative per target, so this turns the sample into only the part not
            // yet credited to the row.
            float slicedDamagePercent = pendingContext.registerDirectDamageSample(fallbackTarget, damagePercent);
            if (slicedDamagePercent <= 0.05F) {
                return;
            }

            pendingContext.markDirectDamageCaptured(fallbackTarget);
            accumulateMoveEntryDamagePercent(fallbackEntryIndex, slicedDamagePercent, true);
            return;
        }

        // Matches by PNX first, then by the UUID key of whatever the reference resolves to in the
        // live battle.
        BattlePokemonLookup target = resolveMoveDamageTarget(pendingContext, targetRef);
        if (target == null && pendingContext.hasTrackedTargets() && pendingContext.targets.size() == 1) {
            // A single-target move has only one valid direct-damage receiver, so use it
            // when the target reference cannot be matched.
            target = pendingContext.targets.get(0);
        }
        // With several tracked targets, an unmatched reference is discarded rather than credited
        // to any of them.
        if (pendingContext.hasTrackedTargets() && target == null) {
            return;
        }

        int entryIndex = resolveMoveDamageEntryIndex(pendingContext);
        if (entryIndex < 0) {
            return;
        }
        CobblemonBattleInfoClient.trace("[BattleExtras Damage%] Recording {} for {} on entry {}",
            damagePercent,
            targetRef,
            entryIndex);

        float slicedDamagePercent = pendingContext.registerDirectDamageSample(target, damagePercent);
        if (slicedDamagePercent <= 0.05F) {
            return;
        }
        // Marking the target stops capturePendingMoveDamageFromTrackedTargets from adding the same
        // HP loss again from snapshots.
        if (target != null) {
            pendingContext.markDirectDamageCaptured(target);
        }
        // The slice is added to any percent already shown on the row; preferExactDelta is passed
        // as true on this path.
        accumulateMoveEntryDamagePercent(entryIndex, slicedDamagePercent, true);
    }

    /**
     * Rebuilds move rows stored as plain text instead of structured Cobblemon translatables,
     * re-applying colorizing to every move row whose text matches.
     */
    public static void refreshMoveEntriesByText(String literalText) {
        if (literalText == null || literalText.isBlank()) {
            return;
        }

        boolean changed = false;
        for (int i = 0; i < entries.size(); i++) {
            BattleLogEntry entry = entries.get(i);
            // Only rows whose key contains .used_move and whose rendered text equals literalText
            // exactly are rebuilt, and every such row is replaced, not only the newest.
            if (entry == null
                    || !isMoveUsageKey(entry.getTranslationKey())
                    || !literalText.equals(entry.getMessage().getString())) {
                continue;
            }

            // A literal has no translatable contents, so the structured path is skipped and the
            // key-substring or line-part coloring applies; the row's original arguments are not
            // kept.
            Component finalized = colorizeByTranslationKey(Component.literal(literalText), entry.getTranslationKey());
            if (finalized == null) {
                finalized = Component.literal(literalText);
            }

            // CopyOnWriteArrayList.set copies the backing array, so readers already iterating an
            // older snapshot keep seeing the previous row.
            entries.set(i, new BattleLogEntry(
                entry.getTurn(),
                entry.getType(),
                entry.getActionSide(),
                finalized,
                entry.getTranslationKey()
            ));
            changed = true;
        }

        // One revision bump covers all rewritten rows.
        if (changed) {
            bumpRevision();
        }
    }
    
    /**
     * Clears all entries if no battle was active yet. Called when battle starts.
     */
    public static void onBattleStart() {
        // The reset runs only on the first call of a battle. A later call, such as an explicit
        // start after addMessage has auto-started, keeps rows that arrived early.
        if (!inBattle) {
            CobblemonBattleInfoClient.debug("[BattleLogManager] Battle started - clearing entries");
            // Only clear if not already in battle
            if (!entries.isEmpty()) {
                entries.clear();
                bumpRevision();
            }
            currentTurn = 0;
            clearMoveActionContext();
            clearPendingMoveDamageContext();
            archivedSingleTargetMoveDamages.clear();
            hpPercentSnapshotByPokemonKey.clear();
        } else {
            // Already in battle - preserve entries that arrived early
            CobblemonBattleInfoClient.debug("[BattleLogManager] Battle already started - preserving" +
                " {} early entries", entries.size());
        }
        inBattle = true;
        // Snapshots are taken on repeated calls too, so the first damage capture has a baseline.
        refreshBattleHpSnapshots();
    }
    
    /**
     * Called when battle ends. Clears all entries and battle state.
     */
    public static void onBattleEnd() {
        CobblemonBattleInfoClient.debug("[BattleLogManager] Battle ended, {} entries recorded", entries.size());
        // Once inBattle is false, the next addMessage auto-starts a new battle.
        inBattle = false;
        if (!entries.isEmpty()) {
            entries.clear();
            bumpRevision();
        }
        currentTurn = 0;
        clearMoveActionContext();
        clearPendingMoveDamageContext();
        archivedSingleTargetMoveDamages.clear();
        hpPercentSnapshotByPokemonKey.clear();
    }
    
    /**
     * Clears all entries manually.
     */
    public static void clear() {
        // Same reset as onBattleEnd, but inBattle is left as it is, so later messages go into the
        // emptied log without another auto-start.
        if (!entries.isEmpty()) {
            entries.clear();
            bumpRevision();
        }
        currentTurn = 0;
        clearMoveActionContext();
        clearPendingMoveDamageContext();
        archivedSingleTargetMoveDamages.clear();
        hpPercentSnapshotByPokemonKey.clear();
    }
    
    /**
     * Returns all battle log entries.
     */
    public static List<BattleLogEntry> getEntries() {
        // Copying a CopyOnWriteArrayList reads one consistent snapshot; later changes to the log
        // do not show up in the returned list.
        return new ArrayList<>(entries);
    }

    /**
     * Returns the live backing list for read-only use in callers that only need to inspect or count entries.
     * Hot paths must avoid materializing a fresh copy every frame.
     */
    public static List<BattleLogEntry> getEntriesView() {
        // Callers get the live list. Iterating it walks the snapshot current when iteration
        // starts, so rows added meanwhile are not seen by that loop.
        return entries;
    }
    
    /**
     * Returns entries filtered by type.
     */
    public static List<BattleLogEntry> getEntriesByType(BattleLogEntry.EntryType type) {
        // Iteration walks one snapshot, so rows added during filtering are not included.
        List<BattleLogEntry> filtered = new ArrayList<>();
        for (BattleLogEntry entry : entries) {
            if (entry.getType() == type) {
                filtered.add(entry);
            }
        }
        return filtered;
    }
    
    /**
     * Returns whether a battle is currently active.
     */
    public static boolean isInBattle() {
        return inBattle;
    }
    
    /**
     * Returns the current turn number.
     */
    public static int getCurrentTurn() {
        return currentTurn;
    }
    
    /**
     * Returns the number of entries in the log.
     */
    public static int getEntryCount() {
        return entries.size();
    }

    /**
     * Returns a monotonic revision counter for UI caching decisions.
     */
    public static int getRevision() {
        return revision;
    }

    /**
     * Builds the shown text in steps: crit_spread and ability-style start keys are remapped, and a
     * key the language data cannot resolve is replaced by a fallback key or generated text. Then
     * embedded raw cobblemon keys become words and a stray unknown verb is repaired. The component
     * returned so far, with its styles and hover data, is kept unless one of the last two text
     * steps changed something; in that case a plain literal replaces it.
     */
    private static Component resolveDisplayMessage(Component message, String translationKey) {
        Component remapped = remapCritSpreadMessage(message, translationKey);
        remapped = remapAbilityStyleStartMessage(remapped, translationKey);
        String effectiveKey = extractEffectiveTranslationKey(remapped, translationKey);
        Component translated = resolveMissingBattleTranslation(remapped, effectiveKey);
        String translatedText = translated.getString();
        if (translatedText == null || translatedText.isBlank()) {
            return translated;
        }

        String scrubbed = sanitizeEmbeddedCobblemonKeys(translatedText);
        String repaired = repairUnknownActionVerb(scrubbed, effectiveKey);
        // Comparing with translatedText rather than scrubbed means a change from either text step
        // switches to the literal.
        if (!repaired.equals(translatedText)) {
            return Component.literal(repaired);
        }
        return translated;
    }

    /**
     * Only the key is checked; the replacement is built without arguments.
     */
    private static Component remapCritSpreadMessage(Component message, String translationKey) {
        String effectiveKey = extractEffectiveTranslationKey(message, translationKey);
        if (!"cobblemon.battle.crit_spread".equals(effectiveKey)) {
            return message;
        }

        // Show the spread critical-hit message with the single critical-hit wording.
        return Component.translatable("cobblemon.battle.crit");
    }

    /**
     * Cobblemon can emit `cobblemon.battle.start.<token>` for ability-triggered starts where
     * the effect token is actually a Cobblemon ability id (for example `combatswap`).
     * Convert those to a readable ability line before colorization.
     */
    private static Component remapAbilityStyleStartMessage(Component message, String translationKey) {
        // Only translatable messages qualify, because argument 0, the Pokémon, is reused in the
        // rebuilt line.
        if (!(message.getContents() instanceof TranslatableContents contents)) {
            return message;
        }

        String effectiveKey = extractEffectiveTranslationKey(message, translationKey);
        if (effectiveKey == null || effectiveKey.isBlank()) {
            return message;
        }

        String lowerKey = effectiveKey.toLowerCase(Locale.ROOT);
        // The segment after battle must be start, as in cobblemon.battle.start.<effect>.
        if (!"start".equals(extractBattleActionToken(lowerKey))) {
            return message;
        }

        String effect = extractBattleEffectId(lowerKey);
        // Example: an effect segment combat_swap normalizes to combatswap.
        String normalized = normalizeEffectId(effect);
        if (normalized.isBlank()) {
            return message;
        }

        // The start line is rewritten only when cobblemon.ability.<normalized> has a translation;
        // otherwise the original start message is kept.
        String abilityText = resolveCobblemonAbilityFallback(effect);
        if (abilityText == null || abilityText.isBlank()) {
            return message;
        }

        Object[] args = contents.getArgs();
        if (args == null || args.length < 1) {
            return message;
        }

        // (pokemon, ability)
        return Component.translatable(
            "cobblemon.battle.ability.generic",
            args[0],
            Component.translatable("cobblemon.ability." + normalized)
        );
    }

    /**
     * Replaces a standalone word unknown, with an optional ! and the whitespace after it, by used,
     * but only in messages with a battle key. Example: X unknown! Move becomes X used Move. An
     * unknown at the very end with no whitespace after it is left alone.
     */
    private static String repairUnknownActionVerb(String text, String translationKey) {
        if (text == null || text.isBlank()) {
            return text;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        if (!lower.contains("unknown")) {
            return text;
        }

        String key = translationKey == null ? "" : translationKey.toLowerCase(Locale.ROOT);
        if (!key.contains(".battle.")) {
            return text;
        }

        return text.replaceAll("(?i)\\bunknown\\b!?\\s+", "used ");
    }

    /**
     * The component's own key wins over the key passed in, so remapped messages are judged by
     * their new key.
     */
    private static String extractEffectiveTranslationKey(Component message, String translationKey) {
        String messageKey = extractComponentTranslationKey(message);
        if (messageKey != null && !messageKey.isBlank()) {
            return messageKey;
        }
        return translationKey;
    }
    
    /**
     * Looks the battler up on the player side first, then on the opponent side, and builds an
     * owner-plus-Pokémon line from the live battle; null when no battle is running or no active
     * battler matches.
     */
    private static Component buildBattlePokemonDisplayComponent(BattlePokemonLookup lookup) {
        if (lookup == null) {
            return null;
        }

        ClientBattle clientBattle;
        // Anything thrown while fetching the client battle, errors included, is caught and treated
        // as no battle; the other live lookups in this class do the same.
        try {
            clientBattle = CobblemonClient.INSTANCE.getBattle();
        } catch (Throwable ignored) {
            return null;
        }

        if (clientBattle == null) {
            return null;
        }

        Component display = buildSideBattlePokemonDisplayComponent(
            BattleSideHelper.getPlayerSide(clientBattle),
            lookup
        );
        if (display != null) {
            return display;
        }

        return buildSideBattlePokemonDisplayComponent(
            BattleSideHelper.getOpponentSide(clientBattle),
            lookup
        );
    }

    private static Component buildSideBattlePokemonDisplayComponent(ClientBattleSide side, BattlePokemonLookup lookup) {
        if (side == null || lookup == null) {
            return null;
        }

        for (ClientBattleActor actor : side.getActors()) {
            if (actor == null) {
                continue;
            }
            for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                if (activePokemon == null) {
                    continue;
                }

                ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                if (battlePokemon == null || battlePokemon.getUuid() == null) {
                    continue;
                }

                // A blank PNX or key never matches, so a lookup that carries only one of the two
                // still works through the other.
                boolean pnxMatches = !lookup.pnx().isBlank()
                    && lookup.pnx().equals(normalizeExactId(activePokemon.getPNX()));
                boolean uuidMatches = !lookup.pokemonKey().isBlank()
                    && lookup.pokemonKey().equals(normalizeExactId(battlePokemon.getUuid().toString()));

                if (!pnxMatches && !uuidMatches) {
                    continue;
                }

                // Display names are copied so the new line does not share component instances with
                // the live battle objects.
                return Component.translatable(
                    "cobblemon.battle.owned_pokemon",
                    actor.getDisplayName().copy(),
                    battlePokemon.getDisplayName().copy()
                );
            }
        }

        return null;
    }

    /**
     * Only the top-level contents are checked; a key nested in siblings or arguments is not found
     * here.
     */
    private static String extractComponentTranslationKey(Component message) {
        if (message.getContents() instanceof TranslatableContents translatableContents) {
            return translatableContents.getKey();
        }
        return null;
    }

    /**
     * A missing translation is detected by the rendered string equalling the key, which is how
     * Minecraft renders an unknown key. Fallback keys are then tried with the same arguments, and
     * finally English text is built from the arguments.
     */
    private static Component resolveMissingBattleTranslation(Component message, String translationKey) {
        if (!(message.getContents() instanceof TranslatableContents translatableContents)) {
            return message;
        }

        // The passed key is preferred for detecting the miss, while the arguments always come from
        // the component.
        String key = translationKey != null && !translationKey.isBlank()
            ? translationKey
            : translatableContents.getKey();

        if (key == null || key.isBlank()) {
            return message;
        }

        String resolved = message.getString();
        if (!isUnresolvedTranslation(resolved, key)) {
            return message;
        }

        Object[] args = translatableContents.getArgs();
        // Example: an unresolved cobblemon.battle.status.foo tries
        // cobblemon.battle.status.generic; the first candidate that resolves is used.
        for (String fallbackKey : buildFallbackKeyCandidates(key)) {
            Component fallbackMessage = Component.translatable(fallbackKey, args);
            String fallbackResolved = fallbackMessage.getString();
            if (!isUnresolvedTranslation(fallbackResolved, fallbackKey)) {
                CobblemonBattleInfoClient.debug("[BattleLogManager] Translation fallback: '{}' -> '{}'", key, fallbackKey);
                return fallbackMessage;
            }
        }

        return Component.literal(buildGenericFallbackText(key, args));
    }

    /**
     * A null on either side counts as resolved.
     */
    private static boolean isUnresolvedTranslation(String resolved, String key) {
        return resolved != null && key != null && resolved.equals(key);
    }

    /**
     * Example: cobblemon.battle.damage.undefined yields only cobblemon.battle.damage.generic,
     * because the category rule builds the same key and duplicates are skipped.
     * cobblemon.battle.crit has only three segments and yields nothing.
     */
    private static List<String> buildFallbackKeyCandidates(String key) {
        List<String> candidates = new ArrayList<>();
        if (key == null || key.isBlank()) {
            return candidates;
        }

        if (key.endsWith(".undefined")) {
            candidates.add(key.substring(0, key.length() - ".undefined".length()) + ".generic");
        }

        if (key.startsWith(COBBLEMON_BATTLE_PREFIX)) {
            String[] parts = key.split("\\.");
            if (parts.length >= 4) {
                String category = parts[2];
                String categoryGeneric = COBBLEMON_BATTLE_PREFIX + category + ".generic";
                if (!candidates.contains(categoryGeneric)) {
                    candidates.add(categoryGeneric);
                }
            }
        }

        return candidates;
    }

    /**
     * Picks an English sentence by the key's category, using argument texts with nulls, blanks and
     * unknown removed. Example: used_move_on with texts A, Move, B gives A used Move on B!.
     * Categories not handled join all texts with spaces, and with no texts the key itself is
     * prettified.
     */
    private static String buildGenericFallbackText(String key, Object[] args) {
        String category = extractBattleCategory(key);
        List<String> argTexts = extractArgumentText(args);

        if ("used_move".equals(category) || "used_move_on".equals(category)) {
            if (argTexts.size() >= 3) {
                return argTexts.get(0) + " used " + argTexts.get(1) + " on " + argTexts.get(2) + "!";
            }
            if (argTexts.size() >= 2) {
                return argTexts.get(0) + " used " + argTexts.get(1) + "!";
            }
            if (argTexts.size() == 1) {
                return argTexts.get(0) + " used a move!";
            }
            return "A Pokemon used a move!";
        }

        if ("damage".equals(category)) {
            if (!argTexts.isEmpty()) {
                return argTexts.get(0) + " was hurt!";
            }
            return "A Pokemon was hurt!";
        }

        if ("ability".equals(category) && argTexts.size() >= 2) {
            return argTexts.get(0) + "'s " + argTexts.get(1) + " activated!";
        }

        if ("cant".equals(category) && argTexts.size() >= 2) {
            return argTexts.get(0) + " can't use " + argTexts.get(1) + "!";
        }

        if ("heal".equals(category) && !argTexts.isEmpty()) {
            if (argTexts.size() >= 2) {
                String source = argTexts.get(1).trim();
                if (!source.isBlank() && !"unknown".equalsIgnoreCase(source)) {
                    return argTexts.get(0) + " restored HP using " + source + ".";
                }
            }
            return argTexts.get(0) + " restored its HP.";
        }

        // A start key whose last segment is a known ability reads as that ability activating;
        // otherwise the prettified segment is named, as in is affected by Foo Bar for foo_bar.
        if ("start".equals(category) && !argTexts.isEmpty()) {
            String effect = extractBattleEffectId(key);
            String abilityName = resolveCobblemonAbilityFallback(effect);
            if (abilityName != null && !abilityName.isBlank()) {
                return argTexts.get(0) + "'s " + abilityName + " activated!";
            }
            if (effect != null && !effect.isBlank()) {
                return argTexts.get(0) + " is affected by " + prettifyKeyToken(effect) + "!";
            }
        }

        if (!argTexts.isEmpty()) {
            return String.join(" ", argTexts);
        }

        // With no usable arguments, only the last key segment is shown, for example Generic for a
        // key ending in .generic.
        return prettifyKeyToken(key);
    }

    /**
     * Returns the third segment of a cobblemon.battle key, for example used_move for
     * cobblemon.battle.used_move; empty for any other key.
     */
    private static String extractBattleCategory(String key) {
        if (key == null || !key.startsWith(COBBLEMON_BATTLE_PREFIX)) {
            return "";
        }

        String[] parts = key.split("\\.");
        if (parts.length < 3) {
            return "";
        }
        return parts[2];
    }

    /**
     * Last dot segment; empty for a blank key, a key without a dot, or a key ending in a dot.
     */
    private static String extractBattleEffectId(String key) {
        if (key == null || key.isBlank()) {
            return "";
        }
        int lastDot = key.lastIndexOf('.');
        if (lastDot >= 0 && (lastDot + 1) < key.length()) {
            return key.substring(lastDot + 1);
        }
        return "";
    }

    /**
     * Returns the translated name for cobblemon.ability.<normalized effect>, or empty when no
     * translation exists.
     */
    private static String resolveCobblemonAbilityFallback(String effect) {
        if (effect == null || effect.isBlank()) {
            return "";
        }

        String normalized = normalizeEffectId(effect);
        if (normalized.isBlank()) {
            return "";
        }

        String abilityKey = "cobblemon.ability." + normalized;
        Component abilityComponent = Component.translatable(abilityKey);
        String resolved = abilityComponent.getString();
        if (!abilityKey.equals(resolved)) {
            return resolved;
        }

        return "";
    }

    /**
     * Lowercases and drops every run of characters that are not ASCII letters or digits; example:
     * Combat Swap! becomes combatswap.
     */
    private static String normalizeEffectId(String effect) {
        if (effect == null) {
            return "";
        }
        return effect.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    /**
     * Component arguments contribute their rendered text and others their toString; raw cobblemon
     * keys inside each text are humanized.
     */
    private static List<String> extractArgumentText(Object[] args) {
        List<String> results = new ArrayList<>();
        if (args == null) {
            return results;
        }

        for (Object arg : args) {
            if (arg == null) {
                continue;
            }

            String text;
            if (arg instanceof Component component) {
                text = component.getString();
            } else {
                text = arg.toString();
            }

            if (text != null) {
                String trimmed = text.trim();
                if (!trimmed.isEmpty() && !"unknown".equalsIgnoreCase(trimmed)) {
                    results.add(sanitizeEmbeddedCobblemonKeys(trimmed));
                }
            }
        }

        return results;
    }

    private static String sanitizeEmbeddedCobblemonKeys(String text) {
        Matcher matcher = COBBLEMON_KEY_PATTERN.matcher(text);
        StringBuffer out = new StringBuffer();
        boolean replaced = false;

        // Each match is replaced by its humanized form, or by its prettified last segment when
        // humanizing gives nothing.
        while (matcher.find()) {
            String rawKey = matcher.group();
            String readable = humanizeCobblemonToken(rawKey);
            if (readable == null || readable.isBlank()) {
                readable = prettifyKeyToken(rawKey);
            }
            // quoteReplacement keeps a $ or backslash in the readable text from being read as a
            // group reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(readable));
            replaced = true;
        }

        // With no match the input string is returned as it is, so callers can detect a change by
        // equality.
        if (!replaced) {
            return text;
        }

        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Maps move, ability and item keys to their prettified suffix and species keys to their third
     * segment; example: cobblemon.species.foo_bar.name gives Foo Bar. Other cobblemon keys return
     * empty, so the caller prettifies the last segment instead.
     */
    private static String humanizeCobblemonToken(String token) {
        if (token == null) {
            return "";
        }

        if (token.startsWith("cobblemon.move.")) {
            return prettifyKeyToken(token.substring("cobblemon.move.".length()));
        }
        if (token.startsWith("cobblemon.ability.")) {
            return prettifyKeyToken(token.substring("cobblemon.ability.".length()));
        }
        if (token.startsWith("cobblemon.item.")) {
            return prettifyKeyToken(token.substring("cobblemon.item.".length()));
        }
        if (token.startsWith("cobblemon.species.")) {
            String[] parts = token.split("\\.");
            if (parts.length >= 3) {
                return prettifyKeyToken(parts[2]);
            }
        }
        return "";
    }

    /**
     * Title-cases the last dot segment with underscores read as spaces; example:
     * cobblemon.move.some_move_NAME becomes Some Move Name.
     */
    private static String prettifyKeyToken(String token) {
        if (token == null || token.isBlank()) {
            return "";
        }

        String cleaned = token;
        int lastDot = cleaned.lastIndexOf('.');
        if (lastDot >= 0 && (lastDot + 1) < cleaned.length()) {
            cleaned = cleaned.substring(lastDot + 1);
        }

        cleaned = cleaned.replace('_', ' ').trim();
        String[] words = cleaned.split("\\s+");

        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                out.append(word.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return out.toString();
    }
    
    /**
     * Colorizes a message based on translation key.
     */
    private static Component colorizeByTranslationKey(Component message, String translationKey) {
        // Structured argument coloring is tried first. When it changes nothing, the whole line
        // gets a color from substrings of the lowercased key, tested in this order: supereffective
        // green, resisted or notveryeffective grey, crit orange, weather or terrain by weather
        // word, otherwise the line-part colorizer. The first rule that matches wins.
        String messageText = message.getString();
        String effectiveKey = extractEffectiveTranslationKey(message, translationKey);
        
        LOGGER.debug("[BattleLogManager] Translation key: '{}' | Message: '{}'", effectiveKey, messageText);
        
        // Without any key there is nothing to match, so the line parser decides, and the message
        // is returned unchanged if the parser gives null.
        if (effectiveKey == null) {
            Component fallbackColorized = BattleMessageColorizer.colorizeLineByParts(messageText);
            return fallbackColorized != null ? fallbackColorized : message;
        }
        
        String lowerKey = effectiveKey.toLowerCase(Locale.ROOT);

        Component structured = colorizeStructuredTranslation(message, lowerKey);
        if (structured != null) {
            return structured;
        }
        
        // Check for effectiveness messages
        if (lowerKey.contains("supereffective")) {
            return message.copy().withStyle(style -> style.withColor(0x55FF55));
        }
        
        if (lowerKey.contains("resisted") || lowerKey.contains("notveryeffective")) {
            return message.copy().withStyle(style -> style.withColor(0xAAAAAA));
        }
        
        // Check for critical hit messages
        if (lowerKey.contains("crit")) {
            return message.copy().withStyle(style -> style.withColor(0xFFAA00));
        }
        
        // Check for weather/terrain messages
        if (lowerKey.contains("weather") || lowerKey.contains("terrain")) {
            int weatherColor;
            if (lowerKey.contains("rain") || lowerKey.contains("drizzle")) {
                weatherColor = 0x6890F0;
            } else if (lowerKey.contains("sun") || lowerKey.contains("harsh") || lowerKey.contains("drought")) {
                weatherColor = 0xF8D030;
            } else if (lowerKey.contains("sand")) {
                weatherColor = 0xC2A64D;
            } else if (lowerKey.contains("hail")) {
                weatherColor = 0x98D8D8;
            } else if (lowerKey.contains("snow")) {
                weatherColor = 0xB8E0E0;
            } else {
                weatherColor = 0xFFFFFF;
            }
            return message.copy().withStyle(style -> style.withColor(weatherColor));
        }
        
        Component colorized = BattleMessageColorizer.colorizeLineByParts(messageText);
        return colorized != null ? colorized : message;
    }
    
    /**
     * Rebuilds a translatable message with styled copies of its arguments, or returns null when
     * nothing changed so the caller can fall back to whole-line colors. Switch keys are handled
     * first; then actor, target, ability, tera type and move arguments are restyled. Side colors
     * apply only when battle log coloring is enabled in the config; ability translation, ability
     * tooltips and move references apply either way. The result is rebuilt from the key and the
     * styled arguments.
     */
    private static Component colorizeStructuredTranslation(Component message, String lowerKey) {
        if (lowerKey == null || !(message.getContents() instanceof TranslatableContents translatableContents)) {
            return null;
        }

        Object[] args = translatableContents.getArgs();
        if (isSwitchPresentationKey(lowerKey)) {
            Component switchStyled = colorizeSwitchPresentation(message, lowerKey, args);
            if (switchStyled != null) {
                return switchStyled;
            }
        }

        if (args == null || args.length == 0) {
            return null;
        }

        // Cloning leaves the incoming component's argument array untouched; every change goes into
        // this copy.
        Object[] styledArgs = args.clone();
        boolean changed = false;
        boolean battleLogColoringEnabled = BattleExtrasConfig.isBattleLogColoringEnabled();
        Integer primaryColor = null;
        if (battleLogColoringEnabled) {
            // For Pokémon-centric keys, the argument that names a side decides; other keys fall
            // back to the full detectActionSide chain.
            primaryColor = getSideColor(detectPrimaryContextActorSide(message, lowerKey));
            if (primaryColor == null) {
                primaryColor = getSideColor(detectActionSide(message, lowerKey));
            }
        }
        if (battleLogColoringEnabled && primaryColor != null && shouldStylePrimaryActorArg(lowerKey)) {
            styledArgs[0] = copyArgumentWithColor(styledArgs[0], primaryColor);
            changed = true;
        }

        if (isMoveUsageTranslationKey(lowerKey)) {
            if (battleLogColoringEnabled && primaryColor != null && styledArgs.length >= 1) {
                styledArgs[0] = copyArgumentWithColor(styledArgs[0], primaryColor);
                changed = true;
            }
            // Arguments from index 2 on are move targets, and each is colored by its own side, so
            // a target on the player's side shows green.
            for (int i = 2; i < styledArgs.length; i++) {
                Integer targetColor = getSideColor(detectArgumentSide(args[i]));
                if (battleLogColoringEnabled && targetColor != null) {
                    styledArgs[i] = copyArgumentWithColor(styledArgs[i], targetColor);
                    changed = true;
                }
            }
        }

        if (isAbilityTranslationKey(lowerKey) && styledArgs.length >= 2) {
            // An ability argument given as raw text is replaced by its cobblemon.ability
            // translation when one exists; the identity check tells whether a swap happened.
            Object abilityArg = translateAbilityArgument(styledArgs[1]);
            if (abilityArg != styledArgs[1]) {
                styledArgs[1] = abilityArg;
                changed = true;
            }
            if (battleLogColoringEnabled) {
                styledArgs[1] = copyArgumentWithColor(styledArgs[1], COLOR_ABILITY);
                changed = true;
            }
            // The tooltip wrapper runs after coloring, so it wraps the gold copy.
            Object abilityTooltip = colorizeAbilityArgument(styledArgs[1]);
            if (abilityTooltip != null) {
                styledArgs[1] = abilityTooltip;
                changed = true;
            }
        }

        if (battleLogColoringEnabled && isTerastallizeTranslationKey(lowerKey) && styledArgs.length >= 2) {
            styledArgs[1] = colorizeTypeArgument(styledArgs[1]);
            changed = true;
        }

        // Every argument is offered to the move-reference styler; a null result leaves that
        // argument as it is.
        for (int i = 0; i < styledArgs.length; i++) {
            Object moveArg = colorizeMoveArgument(styledArgs[i]);
            if (moveArg != null) {
                styledArgs[i] = moveArg;
                changed = true;
            }
        }

        if (!changed) {
            return null;
        }

        return Component.translatable(translatableContents.getKey(), styledArgs);
    }

    /**
     * Colors the Pokémon names in switch, withdraw and drag lines with the acting side's color;
     * self-switch lines and lines without a known side return null. By key: .switch.other.nickname
     * colors every argument after the first, .switch.other and .withdraw.other color argument 1,
     * and .withdraw.self and .dragged_out color argument 0. The nickname form is tested first
     * because its key also contains .switch.other.
     */
    private static Component colorizeSwitchPresentation(Component message, String lowerKey, Object[] args) {
        if (lowerKey == null || lowerKey.isBlank() || args == null || args.length == 0) {
            return null;
        }

        Integer sideColor = getSideColor(detectActionSide(message, lowerKey));
        if (sideColor == null) {
            return null;
        }
        if (lowerKey.contains(".switch.self")) {
            // Self-switch lines keep Cobblemon's own styling.
            return null;
        }

        Object[] styledArgs = args.clone();
        boolean changed = false;

        if (lowerKey.contains(".switch.other.nickname")) {
            for (int i = 1; i < styledArgs.length; i++) {
                styledArgs[i] = copyArgumentWithColor(styledArgs[i], sideColor);
                changed = true;
            }
        } else if (lowerKey.contains(".switch.other") || lowerKey.contains(".withdraw.other")) {
            if (styledArgs.length > 1) {
                styledArgs[1] = copyArgumentWithColor(styledArgs[1], sideColor);
                changed = true;
            }
        } else if (lowerKey.contains(".withdraw.self") || lowerKey.contains(".dragged_out")) {
            styledArgs[0] = copyArgumentWithColor(styledArgs[0], sideColor);
            changed = true;
        }

        // Keys that match none of the forms, such as a bare switch_in key, leave the arguments
        // unchanged and give null.
        if (!changed) {
            return null;
        }

        if (message.getContents() instanceof TranslatableContents translatableContents) {
            return Component.translatable(translatableContents.getKey(), styledArgs);
        }
        return null;
    }

    /**
     * Looks only at the segment after battle; example: cobblemon.battle.switch.other gives switch.
     */
    private static boolean isSwitchPresentationKey(String lowerKey) {
        String action = extractBattleActionToken(lowerKey);
        if (action == null || action.isBlank()) {
            return false;
        }

        return switch (action) {
            case "switch_in", "switch", "sendout", "sentout", "send_out",
                 "withdraw", "recall", "return", "dragged_out" -> true;
            default -> false;
        };
    }

    private static boolean isAbilityTranslationKey(String lowerKey) {
        return "ability".equals(extractBattleActionToken(lowerKey));
    }

    private static boolean isTerastallizeTranslationKey(String lowerKey) {
        return "terastallize".equals(extractBattleActionToken(lowerKey));
    }

    private static boolean isMoveUsageTranslationKey(String lowerKey) {
        String action = extractBattleActionToken(lowerKey);
        return "used_move".equals(action) || "used_move_on".equals(action);
    }

    /**
     * True for Pokémon-centric keys and for stat, form and tera keys, whose argument 0 is then
     * colored by side.
     */
    private static boolean shouldStylePrimaryActorArg(String lowerKey) {
        if (lowerKey == null || lowerKey.isBlank()) {
            return false;
        }

        return isPokemonCentricTranslationKey(lowerKey)
            || containsAny(
            lowerKey,
            ".battle.boost",
            ".battle.raise",
            ".battle.lower",
            ".battle.stat",
            ".battle.mega",
            ".battle.dynamax",
            ".battle.gigantamax",
            ".battle.formechange",
            ".battle.terastallize"
        );
    }

    /**
     * Non-component arguments become literals from toString so they can carry a color.
     */
    private static Object copyArgumentWithColor(Object arg, int color) {
        if (arg == null) {
            return null;
        }

        if (arg instanceof Component component) {
            return component.copy().withStyle(style -> style.withColor(color));
        }

        return Component.literal(arg.toString()).withStyle(style -> style.withColor(color));
    }

    /**
     * Leaves arguments already keyed under cobblemon.ability untouched; otherwise tries to map
     * their text to an ability key and returns the original object when that fails, so callers can
     * compare by identity.
     */
    private static Object translateAbilityArgument(Object arg) {
        if (arg == null) {
            return null;
        }

        if (arg instanceof Component component) {
            if (component.getContents() instanceof TranslatableContents translatableContents
                    && translatableContents.getKey() != null
                    && translatableContents.getKey().startsWith("cobblemon.ability.")) {
                return component;
            }

            Component translated = tryResolveAbilityComponent(component.getString());
            return translated != null ? translated : component;
        }

        Component translated = tryResolveAbilityComponent(arg.toString());
        return translated != null ? translated : arg;
    }

    /**
     * Example: text Combat Swap tries cobblemon.ability.combatswap; null when the rendered
     * translation equals the key.
     */
    private static Component tryResolveAbilityComponent(String abilityText) {
        if (abilityText == null || abilityText.isBlank()) {
            return null;
        }

        String translationKey;
        if (abilityText.startsWith("cobblemon.ability.")) {
            translationKey = abilityText;
        } else {
            String normalized = normalizeEffectId(abilityText);
            if (normalized.isBlank()) {
                return null;
            }
            translationKey = "cobblemon.ability." + normalized;
        }

        Component translated = Component.translatable(translationKey);
        return translationKey.equals(translated.getString()) ? null : translated;
    }

    /**
     * When the participant resolver gives NEUTRAL, the recursive classifier runs with its own
     * visited set.
     */
    private static BattleLogEntry.ActionSide detectArgumentSide(Object arg) {
        if (arg == null) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        BattleLogEntry.ActionSide resolved = BattleParticipantResolver.resolveSide(arg);
        if (resolved != BattleLogEntry.ActionSide.NEUTRAL) {
            return resolved;
        }

        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        return classifyActorSideFromObject(arg, visited, 0);
    }

    private static Object colorizeTypeArgument(Object arg) {
        if (arg == null) {
            return null;
        }

        Component typeComponent = arg instanceof Component component
            ? component
            : Component.literal(arg.toString());

        return BattleMessageColorizer.colorizeTypeComponent(typeComponent);
    }

    /**
     * A null from the helper is read by the caller as no move reference.
     */
    private static Object colorizeMoveArgument(Object arg) {
        if (arg == null) {
            return null;
        }

        Component moveComponent = arg instanceof Component component
            ? component
            : Component.literal(arg.toString());

        return BattleMessageColorizer.tryCreateStyledMoveReference(moveComponent);
    }

    private static Object colorizeAbilityArgument(Object arg) {
        if (arg == null) {
            return null;
        }

        Component abilityComponent = arg instanceof Component component
            ? component
            : Component.literal(arg.toString());

        return BattleLogAbilityTooltipHelper.tryCreateStyledAbilityReference(abilityComponent);
    }

    private static Integer getSideColor(BattleLogEntry.ActionSide side) {
        return switch (side) {
            case PLAYER -> COLOR_PLAYER;
            case OPPONENT -> COLOR_OPPONENT;
            default -> null;
        };
    }
    
    /**
     * Categorizes a message based on its translation key.
     */
    private static BattleLogEntry.EntryType categorizeMessage(String translationKey) {
        // Substring groups are tested in order and the first hit wins. Example:
        // cobblemon.battle.used_move_on is MOVE, cobblemon.battle.damage_dealt is HP,
        // cobblemon.battle.heal.generic is HEALING, and a key containing both status and weather
        // is EFFECT.
        if (translationKey == null || translationKey.isBlank()) {
            return BattleLogEntry.EntryType.OTHER;
        }

        String lowerKey = translationKey.toLowerCase(Locale.ROOT);
        
        // Turn lines reach this point only when their number could not be parsed.
        if (TURN_KEY.equals(lowerKey)) {
            return BattleLogEntry.EntryType.TURN;
        }
        
        if (containsAny(lowerKey, "move", "used", "effectiveness", "critical", "missed", "failed")) {
            return BattleLogEntry.EntryType.MOVE;
        }
        
        if (containsAny(lowerKey, "faint", "damage", "switch", "sentout", "sent_out")) {
            return BattleLogEntry.EntryType.HP;
        }
        
        if (containsAny(lowerKey, "heal", "restore", "drain", "recover")) {
            return BattleLogEntry.EntryType.HEALING;
        }
        
        if (containsAny(lowerKey, "stat", "status", "ability", "boost", "lower", "raise", "cure", "inflict", "volatile")) {
            return BattleLogEntry.EntryType.EFFECT;
        }
        
        if (containsAny(lowerKey, "weather", "terrain", "screen", "hazard", "trick", "tailwind",
                "rain", "sun", "sand", "hail", "snow", "electric", "grassy", "misty", "psychic")) {
            return BattleLogEntry.EntryType.FIELD;
        }
        
        return BattleLogEntry.EntryType.OTHER;
    }
    
    /**
     * Extracts the turn number from a turn message.
     */
    private static Integer extractTurnNumber(Component message) {
        if (!(message.getContents() instanceof TranslatableContents c)) {
            return null;
        }
        
        // Only argument 0 is read for the number.
        Object[] args = c.getArgs();
        if (args == null || args.length == 0) {
            return null;
        }
        
        return parseTurnArg(args[0]);
    }
    
    /**
     * Parses a turn number from an argument.
     */
    private static Integer parseTurnArg(Object arg) {
        // Numbers are truncated by intValue, so 2.9 gives 2; text is trimmed and parsed, and
        // anything non-numeric gives null.
        if (arg == null) {
            return null;
        }
        if (arg instanceof Number) {
            return ((Number) arg).intValue();
        }
        if (arg instanceof Component) {
            return parseInteger(((Component) arg).getString());
        }
        return parseInteger(arg.toString());
    }
    
    /**
     * Parses an integer from a string.
     */
    private static Integer parseInteger(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
    
    /**
     * Detects whether a message relates to the player's side or opponent's side.
     * Uses Cobblemon translation arguments as the primary signal and only falls
     * back to text parsing when no structured actor could be recovered.
     */
    private static BattleLogEntry.ActionSide detectActionSide(Component message, String translationKey) {
        return detectActionSideFromTranslation(message, translationKey);
    }

    /**
     * Detects the acting side from the untranslated Cobblemon key and arguments.
     */
    private static BattleLogEntry.ActionSide detectActionSideFromTranslation(Component message, String translationKey) {
        // The first non-neutral answer wins. Move outcomes and move-linked statuses come first, so
        // those lines take the side of the move's user rather than the side of the Pokémon named
        // in them.
        BattleLogEntry.ActionSide moveOutcomeSide = detectMoveOutcomeActorSide(message, translationKey);
        if (moveOutcomeSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return moveOutcomeSide;
        }

        BattleLogEntry.ActionSide primarySide = detectPrimaryActionActorSide(message, translationKey);
        if (primarySide != BattleLogEntry.ActionSide.NEUTRAL) {
            return primarySide;
        }

        TranslationProbe probe = collectTranslationProbe(message, translationKey);

        BattleLogEntry.ActionSide probeSide = detectProbeActorSide(probe);
        if (probeSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return probeSide;
        }

        BattleLogEntry.ActionSide primarySignalSide = detectPrimaryContextActorSide(message, translationKey);
        if (primarySignalSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return primarySignalSide;
        }

        // Last resort: classify the first words of the rendered text.
        return detectLeadingActorSide(message);
    }

    /**
     * For move-resolution results, prefer the side of the most recent move usage in the same turn.
     */
    private static BattleLogEntry.ActionSide detectMoveOutcomeActorSide(Component message, String translationKey) {
        // Example: an outcome line in turn 4 after a player move in turn 4 returns PLAYER straight
        // from lastMoveActorSide; if that move was in turn 3, the log is scanned instead.
        if (isMoveOutcomeKey(translationKey)) {
            if (lastMoveActorSide != BattleLogEntry.ActionSide.NEUTRAL
                    && lastMoveActorTurn == currentTurn) {
                return lastMoveActorSide;
            }
            return findRecentMoveActorSide();
        }

        if (!isMoveLinkedStatusMessage(message, translationKey)) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        // Secondary move statuses stay attached to the acting side of the move right before them.
        return findImmediateMoveChainSide();
    }

    /**
     * The explicit flags come first, then each collected text token in discovery order, matched by
     * the full classifier or by containing the local player's name. A species key decides only
     * when exactly one species was seen.
     */
    private static BattleLogEntry.ActionSide detectProbeActorSide(TranslationProbe probe) {
        if (probe == null) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        if (probe.explicitPlayerAction) {
            return BattleLogEntry.ActionSide.PLAYER;
        }

        if (probe.explicitOpponentAction) {
            return BattleLogEntry.ActionSide.OPPONENT;
        }

        String localPlayerName = getLocalPlayerName();
        for (String actorToken : probe.actorTokens) {
            BattleLogEntry.ActionSide tokenSide = classifyActorSide(actorToken);
            if (tokenSide != BattleLogEntry.ActionSide.NEUTRAL) {
                return tokenSide;
            }
            if (localPlayerName != null && containsNameToken(actorToken, localPlayerName)) {
                return BattleLogEntry.ActionSide.PLAYER;
            }
        }

        if (probe.speciesIds.size() == 1) {
            String singleSpecies = probe.speciesIds.iterator().next();
            BattleLogEntry.ActionSide speciesSide = BattleParticipantResolver.resolveSide(singleSpecies);
            if (speciesSide != BattleLogEntry.ActionSide.NEUTRAL) {
                return speciesSide;
            }
        }

        return BattleLogEntry.ActionSide.NEUTRAL;
    }

    /**
     * For Pokémon-centric keys, the first argument in order that classifies to a side decides;
     * other keys give NEUTRAL.
     */
    private static BattleLogEntry.ActionSide detectPrimaryContextActorSide(Component message, String translationKey) {
        String lowerKey = resolveTranslationKeyLower(message, translationKey);
        if (lowerKey == null || !isPokemonCentricTranslationKey(lowerKey)) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        if (!(message.getContents() instanceof TranslatableContents translatableContents)) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        Object[] args = translatableContents.getArgs();
        if (args == null || args.length == 0) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object arg : args) {
            BattleLogEntry.ActionSide side = classifyActorSideFromObject(arg, visited, 0);
            if (side != BattleLogEntry.ActionSide.NEUTRAL) {
                return side;
            }
        }

        return BattleLogEntry.ActionSide.NEUTRAL;
    }

    /**
     * The faint entry has no trailing dot, so both faint and fainted style keys count.
     */
    private static boolean isPokemonCentricTranslationKey(String lowerKey) {
        return lowerKey != null && !lowerKey.isBlank() && containsAny(
            lowerKey,
            ".battle.damage.",
            ".battle.heal.",
            ".battle.status.",
            ".battle.upkeep.",
            ".battle.cant.",
            ".battle.ability.",
            ".battle.faint",
            ".battle.start.",
            ".battle.end."
        );
    }
    
    /**
     * Classifies a word as belonging to the player or opponent.
     */
    private static BattleLogEntry.ActionSide classifyActorSide(String actorRaw) {
        // Tries, in order: the participant resolver, an opposing or foe prefix, the local player's
        // name, active battlers in the live battle, trainer names in the live battle, the tracked
        // Pokémon lists, the owner part of a possessive or of phrase, and finally a wild prefix.
        // Example: Trainer's Foo may fail as a whole and then be classified through Trainer.
        BattleLogEntry.ActionSide resolved = BattleParticipantResolver.resolveSide(actorRaw);
        if (resolved != BattleLogEntry.ActionSide.NEUTRAL) {
            return resolved;
        }

        String actor = normalizeActorToken(actorRaw);
        if (actor.isEmpty()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }
        String lower = actor.toLowerCase(Locale.ROOT);

        // Tested on the normalized token, after normalizeActorToken has removed the prefixes it
        // knows.
        if (lower.startsWith("opposing ") || lower.startsWith("foe")) {
            return BattleLogEntry.ActionSide.OPPONENT;
        }

        String playerName = getLocalPlayerName();
        if (playerName != null && namesMatch(actor, playerName)) {
            return BattleLogEntry.ActionSide.PLAYER;
        }

        BattleLogEntry.ActionSide liveSide = resolveLiveBattleSide(actor);
        if (liveSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return liveSide;
        }

        BattleLogEntry.ActionSide trainerSide = resolveLiveTrainerSide(actor);
        if (trainerSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return trainerSide;
        }

        BattleLogEntry.ActionSide side = resolveTrackedSide(actor);
        if (side != BattleLogEntry.ActionSide.NEUTRAL) {
            return side;
        }

        String owner = extractOwnerFromActor(actor);
        if (!owner.isBlank()) {
            BattleLogEntry.ActionSide ownerTrainerSide = resolveLiveTrainerSide(owner);
            if (ownerTrainerSide != BattleLogEntry.ActionSide.NEUTRAL) {
                return ownerTrainerSide;
            }

            BattleLogEntry.ActionSide ownerSide = resolveTrackedSide(owner);
            if (ownerSide != BattleLogEntry.ActionSide.NEUTRAL) {
                return ownerSide;
            }

            if (playerName != null && namesMatch(owner, playerName)) {
                return BattleLogEntry.ActionSide.PLAYER;
            }
        }

        // Wild Pokémon count as opponents; this test comes last, so a tracked or live match takes
        // priority.
        if (lower.startsWith("wild ")) {
            return BattleLogEntry.ActionSide.OPPONENT;
        }

        return BattleLogEntry.ActionSide.NEUTRAL;
    }

    private static BattleLogEntry.ActionSide detectLeadingActorSide(Component message) {
        if (message == null) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }
        return detectLeadingActorSide(message.getString());
    }

    private static BattleLogEntry.ActionSide detectLeadingActorSide(String messageText) {
        if (messageText == null || messageText.isBlank()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        String trimmed = messageText.trim();
        if (trimmed.isEmpty()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        // Tries the longest prefix of up to six words first and drops one word at a time; example:
        // Foo Bar used Move tries Foo Bar used Move, Foo Bar used, Foo Bar, then Foo.
        String[] words = trimmed.split("\\s+");
        int maxWords = Math.min(words.length, 6);
        for (int count = maxWords; count >= 1; count--) {
            String candidate = String.join(" ", Arrays.copyOfRange(words, 0, count));
            BattleLogEntry.ActionSide side = classifyActorSide(candidate);
            if (side != BattleLogEntry.ActionSide.NEUTRAL) {
                return side;
            }
        }

        return BattleLogEntry.ActionSide.NEUTRAL;
    }

    /**
     * Gathers keys, species ids and text tokens from the whole component tree, arguments and
     * siblings included, so the probe sees every participant named anywhere in the line.
     */
    private static TranslationProbe collectTranslationProbe(Component message, String translationKey) {
        TranslationProbe probe = new TranslationProbe();
        registerTranslationKey(probe, translationKey);

        if (message == null) {
            return probe;
        }

        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        collectTranslationProbeFromComponent(message, probe, visited, 0);
        return probe;
    }

    private static void collectTranslationProbeFromComponent(Component component, TranslationProbe probe, Set<Object> visited, int depth) {
        // Depth is capped at 8 and components are tracked by identity, so cyclic or very deep
        // trees end.
        if (component == null || depth > 8 || !visited.add(component)) {
            return;
        }

        if (component.getContents() instanceof TranslatableContents translatableContents) {
            registerTranslationKey(probe, translatableContents.getKey());
            collectTranslationProbeFromObject(translatableContents.getArgs(), probe, visited, depth + 1);
        } else if (depth > 0) {
            addActorToken(probe, component.getString());
        }

        for (Component sibling : component.getSiblings()) {
            collectTranslationProbeFromComponent(sibling, probe, visited, depth + 1);
        }
    }

    /**
     * Arrays and other non-component values are not put in the visited set; the depth cap bounds
     * them. Values of other types, such as numbers, are ignored.
     */
    private static void collectTranslationProbeFromObject(Object obj, TranslationProbe probe, Set<Object> visited, int depth) {
        if (obj == null || depth > 8) {
            return;
        }

        if (obj instanceof Component component) {
            collectTranslationProbeFromComponent(component, probe, visited, depth + 1);
            return;
        }

        if (obj instanceof TranslatableContents translatableContents) {
            registerTranslationKey(probe, translatableContents.getKey());
            collectTranslationProbeFromObject(translatableContents.getArgs(), probe, visited, depth + 1);
            return;
        }

        if (obj instanceof Object[] array) {
            for (Object child : array) {
                collectTranslationProbeFromObject(child, probe, visited, depth + 1);
            }
            return;
        }

        if (obj instanceof Iterable<?> iterable) {
            for (Object child : iterable) {
                collectTranslationProbeFromObject(child, probe, visited, depth + 1);
            }
            return;
        }

        if (obj instanceof String text) {
            addActorToken(probe, text);
        }
    }

    /**
     * Marks action keys and records the species id of cobblemon.species keys.
     */
    private static void registerTranslationKey(TranslationProbe probe, String translationKey) {
        if (translationKey == null || translationKey.isBlank()) {
            return;
        }

        String lowerKey = translationKey.toLowerCase(Locale.ROOT);
        if (isActionTranslationKey(lowerKey)) {
            probe.hasActionKey = true;
        }

        String speciesId = extractSpeciesIdFromTranslationKey(lowerKey);
        if (speciesId != null) {
            probe.speciesIds.add(speciesId);
        }
    }

    /**
     * Tokens are trimmed, and blank tokens or tokens over 128 characters are dropped; the set
     * keeps the first occurrence of each.
     */
    private static void addActorToken(TranslationProbe probe, String rawToken) {
        if (rawToken == null || rawToken.isBlank()) {
            return;
        }

        String token = rawToken.trim();
        if (token.isEmpty() || token.length() > 128) {
            return;
        }

        probe.actorTokens.add(token);
    }

    /**
     * Action keys are those whose segment after battle is a switch, move, mega, tera, dynamax or
     * form-change verb; detectPrimaryActionActorSide then reads argument 0 as the actor.
     */
    private static boolean isActionTranslationKey(String lowerKey) {
        if (lowerKey == null || lowerKey.isBlank() || !lowerKey.contains(".battle.")) {
            return false;
        }

        String action = extractBattleActionToken(lowerKey);
        if (action == null || action.isBlank()) {
            return false;
        }

        return switch (action) {
            case "switch_in", "switch", "sendout", "sentout", "send_out",
                 "withdraw", "recall", "return", "dragged_out",
                 "move", "used_move", "used_move_on",
                 "mega", "terastallize", "dynamax", "gigantamax", "formechange" -> true;
            default -> false;
        };
    }

    /**
     * Returns the segment after the first battle segment, or null when battle is absent or last;
     * example: cobblemon.battle.used_move_on gives used_move_on. The key must not be null.
     */
    private static String extractBattleActionToken(String lowerKey) {
        String[] parts = lowerKey.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if ("battle".equals(parts[i])) {
                return parts[i + 1];
            }
        }
        return null;
    }

    /**
     * Example: cobblemon.species.foo.name gives foo; keys outside cobblemon.species give null.
     */
    private static String extractSpeciesIdFromTranslationKey(String lowerKey) {
        if (lowerKey == null || !lowerKey.startsWith("cobblemon.species.")) {
            return null;
        }

        String[] parts = lowerKey.split("\\.");
        if (parts.length < 3) {
            return null;
        }

        String speciesId = parts[2].trim();
        return speciesId.isEmpty() ? null : speciesId;
    }

    /**
     * For action keys, argument 0 decides. If it cannot be classified or is missing, switch.self
     * in the key means PLAYER and switch.other means OPPONENT.
     */
    private static BattleLogEntry.ActionSide detectPrimaryActionActorSide(Component message, String translationKey) {
        String lowerKey = resolveTranslationKeyLower(message, translationKey);
        if (lowerKey == null || !isActionTranslationKey(lowerKey)) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        if (!(message.getContents() instanceof TranslatableContents translatableContents)) {
            if (lowerKey.contains("switch.self")) {
                return BattleLogEntry.ActionSide.PLAYER;
            }
            if (lowerKey.contains("switch.other")) {
                return BattleLogEntry.ActionSide.OPPONENT;
            }
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        Object[] args = translatableContents.getArgs();
        if (args == null || args.length == 0) {
            if (lowerKey.contains("switch.self")) {
                return BattleLogEntry.ActionSide.PLAYER;
            }
            if (lowerKey.contains("switch.other")) {
                return BattleLogEntry.ActionSide.OPPONENT;
            }
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        BattleLogEntry.ActionSide actionSide = classifyActorSideFromObject(args[0], visited, 0);
        if (actionSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return actionSide;
        }

        if (lowerKey.contains("switch.self")) {
            return BattleLogEntry.ActionSide.PLAYER;
        }
        if (lowerKey.contains("switch.other")) {
            return BattleLogEntry.ActionSide.OPPONENT;
        }

        return BattleLogEntry.ActionSide.NEUTRAL;
    }

    /**
     * Prefers the passed key over the component's own key, the reverse of
     * extractEffectiveTranslationKey.
     */
    private static String resolveTranslationKeyLower(Component message, String translationKey) {
        if (translationKey != null && !translationKey.isBlank()) {
            return translationKey.toLowerCase(Locale.ROOT);
        }

        if (message != null && message.getContents() instanceof TranslatableContents translatableContents) {
            String key = translatableContents.getKey();
            if (key != null && !key.isBlank()) {
                return key.toLowerCase(Locale.ROOT);
            }
        }

        return null;
    }

    /**
     * Finds a side for an argument recursively: the participant resolver first, then the text for
     * strings, the rendered text and then the contents for components, species ids and then
     * arguments for translatable contents, the elements of arrays and iterables, and toString for
     * anything else. Only arrays, iterables and other objects go into the visited set; components
     * and contents rely on the depth cap of 8.
     */
    private static BattleLogEntry.ActionSide classifyActorSideFromObject(Object obj, Set<Object> visited, int depth) {
        if (obj == null || depth > 8) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        BattleLogEntry.ActionSide resolved = BattleParticipantResolver.resolveSide(obj);
        if (resolved != BattleLogEntry.ActionSide.NEUTRAL) {
            return resolved;
        }

        if (obj instanceof String text) {
            return classifyActorSide(text);
        }

        if (obj instanceof Component component) {
            BattleLogEntry.ActionSide directSide = classifyActorSide(component.getString());
            if (directSide != BattleLogEntry.ActionSide.NEUTRAL) {
                return directSide;
            }
            return classifyActorSideFromObject(component.getContents(), visited, depth + 1);
        }

        if (obj instanceof TranslatableContents translatableContents) {
            String key = translatableContents.getKey();
            if (key != null && !key.isBlank()) {
                // For a species key the tracked lists are asked before the live battle; a
                // non-species key gives a null id, which both lookups treat as NEUTRAL.
                BattleLogEntry.ActionSide speciesSide = resolveTrackedSide(extractSpeciesIdFromTranslationKey(key.toLowerCase(Locale.ROOT)));
                if (speciesSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return speciesSide;
                }
                BattleLogEntry.ActionSide liveSpeciesSide = resolveLiveBattleSide(extractSpeciesIdFromTranslationKey(key.toLowerCase(Locale.ROOT)));
                if (liveSpeciesSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return liveSpeciesSide;
                }
            }

            Object[] args = translatableContents.getArgs();
            if (args != null) {
                for (Object child : args) {
                    BattleLogEntry.ActionSide childSide = classifyActorSideFromObject(child, visited, depth + 1);
                    if (childSide != BattleLogEntry.ActionSide.NEUTRAL) {
                        return childSide;
                    }
                }
            }
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        // Identity tracking means a self-containing array or list is scanned only once.
        if (!visited.add(obj)) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        if (obj instanceof Object[] array) {
            for (Object child : array) {
                BattleLogEntry.ActionSide childSide = classifyActorSideFromObject(child, visited, depth + 1);
                if (childSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return childSide;
                }
            }
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        if (obj instanceof Iterable<?> iterable) {
            for (Object child : iterable) {
                BattleLogEntry.ActionSide childSide = classifyActorSideFromObject(child, visited, depth + 1);
                if (childSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return childSide;
                }
            }
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        return classifyActorSide(obj.toString());
    }

    /**
     * Checks whether one token contains the local player's shown name.
     */
    private static boolean containsNameToken(String token, String playerName) {
        // Substring test after edge underscores are stripped and both sides lowercased; example:
        // token __Player1's Foo contains player name Player1.
        if (token == null || playerName == null) {
            return false;
        }

        String normalizedToken = stripNameDecor(token).toLowerCase(Locale.ROOT);
        String normalizedName = stripNameDecor(playerName).toLowerCase(Locale.ROOT);
        return !normalizedName.isBlank() && normalizedToken.contains(normalizedName);
    }

    /**
     * Strips opposing/foe prefixes and surrounding non-alphanumeric characters from a raw actor token.
     */
    private static String normalizeActorToken(String raw) {
        // Example: The opposing Foo! becomes Foo. Only one prefix is removed, and characters that
        // are not letters or digits are then stripped from both ends.
        if (raw == null) {
            return "";
        }

        String actor = raw.trim();
        if (actor.isEmpty()) {
            return "";
        }

        String lower = actor.toLowerCase(Locale.ROOT);
        if (lower.startsWith("the opposing ")) {
            actor = actor.substring("the opposing ".length());
        } else if (lower.startsWith("the foe's ")) {
            actor = actor.substring("the foe's ".length());
        } else if (lower.startsWith("foe's ")) {
            actor = actor.substring("foe's ".length());
        }

        int start = 0;
        int end = actor.length();
        while (start < end && !Character.isLetterOrDigit(actor.charAt(start))) {
            start++;
        }
        while (end > start && !Character.isLetterOrDigit(actor.charAt(end - 1))) {
            end--;
        }

        if (start >= end) {
            return "";
        }

        return actor.substring(start, end).trim();
    }

    /**
     * Example: Trainer's Foo gives Trainer and Foo of Trainer gives Trainer; a possessive at index
     * 0, or nothing after of, gives empty.
     */
    private static String extractOwnerFromActor(String actor) {
        if (actor == null || actor.isBlank()) {
            return "";
        }

        int possessiveIndex = actor.indexOf("'s ");
        if (possessiveIndex > 0) {
            return actor.substring(0, possessiveIndex).trim();
        }

        String lower = actor.toLowerCase(Locale.ROOT);
        int ofIndex = lower.lastIndexOf(" of ");
        if (ofIndex > 0 && (ofIndex + 4) < actor.length()) {
            return actor.substring(ofIndex + 4).trim();
        }

        return "";
    }

    /**
     * Null before a local player exists, which makes the name checks that use it skip.
     */
    private static String getLocalPlayerName() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null && mc.player.getName() != null) {
            return mc.player.getName().getString();
        }
        return null;
    }

    /**
     * Case-insensitive equality after edge underscores are stripped.
     */
    private static boolean namesMatch(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        return stripNameDecor(left).equalsIgnoreCase(stripNameDecor(right));
    }

    /**
     * Removes leading and trailing underscores only; example: __Player1_ becomes Player1.
     */
    private static String stripNameDecor(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("^_+", "").replaceAll("_+$", "");
    }

    /**
     * True for tokens of two or more characters after trimming that start with an uppercase
     * letter.
     */
    private static boolean looksLikeActorName(String token) {
        if (token == null || token.isBlank()) {
            return false;
        }

        String value = token.trim();
        if (value.length() < 2) {
            return false;
        }

        char first = value.charAt(0);
        if (!Character.isLetter(first)) {
            return false;
        }

        return Character.isUpperCase(first);
    }

    /**
     * Accepts a single word of at most 32 characters, made of letters, digits, underscores and
     * hyphens, that starts with an uppercase letter once edge underscores are stripped.
     */
    private static boolean looksLikePotentialTrainerName(String token) {
        if (token == null || token.isBlank()) {
            return false;
        }

        String value = stripNameDecor(token).trim();
        if (value.isEmpty() || value.length() > 32 || value.contains(" ")) {
            return false;
        }

        if (!looksLikeActorName(value)) {
            return false;
        }

        return value.matches("[A-Za-z0-9_\\-]+");
    }

    /**
     * Tries the lowercased text, then only its letters and digits; example: Foo Bar tries foo bar,
     * then foobar.
     */
    private static BattleLogEntry.ActionSide resolveTrackedSide(String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        String direct = candidate.toLowerCase(Locale.ROOT).trim();
        BattleLogEntry.ActionSide directSide = resolveTrackedSideByLookup(direct);
        if (directSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return directSide;
        }

        String normalized = direct.replaceAll("[^a-z0-9]", "");
        if (normalized.isBlank()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        return resolveTrackedSideByLookup(normalized);
    }

    /**
     * A name found on both sides, or on neither, gives NEUTRAL.
     */
    private static BattleLogEntry.ActionSide resolveTrackedSideByLookup(String name) {
        if (name == null || name.isBlank()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        boolean isPlayer = BattleMessageSubscriber.isLocalPlayerPokemon(name);
        boolean isOpponent = BattleMessageSubscriber.isOpponentPokemon(name);
        if (isPlayer == isOpponent) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        return isPlayer ? BattleLogEntry.ActionSide.PLAYER : BattleLogEntry.ActionSide.OPPONENT;
    }

    /**
     * Searches the active battlers of both live sides with every search variant of the candidate;
     * as soon as both sides have matched, the result is NEUTRAL.
     */
    private static BattleLogEntry.ActionSide resolveLiveBattleSide(String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        ClientBattle clientBattle;
        try {
            clientBattle = CobblemonClient.INSTANCE.getBattle();
        } catch (Throwable ignored) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }
        if (clientBattle == null) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(clientBattle);
        ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(clientBattle);
        if (playerSide == null && opponentSide == null) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        boolean matchesPlayer = false;
        boolean matchesOpponent = false;
        for (String searchName : buildBattleSearchCandidates(candidate)) {
            if (!matchesPlayer && sideContainsPokemon(playerSide, searchName)) {
                matchesPlayer = true;
            }
            if (!matchesOpponent && sideContainsPokemon(opponentSide, searchName)) {
                matchesOpponent = true;
            }
            if (matchesPlayer && matchesOpponent) {
                // Ambiguous occupant on both sides - fall back to other heuristics.
                return BattleLogEntry.ActionSide.NEUTRAL;
            }
        }

        // Reached with at most one side matched; no match at all also gives NEUTRAL.
        if (matchesPlayer == matchesOpponent) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        return matchesPlayer ? BattleLogEntry.ActionSide.PLAYER : BattleLogEntry.ActionSide.OPPONENT;
    }

    /**
     * Compares normalized trainer names by substring in both directions, so Player1 matches an
     * actor shown as Player1 Team; a name found on both sides or on neither gives NEUTRAL.
     */
    private static BattleLogEntry.ActionSide resolveLiveTrainerSide(String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        ClientBattle clientBattle;
        try {
            clientBattle = CobblemonClient.INSTANCE.getBattle();
        } catch (Throwable ignored) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }
        if (clientBattle == null) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        String searchTrainer = normalizeTrainerLookup(candidate);
        if (searchTrainer.isBlank()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(clientBattle);
        ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(clientBattle);

        boolean inPlayer = sideContainsTrainer(playerSide, searchTrainer);
        boolean inOpponent = sideContainsTrainer(opponentSide, searchTrainer);
        if (inPlayer == inOpponent) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }
        return inPlayer ? BattleLogEntry.ActionSide.PLAYER : BattleLogEntry.ActionSide.OPPONENT;
    }

    private static boolean sideContainsTrainer(ClientBattleSide side, String searchTrainer) {
        if (side == null || searchTrainer == null || searchTrainer.isBlank()) {
            return false;
        }

        for (ClientBattleActor actor : side.getActors()) {
            if (actor == null) {
                continue;
            }
            String actorName = normalizeTrainerLookup(actor.getDisplayName().getString());
            if (actorName.isBlank()) {
                continue;
            }
            if (actorName.equals(searchTrainer)
                || actorName.contains(searchTrainer)
                || searchTrainer.contains(actorName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: __Player_One__ becomes playerone.
     */
    private static String normalizeTrainerLookup(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return stripNameDecor(value).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Collects, in insertion order and without duplicates, three forms of the candidate: the raw
     * text, the actor-normalized text and the owner-stripped name. Each is reduced to lowercase
     * letters and digits and added again without a gigantamax, gmax, dynamax or dmax prefix.
     * Example: The opposing Gmax Foo yields theopposinggmaxfoo, gmaxfoo and foo.
     */
    private static Set<String> buildBattleSearchCandidates(String candidate) {
        Set<String> searchNames = new LinkedHashSet<>();
        if (candidate == null || candidate.isBlank()) {
            return searchNames;
        }

        String raw = normalizeBattleLookup(candidate);
        if (!raw.isBlank()) {
            searchNames.add(raw);
            searchNames.add(stripBattleFormPrefixes(raw));
        }

        String normalizedActor = normalizeBattleLookup(normalizeActorToken(candidate));
        if (!normalizedActor.isBlank()) {
            searchNames.add(normalizedActor);
            searchNames.add(stripBattleFormPrefixes(normalizedActor));
        }

        String strippedOwner = normalizeBattleLookup(extractOwnerlessPokemonName(candidate));
        if (!strippedOwner.isBlank()) {
            searchNames.add(strippedOwner);
            searchNames.add(stripBattleFormPrefixes(strippedOwner));
        }

        searchNames.removeIf(String::isBlank);
        return searchNames;
    }

    /**
     * Takes the part after the last possessive, or the part before de, von or di; example:
     * Trainer's Foo and Foo de Trainer both give Foo. Text with none of these is returned trimmed.
     */
    private static String extractOwnerlessPokemonName(String token) {
        if (token == null || token.isBlank()) {
            return "";
        }

        int possessiveIdx = token.lastIndexOf("'s ");
        if (possessiveIdx > 0 && (possessiveIdx + 3) < token.length()) {
            return token.substring(possessiveIdx + 3).trim();
        }

        int deIdx = token.indexOf(" de ");
        if (deIdx > 0) {
            return token.substring(0, deIdx).trim();
        }

        int vonIdx = token.indexOf(" von ");
        if (vonIdx > 0) {
            return token.substring(0, vonIdx).trim();
        }

        int diIdx = token.indexOf(" di ");
        if (diIdx > 0) {
            return token.substring(0, diIdx).trim();
        }

        return token.trim();
    }

    private static String normalizeBattleLookup(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Removes the first matching prefix only and never leaves an empty string; gigantamax is
     * tested before gmax and dynamax before dmax. Example: gmaxfoo gives foo, while gmax alone
     * stays gmax.
     */
    private static String stripBattleFormPrefixes(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String[] prefixes = new String[] {"gigantamax", "gmax", "dynamax", "dmax"};
        for (String prefix : prefixes) {
            if (value.startsWith(prefix) && value.length() > prefix.length()) {
                return value.substring(prefix.length());
            }
        }
        return value;
    }

    /**
     * Matches an active battler by display name or species name, each with and without form
     * prefixes, by equality or by substring in either direction; example: the search foo matches a
     * display name foobar.
     */
    private static boolean sideContainsPokemon(ClientBattleSide side, String name) {
        if (side == null || name == null || name.isBlank()) {
            return false;
        }

        for (ClientBattleActor actor : side.getActors()) {
            for (ActiveClientBattlePokemon pokemon : actor.getActivePokemon()) {
                if (pokemon == null) {
                    continue;
                }

                ClientBattlePokemon battlePokemon = pokemon.getBattlePokemon();
                if (battlePokemon == null) {
                    continue;
                }

                String displayName = normalizeBattleLookup(battlePokemon.getDisplayName().getString());
                String speciesName = normalizeBattleLookup(battlePokemon.getSpecies().getName());
                String searchName = name;
                String strippedSearch = stripBattleFormPrefixes(searchName);
                String strippedDisplay = stripBattleFormPrefixes(displayName);
                String strippedSpecies = stripBattleFormPrefixes(speciesName);

                if (searchName.equals(displayName) || searchName.equals(speciesName)
                    || strippedSearch.equals(displayName) || strippedSearch.equals(speciesName)
                    || searchName.equals(strippedDisplay) || searchName.equals(strippedSpecies)
                    || strippedSearch.equals(strippedDisplay) || strippedSearch.equals(strippedSpecies)
                    || displayName.contains(searchName) || searchName.contains(displayName)
                    || displayName.contains(strippedSearch) || strippedSearch.contains(displayName)
                    || speciesName.contains(searchName) || searchName.contains(speciesName)
                    || speciesName.contains(strippedSearch) || strippedSearch.contains(speciesName)) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Trims entries to maximum allowed count.
     */
    private static void trimToMaxEntries() {
        // Each removal bumps the revision, and removing from the front shifts the position of
        // every remaining row down by one.
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
            bumpRevision();
        }
    }
    
    /**
     * Checks if a string contains any of the given substrings.
     */
    private static boolean containsAny(String str, String... substrings) {
        // Plain substring matching; callers pass text that is already lowercased.
        for (String sub : substrings) {
            if (str.contains(sub)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any key containing .used_move, which covers both used_move and used_move_on.
     */
    private static boolean isMoveUsageKey(String translationKey) {
        if (translationKey == null || translationKey.isBlank()) {
            return false;
        }
        String lowerKey = translationKey.toLowerCase(Locale.ROOT);
        return lowerKey.contains(".used_move");
    }

    /**
     * Substring matches, so .miss also catches keys with missed and .crit also catches
     * crit_spread.
     */
    private static boolean isMoveOutcomeKey(String translationKey) {
        if (translationKey == null || translationKey.isBlank()) {
            return false;
        }
        String lowerKey = translationKey.toLowerCase(Locale.ROOT);
        if (!lowerKey.contains(".battle.")) {
            return false;
        }
        return containsAny(lowerKey,
            ".damage_dealt",
            ".supereffective",
            ".resisted",
            ".immune",
            ".miss",
            ".fail",
            ".crit",
            ".hitcount"
        );
    }

    /**
     * Matches English status phrases in the rendered text, then rejects keys from the upkeep,
     * damage and heal families.
     */
    private static boolean isMoveLinkedStatusMessage(Component message, String translationKey) {
        if (message == null) {
            return false;
        }

        String messageText = message.getString().toLowerCase(Locale.ROOT);
        if (!containsAny(
            messageText,
            " was badly poisoned",
            " was poisoned",
            " was burned",
            " was paralyzed",
            " was frozen",
            " fell asleep",
            " was put to sleep",
            " became confused"
        )) {
            return false;
        }

        String lowerKey = resolveTranslationKeyLower(message, translationKey);
        if (lowerKey == null) {
            // Plain-text status lines without a translation key are treated as move-linked.
            return true;
        }

        return !containsAny(lowerKey,
            ".battle.upkeep.",
            ".battle.damage.",
            ".battle.heal."
        );
    }

    /**
     * Neutral move rows leave the last known move side in place.
     */
    private static void updateMoveActionContext(String translationKey, BattleLogEntry.ActionSide actionSide) {
        if (!isMoveUsageKey(translationKey)) {
            return;
        }
        if (actionSide == BattleLogEntry.ActionSide.NEUTRAL) {
            return;
        }
        lastMoveActorSide = actionSide;
        lastMoveActorTurn = currentTurn;
    }

    private static void clearMoveActionContext() {
        lastMoveActorSide = BattleLogEntry.ActionSide.NEUTRAL;
        lastMoveActorTurn = -1;
    }

    /**
     * Decides, before each new row, whether the open move context stays open. It closes, after a
     * final snapshot capture and archiving, when the key is missing, the turn changed, another
     * move starts, more than MAX_PENDING_MOVE_DAMAGE_MESSAGES lines have followed, or the key is
     * not an allowed follow-up. Allowed follow-ups keep it open, and damage is captured first when
     * the key is in the inspected set.
     */
    private static void handlePendingMoveDamageBeforeEntry(Component message, String translationKey) {
        if (pendingMoveDamage == null) {
            return;
        }

        if (translationKey == null || translationKey.isBlank() || currentTurn != pendingMoveDamage.turn) {
            capturePendingMoveDamageFromTrackedTargets();
            archivePendingMoveDamageContext();
            clearPendingMoveDamageContext();
            return;
        }

        if (isMoveUsageKey(translationKey)) {
            capturePendingMoveDamageFromTrackedTargets();
            archivePendingMoveDamageContext();
            clearPendingMoveDamageContext();
            return;
        }

        // Counted before the limit check, so with a limit of 8 the ninth follow-up closes the
        // context.
        pendingMoveDamage.messagesObserved++;
        if (pendingMoveDamage.messagesObserved > MAX_PENDING_MOVE_DAMAGE_MESSAGES) {
            capturePendingMoveDamageFromTrackedTargets();
            archivePendingMoveDamageContext();
            clearPendingMoveDamageContext();
            return;
        }
        if (shouldInspectPendingMoveDamage(translationKey)) {
            // Snapshot the tracked targets' damage before this follow-up line is added.
            capturePendingMoveDamageFromTrackedTargets();
        }
        if (isAllowedPendingMoveFollowupKey(translationKey)) {
            return;
        }

        capturePendingMoveDamageFromTrackedTargets();
        archivePendingMoveDamageContext();
        clearPendingMoveDamageContext();
    }

    /**
     * Opens a new move context for the row just appended when its key is a move usage. The context
     * records the row's index, turn and side, the targets resolved from argument 2 on, and whether
     * the move is damaging. Any previous context was already closed by
     * handlePendingMoveDamageBeforeEntry, which closes it whenever a move key arrives.
     */
    private static void updatePendingMoveDamageContextAfterEntry(Component sourceMessage, String translationKey,
                                                                 BattleLogEntry.ActionSide actionSide) {
        if (!isMoveUsageKey(translationKey)) {
            return;
        }

        int entryIndex = entries.size() - 1;
        if (entryIndex < 0) {
            clearPendingMoveDamageContext();
            return;
        }

        pendingMoveDamage = new PendingMoveDamage(
            entryIndex,
            currentTurn,
            actionSide,
            resolveMoveTargets(sourceMessage),
            isDamagingMoveMessage(sourceMessage)
        );
        CobblemonBattleInfoClient.trace(
            "[BattleExtras Damage%] Pending move entry={} turn={} key={} targets={}",
            entryIndex,
            currentTurn,
            translationKey,
            pendingMoveDamage.targets.stream()
                .map(target -> target.pnx() + "->" + target.pokemonKey())
                .toList()
        );
    }

    private static void clearPendingMoveDamageContext() {
        pendingMoveDamage = null;
    }

    /**
     * Keeps the pending context of a damaging single-target move so its row can still be
     * decorated by damage samples that arrive later in the same turn.
     */
    private static void archivePendingMoveDamageContext() {
        // Only damaging moves with exactly one target are kept. A context for the same row
        // replaces the older one, and the list is cut back from the front to
        // MAX_ARCHIVED_SINGLE_TARGET_DAMAGE_CONTEXTS.
        if (pendingMoveDamage == null
            || !pendingMoveDamage.isDamagingMove()
            || pendingMoveDamage.targets.size() != 1
        ) {
            return;
        }

        if (resolveMoveDamageEntryIndex(pendingMoveDamage) < 0) {
            return;
        }

        archivedSingleTargetMoveDamages.removeIf(context ->
                context == null || context.entryIndex == pendingMoveDamage.entryIndex);
        archivedSingleTargetMoveDamages.add(pendingMoveDamage);
        while (archivedSingleTargetMoveDamages.size() > MAX_ARCHIVED_SINGLE_TARGET_DAMAGE_CONTEXTS) {
            archivedSingleTargetMoveDamages.remove(0);
        }
    }

    private static boolean isDecoratableMoveDamageKey(String translationKey) {
        if (translationKey == null || translationKey.isBlank()) {
            return false;
        }

        String lowerKey = translationKey.toLowerCase(Locale.ROOT);
        return containsAny(lowerKey,
            ".battle.damage_dealt",
            ".battle.damage.generic"
        );
    }

    /**
     * Keys after which HP may have changed: damage lines, move outcomes, heals, faints, switches,
     * activations, start and end effects, and stat changes.
     */
    private static boolean shouldInspectPendingMoveDamage(String translationKey) {
        if (translationKey == null || translationKey.isBlank()) {
            return false;
        }

        String lowerKey = translationKey.toLowerCase(Locale.ROOT);
        return isDecoratableMoveDamageKey(lowerKey)
            || isMoveOutcomeKey(lowerKey)
            || containsAny(lowerKey,
                ".battle.damage.",
                ".battle.heal.",
                ".battle.faint",
                ".battle.withdraw.",
                ".battle.switch.",
                ".battle.activate.",
                ".battle.start.",
                ".battle.end.",
                ".battle.boost.",
                ".battle.unboost."
            );
    }

    /**
     * Lines that may follow a move without ending its context; any other key closes it.
     */
    private static boolean isAllowedPendingMoveFollowupKey(String translationKey) {
        if (translationKey == null || translationKey.isBlank()) {
            return false;
        }

        String lowerKey = translationKey.toLowerCase(Locale.ROOT);
        return isMoveOutcomeKey(lowerKey)
            || containsAny(lowerKey,
                ".battle.damage.",
                ".battle.heal.",
                ".battle.faint",
                ".battle.withdraw.",
                ".battle.switch.",
                ".battle.activate.",
                ".battle.start.",
                ".battle.end.",
                ".battle.boost.",
                ".battle.unboost."
            );
    }

    /**
     * Scans back through this turn's rows. It returns the nearest move row only when at least one
     * outcome row, and nothing but outcome or TURN rows, lies between it and the end; otherwise
     * -1. Rows from later turns are skipped and an earlier-turn row ends the scan.
     */
    private static int findFallbackRecentMoveEntryIndex() {
        boolean sawOutcome = false;
        for (int i = entries.size() - 1; i >= 0; i--) {
            BattleLogEntry entry = entries.get(i);
            if (entry == null) {
                continue;
            }

            if (entry.getTurn() != currentTurn) {
                if (entry.getTurn() < currentTurn) {
                    break;
                }
                continue;
            }

            String key = entry.getTranslationKey();
            if (isMoveUsageKey(key)) {
                return sawOutcome ? i : -1;
            }

            if (isMoveOutcomeKey(key)) {
                sawOutcome = true;
                continue;
            }

            if (entry.getType() != BattleLogEntry.EntryType.TURN) {
                return -1;
            }
        }

        return -1;
    }

    /**
     * Targets are taken from argument 2 on, each resolved against live battlers and deduplicated
     * by PNX, or by UUID key when PNX is blank. Argument lists shorter than three give no targets.
     */
    private static List<BattlePokemonLookup> resolveMoveTargets(Component message) {
        if (!(message.getContents() instanceof TranslatableContents translatableContents)) {
            return List.of();
        }

        Object[] args = translatableContents.getArgs();
        if (args == null || args.length < 3) {
            return List.of();
        }

        List<BattlePokemonLookup> targets = new ArrayList<>();
        Set<String> seenTargets = new LinkedHashSet<>();
        for (int i = 2; i < args.length; i++) {
            BattlePokemonLookup target = resolveBattlePokemonLookup(args[i]);
            if (target == null) {
                continue;
            }

            String dedupeKey = target.pnx().isBlank() ? target.pokemonKey() : target.pnx();
            if (!dedupeKey.isBlank() && seenTargets.add(dedupeKey)) {
                targets.add(target);
            }
        }
        return List.copyOf(targets);
    }

    /**
     * Damaging means the move found in the component's style has a known category other than
     * status; a missing move id or missing tooltip data counts as not damaging.
     */
    private static boolean isDamagingMoveMessage(Component message) {
        String moveId = extractMoveId(message);
        if (moveId == null || moveId.isBlank()) {
            return false;
        }

        BattleLogMoveTooltipHelper.MoveTooltipData tooltip = BattleLogMoveTooltipHelper.getTooltipData(moveId);
        return tooltip != null && tooltip.category() != null && !"status".equalsIgnoreCase(tooltip.category().getName());
    }

    /**
     * Depth-first over the style and then the siblings; arguments of a translatable are not
     * searched.
     */
    private static String extractMoveId(Component component) {
        if (component == null) {
            return null;
        }

        String moveId = BattleLogMoveTooltipHelper.parseMoveId(component.getStyle());
        if (moveId != null) {
            return moveId;
        }

        for (Component sibling : component.getSiblings()) {
            moveId = extractMoveId(sibling);
            if (moveId != null) {
                return moveId;
            }
        }

        return null;
    }

    /**
     * Sums the HP lost since the last snapshot over tracked targets that no direct sample has
     * credited, then adds the total to the move row. Example: two targets at 80 and 60 in the
     * snapshot and now at 55 and 60 add 25.
     */
    private static void capturePendingMoveDamageFromTrackedTargets() {
        if (pendingMoveDamage == null || pendingMoveDamage.targets.isEmpty()) {
            return;
        }

        float totalDamagePercent = 0.0F;
        for (BattlePokemonLookup target : pendingMoveDamage.targets) {
            if (pendingMoveDamage.wasDirectDamageCaptured(target)) {
                continue;
            }

            Float damagePercent = resolveTrackedTargetDamagePercent(target);
            if (damagePercent != null && damagePercent > 0.05F) {
                totalDamagePercent += damagePercent;
            }
        }

        if (totalDamagePercent <= 0.05F) {
            return;
        }

        // preferExactDelta is false for damage taken from snapshots.
        accumulateMoveEntryDamagePercent(pendingMoveDamage.entryIndex, totalDamagePercent, false);
    }

    /**
     * Re-resolves the target by its UUID key to read current HP; example: snapshot 80 and current
     * 55 give 25. Healing, no change, or a battler without a snapshot gives null.
     */
    private static Float resolveTrackedTargetDamagePercent(BattlePokemonLookup target) {
        BattlePokemonLookup currentTarget = resolveBattlePokemonLookup(target.pokemonKey());
        if (currentTarget == null || currentTarget.pokemonKey().isBlank()) {
            return null;
        }

        Float previousHpPercent = hpPercentSnapshotByPokemonKey.get(currentTarget.pokemonKey());
        if (previousHpPercent == null) {
            return null;
        }

        float damagePercent = previousHpPercent - currentTarget.hpPercent();
        if (damagePercent <= 0.05F) {
            return null;
        }

        return damagePercent;
    }

    /**
     * Shortcut that decorates the open context's row with the given total.
     */
    private static void rewritePendingMoveEntryWithDamage(float damagePercent) {
        if (pendingMoveDamage == null) {
            return;
        }
        rewriteMoveEntryWithDamage(pendingMoveDamage.entryIndex, damagePercent);
    }

    /**
     * Replaces the row so it shows the given total. Structured rows get a suffix component after
     * the move reference; other rows get the percent spliced into their text and are recolored.
     * The percent passed is the new total, not an increment.
     */
    private static void rewriteMoveEntryWithDamage(int entryIndex, float damagePercent) {
        if (entryIndex < 0 || entryIndex >= entries.size()) {
            return;
        }

        BattleLogEntry originalEntry = entries.get(entryIndex);
        if (originalEntry == null || !isMoveUsageKey(originalEntry.getTranslationKey())) {
            return;
        }

        Component structuredMessage = decorateStructuredMoveUsageMessage(originalEntry.getMessage(), damagePercent);
        if (structuredMessage != null) {
            entries.set(entryIndex, new BattleLogEntry(
                originalEntry.getTurn(),
                originalEntry.getType(),
                originalEntry.getActionSide(),
                structuredMessage,
                originalEntry.getTranslationKey()
            ));
            bumpRevision();
            return;
        }

        // Reached when the message has no argument with a move reference, such as rows stored as
        // plain text.
        String decoratedText = decorateMoveUsageWithDamagePercent(originalEntry.getMessage().getString(), damagePercent);
        Component finalized = colorizeByTranslationKey(Component.literal(decoratedText), originalEntry.getTranslationKey());
        if (finalized == null) {
            finalized = Component.literal(decoratedText);
        }

        entries.set(entryIndex, new BattleLogEntry(
            originalEntry.getTurn(),
            originalEntry.getType(),
            originalEntry.getActionSide(),
            finalized,
            originalEntry.getTranslationKey()
        ));
        bumpRevision();
    }

    /**
     * Only the first argument holding a move reference is decorated; the message is rebuilt with
     * the same key and style and with copies of its siblings.
     */
    private static Component decorateStructuredMoveUsageMessage(Component message, float damagePercent) {
        if (!(message.getContents() instanceof TranslatableContents translatableContents)) {
            return null;
        }

        Object[] args = translatableContents.getArgs();
        if (args == null || args.length == 0) {
            return null;
        }

        Object[] decoratedArgs = args.clone();
        boolean changed = false;
        for (int i = 0; i < decoratedArgs.length; i++) {
            Object decoratedArg = decorateMoveReferenceObjectWithDamage(decoratedArgs[i], damagePercent);
            if (decoratedArg != decoratedArgs[i]) {
                decoratedArgs[i] = decoratedArg;
                changed = true;
                break;
            }
        }

        if (!changed) {
            return null;
        }

        MutableComponent decorated = Component.translatable(translatableContents.getKey(), decoratedArgs)
                .withStyle(message.getStyle());
        for (Component sibling : message.getSiblings()) {
            decorated.append(sibling.copy());
        }
        return decorated;
    }

    /**
     * Returns the same object when it is not a component with a move reference, which the caller
     * detects by identity. An earlier suffix is removed before the new one is appended, so
     * repeated decoration shows a single percent.
     */
    private static Object decorateMoveReferenceObjectWithDamage(Object arg, float damagePercent) {
        if (!(arg instanceof Component component) || !containsMoveReference(component)) {
            return arg;
        }

        MutableComponent decoratedComponent = component.copy();
        stripTrailingMoveDamageSuffix(decoratedComponent);
        decoratedComponent.append(createMoveDamageSuffixComponent(formatPercent(damagePercent)));
        return decoratedComponent;
    }

    private static boolean containsMoveReference(Component component) {
        if (component == null) {
            return false;
        }

        if (BattleLogMoveTooltipHelper.parseMoveId(component.getStyle()) != null) {
            return true;
        }

        for (Component sibling : component.getSiblings()) {
            if (containsMoveReference(sibling)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the last sibling is checked, and it is removed only when it is bare (N%) text with no
     * move style and no children.
     */
    private static void stripTrailingMoveDamageSuffix(MutableComponent component) {
        if (component == null) {
            return;
        }

        List<Component> siblings = component.getSiblings();
        if (siblings.isEmpty()) {
            return;
        }

        Component lastSibling = siblings.get(siblings.size() - 1);
        if (!isStandaloneMoveDamageSuffix(lastSibling)) {
            return;
        }

        siblings.remove(siblings.size() - 1);
    }

    private static boolean isStandaloneMoveDamageSuffix(Component component) {
        if (component == null) {
            return false;
        }

        if (BattleLogMoveTooltipHelper.parseMoveId(component.getStyle()) != null) {
            return false;
        }

        if (!component.getSiblings().isEmpty()) {
            return false;
        }

        return STANDALONE_MOVE_DAMAGE_SUFFIX_PATTERN.matcher(component.getString()).matches();
    }

    private static Component createMoveDamageSuffixComponent(String percentText) {
        String text = "(" + percentText + "%)";
        // A parse failure gives 0, which shows green.
        float percentValue = parseStandaloneMoveDamagePercent(percentText);
        return Component.literal(text).withStyle(style -> style.withColor(getMoveDamagePercentColor(percentValue)));
    }

    private static float parseStandaloneMoveDamagePercent(String percentText) {
        if (percentText == null || percentText.isBlank()) {
            return 0.0F;
        }

        try {
            return Float.parseFloat(percentText);
        } catch (NumberFormatException ignored) {
            return 0.0F;
        }
    }

    /**
     * Below 25 is green, below 50 yellow, and 50 or more red; example: 24.9 is green, 25 yellow,
     * 50 red.
     */
    private static int getMoveDamagePercentColor(float percent) {
        if (percent < 25.0F) {
            return 0x55FF55;
        }
        if (percent < 50.0F) {
            return 0xF8D030;
        }
        return 0xFF5555;
    }

    /**
     * Adds to the percent already shown on the row, read back from its rendered text with
     * MOVE_LINK_DAMAGE_SUFFIX_PATTERN; example: text ending [Move](10%) plus 15 becomes 25. When
     * the text has no such suffix, the addition itself becomes the total.
     */
    private static void accumulateMoveEntryDamagePercent(int entryIndex, float additionalDamagePercent, boolean preferExactDelta) {
        if (entryIndex < 0 || entryIndex >= entries.size() || additionalDamagePercent <= 0.05F) {
            return;
        }

        BattleLogEntry originalEntry = entries.get(entryIndex);
        if (originalEntry == null || !isMoveUsageKey(originalEntry.getTranslationKey())) {
            return;
        }

        float nextDamagePercent = additionalDamagePercent;
        Float existingDamagePercent = extractDecoratedMoveDamagePercent(originalEntry.getMessage().getString());
        if (existingDamagePercent != null && existingDamagePercent > 0.05F) {
            nextDamagePercent = existingDamagePercent + additionalDamagePercent;
        }

        if (pendingMoveDamage != null && pendingMoveDamage.entryIndex == entryIndex) {
            pendingMoveDamage.accumulatedPercent = nextDamagePercent;
        }
        rewriteMoveEntryWithDamage(entryIndex, nextDamagePercent);
    }

    /**
     * Returns the open context's row if it is still a move row of the current turn, else the last
     * row if that is one, else -1.
     */
    private static int resolvePendingMoveEntryIndex() {
        if (pendingMoveDamage != null) {
            int trackedIndex = pendingMoveDamage.entryIndex;
            if (trackedIndex >= 0 && trackedIndex < entries.size()) {
                BattleLogEntry trackedEntry = entries.get(trackedIndex);
                if (trackedEntry != null
                        && trackedEntry.getTurn() == currentTurn
                        && isMoveUsageKey(trackedEntry.getTranslationKey())) {
                    return trackedIndex;
                }
            }
        }

        int lastIndex = entries.size() - 1;
        if (lastIndex < 0) {
            return -1;
        }

        BattleLogEntry lastEntry = entries.get(lastIndex);
        if (lastEntry != null
                && lastEntry.getTurn() == currentTurn
                && isMoveUsageKey(lastEntry.getTranslationKey())) {
            return lastIndex;
        }

        return -1;
    }

    /**
     * Confirms that the context's stored index still points at a move row of the context's turn;
     * -1 otherwise.
     */
    private static int resolveMoveDamageEntryIndex(PendingMoveDamage context) {
        if (context == null) {
            return -1;
        }

        int entryIndex = context.entryIndex;
        if (entryIndex < 0 || entryIndex >= entries.size()) {
            return -1;
        }

        BattleLogEntry entry = entries.get(entryIndex);
        if (entry == null || !isMoveUsageKey(entry.getTranslationKey()) || entry.getTurn() != context.turn) {
            return -1;
        }

        return entryIndex;
    }

    private static PendingMoveDamage resolveActiveMoveDamageContext(String targetRef) {
        if (pendingMoveDamage != null) {
            if (!pendingMoveDamage.hasTrackedTargets()
                    || resolveMoveDamageTarget(pendingMoveDamage, targetRef) != null
                    || pendingMoveDamage.targets.size() == 1) {
                return pendingMoveDamage;
            }
        }

        // Newest archived contexts are tried first, and each must be damaging, single-target, from
        // the current turn, still pointing at its move row and naming the target.
        for (int i = archivedSingleTargetMoveDamages.size() - 1; i >= 0; i--) {
            PendingMoveDamage archived = archivedSingleTargetMoveDamages.get(i);
            if (archived == null
                    || !archived.isDamagingMove()
                    || archived.targets.size() != 1
                    || archived.turn != currentTurn
                    || resolveMoveDamageEntryIndex(archived) < 0) {
                continue;
            }

            if (resolveMoveDamageTarget(archived, targetRef) != null) {
                return archived;
            }
        }

        return null;
    }

    private static BattlePokemonLookup resolvePendingMoveTarget(String targetRef) {
        return resolveMoveDamageTarget(pendingMoveDamage, targetRef);
    }

    /**
     * Tries an exact PNX match first; otherwise the reference is resolved in the live battle and
     * matched by UUID key.
     */
    private static BattlePokemonLookup resolveMoveDamageTarget(PendingMoveDamage context, String targetRef) {
        if (context == null || context.targets.isEmpty()) {
            return null;
        }

        String targetPnx = normalizeExactId(targetRef);
        for (BattlePokemonLookup target : context.targets) {
            if (!targetPnx.isBlank() && targetPnx.equals(normalizeExactId(target.pnx()))) {
                return target;
            }
        }

        BattlePokemonLookup resolvedTarget = resolveBattlePokemonLookup(targetRef);
        if (resolvedTarget == null) {
            return null;
        }

        for (BattlePokemonLookup target : context.targets) {
            if (!target.pokemonKey().isBlank() && target.pokemonKey().equals(resolvedTarget.pokemonKey())) {
                return target;
            }
        }

        return null;
    }

    /**
     * Any old suffix after a bracketed link is removed first. The new suffix goes right after the
     * first ], or before trailing punctuation when there is no link. Example: X used [Move](10%)!
     * with 25 gives X used [Move](25%)!; X used Move! with 12.5 gives X used Move (12.5%)!.
     */
    private static String decorateMoveUsageWithDamagePercent(String message, float damagePercent) {
        if (message == null || message.isBlank()) {
            return message;
        }

        String formattedPercent = formatPercent(damagePercent);
        String normalized = MOVE_LINK_DAMAGE_SUFFIX_PATTERN.matcher(message).replaceFirst("$1");
        int linkEnd = normalized.indexOf(']');
        if (linkEnd >= 0) {
            return normalized.substring(0, linkEnd + 1) + "(" + formattedPercent + "%)" + normalized.substring(linkEnd + 1);
        }

        int insertIndex = findTrailingPunctuationIndex(normalized);
        return normalized.substring(0, insertIndex) + " (" + formattedPercent + "%)" + normalized.substring(insertIndex);
    }

    /**
     * Reads group 2 of the first [link](N%) match; example: [Move](12.5%) gives 12.5.
     */
    private static Float extractDecoratedMoveDamagePercent(String message) {
        if (message == null || message.isBlank()) {
            return null;
        }

        Matcher matcher = MOVE_LINK_DAMAGE_SUFFIX_PATTERN.matcher(message);
        if (!matcher.find()) {
            return null;
        }

        try {
            return Float.parseFloat(matcher.group(2));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Returns the index before the run of !, ., ? and : at the end; example: Foo!? gives 3.
     */
    private static int findTrailingPunctuationIndex(String message) {
        if (message == null || message.isEmpty()) {
            return 0;
        }

        int index = message.length();
        while (index > 0) {
            char c = message.charAt(index - 1);
            if (c != '!' && c != '.' && c != '?' && c != ':') {
                break;
            }
            index--;
        }
        return index;
    }

    /**
     * Builds the new map separately and then replaces the shared map's contents with it. Without a
     * battle the snapshots are emptied, so later captures find no baseline.
     */
    private static void refreshBattleHpSnapshots() {
        Map<String, Float> snapshot = new HashMap<>();
        ClientBattle clientBattle;
        try {
            clientBattle = CobblemonClient.INSTANCE.getBattle();
        } catch (Throwable ignored) {
            hpPercentSnapshotByPokemonKey.clear();
            return;
        }
        if (clientBattle == null) {
            hpPercentSnapshotByPokemonKey.clear();
            return;
        }

        captureSideHpSnapshots(BattleSideHelper.getPlayerSide(clientBattle), true, snapshot);
        captureSideHpSnapshots(BattleSideHelper.getOpponentSide(clientBattle), false, snapshot);
        hpPercentSnapshotByPokemonKey.clear();
        hpPercentSnapshotByPokemonKey.putAll(snapshot);
    }

    /**
     * isPlayerSide selects how computeHpPercent reads each battler's HP value.
     */
    private static void captureSideHpSnapshots(ClientBattleSide side, boolean isPlayerSide, Map<String, Float> snapshot) {
        if (side == null) {
            return;
        }

        for (ClientBattleActor actor : side.getActors()) {
            if (actor == null) {
                continue;
            }
            for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                if (activePokemon == null) {
                    continue;
                }
                ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                if (battlePokemon == null || battlePokemon.getUuid() == null) {
                    continue;
                }
                snapshot.put(normalizeExactId(battlePokemon.getUuid().toString()), computeHpPercent(battlePokemon, isPlayerSide));
            }
        }
    }

    /**
     * Scores every active battler, player side first and then opponent side, against the criteria
     * collected from the argument, and returns the best. A later candidate must score strictly
     * higher to replace the current best, so a tie keeps the player-side candidate.
     */
    private static BattlePokemonLookup resolveBattlePokemonLookup(Object arg) {
        ClientBattle clientBattle;
        try {
            clientBattle = CobblemonClient.INSTANCE.getBattle();
        } catch (Throwable ignored) {
            return null;
        }

        if (clientBattle == null) {
            return null;
        }

        PokemonLookupCriteria criteria = PokemonLookupCriteria.from(arg);
        if (!criteria.hasAnySignal()) {
            return null;
        }

        CandidateMatch bestMatch = null;
        bestMatch = considerSideCandidates(
            BattleSideHelper.getPlayerSide(clientBattle),
            BattleLogEntry.ActionSide.PLAYER,
            criteria,
            bestMatch
        );
        bestMatch = considerSideCandidates(
            BattleSideHelper.getOpponentSide(clientBattle),
            BattleLogEntry.ActionSide.OPPONENT,
            criteria,
            bestMatch
        );
        return bestMatch == null ? null : bestMatch.lookup();
    }

    private static CandidateMatch considerSideCandidates(
        ClientBattleSide side,
        BattleLogEntry.ActionSide actionSide,
        PokemonLookupCriteria criteria,
        CandidateMatch currentBest
    ) {
        if (side == null) {
            return currentBest;
        }
        // When the participant resolver named a side, only that side is searched.
        if (criteria.side != BattleLogEntry.ActionSide.NEUTRAL && criteria.side != actionSide) {
            return currentBest;
        }

        CandidateMatch bestMatch = currentBest;
        for (ClientBattleActor actor : side.getActors()) {
            if (actor == null) {
                continue;
            }

            for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                if (activePokemon == null) {
                    continue;
                }

                ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                if (battlePokemon == null || battlePokemon.getUuid() == null) {
                    continue;
                }

                BattlePokemonLookup lookup = new BattlePokemonLookup(
                    normalizeExactId(battlePokemon.getUuid().toString()),
                    normalizeExactId(activePokemon.getPNX()),
                    actionSide,
                    computeHpPercent(battlePokemon, actionSide == BattleLogEntry.ActionSide.PLAYER)
                );

                // Battlers that score zero are skipped, so a lookup is returned only when at least
                // one signal matched.
                int score = scoreBattlePokemonMatch(actor, activePokemon, battlePokemon, criteria);
                if (score <= 0) {
                    continue;
                }

                CandidateMatch candidate = new CandidateMatch(score, lookup);
                if (bestMatch == null || candidate.score() > bestMatch.score()) {
                    bestMatch = candidate;
                }
            }
        }

        return bestMatch;
    }

    /**
     * An exact UUID, PNX or actor showdown id match scores 1000 outright. Otherwise the score adds
     * 250 for the owner name, 200 for the species id, 120 for the display name, 120 for the
     * species id among the text keys and 80 for the species name. Example: with no species
     * property set, a name Foo that matches both display name and species gives 120 + 120 + 80 =
     * 320. The most this sum can reach is 770, so an exact id match always ranks first.
     */
    private static int scoreBattlePokemonMatch(
        ClientBattleActor actor,
        ActiveClientBattlePokemon activePokemon,
        ClientBattlePokemon battlePokemon,
        PokemonLookupCriteria criteria
    ) {
        if (exactIdMatches(criteria.exactIds, battlePokemon.getUuid().toString())
            || exactIdMatches(criteria.exactIds, activePokemon.getPNX())
            || exactIdMatches(criteria.exactIds, activePokemon.getActorShowdownId())) {
            return 1_000;
        }

        int score = 0;
        if (criteria.ownerToken != null) {
            if (textMatches(criteria.ownerToken, actor.getDisplayName().getString())) {
                score += 250;
            }
        }

        String speciesId = extractSpeciesId(battlePokemon);
        if (criteria.speciesId != null && speciesId != null && criteria.speciesId.equals(speciesId)) {
            score += 200;
        }

        if (matchesAnyTextKey(criteria.textKeys, battlePokemon.getDisplayName().getString())) {
            score += 120;
        }

        if (speciesId != null && matchesAnyTextKey(criteria.textKeys, speciesId)) {
            score += 120;
        }

        if (battlePokemon.getSpecies() != null
            && matchesAnyTextKey(criteria.textKeys, battlePokemon.getSpecies().getName())) {
            score += 80;
        }

        return score;
    }

    /**
     * Prefers the species from the Pokémon properties over the species object's name; both are
     * reduced by normalizeTextKey.
     */
    private static String extractSpeciesId(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null) {
            return null;
        }

        if (battlePokemon.getProperties() != null && battlePokemon.getProperties().getSpecies() != null) {
            return normalizeTextKey(battlePokemon.getProperties().getSpecies());
        }

        if (battlePokemon.getSpecies() != null) {
            return normalizeTextKey(battlePokemon.getSpecies().getName());
        }

        return null;
    }

    private static boolean exactIdMatches(Set<String> exactIds, String candidate) {
        return !exactIds.isEmpty()
            && candidate != null
            && !candidate.isBlank()
            && exactIds.contains(normalizeExactId(candidate));
    }

    private static boolean matchesAnyTextKey(Set<String> textKeys, String candidate) {
        if (textKeys.isEmpty() || candidate == null || candidate.isBlank()) {
            return false;
        }

        String normalized = normalizeTextKey(candidate);
        return !normalized.isBlank() && textKeys.contains(normalized);
    }

    private static boolean textMatches(String left, String right) {
        return left != null
            && right != null
            && normalizeTextKey(left).equals(normalizeTextKey(right));
    }

    /**
     * Off the player side, an hpValue of at most 1 with maxHp above 1 is read directly as a ratio.
     * Example: opponent 0.4 with maxHp 150 gives 40, player 30 of 120 gives 25, and maxHp 0 gives
     * 100. The result is clamped to 0..100.
     */
    private static float computeHpPercent(ClientBattlePokemon battlePokemon, boolean playerSide) {
        float hpValue = battlePokemon.getHpValue();
        float maxHp = battlePokemon.getMaxHp();
        float ratio;

        if (!playerSide && hpValue <= 1.0F && maxHp > 1.0F) {
            ratio = hpValue;
        } else if (maxHp > 0.0F) {
            ratio = hpValue / maxHp;
        } else {
            ratio = 1.0F;
        }

        ratio = Math.max(0.0F, Math.min(1.0F, ratio));
        return ratio * 100.0F;
    }

    /**
     * Only trims and lowercases; used for UUIDs and PNX values, so their punctuation is kept.
     */
    private static String normalizeExactId(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps the last dot segment and only its letters and digits, in any script; example:
     * cobblemon.species.foo_bar gives foobar.
     */
    private static String normalizeTextKey(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String lower = value.trim().toLowerCase(Locale.ROOT);
        int lastDot = lower.lastIndexOf('.');
        if (lastDot >= 0 && (lastDot + 1) < lower.length()) {
            lower = lower.substring(lastDot + 1);
        }

        return lower.replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Returns the side of the nearest move row of the current turn whose side is known; later-turn
     * rows are skipped and an earlier-turn row ends the scan.
     */
    private static BattleLogEntry.ActionSide findRecentMoveActorSide() {
        for (int i = entries.size() - 1; i >= 0; i--) {
            BattleLogEntry entry = entries.get(i);
            if (entry == null) {
                continue;
            }

            if (entry.getTurn() != currentTurn) {
                if (entry.getTurn() < currentTurn) {
                    break;
                }
                continue;
            }

            if (isMoveUsageKey(entry.getTranslationKey())
                    && entry.getActionSide() != BattleLogEntry.ActionSide.NEUTRAL) {
                return entry.getActionSide();
            }
        }
        return BattleLogEntry.ActionSide.NEUTRAL;
    }

    /**
     * Finds the immediate move-action side for late statuses attached to the previous move line.
     */
    private static BattleLogEntry.ActionSide findImmediateMoveChainSide() {
        // Unlike findRecentMoveActorSide, this also stops at an outcome row and returns that row's
        // side as it is, even when it is neutral.
        for (int i = entries.size() - 1; i >= 0; i--) {
            BattleLogEntry entry = entries.get(i);
            if (entry == null) {
                continue;
            }

            if (entry.getTurn() != currentTurn) {
                if (entry.getTurn() < currentTurn) {
                    break;
                }
                continue;
            }

            String lowerKey = entry.getTranslationKey();
            if (isMoveUsageKey(lowerKey) || isMoveOutcomeKey(lowerKey)) {
                return entry.getActionSide();
            }

            // Once the chain reaches unrelated turn-scoped content, stop scanning.
            if (entry.getType() != BattleLogEntry.EntryType.TURN) {
                break;
            }
        }

        return BattleLogEntry.ActionSide.NEUTRAL;
    }
    
    /**
     * Formats a percentage value for display.
     */
    private static String formatPercent(float value) {
        // Whole values print without decimals and others with one decimal in the root locale;
        // example: 12.0 gives 12, 12.34 gives 12.3, and 12.96 gives 13.0.
        if (value == (int) value) {
            return String.valueOf((int) value);
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }
    
    /**
     * Increments the revision counter to trigger UI updates.
     */
    private static void bumpRevision() {
        revision++;
    }

    /**
     * One active battler at lookup time: its lowercased UUID as pokemonKey, its lowercased PNX,
     * the side it was found on, and its HP percent.
     */
    private record BattlePokemonLookup(
        String pokemonKey,
        String pnx,
        BattleLogEntry.ActionSide side,
        float hpPercent
    ) {
    }

    /**
     * Matches a bracketed link followed directly by a percent, as in [Move](12.5%); group 1 is the
     * link and group 2 the number.
     */
    private static final Pattern MOVE_LINK_DAMAGE_SUFFIX_PATTERN =
        Pattern.compile("(\\[[^\\]]+\\])\\((\\d+(?:\\.\\d+)?)%\\)");
    /**
     * Matches a whole string that is only a percent in parentheses, such as (12.5%).
     */
    private static final Pattern STANDALONE_MOVE_DAMAGE_SUFFIX_PATTERN =
        Pattern.compile("^\\((\\d+(?:\\.\\d+)?)%\\)$");

    /**
     * Facts collected from one message tree for side detection: species ids from species keys and
     * text tokens in discovery order, plus flags that detectProbeActorSide reads.
     */
    private static final class TranslationProbe {
        private boolean hasActionKey;
        private boolean explicitPlayerAction;
        private boolean explicitOpponentAction;
        private final Set<String> speciesIds = new LinkedHashSet<>();
        private final Set<String> actorTokens = new LinkedHashSet<>();
    }

    /**
     * Open or archived context of one move row: where the row is, its turn, the side of the move's
     * user, its resolved targets, and the per-target records that keep snapshot damage and direct
     * damage from being counted twice.
     */
    private static final class PendingMoveDamage {
        private final int entryIndex;
        private final int turn;
        private final BattleLogEntry.ActionSide actorSide;
        private final List<BattlePokemonLookup> targets;
        private final boolean damagingMove;
        /**
         * Targets credited by a direct sample are recorded by PNX and by UUID key, so a match on
         * either identifier marks the target.
         */
        private final Set<String> directlyCapturedTargetPnxs;
        private final Set<String> directlyCapturedTargetPokemonKeys;
        /**
         * Last cumulative direct sample per target, keyed by PNX, or by UUID key when PNX is
         * blank.
         */
        private final Map<String, Float> directDamageSamplesByTargetSignal;
        /**
         * Follow-up lines seen while the context is open, checked against
         * MAX_PENDING_MOVE_DAMAGE_MESSAGES.
         */
        private int messagesObserved;
        private float accumulatedPercent;

        private PendingMoveDamage(
            int entryIndex,
            int turn,
            BattleLogEntry.ActionSide actorSide,
            List<BattlePokemonLookup> targets,
            boolean damagingMove
        ) {
            this.entryIndex = entryIndex;
            this.turn = turn;
            this.actorSide = actorSide;
            // List.copyOf gives an unmodifiable list, so later changes to the caller's list do not
            // reach the context.
            this.targets = List.copyOf(targets);
            this.damagingMove = damagingMove;
            this.directlyCapturedTargetPnxs = new LinkedHashSet<>();
            this.directlyCapturedTargetPokemonKeys = new LinkedHashSet<>();
            this.directDamageSamplesByTargetSignal = new HashMap<>();
            this.messagesObserved = 0;
            this.accumulatedPercent = 0.0F;
        }

        private boolean hasTrackedTargets() {
            return !targets.isEmpty();
        }

        private boolean isDamagingMove() {
            return damagingMove;
        }

        private void markDirectDamageCaptured(BattlePokemonLookup target) {
            if (target == null) {
                return;
            }
            if (!target.pnx().isBlank()) {
                directlyCapturedTargetPnxs.add(target.pnx());
            }
            if (!target.pokemonKey().isBlank()) {
                directlyCapturedTargetPokemonKeys.add(target.pokemonKey());
            }
        }

        /**
         * Returns the part of a cumulative sample not yet credited. The first sample counts whole,
         * growth counts as the difference, a value within 0.05 of the last counts 0, and a drop
         * below it starts over. Example: samples 10, 25, 25, 8 return 10, 15, 0, 8.
         */
        private float registerDirectDamageSample(BattlePokemonLookup target, float cumulativePercent) {
            if (target == null || cumulativePercent <= 0.05F) {
                return cumulativePercent;
            }

            String signal = !target.pnx().isBlank() ? target.pnx() : target.pokemonKey();
            if (signal.isBlank()) {
                return cumulativePercent;
            }

            Float previousCumulative = directDamageSamplesByTargetSignal.put(signal, cumulativePercent);
            if (previousCumulative == null) {
                return cumulativePercent;
            }

            if (cumulativePercent > previousCumulative + 0.05F) {
                return cumulativePercent - previousCumulative;
            }

            if (cumulativePercent < previousCumulative - 0.05F) {
                // A lower sample is treated as a fresh baseline.
                return cumulativePercent;
            }

            return 0F;
        }

        private boolean wasDirectDamageCaptured(BattlePokemonLookup target) {
            if (target == null) {
                return false;
            }
            return (!target.pnx().isBlank() && directlyCapturedTargetPnxs.contains(target.pnx()))
                || (!target.pokemonKey().isBlank() && directlyCapturedTargetPokemonKeys.contains(target.pokemonKey()));
        }
    }

    /**
     * Everything one argument says about which battler it means: a side from the participant
     * resolver, exact ids, normalized text keys, an owner token from owned, ally, enemy, wild or
     * opposing pokemon keys, and a species id.
     */
    private static final class PokemonLookupCriteria {
        private final BattleLogEntry.ActionSide side;
        private final Set<String> exactIds;
        private final Set<String> textKeys;
        private final String ownerToken;
        private final String speciesId;

        private PokemonLookupCriteria(
            BattleLogEntry.ActionSide side,
            Set<String> exactIds,
            Set<String> textKeys,
            String ownerToken,
            String speciesId
        ) {
            this.side = side;
            this.exactIds = exactIds;
            this.textKeys = textKeys;
            this.ownerToken = ownerToken;
            this.speciesId = speciesId;
        }

        /**
         * Walks the argument tree once; a NEUTRAL side leaves both sides searchable.
         */
        private static PokemonLookupCriteria from(Object arg) {
            BattleLogEntry.ActionSide side = BattleParticipantResolver.resolveSide(arg);
            Set<String> exactIds = new LinkedHashSet<>();
            Set<String> textKeys = new LinkedHashSet<>();
            LookupDetails details = new LookupDetails();
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            collect(arg, exactIds, textKeys, details, visited, 0);
            return new PokemonLookupCriteria(side, exactIds, textKeys, details.ownerToken, details.speciesId);
        }

        private boolean hasAnySignal() {
            return !exactIds.isEmpty() || !textKeys.isEmpty() || speciesId != null || ownerToken != null;
        }

        private static void collect(
            Object rawValue,
            Set<String> exactIds,
            Set<String> textKeys,
            LookupDetails details,
            Set<Object> visited,
            int depth
        ) {
            // Every value goes into an identity set and depth stops at 8, so shared or cyclic
            // arguments are read only once.
            if (rawValue == null || depth > 8 || !visited.add(rawValue)) {
                return;
            }

            // An active battler contributes its battle Pokémon's ids and name, plus its PNX and
            // actor showdown id.
            if (rawValue instanceof ActiveClientBattlePokemon activePokemon) {
                if (activePokemon.getBattlePokemon() != null) {
                    collect(activePokemon.getBattlePokemon(), exactIds, textKeys, details, visited, depth + 1);
                }
                registerExactId(exactIds, activePokemon.getPNX());
                registerExactId(exactIds, activePokemon.getActorShowdownId());
                return;
            }

            if (rawValue instanceof ClientBattlePokemon battlePokemon) {
                if (battlePokemon.getUuid() != null) {
                    registerExactId(exactIds, battlePokemon.getUuid().toString());
                }
                registerTextKey(textKeys, battlePokemon.getDisplayName().getString());
                // The first species id found wins; later ones are ignored.
                if (details.speciesId == null && battlePokemon.getProperties() != null
                    && battlePokemon.getProperties().getSpecies() != null) {
                    details.speciesId = normalizeTextKey(battlePokemon.getProperties().getSpecies());
                }
                return;
            }

            if (rawValue instanceof Component component) {
                registerTextKey(textKeys, component.getString());
                collect(component.getContents(), exactIds, textKeys, details, visited, depth + 1);
                for (Component sibling : component.getSiblings()) {
                    collect(sibling, exactIds, textKeys, details, visited, depth + 1);
                }
                return;
            }

            if (rawValue instanceof TranslatableContents translatableContents) {
                String key = translatableContents.getKey();
                if (details.speciesId == null
                    && key != null
                    && key.startsWith("cobblemon.species.")) {
                    String[] parts = key.split("\\.");
                    if (parts.length >= 3) {
                        details.speciesId = normalizeTextKey(parts[2]);
                    }
                }

                // The owner comes from argument 0 of the first owner-style key and is normalized
                // like the other text keys.
                if (details.ownerToken == null
                    && key != null
                    && (key.contains("owned_pokemon")
                    || key.contains("ally_pokemon")
                    || key.contains("enemy_pokemon")
                    || key.contains("wild_pokemon")
                    || key.contains("opposing_pokemon"))) {
                    Object[] args = translatableContents.getArgs();
                    if (args != null && args.length > 0) {
                        details.ownerToken = normalizeTextKey(String.valueOf(args[0] instanceof Component component
                            ? component.getString()
                            : args[0]));
                    }
                }

                Object[] args = translatableContents.getArgs();
                if (args != null) {
                    for (Object child : args) {
                        collect(child, exactIds, textKeys, details, visited, depth + 1);
                    }
                }
                return;
            }

            if (rawValue instanceof Object[] array) {
                for (Object child : array) {
                    collect(child, exactIds, textKeys, details, visited, depth + 1);
                }
                return;
            }

            if (rawValue instanceof Iterable<?> iterable) {
                for (Object child : iterable) {
                    collect(child, exactIds, textKeys, details, visited, depth + 1);
                }
                return;
            }

            // Any other value, such as a number, is registered by its string form.
            registerTextKey(textKeys, String.valueOf(rawValue));
        }

        private static void registerExactId(Set<String> exactIds, String value) {
            String normalized = normalizeExactId(value);
            if (!normalized.isBlank()) {
                exactIds.add(normalized);
            }
        }

        private static void registerTextKey(Set<String> textKeys, String value) {
            String normalized = normalizeTextKey(value);
            if (!normalized.isBlank()) {
                textKeys.add(normalized);
            }
        }

        /**
         * Mutable holder that lets the recursive walk record the first owner token and species id
         * it meets.
         */
        private static final class LookupDetails {
            private String ownerToken = null;
            private String speciesId = null;
        }
    }

    /**
     * A score paired with the lookup it belongs to; candidates are compared only by score.
     */
    private record CandidateMatch(int score, BattlePokemonLookup lookup) {
    }
}
