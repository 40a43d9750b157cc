package name.modid.client;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.battlelog.BattleLogEntry;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes and colorizes battle messages for display in the battle chat log.
 * Detects Pokemon types, move names, effectiveness text, and other potential colors.
 */
public class BattleMessageColorizer {
    private static final Logger LOGGER = LoggerFactory.getLogger(BattleMessageColorizer.class);
    
    /**
     * Maps each lowercase type id to an RGB color and is filled once by the static block. Its key
     * set also serves as the list of known types, because move coloring only applies a type found
     * here. "stellar" is absent, so code that meets it uses rainbow text or a fixed purple
     * instead.
     */
    private static final Map<String, Integer> TYPE_COLORS = new HashMap<>();
    
    /**
     * Built-in fallback table from lowercase English move name to lowercase type, consulted only
     * after registered metadata has no entry. Most moves appear in both a spaced form and a
     * run-together form, such as "fire blast" and "fireblast", because resolveMoveType tries the
     * text as given and then with its spaces removed. When the same key is put more than once, the
     * value from the last put is the one kept.
     */
    private static final Map<String, String> MOVE_TO_TYPE = new HashMap<>();
    
    /**
     * The player's name as given to setPlayerName; null turns off every player check. Some checks
     * compare it case-sensitively (getColorForText, colorizeStatChange, colorizeSappedByMessage)
     * and others ignore case (colorizePokemonNames and the actor-segment helpers). Several checks
     * also accept the name wrapped in underscores, as "_name_".
     */
    private static String playerName = null;
    
    /**
     * Lowercased names of the opponent's Pokemon, each stored as typed and also in a compact
     * letters-and-digits form, plus the localized species name when the client has a translation
     * for it. colorizePokemonNames searches for these entries as substrings and paints each match
     * red.
     */
    private static final Set<String> opponentPokemonNames = ConcurrentHashMap.newKeySet();
    
    /**
     * Battle-scoped map from a lowercased localized move name, and from its compact form when that
     * differs, to a lowercase type. It is looked up before MOVE_TO_TYPE, so a registered type
     * overrides the built-in table for the same key.
     */
    private static final Map<String, String> textToMoveType = new HashMap<>();
    
    /**
     * Uses the same keys as textToMoveType and maps them to normalized move ids, which are handed
     * on to the move reference builder. Entries exist only for registrations that supplied an id
     * that normalizes to something non-empty.
     */
    private static final Map<String, String> textToMoveId = new HashMap<>();
    
    /**
     * Maps lowercased text to a tag: "status:...", "effectiveness:...", "ability:...", "miss",
     * "critical", or whatever plain value registerEffectMetadata stored. Whole-line lookups use
     * exact equality with the lowercased line, while the ability and Mega Evolution scans test
     * whether a key occurs anywhere in the line.
     */
    private static final Map<String, String> textToEffectType = new HashMap<>();

    /**
     * Whole-line overrides keyed by the trimmed, lowercased line text. A hit makes
     * colorizeLineByParts, and the path used when coloring is off, highlight exactly the named
     * move and skip every other rule.
     */
    private static final Map<String, MoveLineOverride> textToMoveLineOverride = new HashMap<>();
    
    /**
     * Time of the last metadata clear, starting at class load. clearOldMetadataIfNeeded compares
     * against it, and both clear paths reset it.
     */
    private static long lastMetadataClearTime = System.currentTimeMillis();
    private static final long METADATA_CLEAR_INTERVAL = 60000;
    
    /**
     * Opponent trainer name. colorizePokemonNames paints it red only at the very start of a line
     * and only before an action verb such as " used " or " sent out ".
     */
    private static String opponentName = null;
    
    /**
     * Lowercased weather id set by registerWeatherMetadata. It stays set until another id replaces
     * it, because neither clear method touches it. colorizeLineByParts uses it to color lines that
     * say the weather "started".
     */
    private static String activeWeatherType = null;
    
    /**
     * Carry-over state for getColorForText: the last color returned from a keyword, move or side
     * match, and the time it was set. A following line that matches nothing can reuse that color
     * if it arrives within COLOR_TIMEOUT_MS, which is 100 ms.
     */
    private static Integer lastColor = null;
    private static long lastColorTime = 0;
    private static final long COLOR_TIMEOUT_MS = 100;

    /**
     * Registers metadata received from the server about a move.
     * This allows us to know the exact type of the move for correct colorization.
     */
    public static void registerMoveMetadata(String localizedMoveName, String moveType) {
        // Passes a null id, so only the name-to-type entries are written.
        registerMoveMetadata(localizedMoveName, moveType, null);
    }

    /**
     * Registers metadata received from the server about a move, including its canonical id.
     */
    public static void registerMoveMetadata(String localizedMoveName, String moveType, String moveId) {
        // Both the name and the type are required. If either is null, nothing is stored and the
        // 30-minute sweep is not attempted.
        if (localizedMoveName != null && moveType != null) {
            // The key is trimmed and lowercased with the ROOT locale, the same rule as
            // normalizeMoveLookupKey and normalizeTextLookupKey, so later lookups find it whatever
            // the case of the incoming line.
            String key = localizedMoveName.trim().toLowerCase(Locale.ROOT);
            String value = moveType.trim().toLowerCase(Locale.ROOT);
            textToMoveType.put(key, value);
            String normalizedMoveId = normalizeMoveId(moveId);
            // The compact key keeps only a-z, 0-9 and underscore. For example, "Fire Blast" is
            // stored under "fire blast" and also under "fireblast". A single plain word such as
            // "Surf" compacts to "surf", which equals the main key, so no second entry is written.
            // A name with no ASCII letters or digits compacts to null and gets only its main key.
            String compactKey = normalizeMoveId(localizedMoveName);
            if (compactKey != null && !compactKey.equals(key)) {
                textToMoveType.put(compactKey, value);
            }
            // Ids are written for both keys only when the given id normalizes to something
            // non-empty. Otherwise any earlier id entries under these keys stay as they were.
            if (normalizedMoveId != null) {
                textToMoveId.put(key, normalizedMoveId);
                if (compactKey != null && !compactKey.equals(key)) {
                    textToMoveId.put(compactKey, normalizedMoveId);
                }
            }
            CobblemonBattleInfoClient.debug("[BattleMessageColorizer] Registered move metadata: '{}' -> type '{}' (id: '{}')", key, value, normalizedMoveId);
            // Every successful registration gives the 30-minute sweep a chance to run.
            clearOldMetadataIfNeeded();
        }
    }

    /**
     * Removes the entries that registerMoveMetadata wrote for this name. The compact keys are
     * removed only when the main key was present, so a move registered under a different spelling
     * keeps its entries. The sweep check runs in every case.
     */
    public static void removeMoveMetadata(String localizedMoveName) {
        if (localizedMoveName == null) return;
        String key = localizedMoveName.trim().toLowerCase(Locale.ROOT);
        String compactKey = normalizeMoveId(localizedMoveName);
        if (textToMoveType.remove(key) != null) {
            textToMoveId.remove(key);
            if (compactKey != null && !compactKey.equals(key)) {
                textToMoveType.remove(compactKey);
                textToMoveId.remove(compactKey);
            }
            CobblemonBattleInfoClient.debug("[BattleMessageColorizer] Removed move metadata for '{}'", key);
        }
        clearOldMetadataIfNeeded();
    }

    /**
     * Convenience overload with no move id; the renderers then derive an id from the move name
     * through resolveMoveIdForDisplayName.
     */
    public static void registerMoveLineOverride(String localizedLineText, String localizedMoveName, String moveType) {
        registerMoveLineOverride(localizedLineText, localizedMoveName, moveType, null);
    }

    /**
     * Stores a full-line override that tells the renderers which substring is the move and what
     * its type is. The line, move name and type must all be non-blank or nothing is stored, while
     * the id may be null. The move name keeps its case because it is later matched
     * case-insensitively as a whole word.
     */
    public static void registerMoveLineOverride(String localizedLineText, String localizedMoveName, String moveType, String moveId) {
        String lineKey = normalizeTextLookupKey(localizedLineText);
        String moveKey = localizedMoveName == null ? null : localizedMoveName.trim();
        String typeKey = moveType == null ? null : moveType.trim().toLowerCase(Locale.ROOT);
        String moveIdKey = normalizeMoveId(moveId);
        if (lineKey == null || moveKey == null || moveKey.isEmpty() || typeKey == null || typeKey.isEmpty()) {
            return;
        }
        textToMoveLineOverride.put(lineKey, new MoveLineOverride(moveKey, typeKey, moveIdKey));
        CobblemonBattleInfoClient.debug("[BattleMessageColorizer] Registered move line override: '{}' -> '{}' ({}, id={})", localizedLineText, moveKey, typeKey, moveIdKey);
        clearOldMetadataIfNeeded();
    }

    /**
     * Empties the four battle-scoped maps and restarts the sweep timer. The player name, opponent
     * trainer name, opponent Pokemon set and weather are left alone; clearOpponentPokemon handles
     * the set separately.
     */
    public static void clearBattleScopedMetadata() {
        textToMoveType.clear();
        textToMoveId.clear();
        textToEffectType.clear();
        textToMoveLineOverride.clear();
        lastMetadataClearTime = System.currentTimeMillis();
    }
    
    /**
     * Registers effect metadata (abilities, status conditions, etc.) received from the server.
     * This allows us to know the exact effect type for correct colorization.
     */
    public static void registerEffectMetadata(String localizedEffectName, String effectType) {
        // Stores the effect type trimmed and lowercased, without any tag prefix. The readers
        // recognize only prefixed tags, "miss", "critical" and, in the Mega Evolution scan,
        // "mega_evolved", so any other value stored here colors nothing by itself.
        if (localizedEffectName != null && effectType != null) {
            textToEffectType.put(localizedEffectName.trim().toLowerCase(Locale.ROOT), effectType.trim().toLowerCase(Locale.ROOT));
            clearOldMetadataIfNeeded();
        }
    }
    
    /**
     * Once 30 minutes have passed since the last clear, clears all metadata
     * if the client is not in an active battle.
     */
    private static void clearOldMetadataIfNeeded() {
        // The sweep runs only when more than 1,800,000 ms, which is 30 minutes, have passed since
        // the last clear.
        long now = System.currentTimeMillis();
        if (now - lastMetadataClearTime > 1800000) { // 30 minutes
            try {
                // Reaches the client singleton reflectively, reading the static INSTANCE field and
                // then calling getBattle() on it. A null battle counts as not being in a battle.
                Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
                Object instance = cobblemonClientClass.getField("INSTANCE").get(null);
                Method getBattle = instance.getClass().getMethod("getBattle");
                Object battle = getBattle.invoke(instance);
                // Clears only when no battle is active. During a battle the timestamp stays old,
                // so every later registration retries the check until the battle has ended.
                if (battle == null) {
                    CobblemonBattleInfoClient.debug("[BattleMessageColorizer] Clearing metadata (30min timeout, not in battle)");
                    textToMoveType.clear();
                    textToMoveId.clear();
                    textToEffectType.clear();
                    textToMoveLineOverride.clear();
                    lastMetadataClearTime = now;
                }
                // If still in battle, keep this timestamp intact; we'll try again on next call.
            } catch (Throwable ignored) {
                // If anything fails (class not found, no battle), keep metadata to avoid breaking battle.
            }
        }
    }

    static {
        // Fills both lookup tables at class load, before any static method of this class can read
        // them. The Pattern fields declared further down are assigned after this block in textual
        // order, so code run from this block must not use them. The int colors are compile-time
        // constants and are not affected by this order.
        initTypeColors();
        initMoveTypes();
    }

    /**
     * Initializes base colors for each Pokemon type.
     */
    private static void initTypeColors() {
        // Type colors are keyed by the same lowercase ids that move metadata, MOVE_TO_TYPE values,
        // tooltip types and type components resolve to. A type spelled any other way finds no
        // color.
        TYPE_COLORS.put("normal", 0xFFFFFF);     // White
        TYPE_COLORS.put("fire", 0xFF8800);       // Orange
        TYPE_COLORS.put("water", 0x3399FF);      // Blue
        TYPE_COLORS.put("electric", 0xFFFF00);   // Yellow
        TYPE_COLORS.put("grass", 0x228B22);      // Green
        TYPE_COLORS.put("ice", 0xADD8E6);        // Light Blue
        TYPE_COLORS.put("fighting", 0xC03028);   // Dark Red
        TYPE_COLORS.put("poison", 0x9932CC);     // Purple
        TYPE_COLORS.put("ground", 0xD2B48C);     // Brown
        TYPE_COLORS.put("flying", 0xE6E6FA);     // Light Purple
        TYPE_COLORS.put("psychic", 0xDDA0DD);    // Pink
        TYPE_COLORS.put("bug", 0x90EE90);        // Light Green
        TYPE_COLORS.put("rock", 0x8B7355);       // Dark Brown
        TYPE_COLORS.put("ghost", 0x8B008B);      // Dark Purple
        TYPE_COLORS.put("dragon", 0x6A5ACD);     // Blue/Purple
        TYPE_COLORS.put("dark", 0x555555);       // Dark Gray
        TYPE_COLORS.put("steel", 0xC0C0C0);      // Gray
        TYPE_COLORS.put("fairy", 0xFFB6D9);      // Light Pink
    }

    /**
     * Initializes common moves and their types for detection.
     */
    private static void initMoveTypes() {
        // Fire moves
        MOVE_TO_TYPE.put("flamethrower", "fire");
        // Keys are lowercase English names with single spaces and the move's own hyphens, e.g.
        // "will-o-wisp". resolveMoveType removes spaces but not hyphens, so hyphenated moves need
        // their own run-together keys further down, such as "willowisp".
        MOVE_TO_TYPE.put("fire blast", "fire");
        MOVE_TO_TYPE.put("ember", "fire");
        MOVE_TO_TYPE.put("fire punch", "fire");
        MOVE_TO_TYPE.put("fire fang", "fire");
        MOVE_TO_TYPE.put("heat wave", "fire");
        MOVE_TO_TYPE.put("flare blitz", "fire");
        MOVE_TO_TYPE.put("overheat", "fire");
        MOVE_TO_TYPE.put("sacred fire", "fire");
        MOVE_TO_TYPE.put("inferno", "fire");
        MOVE_TO_TYPE.put("flame wheel", "fire");
        MOVE_TO_TYPE.put("flame burst", "fire");
        MOVE_TO_TYPE.put("will-o-wisp", "fire");
        MOVE_TO_TYPE.put("sunny day", "fire");
        MOVE_TO_TYPE.put("blaze kick", "fire");
        MOVE_TO_TYPE.put("lava plume", "fire");
        MOVE_TO_TYPE.put("magma storm", "fire");
        MOVE_TO_TYPE.put("flame charge", "fire");
        MOVE_TO_TYPE.put("incinerate", "fire");
        MOVE_TO_TYPE.put("mystical fire", "fire");
        MOVE_TO_TYPE.put("heat crash", "fire");
        MOVE_TO_TYPE.put("burn up", "fire");
        MOVE_TO_TYPE.put("pyro ball", "fire");
        MOVE_TO_TYPE.put("burning jealousy", "fire");
        MOVE_TO_TYPE.put("eruption", "fire");
        MOVE_TO_TYPE.put("blast burn", "fire");
        MOVE_TO_TYPE.put("blue flare", "fire");
        MOVE_TO_TYPE.put("fusion flare", "fire");
        MOVE_TO_TYPE.put("v-create", "fire");
        
        // Water moves
        MOVE_TO_TYPE.put("surf", "water");
        MOVE_TO_TYPE.put("hydro pump", "water");
        MOVE_TO_TYPE.put("water gun", "water");
        MOVE_TO_TYPE.put("waterfall", "water");
        MOVE_TO_TYPE.put("aqua tail", "water");
        MOVE_TO_TYPE.put("scald", "water");
        MOVE_TO_TYPE.put("bubble beam", "water");
        MOVE_TO_TYPE.put("rain dance", "water");
        MOVE_TO_TYPE.put("aqua jet", "water");
        MOVE_TO_TYPE.put("hydro cannon", "water");
        MOVE_TO_TYPE.put("water pulse", "water");
        MOVE_TO_TYPE.put("muddy water", "water");
        MOVE_TO_TYPE.put("origin pulse", "water");
        MOVE_TO_TYPE.put("liquidation", "water");
        
        // Grass moves
        MOVE_TO_TYPE.put("solar beam", "grass");
        MOVE_TO_TYPE.put("leaf blade", "grass");
        MOVE_TO_TYPE.put("razor leaf", "grass");
        MOVE_TO_TYPE.put("energy ball", "grass");
        MOVE_TO_TYPE.put("giga drain", "grass");
        MOVE_TO_TYPE.put("mega drain", "grass");
        MOVE_TO_TYPE.put("seed bomb", "grass");
        MOVE_TO_TYPE.put("wood hammer", "grass");
        MOVE_TO_TYPE.put("power whip", "grass");
        MOVE_TO_TYPE.put("leaf storm", "grass");
        MOVE_TO_TYPE.put("synthesis", "grass");
        MOVE_TO_TYPE.put("grassy terrain", "grass");
        MOVE_TO_TYPE.put("spore", "grass");
        MOVE_TO_TYPE.put("sleep powder", "grass");
        MOVE_TO_TYPE.put("stun spore", "grass");
        MOVE_TO_TYPE.put("cotton spore", "grass");
        MOVE_TO_TYPE.put("cotton down", "grass");
        MOVE_TO_TYPE.put("leech seed", "grass");
        // Both "leech seed" and "leechseed" are listed, so a run-together name in a line resolves
        // directly without the space-stripping retry.
        MOVE_TO_TYPE.put("leechseed", "grass");
        MOVE_TO_TYPE.put("ingrain", "grass");
        
        // Electric moves
        MOVE_TO_TYPE.put("thunderbolt", "electric");
        MOVE_TO_TYPE.put("thunder", "electric");
        MOVE_TO_TYPE.put("thunder wave", "electric");
        MOVE_TO_TYPE.put("volt tackle", "electric");
        MOVE_TO_TYPE.put("wild charge", "electric");
        MOVE_TO_TYPE.put("thunder punch", "electric");
        MOVE_TO_TYPE.put("thunder fang", "electric");
        MOVE_TO_TYPE.put("discharge", "electric");
        MOVE_TO_TYPE.put("electric terrain", "electric");
        MOVE_TO_TYPE.put("volt switch", "electric");
        MOVE_TO_TYPE.put("spark", "electric");
        MOVE_TO_TYPE.put("thunder shock", "electric");
        MOVE_TO_TYPE.put("zap cannon", "electric");
        MOVE_TO_TYPE.put("bolt strike", "electric");
        
        // Ice moves
        MOVE_TO_TYPE.put("ice beam", "ice");
        MOVE_TO_TYPE.put("blizzard", "ice");
        MOVE_TO_TYPE.put("ice punch", "ice");
        MOVE_TO_TYPE.put("ice fang", "ice");
        MOVE_TO_TYPE.put("aurora veil", "ice");
        MOVE_TO_TYPE.put("hail", "ice");
        MOVE_TO_TYPE.put("snowscape", "ice");
        MOVE_TO_TYPE.put("icicle crash", "ice");
        MOVE_TO_TYPE.put("avalanche", "ice");
        MOVE_TO_TYPE.put("freeze-dry", "ice");
        MOVE_TO_TYPE.put("ice shard", "ice");
        MOVE_TO_TYPE.put("aurora beam", "ice");
        MOVE_TO_TYPE.put("glaciate", "ice");
        
        // Fighting moves
        MOVE_TO_TYPE.put("close combat", "fighting");
        MOVE_TO_TYPE.put("dynamic punch", "fighting");
        MOVE_TO_TYPE.put("focus blast", "fighting");
        MOVE_TO_TYPE.put("aura sphere", "fighting");
        MOVE_TO_TYPE.put("cross chop", "fighting");
        MOVE_TO_TYPE.put("high jump kick", "fighting");
        MOVE_TO_TYPE.put("brick break", "fighting");
        MOVE_TO_TYPE.put("mach punch", "fighting");
        MOVE_TO_TYPE.put("drain punch", "fighting");
        MOVE_TO_TYPE.put("hammer arm", "fighting");
        MOVE_TO_TYPE.put("superpower", "fighting");
        MOVE_TO_TYPE.put("seismic toss", "fighting");
        MOVE_TO_TYPE.put("karate chop", "fighting");
        MOVE_TO_TYPE.put("bulk up", "fighting");
        
        // Poison moves
        MOVE_TO_TYPE.put("sludge bomb", "poison");
        MOVE_TO_TYPE.put("sludge wave", "poison");
        MOVE_TO_TYPE.put("poison jab", "poison");
        MOVE_TO_TYPE.put("toxic", "poison");
        MOVE_TO_TYPE.put("toxic spikes", "poison");
        MOVE_TO_TYPE.put("poison fang", "poison");
        MOVE_TO_TYPE.put("gunk shot", "poison");
        MOVE_TO_TYPE.put("cross poison", "poison");
        MOVE_TO_TYPE.put("venoshock", "poison");
        MOVE_TO_TYPE.put("acid", "poison");
        MOVE_TO_TYPE.put("acid spray", "poison");
        MOVE_TO_TYPE.put("poison gas", "poison");
        MOVE_TO_TYPE.put("baneful bunker", "poison");
        
        // Ground moves
        MOVE_TO_TYPE.put("earthquake", "ground");
        MOVE_TO_TYPE.put("earth power", "ground");
        MOVE_TO_TYPE.put("dig", "ground");
        MOVE_TO_TYPE.put("bulldoze", "ground");
        MOVE_TO_TYPE.put("drill run", "ground");
        MOVE_TO_TYPE.put("sand tomb", "ground");
        MOVE_TO_TYPE.put("high horsepower", "ground");
        MOVE_TO_TYPE.put("stomping tantrum", "ground");
        MOVE_TO_TYPE.put("precipice blades", "ground");
        MOVE_TO_TYPE.put("mud shot", "ground");
        MOVE_TO_TYPE.put("mud-slap", "ground");
        MOVE_TO_TYPE.put("bone rush", "ground");
        MOVE_TO_TYPE.put("bonemerang", "ground");
        MOVE_TO_TYPE.put("spikes", "ground");

        // Flying moves
        MOVE_TO_TYPE.put("fly", "flying");
        MOVE_TO_TYPE.put("aerial ace", "flying");
        MOVE_TO_TYPE.put("brave bird", "flying");
        MOVE_TO_TYPE.put("air slash", "flying");
        MOVE_TO_TYPE.put("hurricane", "flying");
        MOVE_TO_TYPE.put("sky attack", "flying");
        MOVE_TO_TYPE.put("acrobatics", "flying");
        MOVE_TO_TYPE.put("roost", "flying");
        MOVE_TO_TYPE.put("wing attack", "flying");
        MOVE_TO_TYPE.put("peck", "flying");
        MOVE_TO_TYPE.put("drill peck", "flying");
        MOVE_TO_TYPE.put("tailwind", "flying");
        MOVE_TO_TYPE.put("defog", "flying");
        
        // Psychic moves
        MOVE_TO_TYPE.put("psychic", "psychic");
        MOVE_TO_TYPE.put("psyshock", "psychic");
        MOVE_TO_TYPE.put("zen headbutt", "psychic");
        MOVE_TO_TYPE.put("future sight", "psychic");
        MOVE_TO_TYPE.put("calm mind", "psychic");
        MOVE_TO_TYPE.put("hypnosis", "psychic");
        MOVE_TO_TYPE.put("dream eater", "psychic");
        MOVE_TO_TYPE.put("trick room", "psychic");
        MOVE_TO_TYPE.put("psychic terrain", "psychic");
        MOVE_TO_TYPE.put("confusion", "psychic");
        MOVE_TO_TYPE.put("psybeam", "psychic");
        MOVE_TO_TYPE.put("reflect", "psychic");
        MOVE_TO_TYPE.put("light screen", "psychic");
        MOVE_TO_TYPE.put("teleport", "psychic");
        MOVE_TO_TYPE.put("rest", "psychic");
        MOVE_TO_TYPE.put("trick", "psychic");
        MOVE_TO_TYPE.put("expanding force", "psychic");
        MOVE_TO_TYPE.put("agility", "psychic");
        MOVE_TO_TYPE.put("amnesia", "psychic");
        MOVE_TO_TYPE.put("barrier", "psychic");
        MOVE_TO_TYPE.put("meditate", "psychic");
        MOVE_TO_TYPE.put("psycho cut", "psychic");
        MOVE_TO_TYPE.put("stored power", "psychic");
        MOVE_TO_TYPE.put("extrasensory", "psychic");
        MOVE_TO_TYPE.put("luster purge", "psychic");
        MOVE_TO_TYPE.put("mist ball", "psychic");

        // Bug moves
        MOVE_TO_TYPE.put("bug buzz", "bug");
        MOVE_TO_TYPE.put("x-scissor", "bug");
        MOVE_TO_TYPE.put("megahorn", "bug");
        MOVE_TO_TYPE.put("u-turn", "bug");
        MOVE_TO_TYPE.put("signal beam", "bug");
        MOVE_TO_TYPE.put("pin missile", "bug");
        MOVE_TO_TYPE.put("first impression", "bug");
        MOVE_TO_TYPE.put("leech life", "bug");
        MOVE_TO_TYPE.put("sticky web", "bug");
        MOVE_TO_TYPE.put("string shot", "bug");
        MOVE_TO_TYPE.put("fury cutter", "bug");
        MOVE_TO_TYPE.put("quiver dance", "bug");
        MOVE_TO_TYPE.put("lunge", "bug");

        // Rock moves
        MOVE_TO_TYPE.put("stone edge", "rock");
        MOVE_TO_TYPE.put("rock slide", "rock");
        MOVE_TO_TYPE.put("rock tomb", "rock");
        MOVE_TO_TYPE.put("rock blast", "rock");
        MOVE_TO_TYPE.put("power gem", "rock");
        MOVE_TO_TYPE.put("head smash", "rock");
        MOVE_TO_TYPE.put("stealth rock", "rock");
        MOVE_TO_TYPE.put("sandstorm", "rock");
        MOVE_TO_TYPE.put("rock throw", "rock");
        MOVE_TO_TYPE.put("ancient power", "rock");
        MOVE_TO_TYPE.put("rock polish", "rock");
        MOVE_TO_TYPE.put("smack down", "rock");
        MOVE_TO_TYPE.put("diamond storm", "rock");
        MOVE_TO_TYPE.put("accelerock", "rock");
        
        // Ghost moves
        MOVE_TO_TYPE.put("shadow ball", "ghost");
        MOVE_TO_TYPE.put("shadow claw", "ghost");
        MOVE_TO_TYPE.put("shadow punch", "ghost");
        MOVE_TO_TYPE.put("shadow sneak", "ghost");
        MOVE_TO_TYPE.put("hex", "ghost");
        MOVE_TO_TYPE.put("phantom force", "ghost");
        MOVE_TO_TYPE.put("destiny bond", "ghost");
        MOVE_TO_TYPE.put("curse", "ghost");
        MOVE_TO_TYPE.put("night shade", "ghost");
        MOVE_TO_TYPE.put("confuse ray", "ghost");
        MOVE_TO_TYPE.put("shadow force", "ghost");
        MOVE_TO_TYPE.put("spectral thief", "ghost");
        MOVE_TO_TYPE.put("poltergeist", "ghost");
        
        // Dragon moves
        MOVE_TO_TYPE.put("dragon claw", "dragon");
        MOVE_TO_TYPE.put("dragon pulse", "dragon");
        MOVE_TO_TYPE.put("draco meteor", "dragon");
        MOVE_TO_TYPE.put("outrage", "dragon");
        MOVE_TO_TYPE.put("dragon dance", "dragon");
        MOVE_TO_TYPE.put("dragon tail", "dragon");
        MOVE_TO_TYPE.put("dragon rush", "dragon");
        MOVE_TO_TYPE.put("dragon breath", "dragon");
        MOVE_TO_TYPE.put("dragon rage", "dragon");
        MOVE_TO_TYPE.put("twister", "dragon");
        MOVE_TO_TYPE.put("roar of time", "dragon");
        MOVE_TO_TYPE.put("spacial rend", "dragon");
        MOVE_TO_TYPE.put("core enforcer", "dragon");
        MOVE_TO_TYPE.put("clanging scales", "dragon");
        MOVE_TO_TYPE.put("dragon energy", "dragon");
        
        // Dark moves
        MOVE_TO_TYPE.put("dark pulse", "dark");
        MOVE_TO_TYPE.put("crunch", "dark");
        MOVE_TO_TYPE.put("knock off", "dark");
        MOVE_TO_TYPE.put("sucker punch", "dark");
        MOVE_TO_TYPE.put("night slash", "dark");
        MOVE_TO_TYPE.put("foul play", "dark");
        MOVE_TO_TYPE.put("pursuit", "dark");
        MOVE_TO_TYPE.put("bite", "dark");
        MOVE_TO_TYPE.put("thief", "dark");
        MOVE_TO_TYPE.put("nasty plot", "dark");
        MOVE_TO_TYPE.put("taunt", "dark");
        MOVE_TO_TYPE.put("torment", "dark");
        MOVE_TO_TYPE.put("snarl", "dark");
        MOVE_TO_TYPE.put("throat chop", "dark");
        MOVE_TO_TYPE.put("wicked blow", "dark");
        MOVE_TO_TYPE.put("brutal swing", "dark");
        MOVE_TO_TYPE.put("darkest lariat", "dark");
        MOVE_TO_TYPE.put("hone claws", "dark");
        MOVE_TO_TYPE.put("power trip", "dark");
        MOVE_TO_TYPE.put("lash out", "dark");
        MOVE_TO_TYPE.put("assurance", "dark");
        MOVE_TO_TYPE.put("beat up", "dark");
        MOVE_TO_TYPE.put("feint attack", "dark");
        MOVE_TO_TYPE.put("memento", "dark");
        MOVE_TO_TYPE.put("payback", "dark");
        MOVE_TO_TYPE.put("embargo", "dark");
        MOVE_TO_TYPE.put("snatch", "dark");
        MOVE_TO_TYPE.put("false surrender", "dark");
        MOVE_TO_TYPE.put("jaw lock", "dark");
        MOVE_TO_TYPE.put("obstruct", "dark");
        MOVE_TO_TYPE.put("parting shot", "dark");
        MOVE_TO_TYPE.put("topsy-turvy", "dark");
        MOVE_TO_TYPE.put("hyperspace fury", "dark");
        MOVE_TO_TYPE.put("baddy bad", "dark");
        MOVE_TO_TYPE.put("fiery wrath", "dark");
        MOVE_TO_TYPE.put("kowtow cleave", "dark");
        MOVE_TO_TYPE.put("night daze", "dark");
        
        // Steel moves
        MOVE_TO_TYPE.put("iron head", "steel");
        // From here on, the steel group lists each spaced name with its run-together form directly
        // after it, rather than in the separate block below.
        MOVE_TO_TYPE.put("ironhead", "steel");
        MOVE_TO_TYPE.put("flash cannon", "steel");
        MOVE_TO_TYPE.put("flashcannon", "steel");
        MOVE_TO_TYPE.put("iron tail", "steel");
        MOVE_TO_TYPE.put("irontail", "steel");
        MOVE_TO_TYPE.put("meteor mash", "steel");
        MOVE_TO_TYPE.put("meteormash", "steel");
        MOVE_TO_TYPE.put("steel wing", "steel");
        MOVE_TO_TYPE.put("steelwing", "steel");
        MOVE_TO_TYPE.put("bullet punch", "steel");
        MOVE_TO_TYPE.put("bulletpunch", "steel");
        MOVE_TO_TYPE.put("gyro ball", "steel");
        MOVE_TO_TYPE.put("gyroball", "steel");
        MOVE_TO_TYPE.put("heavy slam", "steel");
        MOVE_TO_TYPE.put("heavyslam", "steel");
        MOVE_TO_TYPE.put("iron defense", "steel");
        MOVE_TO_TYPE.put("irondefense", "steel");
        MOVE_TO_TYPE.put("autotomize", "steel");
        MOVE_TO_TYPE.put("king's shield", "steel");
        MOVE_TO_TYPE.put("kingsshield", "steel");
        MOVE_TO_TYPE.put("smart strike", "steel");
        MOVE_TO_TYPE.put("smartstrike", "steel");
        MOVE_TO_TYPE.put("sunsteel strike", "steel");
        MOVE_TO_TYPE.put("sunsteelstrike", "steel");
        MOVE_TO_TYPE.put("behemoth blade", "steel");
        MOVE_TO_TYPE.put("behemothblade", "steel");
        MOVE_TO_TYPE.put("behemoth bash", "steel");
        MOVE_TO_TYPE.put("behemothbash", "steel");
        MOVE_TO_TYPE.put("metal sound", "steel");
        MOVE_TO_TYPE.put("metalsound", "steel");
        
        // Fairy moves
        MOVE_TO_TYPE.put("moonblast", "fairy");
        MOVE_TO_TYPE.put("dazzling gleam", "fairy");
        MOVE_TO_TYPE.put("play rough", "fairy");
        MOVE_TO_TYPE.put("fairy wind", "fairy");
        MOVE_TO_TYPE.put("draining kiss", "fairy");
        MOVE_TO_TYPE.put("moonlight", "fairy");
        MOVE_TO_TYPE.put("misty terrain", "fairy");
        MOVE_TO_TYPE.put("charm", "fairy");
        MOVE_TO_TYPE.put("sweet kiss", "fairy");
        MOVE_TO_TYPE.put("disarming voice", "fairy");
        MOVE_TO_TYPE.put("geomancy", "fairy");
        MOVE_TO_TYPE.put("fleur cannon", "fairy");
        MOVE_TO_TYPE.put("spirit break", "fairy");
        MOVE_TO_TYPE.put("strange steam", "fairy");
        
        // Normal moves
        MOVE_TO_TYPE.put("tackle", "normal");
        MOVE_TO_TYPE.put("hyper beam", "normal");
        MOVE_TO_TYPE.put("giga impact", "normal");
        MOVE_TO_TYPE.put("body slam", "normal");
        MOVE_TO_TYPE.put("return", "normal");
        MOVE_TO_TYPE.put("facade", "normal");
        MOVE_TO_TYPE.put("extreme speed", "normal");
        MOVE_TO_TYPE.put("quick attack", "normal");
        MOVE_TO_TYPE.put("slash", "normal");
        MOVE_TO_TYPE.put("swift", "normal");
        MOVE_TO_TYPE.put("headbutt", "normal");
        MOVE_TO_TYPE.put("double-edge", "normal");
        MOVE_TO_TYPE.put("protect", "normal");
        MOVE_TO_TYPE.put("substitute", "normal");
        MOVE_TO_TYPE.put("swords dance", "normal");
        MOVE_TO_TYPE.put("work up", "normal");
        MOVE_TO_TYPE.put("growl", "normal");
        MOVE_TO_TYPE.put("leer", "normal");
        MOVE_TO_TYPE.put("screech", "normal");
        MOVE_TO_TYPE.put("roar", "normal");
        MOVE_TO_TYPE.put("recover", "normal");
        MOVE_TO_TYPE.put("soft-boiled", "normal");
        MOVE_TO_TYPE.put("wish", "normal");
        MOVE_TO_TYPE.put("baton pass", "normal");
        MOVE_TO_TYPE.put("rapid spin", "normal");
        MOVE_TO_TYPE.put("explosion", "normal");
        MOVE_TO_TYPE.put("self-destruct", "normal");
        MOVE_TO_TYPE.put("boomburst", "normal");
        MOVE_TO_TYPE.put("crush grip", "normal");
        MOVE_TO_TYPE.put("last resort", "normal");
        MOVE_TO_TYPE.put("fake out", "normal");
        MOVE_TO_TYPE.put("scary face", "normal");
        MOVE_TO_TYPE.put("glare", "normal");
        MOVE_TO_TYPE.put("sweet scent", "normal");
        MOVE_TO_TYPE.put("follow me", "normal");
        MOVE_TO_TYPE.put("helping hand", "normal");
        MOVE_TO_TYPE.put("perish song", "normal");
        MOVE_TO_TYPE.put("encore", "normal");
        MOVE_TO_TYPE.put("disable", "normal");
        MOVE_TO_TYPE.put("pain split", "normal");
        MOVE_TO_TYPE.put("rage", "normal");
        MOVE_TO_TYPE.put("fury attack", "normal");
        MOVE_TO_TYPE.put("double slap", "normal");
        MOVE_TO_TYPE.put("comet punch", "normal");
        MOVE_TO_TYPE.put("mega kick", "normal");
        MOVE_TO_TYPE.put("mega punch", "normal");
        MOVE_TO_TYPE.put("hyper voice", "normal");
        MOVE_TO_TYPE.put("uproar", "normal");
        MOVE_TO_TYPE.put("round", "normal");
        MOVE_TO_TYPE.put("echoed voice", "normal");
        MOVE_TO_TYPE.put("snore", "normal");
        MOVE_TO_TYPE.put("belly drum", "normal");
        MOVE_TO_TYPE.put("stockpile", "normal");
        MOVE_TO_TYPE.put("swallow", "normal");
        MOVE_TO_TYPE.put("spit up", "normal");
        MOVE_TO_TYPE.put("slack off", "normal");
        MOVE_TO_TYPE.put("yawn", "normal");
        MOVE_TO_TYPE.put("morning sun", "normal");
        MOVE_TO_TYPE.put("milk drink", "normal");
        MOVE_TO_TYPE.put("refresh", "normal");
        MOVE_TO_TYPE.put("aromatherapy", "normal");
        MOVE_TO_TYPE.put("heal bell", "normal");
        MOVE_TO_TYPE.put("entrainment", "normal");
        MOVE_TO_TYPE.put("simple beam", "normal");
        MOVE_TO_TYPE.put("copycat", "normal");
        MOVE_TO_TYPE.put("mimic", "normal");
        MOVE_TO_TYPE.put("sketch", "normal");
        MOVE_TO_TYPE.put("metronome", "normal");
        MOVE_TO_TYPE.put("transform", "normal");
        MOVE_TO_TYPE.put("ditto", "normal");
        MOVE_TO_TYPE.put("sleep talk", "normal");
        MOVE_TO_TYPE.put("focus energy", "normal");
        MOVE_TO_TYPE.put("endure", "normal");
        MOVE_TO_TYPE.put("bide", "normal");
        MOVE_TO_TYPE.put("after you", "normal");
        MOVE_TO_TYPE.put("recycle", "normal");
        MOVE_TO_TYPE.put("bestow", "normal");
        MOVE_TO_TYPE.put("natural gift", "normal");
        MOVE_TO_TYPE.put("acupressure", "normal");
        MOVE_TO_TYPE.put("odor sleuth", "normal");
        MOVE_TO_TYPE.put("foresight", "normal");
        MOVE_TO_TYPE.put("mind reader", "normal");
        MOVE_TO_TYPE.put("lock-on", "normal");
        MOVE_TO_TYPE.put("mean look", "normal");
        MOVE_TO_TYPE.put("block", "normal");
        MOVE_TO_TYPE.put("wrap", "normal");
        MOVE_TO_TYPE.put("bind", "normal");
        MOVE_TO_TYPE.put("smokescreen", "normal");
        MOVE_TO_TYPE.put("flash", "normal");
        MOVE_TO_TYPE.put("double team", "normal");
        MOVE_TO_TYPE.put("minimize", "normal");
        MOVE_TO_TYPE.put("defense curl", "normal");
        MOVE_TO_TYPE.put("harden", "normal");
        MOVE_TO_TYPE.put("shell smash", "normal");
        MOVE_TO_TYPE.put("skull bash", "normal");
        MOVE_TO_TYPE.put("thrash", "normal");
        MOVE_TO_TYPE.put("struggle", "normal");
        MOVE_TO_TYPE.put("tri attack", "normal");
        MOVE_TO_TYPE.put("retaliate", "normal");
        MOVE_TO_TYPE.put("chip away", "normal");
        MOVE_TO_TYPE.put("acrobatics", "flying");
        MOVE_TO_TYPE.put("covet", "normal");
        MOVE_TO_TYPE.put("entrainment", "normal");
        MOVE_TO_TYPE.put("weatherball", "normal");
        MOVE_TO_TYPE.put("judgment", "normal");
        MOVE_TO_TYPE.put("techno blast", "normal");
        MOVE_TO_TYPE.put("terrain pulse", "normal");
        MOVE_TO_TYPE.put("multi-attack", "normal");
        MOVE_TO_TYPE.put("double hit", "normal");
        MOVE_TO_TYPE.put("flail", "normal");
        MOVE_TO_TYPE.put("reversal", "fighting");
        MOVE_TO_TYPE.put("frustration", "normal");
        MOVE_TO_TYPE.put("secret power", "normal");
        MOVE_TO_TYPE.put("smelling salts", "normal");
        MOVE_TO_TYPE.put("crush claw", "normal");
        MOVE_TO_TYPE.put("false swipe", "normal");
        MOVE_TO_TYPE.put("giga drain", "grass");
        MOVE_TO_TYPE.put("endeavor", "normal");
        MOVE_TO_TYPE.put("echoed voice", "normal");
        MOVE_TO_TYPE.put("relic song", "normal");
        MOVE_TO_TYPE.put("tidy up", "normal");
        MOVE_TO_TYPE.put("detect", "fighting"); // Protect variant
        MOVE_TO_TYPE.put("counter", "fighting");
        MOVE_TO_TYPE.put("mirror coat", "psychic");
        MOVE_TO_TYPE.put("bide", "normal");
        MOVE_TO_TYPE.put("rage powder", "bug");      // Follow me variant
        MOVE_TO_TYPE.put("after you", "normal");
        MOVE_TO_TYPE.put("quash", "dark");
        MOVE_TO_TYPE.put("ally switch", "psychic");
        MOVE_TO_TYPE.put("recycle", "normal");
        MOVE_TO_TYPE.put("bestow", "normal");
        MOVE_TO_TYPE.put("fling", "dark");           // Physical move
        MOVE_TO_TYPE.put("natural gift", "normal");
        MOVE_TO_TYPE.put("acupressure", "normal");
        MOVE_TO_TYPE.put("odor sleuth", "normal");
        MOVE_TO_TYPE.put("foresight", "normal");
        MOVE_TO_TYPE.put("miracle eye", "psychic");  // Foresight variant
        MOVE_TO_TYPE.put("mind reader", "normal");
        MOVE_TO_TYPE.put("lock-on", "normal");
        MOVE_TO_TYPE.put("mean look", "normal");
        MOVE_TO_TYPE.put("block", "normal");
        MOVE_TO_TYPE.put("spider web", "bug");       // Mean look variant
        MOVE_TO_TYPE.put("wrap", "normal");
        MOVE_TO_TYPE.put("bind", "normal");
        MOVE_TO_TYPE.put("clamp", "water");          // Wrap variant
        MOVE_TO_TYPE.put("fire spin", "fire");       // Bind variant
        MOVE_TO_TYPE.put("whirlpool", "water");      // Bind variant
        MOVE_TO_TYPE.put("sand attack", "ground");   // Smokescreen variant
        MOVE_TO_TYPE.put("smokescreen", "normal");
        MOVE_TO_TYPE.put("flash", "normal");
        MOVE_TO_TYPE.put("kinesis", "psychic");      // Confusion variant
        MOVE_TO_TYPE.put("double team", "normal");
        MOVE_TO_TYPE.put("minimize", "normal");
        MOVE_TO_TYPE.put("defense curl", "normal");
        MOVE_TO_TYPE.put("harden", "normal");
        MOVE_TO_TYPE.put("withdraw", "water");       // Harden variant
        MOVE_TO_TYPE.put("acid armor", "poison");    // Harden variant
        MOVE_TO_TYPE.put("cotton guard", "grass"); // Harden variant
        MOVE_TO_TYPE.put("shell smash", "normal");
        MOVE_TO_TYPE.put("cosmic power", "psychic"); // Harden variant
        MOVE_TO_TYPE.put("skull bash", "normal");
        MOVE_TO_TYPE.put("thrash", "normal");
        MOVE_TO_TYPE.put("petal dance", "grass"); // Thrash variant
        MOVE_TO_TYPE.put("struggle", "normal");
        // Moves without spaces or hyphens
        MOVE_TO_TYPE.put("fireblast", "fire");
        // Run-together keys serve text written without separators, such as "FireBlast" after
        // lowercasing, and cover hyphenated names whose hyphens were dropped, such as "willowisp"
        // or "uturn". resolveMoveType itself only removes spaces.
        MOVE_TO_TYPE.put("firepunch", "fire");
        MOVE_TO_TYPE.put("firefang", "fire");
        MOVE_TO_TYPE.put("heatwave", "fire");
        MOVE_TO_TYPE.put("flareblitz", "fire");
        MOVE_TO_TYPE.put("sacredfire", "fire");
        MOVE_TO_TYPE.put("flamewheel", "fire");
        MOVE_TO_TYPE.put("willowisp", "fire");
        MOVE_TO_TYPE.put("sunnyday", "fire");
        MOVE_TO_TYPE.put("blazekick", "fire");
        MOVE_TO_TYPE.put("firespin", "fire");
        MOVE_TO_TYPE.put("flameburst", "fire");
        MOVE_TO_TYPE.put("lavaplume", "fire");
        MOVE_TO_TYPE.put("magmastorm", "fire");
        MOVE_TO_TYPE.put("flamecharge", "fire");
        MOVE_TO_TYPE.put("mysticalfire", "fire");
        MOVE_TO_TYPE.put("heatcrash", "fire");
        MOVE_TO_TYPE.put("burnup", "fire");
        MOVE_TO_TYPE.put("pyroball", "fire");
        MOVE_TO_TYPE.put("burningjealousy", "fire");
        MOVE_TO_TYPE.put("blastburn", "fire");
        MOVE_TO_TYPE.put("blueflare", "fire");
        MOVE_TO_TYPE.put("fusionflare", "fire");
        MOVE_TO_TYPE.put("vcreate", "fire");
        MOVE_TO_TYPE.put("hydropump", "water");
        MOVE_TO_TYPE.put("watergun", "water");
        MOVE_TO_TYPE.put("aquatail", "water");
        MOVE_TO_TYPE.put("bubblebeam", "water");
        MOVE_TO_TYPE.put("raindance", "water");
        MOVE_TO_TYPE.put("aquajet", "water");
        MOVE_TO_TYPE.put("hydrocannon", "water");
        MOVE_TO_TYPE.put("waterpulse", "water");
        MOVE_TO_TYPE.put("muddywater", "water");
        MOVE_TO_TYPE.put("originpulse", "water");
        MOVE_TO_TYPE.put("solarbeam", "grass");
        MOVE_TO_TYPE.put("leafblade", "grass");
        MOVE_TO_TYPE.put("razorleaf", "grass");
        MOVE_TO_TYPE.put("energyball", "grass");
        MOVE_TO_TYPE.put("gigadrain", "grass");
        MOVE_TO_TYPE.put("megadrain", "grass");
        MOVE_TO_TYPE.put("seedbomb", "grass");
        MOVE_TO_TYPE.put("woodhammer", "grass");
        MOVE_TO_TYPE.put("powerwhip", "grass");
        MOVE_TO_TYPE.put("leafstorm", "grass");
        MOVE_TO_TYPE.put("grassyterrain", "grass");
        MOVE_TO_TYPE.put("sleeppowder", "grass");
        MOVE_TO_TYPE.put("stunspore", "grass");
        MOVE_TO_TYPE.put("cottonspore", "grass");
        MOVE_TO_TYPE.put("cottondown", "grass");
        MOVE_TO_TYPE.put("thunderwave", "electric");
        MOVE_TO_TYPE.put("volttackle", "electric");
        MOVE_TO_TYPE.put("wildcharge", "electric");
        MOVE_TO_TYPE.put("thunderpunch", "electric");
        MOVE_TO_TYPE.put("thunderfang", "electric");
        MOVE_TO_TYPE.put("electricterrain", "electric");
        MOVE_TO_TYPE.put("voltswitch", "electric");
        MOVE_TO_TYPE.put("thundershock", "electric");
        MOVE_TO_TYPE.put("zapcannon", "electric");
        MOVE_TO_TYPE.put("boltstrike", "electric");
        MOVE_TO_TYPE.put("icebeam", "ice");
        MOVE_TO_TYPE.put("icepunch", "ice");
        MOVE_TO_TYPE.put("icefang", "ice");
        MOVE_TO_TYPE.put("auroraveil", "ice");
        MOVE_TO_TYPE.put("iciclecrash", "ice");
        MOVE_TO_TYPE.put("freezedry", "ice");
        MOVE_TO_TYPE.put("iceshard", "ice");
        MOVE_TO_TYPE.put("aurorabeam", "ice");
        MOVE_TO_TYPE.put("closecombat", "fighting");
        MOVE_TO_TYPE.put("dynamicpunch", "fighting");
        MOVE_TO_TYPE.put("focusblast", "fighting");
        MOVE_TO_TYPE.put("aurasphere", "fighting");
        MOVE_TO_TYPE.put("crosschop", "fighting");
        MOVE_TO_TYPE.put("highjumpkick", "fighting");
        MOVE_TO_TYPE.put("brickbreak", "fighting");
        MOVE_TO_TYPE.put("machpunch", "fighting");
        MOVE_TO_TYPE.put("drainpunch", "fighting");
        MOVE_TO_TYPE.put("hammerarm", "fighting");
        MOVE_TO_TYPE.put("seismictoss", "fighting");
        MOVE_TO_TYPE.put("karatechop", "fighting");
        MOVE_TO_TYPE.put("bulkup", "fighting");
        MOVE_TO_TYPE.put("sludgebomb", "poison");
        MOVE_TO_TYPE.put("sludgewave", "poison");
        MOVE_TO_TYPE.put("poisonjab", "poison");
        MOVE_TO_TYPE.put("toxicspikes", "poison");
        MOVE_TO_TYPE.put("poisonfang", "poison");
        MOVE_TO_TYPE.put("gunkshot", "poison");
        MOVE_TO_TYPE.put("crosspoison", "poison");
        MOVE_TO_TYPE.put("acidspray", "poison");
        MOVE_TO_TYPE.put("poisongas", "poison");
        MOVE_TO_TYPE.put("banefulbunker", "poison");
        MOVE_TO_TYPE.put("earthpower", "ground");
        MOVE_TO_TYPE.put("drillrun", "ground");
        MOVE_TO_TYPE.put("sandtomb", "ground");
        MOVE_TO_TYPE.put("highhorsepower", "ground");
        MOVE_TO_TYPE.put("stompingtantrum", "ground");
        MOVE_TO_TYPE.put("precipiceblades", "ground");
        MOVE_TO_TYPE.put("mudshot", "ground");
        MOVE_TO_TYPE.put("mudslap", "ground");
        MOVE_TO_TYPE.put("bonerush", "ground");
        MOVE_TO_TYPE.put("sandattack", "ground");
        MOVE_TO_TYPE.put("aerialace", "flying");
        MOVE_TO_TYPE.put("bravebird", "flying");
        MOVE_TO_TYPE.put("airslash", "flying");
        MOVE_TO_TYPE.put("skyattack", "flying");
        MOVE_TO_TYPE.put("wingattack", "flying");
        MOVE_TO_TYPE.put("drillpeck", "flying");
        MOVE_TO_TYPE.put("zenheadbutt", "psychic");
        MOVE_TO_TYPE.put("futuresight", "psychic");
        MOVE_TO_TYPE.put("calmmind", "psychic");
        MOVE_TO_TYPE.put("dreameater", "psychic");
        MOVE_TO_TYPE.put("trickroom", "psychic");
        MOVE_TO_TYPE.put("psychicterrain", "psychic");
        MOVE_TO_TYPE.put("lightscreen", "psychic");
        MOVE_TO_TYPE.put("expandingforce", "psychic");
        MOVE_TO_TYPE.put("psychocut", "psychic");
        MOVE_TO_TYPE.put("storedpower", "psychic");
        MOVE_TO_TYPE.put("lusterpurge", "psychic");
        MOVE_TO_TYPE.put("mistball", "psychic");
        MOVE_TO_TYPE.put("mirrorcoat", "psychic");
        MOVE_TO_TYPE.put("allyswitch", "psychic");
        MOVE_TO_TYPE.put("miracleeye", "psychic");
        MOVE_TO_TYPE.put("mindreader", "normal");
        MOVE_TO_TYPE.put("cosmicpower", "psychic");
        MOVE_TO_TYPE.put("bugbuzz", "bug");
        MOVE_TO_TYPE.put("xscissor", "bug");
        MOVE_TO_TYPE.put("uturn", "bug");
        MOVE_TO_TYPE.put("signalbeam", "bug");
        MOVE_TO_TYPE.put("pinmissile", "bug");
        MOVE_TO_TYPE.put("firstimpression", "bug");
        MOVE_TO_TYPE.put("leechlife", "bug");
        MOVE_TO_TYPE.put("stickyweb", "bug");
        MOVE_TO_TYPE.put("stringshot", "bug");
        MOVE_TO_TYPE.put("furycutter", "bug");
        MOVE_TO_TYPE.put("quiverdance", "bug");
        MOVE_TO_TYPE.put("ragepowder", "bug");
        MOVE_TO_TYPE.put("spiderweb", "bug");
        MOVE_TO_TYPE.put("stoneedge", "rock");
        MOVE_TO_TYPE.put("rockslide", "rock");
        MOVE_TO_TYPE.put("rocktomb", "rock");
        MOVE_TO_TYPE.put("rockblast", "rock");
        MOVE_TO_TYPE.put("powergem", "rock");
        MOVE_TO_TYPE.put("headsmash", "rock");
        MOVE_TO_TYPE.put("stealthrock", "rock");
        MOVE_TO_TYPE.put("rockthrow", "rock");
        MOVE_TO_TYPE.put("ancientpower", "rock");
        MOVE_TO_TYPE.put("rockpolish", "rock");
        MOVE_TO_TYPE.put("smackdown", "rock");
        MOVE_TO_TYPE.put("diamondstorm", "rock");
        MOVE_TO_TYPE.put("shadowball", "ghost");
        MOVE_TO_TYPE.put("shadowclaw", "ghost");
        MOVE_TO_TYPE.put("shadowpunch", "ghost");
        MOVE_TO_TYPE.put("shadowsneak", "ghost");
        MOVE_TO_TYPE.put("phantomforce", "ghost");
        MOVE_TO_TYPE.put("destinybond", "ghost");
        MOVE_TO_TYPE.put("nightshade", "ghost");
        MOVE_TO_TYPE.put("confuseray", "ghost");
        MOVE_TO_TYPE.put("shadowforce", "ghost");
        MOVE_TO_TYPE.put("spectralthief", "ghost");
        MOVE_TO_TYPE.put("spite", "ghost");
        MOVE_TO_TYPE.put("dragonclaw", "dragon");
        MOVE_TO_TYPE.put("dragonpulse", "dragon");
        MOVE_TO_TYPE.put("dracometeor", "dragon");
        MOVE_TO_TYPE.put("dragondance", "dragon");
        MOVE_TO_TYPE.put("dragontail", "dragon");
        MOVE_TO_TYPE.put("dragonrush", "dragon");
        MOVE_TO_TYPE.put("dragonbreath", "dragon");
        MOVE_TO_TYPE.put("roaroftime", "dragon");
        MOVE_TO_TYPE.put("spacialrend", "dragon");
        MOVE_TO_TYPE.put("coreenforcer", "dragon");
        MOVE_TO_TYPE.put("clangingscales", "dragon");
        MOVE_TO_TYPE.put("dragonenergy", "dragon");
        MOVE_TO_TYPE.put("dragonrage", "dragon");
        MOVE_TO_TYPE.put("darkpulse", "dark");
        MOVE_TO_TYPE.put("knockoff", "dark");
        MOVE_TO_TYPE.put("suckerpunch", "dark");
        MOVE_TO_TYPE.put("nightslash", "dark");
        MOVE_TO_TYPE.put("foulplay", "dark");
        MOVE_TO_TYPE.put("nastyplot", "dark");
        MOVE_TO_TYPE.put("throatchop", "dark");
        MOVE_TO_TYPE.put("wickedblow", "dark");
        MOVE_TO_TYPE.put("brutalswing", "dark");
        MOVE_TO_TYPE.put("darkestlariat", "dark");
        MOVE_TO_TYPE.put("honeclaws", "dark");
        MOVE_TO_TYPE.put("powertrip", "dark");
        MOVE_TO_TYPE.put("lashout", "dark");
        MOVE_TO_TYPE.put("beatup", "dark");
        MOVE_TO_TYPE.put("feintattack", "dark");
        MOVE_TO_TYPE.put("falsesurrender", "dark");
        MOVE_TO_TYPE.put("jawlock", "dark");
        MOVE_TO_TYPE.put("partingshot", "dark");
        MOVE_TO_TYPE.put("topsyturvy", "dark");
        MOVE_TO_TYPE.put("hyperspacefury", "dark");
        MOVE_TO_TYPE.put("baddybad", "dark");
        MOVE_TO_TYPE.put("fierywrath", "dark");
        MOVE_TO_TYPE.put("kowtowcleave", "dark");
        MOVE_TO_TYPE.put("nightdaze", "dark");
        MOVE_TO_TYPE.put("dazzlinggleam", "fairy");
        MOVE_TO_TYPE.put("playrough", "fairy");
        MOVE_TO_TYPE.put("fairywind", "fairy");
        MOVE_TO_TYPE.put("drainingkiss", "fairy");
        MOVE_TO_TYPE.put("mistyterrain", "fairy");
        MOVE_TO_TYPE.put("sweetkiss", "fairy");
        MOVE_TO_TYPE.put("disarmingvoice", "fairy");
        MOVE_TO_TYPE.put("fleurcannon", "fairy");
        MOVE_TO_TYPE.put("spiritbreak", "fairy");
        MOVE_TO_TYPE.put("strangesteam", "fairy");
        // Normal moves without spaces or hyphens
        MOVE_TO_TYPE.put("hyperbeam", "normal");
        MOVE_TO_TYPE.put("gigaimpact", "normal");
        MOVE_TO_TYPE.put("bodyslam", "normal");
        MOVE_TO_TYPE.put("extremespeed", "normal");
        MOVE_TO_TYPE.put("quickattack", "normal");
        MOVE_TO_TYPE.put("doubleedge", "normal");
        MOVE_TO_TYPE.put("swordsdance", "normal");
        MOVE_TO_TYPE.put("workup", "normal");
        MOVE_TO_TYPE.put("softboiled", "normal");
        MOVE_TO_TYPE.put("batonpass", "normal");
        MOVE_TO_TYPE.put("rapidspin", "normal");
        MOVE_TO_TYPE.put("selfdestruct", "normal");
        MOVE_TO_TYPE.put("crushgrip", "normal");
        MOVE_TO_TYPE.put("lastresort", "normal");
        MOVE_TO_TYPE.put("fakeout", "normal");
        MOVE_TO_TYPE.put("scaryface", "normal");
        MOVE_TO_TYPE.put("sweetscent", "normal");
        MOVE_TO_TYPE.put("followme", "normal");
        MOVE_TO_TYPE.put("helpinghand", "normal");
        MOVE_TO_TYPE.put("perishsong", "normal");
        MOVE_TO_TYPE.put("painsplit", "normal");
        MOVE_TO_TYPE.put("furyattack", "normal");
        MOVE_TO_TYPE.put("doubleslap", "normal");
        MOVE_TO_TYPE.put("cometpunch", "normal");
        MOVE_TO_TYPE.put("megakick", "normal");
        MOVE_TO_TYPE.put("megapunch", "normal");
        MOVE_TO_TYPE.put("hypervoice", "normal");
        MOVE_TO_TYPE.put("echoedvoice", "normal");
        MOVE_TO_TYPE.put("bellydrum", "normal");
        MOVE_TO_TYPE.put("spitup", "normal");
        MOVE_TO_TYPE.put("slackoff", "normal");
        MOVE_TO_TYPE.put("morningsun", "normal");
        MOVE_TO_TYPE.put("milkdrink", "normal");
        MOVE_TO_TYPE.put("healbell", "normal");
        MOVE_TO_TYPE.put("simplebeam", "normal");
        MOVE_TO_TYPE.put("sleeptalk", "normal");
        MOVE_TO_TYPE.put("focusenergy", "normal");
        MOVE_TO_TYPE.put("lockon", "normal");
        MOVE_TO_TYPE.put("meanlook", "normal");
        MOVE_TO_TYPE.put("doubleteam", "normal");
        MOVE_TO_TYPE.put("defensecurl", "normal");
        MOVE_TO_TYPE.put("acidarmor", "poison");
        MOVE_TO_TYPE.put("cottonguard", "grass");
        MOVE_TO_TYPE.put("shellsmash", "normal");
        MOVE_TO_TYPE.put("skullbash", "normal");
        MOVE_TO_TYPE.put("petaldance", "grass");
        MOVE_TO_TYPE.put("triattack", "normal");
        MOVE_TO_TYPE.put("chipaway", "normal");
        MOVE_TO_TYPE.put("weatherball", "normal");
        MOVE_TO_TYPE.put("technoblast", "normal");
        MOVE_TO_TYPE.put("terrainpulse", "normal");
        MOVE_TO_TYPE.put("multiattack", "normal");
        MOVE_TO_TYPE.put("doublehit", "normal");
        MOVE_TO_TYPE.put("secretpower", "normal");
        MOVE_TO_TYPE.put("smellingsalts", "normal");
        MOVE_TO_TYPE.put("crushclaw", "normal");
        MOVE_TO_TYPE.put("falseswipe", "normal");
        MOVE_TO_TYPE.put("relicsong", "normal");
        MOVE_TO_TYPE.put("tidyup", "normal");
    }

    /**
     * Sets the player name to highlight in green.
     */
    public static void setPlayerName(String name) {
        // Stored untrimmed, exactly as given; null disables all player highlighting.
        playerName = name;
    }
    
    /**
     * Sets the opponent trainer name to highlight in red.
     */
    public static void setOpponentName(String name) {
        // Stored as given. An empty name is ignored by colorizePokemonNames and by
        // matchesOpponentTrainerName.
        opponentName = name;
    }
    
    /**
     * Registers an opponent Pokemon name to be highlighted in red (when opponent switches).
     */
    public static void registerOpponentPokemon(String pokemonName) {
        // Blank names are ignored. For "Type: Null", this adds "type: null" and "typenull", then
        // builds the species id candidate "typenull". If the client has a translation for that
        // species key, the localized name is added as well.
        if (pokemonName == null || pokemonName.isBlank()) return;
        registerOpponentNameVariant(pokemonName);

        // The id candidate keeps only a-z, 0-9 and underscore. A name written entirely in another
        // script leaves it blank, and the method stops after adding the display-name variants.
        String idCandidate = pokemonName.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        if (idCandidate.isBlank()) return;
        registerLocalizedOpponentSpecies(idCandidate);
        // An underscored id such as "tapu_koko" is also tried without underscores, as "tapukoko",
        // so either form of the translation key can supply a localized name.
        if (idCandidate.contains("_")) {
            registerLocalizedOpponentSpecies(idCandidate.replace("_", ""));
        }
    }

    /**
     * Adds one name in the two forms that the searches compare against. Null and blank input add
     * nothing.
     */
    private static void registerOpponentNameVariant(String value) {
        if (value == null) {
            return;
        }

        // Lowercased with the ROOT locale so stored entries compare equal to the lowercase
        // searches in colorizePokemonNames and in the candidate checks.
        String lowered = value.trim().toLowerCase(Locale.ROOT);
        if (lowered.isBlank()) {
            return;
        }

        opponentPokemonNames.add(lowered);

        // The compact form keeps Unicode letters and digits, unlike normalizeMoveId, so accented
        // letters survive. For example, "type: null" becomes "typenull".
        String compact = lowered.replaceAll("[^\\p{L}\\p{N}]", "");
        if (!compact.isBlank()) {
            opponentPokemonNames.add(compact);
        }
    }

    private static void registerLocalizedOpponentSpecies(String speciesId) {
        if (speciesId == null || speciesId.isBlank()) {
            return;
        }

        // Minecraft's translatable text renders as the key itself when no translation exists. An
        // unchanged key therefore means the species is unknown, and nothing is added.
        String translationKey = "cobblemon.species." + speciesId + ".name";
        String localized = Component.translatable(translationKey).getString();
        if (localized == null || localized.isBlank() || localized.equals(translationKey)) {
            return;
        }

        registerOpponentNameVariant(localized);
    }
    
    /**
     * Clears the list of opponent Pokemon (call when battle starts).
     */
    public static void clearOpponentPokemon() {
        // Clears only the opponent Pokemon names; every other piece of state stays as it is.
        opponentPokemonNames.clear();
    }
    
    /**
     * Registers weather metadata from server.
     */
    public static void registerWeatherMetadata(String weatherId) {
        if (weatherId != null) {
            // Lowercased with the default locale rather than ROOT; getWeatherColor lowercases the
            // id again before matching it.
            activeWeatherType = weatherId.toLowerCase();
            CobblemonBattleInfoClient.debug("[BattleMessageColorizer] Registered weather: '{}'", weatherId);
        }
    }

    /**
     * Registers ability metadata when we detect an ability in battle.
     */
    public static void registerAbilityMetadata(String localizedAbilityName, String abilityId) {
        if (localizedAbilityName != null && abilityId != null) {
            // The key is lowercased but not trimmed, so spaces around the name become part of the
            // key. The "ability:" prefix is what the activation scan in colorizeLineByParts looks
            // for.
            textToEffectType.put(localizedAbilityName.toLowerCase(), "ability:" + abilityId.toLowerCase());
            CobblemonBattleInfoClient.debug("[BattleMessageColorizer] Registered ability: '{}' -> '{}'", localizedAbilityName, abilityId);
        }
    }
    
    public static void registerPlayerSwitchAction() {
        // Intentionally a no-op
    }
    
    /**
     * Registers status effect metadata.
     */
    public static void registerStatusEffectMetadata(String localizedText, String statusType) {
        if (localizedText != null && statusType != null) {
            // The key is the whole message text, lowercased and untrimmed. Only an exact
            // whole-line match in getColorForText or colorizeLineByParts uses it, and the status
            // part after the prefix picks the color there.
            textToEffectType.put(localizedText.toLowerCase(), "status:" + statusType.toLowerCase());
            CobblemonBattleInfoClient.debug("[BattleMessageColorizer] Registered status effect: '{}' -> '{}'", localizedText, statusType);
        }
    }
    
    /**
     * Registers effectiveness metadata (super effective, not very effective, etc.).
     */
    public static void registerEffectivenessMetadata(String localizedText, String effectivenessType) {
        if (localizedText != null && effectivenessType != null) {
            // Follows the same whole-line key rule. The effectiveness value must be one the
            // readers switch on, such as "super", "supereffective", "resisted", "notveryeffective"
            // or "immune", to have any effect.
            textToEffectType.put(localizedText.toLowerCase(), "effectiveness:" + effectivenessType.toLowerCase());
            CobblemonBattleInfoClient.debug("[BattleMessageColorizer] Registered effectiveness: '{}' -> '{}'", localizedText, effectivenessType);
        }
    }

    public static void registerMissMetadata(String localizedText) {
        if (localizedText == null) {
            return;
        }
        // Whole-line key tagged "miss"; both readers color an exact match with COLOR_MISS.
        textToEffectType.put(localizedText.toLowerCase(), "miss");
        CobblemonBattleInfoClient.debug("[BattleMessageColorizer] Registered miss message: '{}'", localizedText);
    }

    public static void registerCriticalHitMetadata(String localizedText) {
        if (localizedText == null) {
            return;
        }
        // Whole-line key tagged "critical", colored COLOR_CRITICAL on an exact match. None of the
        // tag registrations in this group run the 30-minute sweep.
        textToEffectType.put(localizedText.toLowerCase(), "critical");
        CobblemonBattleInfoClient.debug("[BattleMessageColorizer] Registered critical hit: '{}'", localizedText);
    }
    
    /**
     * Gets a recommended color for a line of text based on its content.
     * Returns null if no special color is needed.
     */
    public static Integer getColorForText(String text) {
        // Picks one color for a whole line, or returns null. Registered whole-line tags come
        // first, then an English keyword chain where the first matching branch decides, then a
        // short carry-over of the previous color. Example: "Krookodile's Defense fell!" has no tag
        // and no earlier keyword match, so it reaches the "fell" branch and returns
        // COLOR_STAT_DOWN.
        if (text == null || text.isEmpty()) return null;
        
        // Lowercased with the default locale, the same call the tag registration methods use for
        // their keys, so exact matches line up.
        String lower = text.toLowerCase();
        Integer color = null;
        
        // First check registered metadata for effects
        String effectType = textToEffectType.get(lower);
        // Only a whole-line exact match reaches this block. A tag with no case below leaves color
        // null, and the keyword chain still runs.
        if (effectType != null) {
            if (effectType.startsWith("status:")) {
                // substring(7) drops the "status:" prefix; an unlisted status value leaves color
                // null.
                String status = effectType.substring(7);
                switch (status) {
                    case "brn":
                    case "burn":
                        color = COLOR_BURN; // Orange for burn
                        break;
                    case "psn":
                    case "tox":
                    case "poison":
                    case "badly poisoned":
                        color = COLOR_POISON; // Purple for poison
                        break;
                    case "par":
                    case "paralysis":
                        color = COLOR_PARALYSIS; // Yellow for paralysis
                        break;
                    case "slp":
                    case "sleep":
                        color = COLOR_SLEEP; // Purple for sleep
                        break;
                    case "frz":
                    case "freeze":
                        color = COLOR_FREEZE; // Light blue for freeze
                        break;
                    case "confusion":
                        color = COLOR_CONFUSION; // Pink for confusion
                        break;
                }
            } else if (effectType.startsWith("effectiveness:")) {
                // substring(14) drops the "effectiveness:" prefix; "immune" shares the gray used
                // for not very effective.
                String eff = effectType.substring(14);
                switch (eff) {
                    case "super":
                    case "supereffective":
                        color = COLOR_SUPER_EFFECTIVE; // Green
                        break;
                    case "resisted":
                    case "notveryeffective":
                        color = COLOR_NOT_EFFECTIVE; // Gray
                        break;
                    case "immune":
                        color = COLOR_NOT_EFFECTIVE; // Gray
                        break;
                }
            } else if ("miss".equals(effectType)) {
                color = COLOR_MISS; // Red
            } else if ("critical".equals(effectType)) {
                color = COLOR_CRITICAL; // Gold
            }
        }
        
        // Tag colors return here without touching lastColor or lastColorTime, so they neither
        // start nor extend a carry-over window.
        if (color != null) {
            return color;
        }
        
        // Check for effectiveness keywords in English
        if (lower.contains("super effective")) {
            // The order of this chain sets the precedence. Effectiveness, critical and miss come
            // before stat changes, status, weather and move usage, so a line containing both
            // "critical hit" and "used " gets the critical color.
            color = COLOR_SUPER_EFFECTIVE; // Green
        } else if (lower.contains("not very effective")) {
            color = COLOR_NOT_EFFECTIVE; // Gray
        } else if (lower.contains("critical hit")) {
            color = COLOR_CRITICAL; // Gold/Orange
        } else if (lower.contains("missed") || lower.contains("but it failed")) {
            color = COLOR_MISS; // Red
        } else if (lower.contains("rose") || lower.contains("boosted") || lower.contains("raised")) {
            // Stat changes in English
            color = COLOR_STAT_UP; // Green
        } else if (lower.contains("fell") || lower.contains("lowered") || lower.contains("dropped") || lower.contains("harshly")) {
            // Stat-down words are tested only after every stat-up word has failed to match.
            color = COLOR_STAT_DOWN; // Red
        } else if (lower.contains("poisoned") || lower.contains("badly poisoned")) {
            // Status conditions
            color = COLOR_POISON; // Purple
        } else if (lower.contains("burned") || lower.contains("burn")) {
            color = COLOR_BURN; // Orange/Burn color
        } else if (lower.contains("paralyzed") || lower.contains("paralysis")) {
            color = COLOR_PARALYSIS; // Yellow
        } else if (lower.contains("fell asleep") || lower.contains("woke up")) {
            color = COLOR_SLEEP; // Purple
        } else if (lower.contains("frozen") || lower.contains("thawed")) {
            color = COLOR_FREEZE; // Light blue
        } else if (lower.contains("confused") || lower.contains("confusion")) {
            color = COLOR_CONFUSION; // Pink
        } else if (lower.contains("sandstorm") || lower.contains("sand stream")) {
            // Weather conditions - English
            color = COLOR_SANDSTORM; // Sandy/tan color
        } else if ((lower.matches(".*\\brain\\b.*") || lower.contains("downpour") || lower.contains("drizzle"))
            && !lower.contains("ingrain") && !lower.contains("terrain")) {
            // Word boundaries avoid matching "ingrain", "terrain", etc.
            color = COLOR_RAIN; // Rain blue
        } else if (lower.contains("sunlight") || lower.contains("sunny") || lower.contains("harsh sunlight") || lower.contains("drought")) {
            color = COLOR_SUN; // Sunny yellow
        } else if (lower.contains("hail")) {
            color = COLOR_HAIL; // Light blue
        } else if ((lower.contains("snow") || lower.contains("snowing") || lower.contains("falling down")) && !lower.contains("abomasnow")) {
            color = COLOR_SNOW; // Light cyan (snow color)
        } else if (lower.contains("warning activated") || lower.contains("started to snow")) {
            color = COLOR_SNOW; // Light cyan (snow color) for activation messages
        } else if (lower.contains("aurora veil") || lower.contains("reflect") || lower.contains("light screen")) {
            color = TYPE_COLORS.get("ice"); // Blue for walls
        } else if (lower.contains("made your team stronger") || lower.contains("physical and special")) {
            // Made your team stronger - Reflect and Light Screen together
            color = TYPE_COLORS.get("ice"); // Ice type color for dual walls
        } else if (lower.contains("used ")) {
            // Try to extract move type - pass original text, not lowercased
            color = getMoveColorFromText(text);
            // When the move name resolves to no known type, the line is colored by side instead:
            // green when it contains the exact player name, red otherwise. Example: "Swanna used
            // Surf!" resolves "Surf" to water and returns 0x3399FF.
            if (color == null) {
                // Default for moves used
                if (playerName != null && text.contains(playerName)) {
                    color = COLOR_PLAYER; // Green for player moves
                } else {
                    color = COLOR_OPPONENT; // Red for opponent moves
                }
            }
        } else if (!lower.contains("was hurt by") && !lower.contains("took damage") && !lower.contains("lost")) {
            // Reached only by lines without "was hurt by", "took damage" or "lost". These get red
            // from an opponent prefix such as "wild " or "the foe", green from the player name,
            // and otherwise stay null.
            if (lower.startsWith("wild ") || lower.startsWith("foe ") || lower.startsWith("opposing ")
                    || lower.startsWith("bouffalant") || lower.startsWith("the wild") || lower.startsWith("the foe")) {
                // Opponent indicators
                color = COLOR_OPPONENT; // Red
            } else if (playerName != null && text.startsWith(playerName)) {
                color = COLOR_PLAYER; // Green
            } else if (playerName != null && text.contains(playerName)) {
                color = COLOR_PLAYER; // Green
            }
        } else if (playerName != null && text.contains(playerName)) {
            color = COLOR_PLAYER; // Green
        } else if (lower.startsWith("bouffalant") || lower.startsWith("wild") || lower.startsWith("foe") || lower.startsWith("opposing")) {
            color = COLOR_OPPONENT; // Red
        }
        
        // Apply the determined color and update last color
        if (color != null) {
            // Any color found by the keyword chain, move lookup or side checks starts or refreshes
            // the carry-over window.
            lastColor = color;
            lastColorTime = System.currentTimeMillis();
            return color;
        }
        
        // If we didn't find a color for new content,
        // continue with the last color if it hasn't been too long
        long now = System.currentTimeMillis();
        // A line that matched nothing reuses lastColor if it arrives within 100 ms and is under 40
        // characters, unless it looks like a new sentence. A new sentence means a line over 30
        // characters starting with "it ", "the ", "wild " or "foe ". Example: 40 ms after a red
        // line, " Swanna!" (8 characters) returns red and restarts the window.
        if (lastColor != null && (now - lastColorTime) < COLOR_TIMEOUT_MS) {
            // Don't continue color if the text starts a new sentence (common patterns)
            // that would indicate it's likely neutral text
            boolean isNewSentence = text.length() > 30 && 
                (lower.startsWith("it ") || 
                 lower.startsWith("the ") || 
                 lower.startsWith("wild ") ||
                 lower.startsWith("foe "));
            
            if (!isNewSentence && text.length() < 40) {
                // Continue with the last color
                lastColorTime = now;
                return lastColor;
            }
        }
        
        // If we waited too long, reset the last color
        if ((now - lastColorTime) >= COLOR_TIMEOUT_MS) {
            lastColor = null;
        }
        
        return null;
    }
    
    /**
     * Attempts to extract the move type from a move usage message.
     */
    private static Integer getMoveColorFromText(String text) {
        // Takes the first keyword in list order, not the earliest one in the text, so "used " wins
        // whenever it is present. The move text starts right after the keyword.
        String lower = text.toLowerCase();
        
        // Find "used " or its equivalent in other languages
        String[] usedKeywords = {"used ", "usado ", "usou ", "utilis\u00e9 ", "utilise ", "setzt ", "usa ", "ha usado "};
        
        int usedIndex = -1;
        int keywordLength = 0;
        for (String keyword : usedKeywords) {
            int idx = lower.indexOf(keyword);
            if (idx != -1) {
                usedIndex = idx;
                keywordLength = keyword.length();
                break;
            }
        }
        
        if (usedIndex == -1) {
            return null;
        }
        
        // Move name is after "used "
        int moveStart = usedIndex + keywordLength;
        
        // Get move name until "!" or " on " or " en " or " sur " or end
        // BUT keep original case for lookup
        int moveEnd = text.indexOf("!", moveStart);
        // The move ends at the first "!" after the keyword. " on ", " en " and " sur " are tried
        // only when no "!" follows, and the end of the line is the last resort.
        if (moveEnd == -1) moveEnd = text.indexOf(" on ", moveStart);
        if (moveEnd == -1) moveEnd = text.indexOf(" en ", moveStart);
        if (moveEnd == -1) moveEnd = text.indexOf(" sur ", moveStart);
        if (moveEnd == -1) moveEnd = text.length();
        
        // Extract and trim - use original case
        String moveName = text.substring(moveStart, moveEnd).trim();
        // Lowercased with ROOT to match the stored keys; resolveMoveType trims the name again.
        String moveNameLower = moveName.toLowerCase(Locale.ROOT);
        
        CobblemonBattleInfoClient.debug("[Colorizer] getMoveColorFromText: extracted move name '{}' from text", moveNameLower);
        
        // Try to find type using existing resolution method
        String moveType = resolveMoveType(moveNameLower);
        
        // If found, return the corresponding color
        if (moveType != null && TYPE_COLORS.containsKey(moveType)) {
            // Only types present in TYPE_COLORS yield a color. Any other resolved type returns
            // null, the same as an unknown move.
            return TYPE_COLORS.get(moveType);
        }
        
        return null;
    }
    
    /**
     * Gets the type color for a specific move by its name.
     * Looks the move up in registered metadata first, then in MOVE_TO_TYPE.
     */
    public static Integer getMoveTypeColor(String moveName) {
        // Public lookup of a move's color by display name, going through resolveMoveType and then
        // TYPE_COLORS. Blank or unknown names return null.
        String type = resolveMoveType(moveName);
        if (type != null) {
            return TYPE_COLORS.get(type);
        }
        return null;
    }

    private static String resolveMoveType(String moveName) {
        // Null or blank names return null here, so an empty string cannot match any key.
        String normalizedMoveName = normalizeMoveLookupKey(moveName);
        if (normalizedMoveName == null) {
            return null;
        }

        // First check registered metadata (most reliable)
        String moveType = textToMoveType.get(normalizedMoveName);

        // Fall back to the static mapping table
        if (moveType == null) {
            // Reached only when no registered metadata exists under the exact lowercased name.
            moveType = MOVE_TO_TYPE.get(normalizedMoveName);
        }

        // Also check without spaces/spaced variations as fallback
        if (moveType == null) {
            // Retries without spaces, e.g. "fire  blast" with a double space becomes "fireblast"
            // and hits the compact key. Names without spaces skip this retry.
            String noSpaces = normalizedMoveName.replace(" ", "");
            if (!noSpaces.equals(normalizedMoveName)) {
                moveType = textToMoveType.get(noSpaces);
                if (moveType == null) {
                    moveType = MOVE_TO_TYPE.get(noSpaces);
                }
            }
        }

        return moveType;
    }

    private static String resolveMoveTypeByPrefix(String partialMoveName) {
        // Resolves truncated move names such as "Muddy Wa" to the first key that starts with the
        // text, here "muddy water", which is water. A trailing hyphen is dropped first, so "Muddy
        // Wa-" searches for "muddy wa". Text that is only "-" returns null.
        String normalizedPrefix = normalizeMoveLookupKey(partialMoveName);
        if (normalizedPrefix == null) {
            return null;
        }

        if (normalizedPrefix.endsWith("-")) {
            normalizedPrefix = normalizedPrefix.substring(0, normalizedPrefix.length() - 1);
        }
        if (normalizedPrefix.isEmpty()) {
            return null;
        }

        // Registered metadata is searched before the built-in table, and both are searched again
        // with spaces removed, matching the order of resolveMoveType.
        String moveType = findMoveTypeByPrefix(textToMoveType, normalizedPrefix);
        if (moveType == null) {
            moveType = findMoveTypeByPrefix(MOVE_TO_TYPE, normalizedPrefix);
        }

        if (moveType == null) {
            String noSpacesPrefix = normalizedPrefix.replace(" ", "");
            if (!noSpacesPrefix.equals(normalizedPrefix)) {
                moveType = findMoveTypeByPrefix(textToMoveType, noSpacesPrefix);
                if (moveType == null) {
                    moveType = findMoveTypeByPrefix(MOVE_TO_TYPE, noSpacesPrefix);
                }
            }
        }

        return moveType;
    }

    private static String findMoveTypeByPrefix(Map<String, String> moveTypes, String prefix) {
        // Linear scan that returns the first key starting with the prefix, in the map's iteration
        // order, which HashMap does not specify. A short prefix that fits moves of different
        // types, such as "s", can return any of them.
        for (Map.Entry<String, String> entry : moveTypes.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Normalization used by the type lookups: trim, then ROOT lowercase, with an empty result
     * turned into null.
     */
    private static String normalizeMoveLookupKey(String moveName) {
        if (moveName == null) {
            return null;
        }

        String normalizedMoveName = moveName.trim().toLowerCase(Locale.ROOT);
        return normalizedMoveName.isEmpty() ? null : normalizedMoveName;
    }

    /**
     * Same rule as normalizeMoveLookupKey, applied to whole-line keys and to move id lookups.
     */
    private static String normalizeTextLookupKey(String text) {
        if (text == null) {
            return null;
        }

        String normalizedText = text.trim().toLowerCase(Locale.ROOT);
        return normalizedText.isEmpty() ? null : normalizedText;
    }
    
    /**
     * Colorizes a line by analyzing its content and returning colored parts.
     * Returns a Component that is already formatted (e.g., return Component.literal(text) for default).
     */
    public static Component colorizeLineByParts(String text) {
        // Main renderer for one line. It returns null for Pokemon form lines that start with "* "
        // and contain " form", so callers must accept null. Rules run in order, and the first one
        // that applies returns the result.
        if (text == null || text.isEmpty()) {
            return Component.literal(text);
        }
        
        // With battle log coloring disabled, only move references and damage suffixes are styled.
        // Form lines still return null on this path.
        if (!BattleExtrasConfig.isBattleLogColoringEnabled()) {
            if (text.startsWith("* ") && text.toLowerCase().contains(" form")) {
                return null;
            }
            return enhanceLineWithoutBattleLogColoring(text);
        }
        
        // Don't colorize Pokemon forms
        if (text.startsWith("* ") && text.toLowerCase().contains(" form")) {
            return null;
        }
        // The override is checked before every other rule, so a registered line always renders its
        // move highlight even if it also matches keywords further down.
        MoveLineOverride moveLineOverride = textToMoveLineOverride.get(normalizeTextLookupKey(text));
        if (moveLineOverride != null) {
            return colorizeTextWithMove(
                    text,
                    moveLineOverride.moveName,
                    moveLineOverride.moveType,
                    moveLineOverride.moveId
            );
        }
        
        String lower = text.toLowerCase();
        MutableComponent result = Component.empty();
        
        // Condition 1: "It is now turn"
        if (lower.startsWith("it is now turn")) {
            // Turn markers are colored cyan, 0x55FFFF, as a whole.
            return Component.literal(text).withStyle(Style.EMPTY.withColor(0x55FFFF));
        }
        
        // Condition 2: "Go! [Pokemon]" / "\u00a1Adelante, [Pokemon]!" / "Vai [Pokemon]!" / etc.
        if (lower.startsWith("go! ")) {
            // The green prefix covers "Go! " including its space, and the Pokemon name after it is
            // appended plain.
            result.append(Component.literal("Go! ").withStyle(Style.EMPTY.withColor(0x55FF55)));
            String pokemonPart = text.substring(4);
            result.append(Component.literal(pokemonPart));
            return result;
        }
        if (lower.startsWith("\u00a1adelante,") || lower.startsWith("adelante,")) {
            // Spanish: "\u00a1Adelante, [Pokemon]!" or "Adelante, [Pokemon]!"
            int commaIdx = text.indexOf(',');
            // Only the text up to and including the comma is green. The name is trimmed and a
            // single space is added back, so "¡Adelante,   Swanna!" renders as "¡Adelante,
            // Swanna!".
            if (commaIdx > 0) {
                String actionPart = text.substring(0, commaIdx + 1); // Up to comma
                String pokemonPart = text.substring(commaIdx + 1).trim(); // Rest with space trimmed
                result.append(Component.literal(actionPart).withStyle(Style.EMPTY.withColor(0x55FF55)));
                result.append(Component.literal(" " + pokemonPart)); // Add space and Pokemon
                return result;
            }
        }
        // The "vai ", "allez " and "los " branches color the first 4, 6 or 4 characters, which is
        // the word plus its space. Any line whose lowercase form starts with one of these words
        // takes its branch.
        if (lower.startsWith("vai ")) {
            // Portuguese: "Vai [Pokemon]!"
            result.append(Component.literal(text.substring(0, 4)).withStyle(Style.EMPTY.withColor(0x55FF55)));
            String pokemonPart = text.substring(4);
            result.append(Component.literal(pokemonPart));
            return result;
        }
        if (lower.startsWith("allez ")) {
            result.append(Component.literal(text.substring(0, 6)).withStyle(Style.EMPTY.withColor(0x55FF55)));
            String pokemonPart = text.substring(6);
            result.append(Component.literal(pokemonPart));
            return result;
        }
        if (lower.startsWith("los ")) {
            result.append(Component.literal(text.substring(0, 4)).withStyle(Style.EMPTY.withColor(0x55FF55)));
            String pokemonPart = text.substring(4);
            result.append(Component.literal(pokemonPart));
            return result;
        }
        // "vai! " is not caught by the "vai " test because its fourth character is "!", and "go "
        // without "!" is not caught by "go! ". The green prefix here is 5 or 3 characters long.
        if (lower.startsWith("vai! ") || lower.startsWith("go ")) {
            // "Vai! ..." and "Go ..." lines only get their prefix highlighted
            int endIdx = lower.startsWith("vai! ") ? 5 : 3;
            result.append(Component.literal(text.substring(0, endIdx)).withStyle(Style.EMPTY.withColor(0x55FF55)));
            String pokemonPart = text.substring(endIdx);
            result.append(Component.literal(pokemonPart));
            return result;
        }

        // Check if this text has registered metadata (abilities, status effects, effectiveness)
        String effectType = textToEffectType.get(lower);
        // Whole-line tags are checked after the send-out prefixes. A tag with no branch here, such
        // as "effectiveness:immune" or an "ability:" tag, falls through to the keyword checks.
        if (effectType != null) {
            // Handle different effect types
            if (effectType.startsWith("effectiveness:")) {
                String eff = effectType.substring(14);
                switch (eff) {
                    case "super":
                    case "supereffective":
                        // Green for super effective
                        return Component.literal(text).withStyle(Style.EMPTY.withColor(COLOR_SUPER_EFFECTIVE));
                    case "resisted":
                    case "notveryeffective":
                        // Gray for not very effective
                        return Component.literal(text).withStyle(Style.EMPTY.withColor(COLOR_NOT_EFFECTIVE));
                }
            } else if ("miss".equals(effectType)) {
                return Component.literal(text).withStyle(Style.EMPTY.withColor(COLOR_MISS));
            } else if ("critical".equals(effectType)) {
                return Component.literal(text).withStyle(Style.EMPTY.withColor(COLOR_CRITICAL));
            } else if (effectType.startsWith("status:")) {
                String status = effectType.substring(7);
                Integer statusColor = null;
                switch (status) {
                    case "brn":
                    case "burn":
                        statusColor = COLOR_BURN; // Orange for burn
                        break;
                    case "psn":
                    case "tox":
                    case "poison":
                    case "badly poisoned":
                        statusColor = COLOR_POISON; // Purple for poison
                        break;
                    case "par":
                    case "paralysis":
                        statusColor = COLOR_PARALYSIS; // Yellow for paralysis
                        break;
                    case "slp":
                    case "sleep":
                        statusColor = COLOR_SLEEP; // Purple for sleep
                        break;
                    case "frz":
                    case "freeze":
                        statusColor = COLOR_FREEZE; // Light blue for freeze
                        break;
                    case "confusion":
                        statusColor = COLOR_CONFUSION; // Pink for confusion
                        break;
                }
                // An unlisted status value falls through to the phrase lists below.
                if (statusColor != null) {
                    return Component.literal(text).withStyle(Style.EMPTY.withColor(statusColor));
                }
            }
        }
        
        // Check for effectiveness messages (Super Effective, Super Eficaz, etc.)
        if (lower.contains("super effective") || 
            lower.contains("extremely effective") ||
            lower.contains("supereficaz") ||
            lower.contains("extremadamente eficaz") ||
            lower.contains("supereficiente") ||
            lower.contains("extremamente eficaz") ||
            lower.contains("tr\u00e8s efficace") ||
            lower.contains("extr\u00eamement efficace") ||
            lower.contains("sehr effektiv") ||
            lower.contains("superefficace") ||
            lower.contains("\u3053\u3046\u304b\u306f\u3070\u3064\u3050\u3093\u3060")) {
            // Super-effective phrases in several languages are tested before the
            // not-very-effective list, and a match colors the whole line green without any
            // registration.
            return Component.literal(text).withStyle(Style.EMPTY.withColor(COLOR_SUPER_EFFECTIVE));
        }
        
        // This list includes broad phrases such as "ineficaz" and "not effective"; any line
        // containing one of them is colored gray as a whole.
        if (lower.contains("not very effective") ||
            lower.contains("not effective") ||
            lower.contains("mostly ineffective") ||
            lower.contains("barely effective") ||
            lower.contains("no muy eficaz") ||
            lower.contains("ineficaz") ||
            lower.contains("extremadamente ineficaz") ||
            lower.contains("n\u00e3o muito eficaz") ||
            lower.contains("pouco eficaz") ||
            lower.contains("ineficiente") ||
            lower.contains("pas tr\u00e8s efficace") ||
            lower.contains("peu efficace") ||
            lower.contains("nicht sehr effektiv") ||
            lower.contains("wenig effektiv") ||
            lower.contains("non molto efficace") ||
            lower.contains("poco efficace") ||
            lower.contains("\u3053\u3046\u304b\u306f\u3044\u307e\u3072\u3068\u3064")) {
            return Component.literal(text).withStyle(Style.EMPTY.withColor(COLOR_NOT_EFFECTIVE));
        }
        
        // Check for critical hit
        if (lower.contains("critical hit") ||
            lower.contains("golpe cr\u00edtico") ||
            lower.contains("golpe critico") ||
            lower.contains("coup critique") ||
            lower.contains("volltreffer") ||
            lower.contains("brutto colpo") ||
            lower.contains("\u304d\u3085\u3046\u3057\u3087")) {
            // Critical-hit phrases color the whole line gold.
            return Component.literal(text).withStyle(Style.EMPTY.withColor(COLOR_CRITICAL));
        }
        
        // Check for miss
        if (lower.contains("missed") || 
            lower.contains("but it failed") ||
            lower.contains("fall\u00f3") ||
            lower.contains("ha fallado") ||
            lower.contains("errou") ||
            lower.contains("fracassou") ||
            lower.contains("rat\u00e9") ||
            lower.contains("a \u00e9chou\u00e9") ||
            lower.contains("verfehlt") ||
            lower.contains("fehlgeschlagen") ||
            lower.contains("fallito") ||
            lower.contains("mancato") ||
            lower.contains("\u306f\u305a\u308c\u305f")) {
            // Miss and failure phrases color the whole line red.
            return Component.literal(text).withStyle(Style.EMPTY.withColor(COLOR_MISS));
        }

        if (lower.contains("sandstorm") || lower.contains("sand stream")) {
            // Only the words "sandstorm" and "Sand Stream" are highlighted; the rest of the line
            // keeps name coloring through colorizeWithHighlight.
            return colorizeWithHighlight(text, new String[]{"sandstorm", "Sand Stream"}, COLOR_SANDSTORM);
        }

        // Uses the registered weather rather than words in the line. Example: with "raindance"
        // registered, any line containing "started" is colored 0x6890F0 as a whole. An unknown id
        // maps to white, and this branch then passes.
        if (activeWeatherType != null && (lower.contains("empezado") || lower.contains("started") || lower.contains("comenzado") || lower.contains("commenc\u00e9"))) {
            // "Rain has started" / "Rain empezado" / etc - colorize based on weather type
            int weatherColor = getWeatherColor(activeWeatherType);
            if (weatherColor != 0xFFFFFF) {
                return Component.literal(text).withStyle(Style.EMPTY.withColor(weatherColor));
            }
        }

        // Ability activation messages - highlight registered ability names
        if (lower.contains("activated") || lower.contains("activado") || lower.contains("activ\u00e9")) {
            // Every key found anywhere in the line is checked, in HashMap order, and the first one
            // tagged "ability:" hands the line to colorizeAbilityMessage. Only names stored by
            // registerAbilityMetadata carry that tag.
            for (String effectName : textToEffectType.keySet()) {
                if (lower.contains(effectName)) {
                    String abilityEffectType = textToEffectType.get(effectName);
                    if (abilityEffectType != null && abilityEffectType.startsWith("ability:")) {
                        CobblemonBattleInfoClient.debug("[Colorizer] Found registered ability '{}' in text: '{}'", effectName, text);
                        return colorizeAbilityMessage(text, effectName);
                    }
                }
            }
        }

        // Check for Mega Evolution messages using registered metadata
        for (String effectName : textToEffectType.keySet()) {
            if (lower.contains(effectName)) {
                String megaEffectType = textToEffectType.get(effectName);
                if ("mega_evolved".equals(megaEffectType)) {
                    CobblemonBattleInfoClient.debug("[Colorizer] Found Mega Evolution message: '{}'", text);
                    return colorizeMegaEvolutionPhrase(text, effectName);
                }
            }
        }
        
        // Fallback: Check against common Mega Evolution phrases in all languages
        String[] megaPhrases = {
            "mega evolved!", "mega evolved",
            "megaevolved!", "megaevolved",
            "mega evoluci\u00f3n!", "mega evoluci\u00f3n",
            "megaevoluci\u00f3n!", "megaevoluci\u00f3n",
            "m\u00e9ga-\u00e9volution!", "m\u00e9ga-\u00e9volution",
            "mega\u00e9volution!", "mega\u00e9volution",
            "mega evolution!", "mega evolution",
            "megaevolution!", "megaevolution",
            "mega evoluiu!", "mega evoluiu",
            "megaevoluiu!", "megaevoluiu",
            "mega si \u00e8 evoluto!", "mega si \u00e8 evoluto",
            "megasievoluto!", "megasievoluto",
            "mega entwickelt!", "mega entwickelt",
            "megaentwickelt!", "megaentwickelt",
            "\u30e1\u30ac\u9032\u5316!", "\u30e1\u30ac\u9032\u5316",
            "\uba54\uac00\uc9c4\ud654!", "\uba54\uac00\uc9c4\ud654"
        };
        
        // Fallback phrases are tried in array order, and each "!" form comes before its bare form,
        // so the exclamation mark is included in the highlight when present.
        for (String phrase : megaPhrases) {
            if (lower.contains(phrase.toLowerCase())) {
                CobblemonBattleInfoClient.debug("[Colorizer] Found Mega Evolution message (fallback): '{}'", text);
                return colorizeMegaEvolutionPhrase(text, phrase);
            }
        }
        
        // Check for Terastallization messages
        if (lower.contains("terastallized") || lower.contains("terastallize")) {
            // Terastallization lines get only their type word colored.
            return colorizeTerastallizationMessage(text);
        }
        
        // Check for sleep messages like "The [Pokemon] is fast asleep."
        if (lower.contains("is fast asleep") || lower.contains("is asleep")) {
            // Sleep lines get name coloring only.
            return colorizePokemonNames(text);
        }
        
        // Check for registered move names first - highlight them with type color
        for (String moveName : textToMoveType.keySet()) {
            // Each registered move name, spaced or compact, is compiled into a case-insensitive
            // whole-word pattern and tested on this line. The first key found in HashMap order
            // decides. Keys are quoted, so punctuation in a name is matched literally.
            Pattern pattern = Pattern.compile("\\b" + Pattern.quote(moveName) + "\\b", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                CobblemonBattleInfoClient.debug("[Colorizer] Found registered move '{}' in text: '{}'", moveName, text);
                return colorizeTextWithMove(text, moveName, textToMoveType.get(moveName), resolveMoveIdForDisplayName(moveName));
            }
        }
        
        // Move usage messages
        if (lower.contains("used ")) {
            // Lines with an unregistered move go to colorizeUsedMove, which resolves the type from
            // the built-in table, tooltip data or a prefix search.
            return colorizeUsedMove(text);
        }
        
        // Weather messages - highlight the weather effect text
        
        // RAIN - Check if this is actually a RAIN message (check for word boundaries)
        if ((lower.matches(".*\\brain\\b.*") || lower.contains("drizzle")) 
            && !lower.contains("ingrain") && !lower.contains("terrain") && !lower.contains("entrainment") && !lower.contains("dance")) {
            // Highlight rain-related keywords
            return colorizeWithHighlight(text, new String[]{"rain", "Drizzle"}, COLOR_RAIN);
        } else if ((lower.contains("sun") || lower.contains("drought")) && !lower.contains("sunny day")) {
            // Likely a sunlight/harsh sunlight message - highlight sun keywords
            return colorizeWithHighlight(text, new String[]{"sunlight", "sunny", "Drought"}, COLOR_SUN);
        } else if (lower.contains("hail")) {
            // Likely a hail message - highlight hail keywords
            return colorizeWithHighlight(text, new String[]{"hail", "hailing"}, COLOR_HAIL);
        } else if (lower.contains("snow")) {
            // Snow message - highlight snow keywords (but NOT Abomasnow)
            if (!lower.contains("abomasnow")) {
                // Lines naming Abomasnow enter this branch but skip the highlight, so they
                // continue to the wrapped-move check below.
                return colorizeWithHighlight(text, new String[]{"snow", "snowing"}, COLOR_SNOW);
            }
        }

        // Catches lines that consist only of a move, optionally followed by " on target", e.g.
        // "Surf on Wigglytuff!". It returns null when the text before " on " is not a move with a
        // known type.
        Component wrappedMoveResult = tryColorizeWrappedMoveLine(text);
        if (wrappedMoveResult != null) {
            return wrappedMoveResult;
        }
        
        // Status effects and stat changes
        if (lower.contains("rose") || lower.contains("raised") || lower.contains("boosted")) {
            // Likely a stat increase message
            return colorizeStatChange(text, COLOR_STAT_UP); // Green for buffs
        } else if (lower.contains("fell") || lower.contains("lowered") || lower.contains("dropped")) {
            // Likely a stat decrease message
            return colorizeStatChange(text, COLOR_STAT_DOWN); // Red for debuffs
        } else if (lower.contains("poisoned") || lower.contains("envenenado") || lower.contains("empoisonn\u00e9") 
                   || lower.contains("vergiftet") || lower.contains("avvelenato")) {
            // Poison keywords in several languages. Because colorizeWithHighlight picks the match
            // that starts first, "badly poisoned" is highlighted as a whole rather than just
            // "poisoned".
            return colorizeWithHighlight(text, new String[]{"poisoned", "badly poisoned", "envenenado", "gravemente envenenado", "empoisonn\u00e9", "gravement empoisonn\u00e9", "vergiftet", "schwer vergiftet", "avvelenato", "gravemente avvelenato"}, COLOR_POISON); // Highlight poison keywords
        } else if (lower.contains("burned") || lower.contains("quemado") || lower.contains("queimado") 
                   || lower.contains("br\u00fbl\u00e9") || lower.contains("verbrannt") || lower.contains("scottato") || lower.contains("\u3084\u3051\u3069")) {
            return colorizeWithHighlight(text, new String[]{"burned", "quemado", "quemado(a)", "quemada", "queimado", "queimado(a)", "br\u00fbl\u00e9", "br\u00fbl\u00e9e", "verbrannt", "scottato", "scottata", "\u3084\u3051\u3069"}, COLOR_BURN); // Highlight burn keywords
        } else if (lower.contains("paralyzed") || lower.contains("paralizado") || lower.contains("paralisado") 
                   || lower.contains("paralys\u00e9") || lower.contains("gel\u00e4hmt") || lower.contains("paralizzato")) {
            return colorizeWithHighlight(text, new String[]{"paralyzed", "paralizado", "paralizado(a)", "paralizada", "paralisado", "paralisado(a)", "paralys\u00e9", "paralys\u00e9e", "gel\u00e4hmt", "paralizzato", "paralizzata"}, COLOR_PARALYSIS); // Highlight paralysis keywords
        } else if (lower.contains("fell asleep") || lower.contains("asleep") || lower.contains("dormido") 
                   || lower.contains("adormecido") || lower.contains("endormi") || lower.contains("eingeschlafen") || lower.contains("addormentato")) {
            return colorizeWithHighlight(text, new String[]{"fell asleep", "asleep", "dormido", "dormido(a)", "dormida", "adormecido", "adormecido(a)", "endormi", "endormie", "eingeschlafen", "addormentato", "addormentata"}, COLOR_SLEEP); // Highlight sleep keywords
        } else if (lower.contains("frozen") || lower.contains("congelado") || lower.contains("gel\u00e9") 
                   || lower.contains("eingefroren") || lower.contains("congelato")) {
            return colorizeWithHighlight(text, new String[]{"frozen", "congelado", "congelado(a)", "congelada", "gel\u00e9", "gel\u00e9e", "eingefroren", "congelato", "congelata"}, COLOR_FREEZE); // Highlight freeze keywords
        } else if (lower.contains("confused") || lower.contains("confundido") || lower.contains("confuso") 
                   || lower.contains("verwirrt") || lower.contains("confus")) {
            // "confus" is also a keyword, so a word such as "confusion" gets only those six
            // letters highlighted and the rest left plain.
            return colorizeWithHighlight(text, new String[]{"confused", "confundido", "confundido(a)", "confundida", "confuso", "confuso(a)", "confusa", "verwirrt", "confus", "confuse"}, COLOR_CONFUSION); // Highlight confusion keywords
        } else if (lower.contains("tightening") || lower.contains("focus")) {
            // New message: "It is Tightening his focus"
            CobblemonBattleInfoClient.debug("[Colorizer] Found tightening/focus message: '{}'", text);
            // These charge-turn branches, down to the meteor branch, all render through
            // colorizePokemonNames, the same as the final fallback. Their effect is to keep such
            // lines away from the hazard and screen checks that follow.
            return colorizePokemonNames(text);
        } else if (lower.contains("absorbing") || lower.contains("light")) {
            // New message: "He is absorbing light"
            return colorizePokemonNames(text);
        } else if (lower.contains("whipped up") || lower.contains("whirlwind")) {
            // "Keldeo stands still, whipped up a whirlwind"
            return colorizePokemonNames(text);
        } else if (lower.contains("lowered its head") || lower.contains("skull bash")) {
            // "Floestoise lowered its head!"
            return colorizePokemonNames(text);
        } else if (lower.contains("flew up high") || lower.contains("sky attack")) {
            // "Tornadorus flew up high!"
            return colorizePokemonNames(text);
        } else if (lower.contains("burrowed") || lower.contains("underground")) {
            // "Mandibuzz burrowed its way under the ground!"
            return colorizePokemonNames(text);
        } else if (lower.contains("dove underwater") || lower.contains("underwater")) {
            // "Swanna hid underwater!"
            return colorizePokemonNames(text);
        } else if (lower.contains("bounced") || lower.contains("sprang up")) {
            // "Lunatone bounced up into the air!"
            return colorizePokemonNames(text);
        } else if (lower.contains("vanished") || lower.contains("disappeared")) {
            // "Xerneas vanished into thin air!"
            return colorizePokemonNames(text);
        } else if (lower.contains("cloaked") || lower.contains("freezing air")) {
            // "Zygarde cloaked itself in a freezing light!"
            return colorizePokemonNames(text);
        } else if (lower.contains("tucked") || lower.contains("shell")) {
            // "Shiftry tucked in its claws!"
            return colorizePokemonNames(text);
        } else if (lower.contains("beak") || lower.contains("heated up")) {
            // "Talonflame heated up its beak!"
            return colorizePokemonNames(text);
        } else if (lower.contains("meteor") || lower.contains("smashing")) {
            // "Metagross gathered all its power!" or "It's smashing its meteor mace into the ground!"
            return colorizePokemonNames(text);
        } else if (lower.contains("stealth rock") || lower.contains("polished stones") || lower.contains("pointed stones")) {
            // Stealth Rock effect - highlight rocks color
            return colorizeWithHighlight(text, new String[]{"Stealth Rock", "polished stones", "pointed stones"}, TYPE_COLORS.get("rock"));
        } else if (lower.contains("spikes") && !lower.contains("toxic")) {
            // Spikes - steel color
            return colorizeWithHighlight(text, new String[]{"Spikes", "spikes"}, TYPE_COLORS.get("steel"));
        } else if (lower.contains("toxic spikes")) {
            // Toxic Spikes - poison color
            return colorizeWithHighlight(text, new String[]{"Toxic Spikes", "toxic spikes"}, COLOR_POISON);
        } else if (lower.contains("sticky web")) {
            // Sticky Web - bug color
            return colorizeWithHighlight(text, new String[]{"Sticky Web", "sticky web"}, TYPE_COLORS.get("bug"));
        } else if (lower.contains("aurora veil")) {
            // Aurora Veil - ice color
            return colorizeWithHighlight(text, new String[]{"Aurora Veil"}, TYPE_COLORS.get("ice"));
        } else if (lower.contains("light screen")) {
            // Light Screen - psychic color
            return colorizeWithHighlight(text, new String[]{"Light Screen"}, TYPE_COLORS.get("psychic"));
        } else if (lower.contains("reflect")) {
            // Reflect - psychic color
            return colorizeWithHighlight(text, new String[]{"Reflect"}, TYPE_COLORS.get("psychic"));
        } else if (lower.contains("sapped by ")) {
            // Leech Seed effect - colorize HP portion if it's a Pokemon name
            return colorizeSappedByMessage(text);
        } else if (lower.contains("was hurt") || lower.contains("took damage") || lower.contains("lost")) {
            // Damage lines get name coloring only.
            return colorizePokemonNames(text);
        } else if (lower.contains("fainted") || lower.contains("sent out") || lower.contains("withdrew")) {
            // These messages contain Pokemon names that could be either player or opponent
            return colorizePokemonNames(text);
        } else {
            // Any line that no rule claimed still gets player and opponent names colored.
            return colorizePokemonNames(text);
        }
    }

    /**
     * Path used when coloring is off. A registered line override, then a registered move name,
     * then a recognized "used" line each get a move reference. Anything else becomes plain text
     * with only damage percentages colored, and no side or keyword colors are applied.
     */
    private static Component enhanceLineWithoutBattleLogColoring(String text) {
        if (text == null || text.isEmpty()) {
            return Component.literal(text);
        }

        MoveLineOverride moveLineOverride = textToMoveLineOverride.get(normalizeTextLookupKey(text));
        if (moveLineOverride != null) {
            return enhanceTextWithMoveReference(text, moveLineOverride.moveName, moveLineOverride.moveType, moveLineOverride.moveId);
        }

        // The first registered move found in HashMap order decides, as in the colored path.
        for (String moveName : textToMoveType.keySet()) {
            Pattern pattern = Pattern.compile("\\b" + Pattern.quote(moveName) + "\\b", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                return enhanceTextWithMoveReference(text, moveName, textToMoveType.get(moveName), resolveMoveIdForDisplayName(moveName));
            }
        }

        Component usedMoveLine = enhanceUsedMoveLineWithoutBattleLogColoring(text);
        if (usedMoveLine != null) {
            return usedMoveLine;
        }

        MutableComponent result = Component.empty();
        // No move was recognized, so only damage suffixes are styled.
        appendPlainDamageAwareText(result, text);
        return result;
    }
    
    /**
     * Creates a Component with move name colored by type using proper Style.
     */
    private static Component colorizeTextWithMove(String text, String moveName, String moveType) {
        // Overload without an id; the id is then derived from the move name.
        return colorizeTextWithMove(text, moveName, moveType, null);
    }

    /**
     * Creates a Component with move name colored by type using proper Style.
     */
    private static Component colorizeTextWithMove(String text, String moveName, String moveType, String moveId) {
        // moveType must be non-null. Both callers pass either a stored override type or a
        // textToMoveType value, and registration keeps both non-null. A type missing from
        // TYPE_COLORS returns the line unstyled.
        Integer moveColor = TYPE_COLORS.get(moveType.toLowerCase());
        if (moveColor == null) {
            return Component.literal(text);
        }
        
        MutableComponent result = Component.empty();
        
        // Find move name - it may have square brackets [Move] or just appear without them
        Pattern pattern = Pattern.compile("\\b" + Pattern.quote(moveName) + "\\b", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        
        // If the move name is not found as a whole word, the line is returned unstyled, with no
        // name coloring either.
        if (!matcher.find()) {
            return Component.literal(text);
        }
        
        int moveIdx = matcher.start();
        int moveEnd = matcher.end();
        
        // Check if move has brackets [ ]
        int renderStart = moveIdx;
        int renderEnd = moveEnd;
        
        // Square brackets directly around the match are consumed but not emitted. For example,
        // "Swanna used [Surf]!" renders as "Swanna used ", then a styled "Surf", then "!".
        if (moveIdx > 0 && moveEnd < text.length() && 
            text.charAt(moveIdx - 1) == '[' && text.charAt(moveEnd) == ']') {
            // Include brackets in the range
            renderStart = moveIdx - 1;
            renderEnd = moveEnd + 1;
        }
        
        // Add text before move
        if (renderStart > 0) {
            String before = text.substring(0, renderStart);
            // Text before the move gets player and opponent name coloring.
            result.append(colorizePokemonNames(before));
        }
        
        // Add move (without brackets)
        String moveText = text.substring(moveIdx, moveEnd);
        // The given id is used when non-blank; otherwise an id is derived from the move name.
        result.append(createStyledMoveReference(
                Component.literal(moveText),
                moveType,
                firstNonBlank(moveId, resolveMoveIdForDisplayName(moveName))
        ));
        
        // Add text after move (skip closing bracket if present)
        if (renderEnd < text.length()) {
            String after = text.substring(renderEnd);
            // The text after the move goes through the damage-aware path, so a "(40%)" suffix is
            // colored by size while names are still colored.
            appendDamageAwareText(result, after);
        }
        
        return result;
    }

    /**
     * Performs the same splice as colorizeTextWithMove, but the surrounding text stays plain apart
     * from damage suffix colors. The type is passed to the reference builder without checking it
     * against TYPE_COLORS.
     */
    private static Component enhanceTextWithMoveReference(String text, String moveName, String moveType, String moveId) {
        if (text == null || text.isEmpty()) {
            return Component.literal(text);
        }

        MutableComponent result = Component.empty();
        Pattern pattern = Pattern.compile("\\b" + Pattern.quote(moveName) + "\\b", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        // With no whole-word match, the whole line is emitted plain with damage colors.
        if (!matcher.find()) {
            appendPlainDamageAwareText(result, text);
            return result;
        }

        int moveIdx = matcher.start();
        int moveEnd = matcher.end();
        int renderStart = moveIdx;
        int renderEnd = moveEnd;
        if (moveIdx > 0 && moveEnd < text.length() && text.charAt(moveIdx - 1) == '[' && text.charAt(moveEnd) == ']') {
            renderStart = moveIdx - 1;
            renderEnd = moveEnd + 1;
        }

        if (renderStart > 0) {
            appendPlainDamageAwareText(result, text.substring(0, renderStart));
        }

        String moveText = text.substring(moveIdx, moveEnd);
        String resolvedMoveId = firstNonBlank(moveId, resolveMoveIdForDisplayName(moveName));
        result.append(createStyledMoveReference(Component.literal(moveText), moveType, resolvedMoveId));

        if (renderEnd < text.length()) {
            appendPlainDamageAwareText(result, text.substring(renderEnd));
        }

        return result;
    }
    
    /**
     * Formats a "[Pokemon] used [Move] on [Target]" message with colored move name.
     */
    private static Component colorizeUsedMove(String text) {
        // Splits "[user] used [move] on [target]" into user, keyword, move, optional damage suffix
        // and target, coloring the user and the target by side. Example: "Swanna used Surf on
        // Wigglytuff!" gives "Swanna ", "used ", "Surf" styled as water, " on ", "Wigglytuff"
        // colored by side, and a final "!".
        MutableComponent result = Component.empty();
        String lower = text.toLowerCase();
        
        // Support multiple languages
        String[] usedKeywords = {"used ", "usado ", "usou ", "utilis\u00e9 ", "utilise ", "setzt ", "usa ", "ha usado "};
        
        int usedIdx = -1;
        String foundKeyword = null;
        
        // The first keyword in list order wins, as in getMoveColorFromText.
        for (String keyword : usedKeywords) {
            int idx = lower.indexOf(keyword);
            if (idx != -1) {
                usedIdx = idx;
                foundKeyword = keyword;
                break;
            }
        }
        
        if (usedIdx == -1) {
            // No keyword means plain text; the caller only gets here after finding "used ".
            return Component.literal(text);
        }
        
        // Part before "used" / "usado" / etc (e.g., "Wild Pokemon ")
        String userPart = text.substring(0, usedIdx);
        
        // Color ONLY the Pokemon name in the user part, not trainer names
        // Try to determine if it's a player or opponent Pokemon
        {
            // The side comes from BattleParticipantResolver applied to the whole user part. PLAYER
            // colors the player name within it, or the whole part when no name is present.
            // OPPONENT colors the owned Pokemon, and any other result falls back to matching known
            // names.
            BattleLogEntry.ActionSide userSide = name.modid.client.battlelog.BattleParticipantResolver.resolveSide(userPart);
            
            if (userSide == BattleLogEntry.ActionSide.PLAYER) {
                result.append(colorizePlayerActorSegment(userPart));
            } else if (userSide == BattleLogEntry.ActionSide.OPPONENT) {
                result.append(colorizeOpponentActorSegment(userPart));
            } else {
                // Side unknown - let colorizePokemonNames handle known names
                result.append(colorizePokemonNames(userPart));
            }
        }
        
        // Add "[used] "
        result.append(Component.literal(foundKeyword));
        
        // Now parse the rest
        String afterUsed = text.substring(usedIdx + foundKeyword.length());
        // Unlike getMoveColorFromText, " on " takes priority over "!". An index of 0 is ignored
        // for both, so a separator straight after the keyword does not cut the move text down to
        // nothing.
        int onIdx = afterUsed.toLowerCase().indexOf(" on ");
        int exclaimIdx = afterUsed.indexOf("!");
        
        int moveEnd = afterUsed.length();
        if (onIdx > 0) {
            moveEnd = onIdx;
        } else if (exclaimIdx > 0) {
            moveEnd = exclaimIdx;
        }
        
        String moveSegment = afterUsed.substring(0, moveEnd).trim();
        // Example: "Surf (42%)" splits into base "Surf", suffix " (42%)" and percent 42. Brackets
        // are then stripped from the base.
        DamageSuffixMatch damageSuffix = extractTrailingDamageSuffix(moveSegment);
        String moveName = unwrapMoveReferenceText(damageSuffix == null ? moveSegment : damageSuffix.baseText());
        
        String moveNameLower = moveName.toLowerCase(Locale.ROOT);
        String moveId = resolveMoveIdForDisplayName(moveName);
        // The text tables are tried first; tooltip data for the derived id is used only when they
        // miss.
        String moveType = resolveMoveTypeForReference(moveName, moveId);
        
        CobblemonBattleInfoClient.debug("[Colorizer] Move name extracted: '{}', lowercase: '{}', type found: {}", moveName, moveNameLower, moveType);
        
        // If not found by exact match, try prefix search (for truncated names like "Muddy Wa..." -> "Muddy Water")
        if (moveType == null && moveName.length() >= 2) {
            // Prefix search runs only for names of two or more characters, e.g. a truncated "Muddy
            // Wa" resolves through "muddy water" to water.
            moveType = resolveMoveTypeByPrefix(moveNameLower);
        }
        
        // Format move name with color and type-specific styling
        if (moveType != null && TYPE_COLORS.containsKey(moveType)) {
            // A known type produces a styled reference; an unknown or missing type leaves the move
            // as a plain literal with no tooltip.
            result.append(createStyledMoveReference(Component.literal(moveName), moveType, moveId));
        } else {
            // Couldn't determine move type, use plain text
            result.append(Component.literal(moveName));
        }

        if (damageSuffix != null) {
            // The damage suffix is colored and placed after the move and before the target.
            appendDamageSuffix(result, damageSuffix.suffixText(), damageSuffix.percent());
        }
        
        // Add target part if exists
        if (moveEnd < afterUsed.length()) {
            String rest = afterUsed.substring(moveEnd);
            // Check if space before "on"
            if (rest.toLowerCase().startsWith(" on ")) {
                result.append(Component.literal(" on "));
                // The target is everything after " on " with every "!" removed. One "!" is
                // appended back when the original target ended with "!", so "Wigglytuff!!" renders
                // with a single "!".
                String target = rest.substring(4);
                // Remove ! and format
                String targetClean = target.replace("!", "").trim();
                BattleLogEntry.ActionSide targetSide = name.modid.client.battlelog.BattleParticipantResolver.resolveSide(targetClean);
                
                if (targetSide == BattleLogEntry.ActionSide.PLAYER) {
                    result.append(colorizePlayerActorSegment(targetClean));
                } else if (targetSide == BattleLogEntry.ActionSide.OPPONENT) {
                    result.append(colorizeOpponentActorSegment(targetClean));
                } else {
                    // Check if target contains the trainer name directly
                    result.append(colorizePokemonNames(targetClean, 0));
                }
                if (target.endsWith("!")) {
                    result.append(Component.literal("!"));
                }
            } else {
                // Any other remainder goes through the damage-aware path, e.g. "! (35%)" left
                // after a move cut at "!" gets its percentage colored.
                appendDamageAwareText(result, rest);
            }
        }
        
        return result;
    }

    /**
     * Counterpart of colorizeUsedMove for when coloring is off. The text up to and including the
     * keyword stays plain, the move becomes a reference, and the remainder is plain apart from
     * damage suffixes.
     */
    private static Component enhanceUsedMoveLineWithoutBattleLogColoring(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }

        String lower = text.toLowerCase(Locale.ROOT);
        String[] usedKeywords = {"used ", "usado ", "usou ", "utilis\u00e9 ", "utilise ", "setzt ", "usa ", "ha usado "};

        int usedIdx = -1;
        String foundKeyword = null;
        for (String keyword : usedKeywords) {
            int idx = lower.indexOf(keyword);
            if (idx != -1) {
                usedIdx = idx;
                foundKeyword = keyword;
                break;
            }
        }

        if (usedIdx == -1) {
            return null;
        }

        String afterUsed = text.substring(usedIdx + foundKeyword.length());
        int onIdx = afterUsed.toLowerCase(Locale.ROOT).indexOf(" on ");
        int exclaimIdx = afterUsed.indexOf("!");

        int moveEnd = afterUsed.length();
        if (onIdx > 0) {
            moveEnd = onIdx;
        } else if (exclaimIdx > 0) {
            moveEnd = exclaimIdx;
        }

        String moveSegment = afterUsed.substring(0, moveEnd).trim();
        DamageSuffixMatch damageSuffix = extractTrailingDamageSuffix(moveSegment);
        String moveName = unwrapMoveReferenceText(damageSuffix == null ? moveSegment : damageSuffix.baseText());
        String moveId = resolveMoveIdForDisplayName(moveName);
        String moveType = resolveMoveTypeForReference(moveName, moveId);

        if (moveType == null && moveName.length() >= 2) {
            moveType = resolveMoveTypeByPrefix(moveName.toLowerCase(Locale.ROOT));
        }

        // Returns null only when neither an id nor a type resolves. resolveMoveIdForDisplayName
        // falls back to the compact name, so this happens only for move text with no ASCII
        // letters, digits or underscores and no registered id.
        if (moveId == null && moveType == null) {
            return null;
        }

        MutableComponent result = Component.empty();
        result.append(Component.literal(text.substring(0, usedIdx + foundKeyword.length())));
        // The type may be null here when only an id was found; the reference builder receives it
        // as it is.
        result.append(createStyledMoveReference(Component.literal(moveName), moveType, moveId));

        if (damageSuffix != null) {
            appendDamageSuffix(result, damageSuffix.suffixText(), damageSuffix.percent());
        }

        if (moveEnd < afterUsed.length()) {
            appendPlainDamageAwareText(result, afterUsed.substring(moveEnd));
        }

        return result;
    }

    /**
     * Splits text around every "(N%)" or "(N.N%)" group. The suffixes get damage colors and the
     * pieces between them go through colorizePokemonNames. Example: "Swanna (12.5%) left" gives
     * name-colored "Swanna ", green "(12.5%)" and name-colored " left".
     */
    private static void appendDamageAwareText(MutableComponent result, String text) {
        if (result == null || text == null || text.isEmpty()) {
            return;
        }

        Matcher matcher = MOVE_DAMAGE_SUFFIX_PATTERN.matcher(text);
        int cursor = 0;
        while (matcher.find()) {
            if (matcher.start() > cursor) {
                result.append(colorizePokemonNames(text.substring(cursor, matcher.start())));
            }

            appendDamageSuffix(result, matcher.group(), parseDamagePercent(matcher.group(1)));
            cursor = matcher.end();
        }

        if (cursor < text.length()) {
            result.append(colorizePokemonNames(text.substring(cursor)));
        }
    }

    /**
     * Same split as appendDamageAwareText, but the pieces between suffixes are appended as plain
     * literals.
     */
    private static void appendPlainDamageAwareText(MutableComponent result, String text) {
        if (result == null || text == null || text.isEmpty()) {
            return;
        }

        Matcher matcher = MOVE_DAMAGE_SUFFIX_PATTERN.matcher(text);
        int cursor = 0;
        while (matcher.find()) {
            if (matcher.start() > cursor) {
                result.append(Component.literal(text.substring(cursor, matcher.start())));
            }

            appendDamageSuffix(result, matcher.group(), parseDamagePercent(matcher.group(1)));
            cursor = matcher.end();
        }

        if (cursor < text.length()) {
            result.append(Component.literal(text.substring(cursor)));
        }
    }

    /**
     * Appends the suffix text colored by its percentage; null or empty suffix text appends
     * nothing.
     */
    private static void appendDamageSuffix(MutableComponent result, String suffixText, float percent) {
        if (result == null || suffixText == null || suffixText.isEmpty()) {
            return;
        }

        result.append(Component.literal(suffixText).withStyle(Style.EMPTY.withColor(getDamagePercentColor(percent))));
    }

    /**
     * Below 25 is green, from 25 up to but not including 50 is yellow, and 50 or more is red. For
     * example, 24.9 gives COLOR_DAMAGE_LOW, 25 gives COLOR_DAMAGE_MEDIUM and 50 gives
     * COLOR_DAMAGE_HIGH.
     */
    private static int getDamagePercentColor(float percent) {
        if (percent < LOW_DAMAGE_PERCENT_THRESHOLD) {
            return COLOR_DAMAGE_LOW;
        }
        if (percent < HIGH_DAMAGE_PERCENT_THRESHOLD) {
            return COLOR_DAMAGE_MEDIUM;
        }
        return COLOR_DAMAGE_HIGH;
    }

    /**
     * Recognizes a damage suffix only at the very end of the trimmed text. Example: "Surf (63%)"
     * gives base "Surf", suffix " (63%)" with its leading space, and percent 63, while "(63%)
     * Surf" returns null.
     */
    private static DamageSuffixMatch extractTrailingDamageSuffix(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }

        Matcher matcher = TRAILING_MOVE_DAMAGE_SUFFIX_PATTERN.matcher(text.trim());
        if (!matcher.matches()) {
            return null;
        }

        return new DamageSuffixMatch(
                matcher.group(1).trim(),
                matcher.group(2),
                parseDamagePercent(matcher.group(3))
        );
    }

    /**
     * The patterns admit only digits with an optional decimal part, so parsing normally succeeds.
     * Null, blank or unparsable text yields 0, which colors as low damage.
     */
    private static float parseDamagePercent(String value) {
        if (value == null || value.isBlank()) {
            return 0f;
        }

        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException ignored) {
            return 0f;
        }
    }

    /**
     * Removes one pair of surrounding brackets, so "[Surf]" becomes "Surf". Null gives "" so
     * callers never receive null, and a lone "[" or "]" is kept.
     */
    private static String unwrapMoveReferenceText(String moveText) {
        if (moveText == null) {
            return "";
        }

        String trimmed = moveText.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("[") && trimmed.endsWith("]")) {
            return trimmed.substring(1, trimmed.length() - 1).trim();
        }

        return trimmed;
    }

    /**
     * Holds the base text without the suffix, the suffix as matched including its leading
     * whitespace, and the parsed percent.
     */
    private record DamageSuffixMatch(String baseText, String suffixText, float percent) {}
    
    /**
     * Colorizes sapped by message (Leech Seed effect): "[HP Fraction] sapped by [Move]!"
     */
    private static Component colorizeSappedByMessage(String text) {
        // Renders "... sapped by [move]!" lines. The part before the connector gets name coloring
        // only when it contains "playerName's " or "_playerName_'s "; otherwise it is painted red
        // as a whole. The connector is always emitted as lowercase "sapped by ", whatever its case
        // in the original line.
        MutableComponent result = Component.empty();
        String lower = text.toLowerCase();
        
        int sappedIdx = lower.indexOf("sapped by ");
        if (sappedIdx == -1) return Component.literal(text);
        
        // Part before "sapped by" - might contain Pokemon name
        String beforeSapped = text.substring(0, sappedIdx);
        
        // Check if this is about the player's Pokemon
        boolean isPlayerPokemon = false;
        if (playerName != null && (beforeSapped.contains(playerName + "'s ") || beforeSapped.contains("_" + playerName + "_'s "))) {
            isPlayerPokemon = true;
        }
        
        if (isPlayerPokemon) {
            // Color the player's Pokemon names
            result.append(colorizePokemonNames(beforeSapped));
        } else {
            // Color as opponent (red)
            result.append(Component.literal(beforeSapped).withStyle(Style.EMPTY.withColor(COLOR_OPPONENT)));
        }
        
        // Add "sapped by " with default color
        result.append(Component.literal("sapped by "));
        
        // Part after "sapped by" - extract and colorize the move name
        String afterSapped = text.substring(sappedIdx + 10); // Length of "sapped by "
        
        // Remove the "!" if present
        String moveName = afterSapped.replace("!", "").trim();
        
        // Try to get move type
        String moveId = resolveMoveIdForDisplayName(moveName);
        // Example: "Swanna's health is sapped by Leech Seed!" resolves "Leech Seed" to grass
        // through MOVE_TO_TYPE, styles it, and adds the "!" back.
        String moveType = resolveMoveTypeForReference(moveName, moveId);
        
        if (moveType != null) {
            // Move type found, colorize it
            if (TYPE_COLORS.containsKey(moveType)) {
                result.append(createStyledMoveReference(Component.literal(moveName), moveType, moveId));
                // Add back the "!" if it was present
                if (afterSapped.endsWith("!")) {
                    result.append(Component.literal("!"));
                }
            } else {
                // Type not recognized, use as-is
                result.append(Component.literal(afterSapped));
            }
        } else {
            // Move type not found, use as-is
            result.append(Component.literal(afterSapped));
        }
        
        return result;
    }

    /**
     * Handles wrapped move lines that contain a move name but not the word "used".
     */
    private static Component tryColorizeWrappedMoveLine(String text) {
        // Handles lines that are only a move, optionally followed by " on target". '!' and '.' are
        // removed before resolving, so "Surf on Wigglytuff!" checks "surf". It returns null unless
        // the type is in TYPE_COLORS, which lets the caller continue with its other rules.
        if (text == null || text.isEmpty()) {
            return null;
        }

        String trimmed = text.trim();
        String lower = trimmed.toLowerCase();
        String movePart = lower.replace("!", "").replace(".", "").trim();

        int onIdx = movePart.indexOf(" on ");
        String moveNameToCheck = onIdx > 0 ? movePart.substring(0, onIdx) : movePart;

        String moveId = resolveMoveIdForDisplayName(moveNameToCheck);
        String moveType = resolveMoveTypeForReference(moveNameToCheck, moveId);
        if (moveType == null || !TYPE_COLORS.containsKey(moveType)) {
            return null;
        }

        MutableComponent result = Component.empty();
        // The displayed name is cut from the original text so it keeps its case. Without " on ",
        // all '!' and '.' are removed from it.
        String originalMoveName = onIdx > 0
                ? trimmed.substring(0, trimmed.toLowerCase().indexOf(" on "))
                : trimmed.replace("!", "").replace(".", "").trim();
        result.append(createStyledMoveReference(Component.literal(originalMoveName), moveType, moveId));

        if (onIdx > 0) {
            int originalOnIdx = trimmed.toLowerCase().indexOf(" on ");
            String rest = trimmed.substring(originalOnIdx);
            if (rest.toLowerCase().startsWith(" on ")) {
                result.append(Component.literal(" on "));
                String target = rest.substring(4).replace("!", "").trim();
                // The target is always colored opponent red here, without any side check.
                result.append(Component.literal(target).withStyle(Style.EMPTY.withColor(0xFF5555)));
                // A single "!" is re-added when the trimmed line ended with one.
                if (trimmed.endsWith("!")) {
                    result.append(Component.literal("!"));
                }
            } else {
                result.append(Component.literal(rest));
            }
        } else if (trimmed.endsWith("!")) {
            result.append(Component.literal("!"));
        }

        CobblemonBattleInfoClient.debug("[Colorizer] Wrapped move line colorized: '{}' as type '{}'", trimmed, moveType);
        return result;
    }
    
    /**
     * Colorizes stat change messages like "Krookodile's Defense fell!" or "Wigglytuff's Special Attack rose!"
     */
    private static Component colorizeStatChange(String text, int statColor) {
        // Renders stat change lines. A line starting with the player name, with the underscore
        // form checked first, gets that name in green and the text from the stat onward in
        // statColor. Any other line gets the part through the first "'s " in red and the rest in
        // statColor.
        MutableComponent result = Component.empty();
        
        // Stat names to look for
        String[] statNames = {"Attack", "Defense", "Speed", "Sp. Atk", "Sp. Def", "Sp Attack", "Sp Defense", "Special Attack", "Special Defense", "Accuracy", "Evasion", "evasiveness"};
        
        // Check if it starts with player name pattern
        if (playerName != null) {
            String checkPlayerWith = "_" + playerName + "_";
            String checkPlayerWithout = playerName;
            
            if (text.startsWith(checkPlayerWith)) {
                result.append(Component.literal(checkPlayerWith).withStyle(Style.EMPTY.withColor(0x55FF55)));
                String remaining = text.substring(checkPlayerWith.length());
                
                // Find which stat this is and split the non-stat part plus the stat part
                int statStart = -1;
                // Picks the earliest occurrence of any stat name, compared case-sensitively.
                // Example: for the remainder "'s Special Attack rose!", "Attack" is at 11 and
                // "Special Attack" at 3, so "Special Attack rose!" is colored.
                for (String statName : statNames) {
                    int idx = remaining.indexOf(statName);
                    if (idx >= 0 && (statStart == -1 || idx < statStart)) {
                        statStart = idx;
                    }
                }
                
                // If the stat starts at index 0 or no stat name is found, the remainder is left
                // uncolored.
                if (statStart > 0) {
                    result.append(Component.literal(remaining.substring(0, statStart)));
                    result.append(Component.literal(remaining.substring(statStart)).withStyle(Style.EMPTY.withColor(statColor)));
                } else {
                    result.append(Component.literal(remaining));
                }
                return result;
            } else if (text.startsWith(checkPlayerWithout)) {
                result.append(Component.literal(checkPlayerWithout).withStyle(Style.EMPTY.withColor(0x55FF55)));
                String remaining = text.substring(checkPlayerWithout.length());
                
                // Find which stat this is and split the non-stat part plus the stat part
                int statStart = -1;
                for (String statName : statNames) {
                    int idx = remaining.indexOf(statName);
                    if (idx >= 0 && (statStart == -1 || idx < statStart)) {
                        statStart = idx;
                    }
                }
                
                if (statStart > 0) {
                    result.append(Component.literal(remaining.substring(0, statStart)));
                    result.append(Component.literal(remaining.substring(statStart)).withStyle(Style.EMPTY.withColor(statColor)));
                } else {
                    result.append(Component.literal(remaining));
                }
                return result;
            }
        }
        
        // Check for opponent - color the Pokemon name and "'s" part in red
        int possessiveIdx = text.indexOf("'s ");
        // Example: "Krookodile's Defense fell!" gives "Krookodile's " in red and "Defense fell!"
        // in statColor. If "'s " is absent or at index 0, the whole line takes statColor.
        if (possessiveIdx > 0) {
            result.append(Component.literal(text.substring(0, possessiveIdx + 3)).withStyle(Style.EMPTY.withColor(0xFF5555))); // Red for Pokemon name + possessive
            result.append(Component.literal(text.substring(possessiveIdx + 3)).withStyle(Style.EMPTY.withColor(statColor)));  // Stat color for the rest
        } else {
            // Fallback - color everything
            result.append(Component.literal(text).withStyle(Style.EMPTY.withColor(statColor)));
        }
        
        return result;
    }
    
    // ===== HIGHLIGHTING HELPER METHODS =====
    
    /**
     * Colorizes a message by highlighting certain keywords with a specific color.
     * The rest of the text uses default color.
     */
    private static Component colorizeWithHighlight(String text, String[] keywords, Integer highlightColor) {
        // Repeatedly finds the keyword that starts earliest in the remaining text, ignoring case,
        // and colors it. Text between keywords goes through colorizePokemonNames. When two
        // keywords start at the same position, the one listed first wins. A null color returns the
        // line plain.
        if (highlightColor == null) {
            return Component.literal(text);
        }
        
        MutableComponent result = Component.empty();
        String remaining = text;
        
        while (!remaining.isEmpty()) {
            // Find the earliest keyword match
            int bestIdx = -1;
            String bestKeyword = null;
            
            for (String keyword : keywords) {
                // Matching is done on lowercase copies, while the cut uses the keyword's length on
                // the original text, so the highlighted span keeps the line's own case: "STEALTH
                // ROCK" stays upper case.
                int idx = remaining.toLowerCase().indexOf(keyword.toLowerCase());
                if (idx >= 0 && (bestIdx < 0 || idx < bestIdx)) {
                    bestIdx = idx;
                    bestKeyword = keyword;
                }
            }
            
            if (bestIdx < 0 || bestKeyword == null) {
                // No more keywords found - colorize remaining text with pokemon colors
                result.append(colorizePokemonNames(remaining));
                break;
            }
            
            // Add text before keyword (with pokemon colorization)
            if (bestIdx > 0) {
                String before = remaining.substring(0, bestIdx);
                result.append(colorizePokemonNames(before));
            }
            
            // Add keyword with highlight color
            String actual = remaining.substring(bestIdx, bestIdx + bestKeyword.length());
            result.append(Component.literal(actual).withStyle(Style.EMPTY.withColor(highlightColor)));
            
            // Move past keyword for next iteration
            remaining = remaining.substring(bestIdx + bestKeyword.length());
        }
        
        return result;
    }
    
    // ===== TEXT COLORIZATION HELPER METHODS FOR COLORIZATION =====
    
    private static Component colorizePokemonNames(String text) {
        // Entry point that starts at recursion depth 0.
        return colorizePokemonNames(text, 0);
    }
    
    /**
     * Colorizes Pokemon names (player green, opponent red) in any message.
     * Helper method that can be used across all colorization logic.
     * Used for messages like "was hurt", "fainted", "sent out", "withdrew", and Leech Seed/Sapped by messages.
     * IMPORTANT: Does NOT color trainer names in possessive form like "Trainer's Pokemon".
     */
    
    private static Component colorizePokemonNames(String text, int depth) {
        // Null or empty text returns an empty literal, so callers can append the result without
        // checks.
        if (text == null || text.isEmpty()) {
            return Component.literal("");
        }
        
        // SAFETY: Prevent stack overflow with MAXIMUM recursion control
        if (depth > 50) {
            return Component.literal(text);
        }
        
        MutableComponent result = Component.empty();
        
        // Find all Pokemon names/labels and replace them with colored segments.
        int earliestMatchPos = text.length();
        String matchedText = null;
        int matchColor = 0xFFFFFF;
        boolean foundMatch = false;
        
        for (String opponentPokemon : opponentPokemonNames) {
            // Example: with the entry "swanna", the text "Wild Swanna fainted!" matches at index
            // 5. "Wild " is emitted plain, "Swanna" red, and " fainted!" is handled by the
            // recursive call. Compact entries such as "typenull" match only when the text itself
            // is run together.
            int pokemonIdx = text.toLowerCase().indexOf(opponentPokemon);
            if (pokemonIdx >= 0 && pokemonIdx < earliestMatchPos) {
                // Found an opponent Pokemon name earlier (by lowercase search), but we need the actual case from the original text
                String actualPokemonName = text.substring(pokemonIdx, pokemonIdx + opponentPokemon.length());
                earliestMatchPos = pokemonIdx;
                matchedText = actualPokemonName;
                matchColor = 0xFF5555;
                foundMatch = true;
            }
        }
        
        // Check for player Pokemon names ONLY in correct formats
        if (playerName != null) {
            // The underscored form is checked first. It starts one character before the bare name
            // it contains, so it is the one chosen when present.
            String[] namesToCheck = {"_" + playerName + "_", playerName};
            
            for (String nameVariant : namesToCheck) {
                int playerIdx = indexOfIgnoreCase(text, nameVariant);
                if (playerIdx >= 0 && playerIdx < earliestMatchPos) {
                    // KEY CHECK: skip matches directly after a possessive "'s "
                    if (playerIdx >= 3) {
                        String before = text.substring(Math.max(0, playerIdx - 3), playerIdx);
                        if (before.equals("'s ") || before.equals("'s ")) {
                            // This is a trainer name, skip it
                            continue;
                        }
                    }
                    earliestMatchPos = playerIdx;
                    matchedText = nameVariant;
                    matchColor = 0x55FF55;
                    foundMatch = true;
                }
            }
        }
        
        // Also check for opponent trainer name
        // Trainer names are usually at the START of the message (e.g. "Trainer used move on Pokemon")
        if (opponentName != null && !opponentName.isEmpty()) {
            int opponentIdx = indexOfIgnoreCase(text, opponentName);
            // The trainer name counts only at index 0, followed by " used ", " sent out ", " sent
            // ", " withdrew " or " called ", and not in possessive form. For example, "Rival sent
            // out Swanna!" colors "Rival" red.
            if (opponentIdx >= 0 && opponentIdx < earliestMatchPos) {
                // Make sure it's at the START of the message and not after 's (possessive)
                boolean isTrainerName = false;
                if (opponentIdx == 0) {
                    // Check if followed by action verbs that indicate it's a trainer doing an action
                    String after = text.substring(opponentIdx + opponentName.length()).toLowerCase();
                    if (after.startsWith(" used ") || after.startsWith(" sent out ") || after.startsWith(" sent ") 
                        || after.startsWith(" withdrew ") || after.startsWith(" called ")) {
                        isTrainerName = true;
                    }
                    // Don't color if it's possessive "Trainer's Pokemon" - we'll let the Pokemon naming rules handle it
                    if (after.startsWith("'s ") || after.startsWith("'s ")) {
                        isTrainerName = false;
                    }
                }
                
                // Also check it's not preceded by "'s " from something before it (Pokemon possessive)
                String beforeContext = text.substring(0, opponentIdx).toLowerCase();
                if (beforeContext.contains("'s ") || beforeContext.contains("'s ")) {
                    isTrainerName = false;
                }
                
                // Also don't color if we detect "wild", "foe", "opposing" before the trainer name
                // This handles cases like "The wild Trainer..." where it IS a Pokemon name
                if (beforeContext.contains("wild ") || beforeContext.contains("foe ") 
                    || beforeContext.contains("opposing ") || beforeContext.contains("the wild ")
                    || beforeContext.contains("the foe ") || beforeContext.contains("the opposing ")) {
                    isTrainerName = false;
                }
                
                if (isTrainerName) {
                    earliestMatchPos = opponentIdx;
                    matchedText = opponentName;
                    matchColor = 0xFF5555;
                    foundMatch = true;
                }
            }
        }
        
        // Emits the plain prefix, then the colored match, then the recursively colored rest at
        // depth + 1.
        if (foundMatch) {
            if (earliestMatchPos > 0) {
                result.append(Component.literal(text.substring(0, earliestMatchPos)));
            }
            
            // Add the colored Pokemon name
            result.append(Component.literal(matchedText).withStyle(Style.EMPTY.withColor(matchColor)));
            
            // Add the rest of the text recursively
            int nextPos = earliestMatchPos + matchedText.length();
            if (nextPos < text.length()) {
                result.append(colorizePokemonNames(text.substring(nextPos), depth + 1));
            }
            
            return result;
        }

        // When no substring matched, the line's first one to six words may still resolve to a
        // tracked side through BattleParticipantResolver or an ownership phrase. The player is
        // tried before the opponent.
        String leadingPlayerMatch = findLeadingTrackedPlayerMatch(text);
        if (leadingPlayerMatch != null) {
            int leadingWhitespace = 0;
            while (leadingWhitespace < text.length() && Character.isWhitespace(text.charAt(leadingWhitespace))) {
                leadingWhitespace++;
            }
            if (leadingWhitespace > 0) {
                result.append(Component.literal(text.substring(0, leadingWhitespace)));
            }
            result.append(Component.literal(leadingPlayerMatch).withStyle(Style.EMPTY.withColor(0x55FF55)));
            // Leading whitespace is re-emitted before the match, and the recursion continues after
            // it.
            int nextPos = leadingWhitespace + leadingPlayerMatch.length();
            if (nextPos < text.length()) {
                result.append(colorizePokemonNames(text.substring(nextPos), depth + 1));
            }
            return result;
        }

        String leadingOpponentMatch = findLeadingTrackedOpponentMatch(text);
        if (leadingOpponentMatch != null) {
            int leadingWhitespace = 0;
            while (leadingWhitespace < text.length() && Character.isWhitespace(text.charAt(leadingWhitespace))) {
                leadingWhitespace++;
            }
            if (leadingWhitespace > 0) {
                result.append(Component.literal(text.substring(0, leadingWhitespace)));
            }
            result.append(Component.literal(leadingOpponentMatch).withStyle(Style.EMPTY.withColor(0xFF5555)));
            int nextPos = leadingWhitespace + leadingOpponentMatch.length();
            if (nextPos < text.length()) {
                result.append(colorizePokemonNames(text.substring(nextPos), depth + 1));
            }
            return result;
        }
        
        // No Pokemon found, return plain text
        return Component.literal(text);
    }

    /**
     * Tries the longest leading phrase first, from six words down to one, and returns the first
     * phrase that resolves to PLAYER. Words are rejoined with single spaces.
     */
    private static String findLeadingTrackedPlayerMatch(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        int leadingWhitespace = 0;
        while (leadingWhitespace < text.length() && Character.isWhitespace(text.charAt(leadingWhitespace))) {
            leadingWhitespace++;
        }
        String trimmedLeading = text.substring(leadingWhitespace);
        if (trimmedLeading.isEmpty()) {
            return null;
        }

        String[] words = trimmedLeading.split("\\s+");
        int maxWords = Math.min(words.length, 6);
        for (int wordCount = maxWords; wordCount >= 1; wordCount--) {
            String candidate = String.join(" ", Arrays.copyOfRange(words, 0, wordCount));
            if (isTrackedPlayerCandidate(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Same longest-first search as for the player, using the opponent test.
     */
    private static String findLeadingTrackedOpponentMatch(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        int leadingWhitespace = 0;
        while (leadingWhitespace < text.length() && Character.isWhitespace(text.charAt(leadingWhitespace))) {
            leadingWhitespace++;
        }
        String trimmedLeading = text.substring(leadingWhitespace);
        if (trimmedLeading.isEmpty()) {
            return null;
        }

        String[] words = trimmedLeading.split("\\s+");
        int maxWords = Math.min(words.length, 6);
        for (int wordCount = maxWords; wordCount >= 1; wordCount--) {
            String candidate = String.join(" ", Arrays.copyOfRange(words, 0, wordCount));
            if (isTrackedOpponentCandidate(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A candidate is the player's only when its tracked side resolves to PLAYER.
     */
    private static boolean isTrackedPlayerCandidate(String rawCandidate) {
        if (rawCandidate == null || rawCandidate.isBlank()) {
            return false;
        }

        BattleLogEntry.ActionSide resolvedSide = resolveTrackedCandidateSide(rawCandidate);
        return resolvedSide == BattleLogEntry.ActionSide.PLAYER;
    }

    /**
     * A candidate is the opponent's if its side resolves to OPPONENT, and a PLAYER result rules it
     * out. A neutral result falls back to the opponent name set, lowercase form first and then
     * compact, and finally to BattleMessageSubscriber.isOpponentPokemon.
     */
    private static boolean isTrackedOpponentCandidate(String rawCandidate) {
        if (rawCandidate == null || rawCandidate.isBlank()) {
            return false;
        }

        BattleLogEntry.ActionSide resolvedSide = resolveTrackedCandidateSide(rawCandidate);
        if (resolvedSide == BattleLogEntry.ActionSide.OPPONENT) {
            return true;
        }
        if (resolvedSide == BattleLogEntry.ActionSide.PLAYER) {
            return false;
        }

        String lowered = rawCandidate.trim().toLowerCase(Locale.ROOT);
        if (lowered.isBlank()) {
            return false;
        }
        if (opponentPokemonNames.contains(lowered)) {
            return true;
        }

        String compact = lowered.replaceAll("[^\\p{L}\\p{N}]", "");
        if (!compact.isBlank() && opponentPokemonNames.contains(compact)) {
            return true;
        }

        return BattleMessageSubscriber.isOpponentPokemon(lowered)
                || (!compact.isBlank() && BattleMessageSubscriber.isOpponentPokemon(compact));
    }

    /**
     * The resolver on the whole text is tried first. If it stays neutral, the text is split at an
     * ownership separator, and the owner's side, the Pokemon's side, the trainer names and the
     * known opponent Pokemon are tried in turn. Example: with opponentName "Rival" and both parts
     * neutral, "Rival's Swanna" splits at index 5, the owner "Rival" matches, and the result is
     * OPPONENT.
     */
    private static BattleLogEntry.ActionSide resolveTrackedCandidateSide(String rawCandidate) {
        if (rawCandidate == null || rawCandidate.isBlank()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        BattleLogEntry.ActionSide directSide = name.modid.client.battlelog.BattleParticipantResolver.resolveSide(rawCandidate);
        if (directSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return directSide;
        }

        String separator = findOpponentOwnershipSeparator(rawCandidate);
        if (separator == null) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        // A separator at index 0 leaves no owner text, so the result stays neutral.
        int separatorIndex = indexOfIgnoreCase(rawCandidate, separator);
        if (separatorIndex <= 0) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        String ownerPart = rawCandidate.substring(0, separatorIndex).trim();
        String pokemonPart = rawCandidate.substring(separatorIndex + separator.length()).trim();

        BattleLogEntry.ActionSide ownerSide = name.modid.client.battlelog.BattleParticipantResolver.resolveSide(ownerPart);
        if (ownerSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return ownerSide;
        }

        BattleLogEntry.ActionSide pokemonSide = name.modid.client.battlelog.BattleParticipantResolver.resolveSide(pokemonPart);
        if (pokemonSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return pokemonSide;
        }

        if (matchesPlayerTrainerName(ownerPart)) {
            return BattleLogEntry.ActionSide.PLAYER;
        }
        if (matchesOpponentTrainerName(ownerPart)) {
            return BattleLogEntry.ActionSide.OPPONENT;
        }

        if (isKnownOpponentPokemonCandidate(pokemonPart)) {
            return BattleLogEntry.ActionSide.OPPONENT;
        }

        return BattleLogEntry.ActionSide.NEUTRAL;
    }

    /**
     * Matches the player name exactly, ignoring case, in either its plain or its underscored form.
     */
    private static boolean matchesPlayerTrainerName(String candidate) {
        if (candidate == null || candidate.isBlank() || playerName == null) {
            return false;
        }

        String trimmedCandidate = candidate.trim();
        return trimmedCandidate.equalsIgnoreCase(playerName)
                || trimmedCandidate.equalsIgnoreCase("_" + playerName + "_");
    }

    /**
     * Matches the opponent trainer name exactly, ignoring case; a null or blank name never
     * matches.
     */
    private static boolean matchesOpponentTrainerName(String candidate) {
        if (candidate == null || candidate.isBlank() || opponentName == null || opponentName.isBlank()) {
            return false;
        }
        return candidate.trim().equalsIgnoreCase(opponentName);
    }

    /**
     * Checks the lowercased candidate, then its compact form, against the local set and then
     * against BattleMessageSubscriber.
     */
    private static boolean isKnownOpponentPokemonCandidate(String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return false;
        }

        String lowered = candidate.trim().toLowerCase(Locale.ROOT);
        if (opponentPokemonNames.contains(lowered)) {
            return true;
        }

        String compact = lowered.replaceAll("[^\\p{L}\\p{N}]", "");
        return (!compact.isBlank() && opponentPokemonNames.contains(compact))
                || BattleMessageSubscriber.isOpponentPokemon(lowered)
                || (!compact.isBlank() && BattleMessageSubscriber.isOpponentPokemon(compact));
    }

    /**
     * Colors only the player name within the actor text, taking the earliest of "_name_" or the
     * bare name and ignoring case; the underscore form wins when present because it starts
     * earlier. If neither is found, the whole text turns green when the resolver says PLAYER, and
     * otherwise gets name coloring.
     */
    private static Component colorizePlayerActorSegment(String actorText) {
        if (actorText == null || actorText.isEmpty()) {
            return Component.literal("");
        }

        if (playerName == null || playerName.isBlank()) {
            return colorizePokemonNames(actorText);
        }

        String[] variants = {"_" + playerName + "_", playerName};
        int matchIndex = -1;
        int matchLength = 0;
        for (String variant : variants) {
            if (variant == null || variant.isBlank()) {
                continue;
            }
            int candidateIndex = indexOfIgnoreCase(actorText, variant);
            if (candidateIndex >= 0 && (matchIndex < 0 || candidateIndex < matchIndex)) {
                matchIndex = candidateIndex;
                matchLength = variant.length();
            }
        }
        if (matchIndex < 0) {
            if (name.modid.client.battlelog.BattleParticipantResolver.resolveSide(actorText) == BattleLogEntry.ActionSide.PLAYER) {
                return Component.literal(actorText).withStyle(Style.EMPTY.withColor(0x55FF55));
            }
            return colorizePokemonNames(actorText);
        }

        MutableComponent result = Component.empty();
        if (matchIndex > 0) {
            result.append(Component.literal(actorText.substring(0, matchIndex)));
        }
        result.append(Component.literal(actorText.substring(matchIndex, matchIndex + matchLength))
                .withStyle(Style.EMPTY.withColor(0x55FF55)));
        if (matchIndex + matchLength < actorText.length()) {
            result.append(Component.literal(actorText.substring(matchIndex + matchLength)));
        }
        return result;
    }

    /**
     * With "'s " the owner comes first, so the owner stays plain and the Pokemon after it is red:
     * "Rival's Swanna " gives "Rival's " plain and "Swanna " red. With " de ", " von " or " di "
     * the Pokemon comes first, so "Swanna de Rival " gives "Swanna" red and " de Rival " plain.
     * With no separator, or one at index 0, everything is red.
     */
    private static Component colorizeOpponentActorSegment(String actorText) {
        if (actorText == null || actorText.isEmpty()) {
            return Component.literal("");
        }

        String separator = findOpponentOwnershipSeparator(actorText);
        if (separator == null) {
            return Component.literal(actorText).withStyle(Style.EMPTY.withColor(0xFF5555));
        }

        int separatorIndex = actorText.toLowerCase(Locale.ROOT).indexOf(separator);
        if (separatorIndex <= 0) {
            return Component.literal(actorText).withStyle(Style.EMPTY.withColor(0xFF5555));
        }

        MutableComponent result = Component.empty();
        if ("'s ".equals(separator)) {
            int pokemonStart = separatorIndex + separator.length();
            // If nothing follows "'s ", the whole text is painted red.
            if (pokemonStart >= actorText.length()) {
                return Component.literal(actorText).withStyle(Style.EMPTY.withColor(0xFF5555));
            }
            result.append(Component.literal(actorText.substring(0, pokemonStart)));
            result.append(Component.literal(actorText.substring(pokemonStart))
                    .withStyle(Style.EMPTY.withColor(0xFF5555)));
            return result;
        }

        result.append(Component.literal(actorText.substring(0, separatorIndex))
                .withStyle(Style.EMPTY.withColor(0xFF5555)));
        result.append(Component.literal(actorText.substring(separatorIndex)));
        return result;
    }

    /**
     * "'s " takes priority, followed by " de ", " von " and " di " in that order, all matched
     * against the lowercased text.
     */
    private static String findOpponentOwnershipSeparator(String actorText) {
        if (actorText == null || actorText.isBlank()) {
            return null;
        }

        String lower = actorText.toLowerCase(Locale.ROOT);
        if (lower.contains("'s ")) {
            return "'s ";
        }

        String[] separators = {" de ", " von ", " di "};
        for (String separator : separators) {
            if (lower.contains(separator)) {
                return separator;
            }
        }

        return null;
    }

    /**
     * Lowercases both strings with ROOT. A null or blank needle returns -1, so a blank name never
     * matches at position 0.
     */
    private static int indexOfIgnoreCase(String text, String needle) {
        if (text == null || needle == null || needle.isBlank()) {
            return -1;
        }
        return text.toLowerCase(Locale.ROOT).indexOf(needle.toLowerCase(Locale.ROOT));
    }
    
    /**
     * Palette for weather, sides, status, effectiveness, damage and special events. Several values
     * are shared: player, stat-up, super-effective and low damage are all 0x55FF55, while
     * opponent, stat-down, miss and high damage are all 0xFF5555, so those categories look the
     * same on screen.
     */
    private static final int COLOR_SANDSTORM = 0xC2A64D;      // Sandy tan
    private static final int COLOR_RAIN = 0x6890F0;           // Blue (rain)
    private static final int COLOR_SUN = 0xF8D030;            // Sunny yellow
    private static final int COLOR_HAIL = 0x98D8D8;           // Light blue (hail)
    private static final int COLOR_SNOW = 0xB8E0E0;           // Light cyan (snow)
    private static final int COLOR_PLAYER = 0x55FF55;         // Bright Green
    private static final int COLOR_OPPONENT = 0xFF5555;       // Bright Red
    private static final int COLOR_POISON = 0xA040A0;         // Purple (poison)
    private static final int COLOR_BURN = 0xF08030;           // Orange (burn)
    private static final int COLOR_PARALYSIS = 0xF8D030;      // Yellow (paralysis)
    private static final int COLOR_SLEEP = 0x705898;          // Purple (sleep)
    private static final int COLOR_FREEZE = 0x98D8D8;         // Light blue (freeze)
    private static final int COLOR_CONFUSION = 0xF85888;      // Pink (confusion)
    private static final int COLOR_STAT_UP = 0x55FF55;        // Green (stat increase)
    private static final int COLOR_STAT_DOWN = 0xFF5555;      // Red (stat decrease)
    private static final int COLOR_SUPER_EFFECTIVE = 0x55FF55;      // Green
    private static final int COLOR_NOT_EFFECTIVE = 0xAAAAAA;        // Gray
    private static final int COLOR_CRITICAL = 0xFFAA00;             // Gold
    private static final int COLOR_MISS = 0xFF5555;                 // Red
    private static final int COLOR_DAMAGE_LOW = 0x55FF55;           // Green for low-impact hits
    private static final int COLOR_DAMAGE_MEDIUM = 0xF8D030;        // Yellow for medium hits
    private static final int COLOR_DAMAGE_HIGH = 0xFF5555;          // Red for strong hits
    /**
     * Damage band limits used by getDamagePercentColor: below 25 is low, below 50 is medium, and
     * anything else is high.
     */
    private static final float LOW_DAMAGE_PERCENT_THRESHOLD = 25f;
    private static final float HIGH_DAMAGE_PERCENT_THRESHOLD = 50f;
    /**
     * Matches a parenthesized percentage anywhere in the text, such as "(42%)" or "(12.5%)", with
     * the number in group 1. Spaces inside the parentheses or a sign prevent a match.
     */
    private static final Pattern MOVE_DAMAGE_SUFFIX_PATTERN = Pattern.compile("\\((\\d+(?:\\.\\d+)?)%\\)");
    /**
     * Anchored pattern: group 1 is the lazily matched base text, group 2 the suffix with its
     * leading whitespace, and group 3 the number. It matches only when the percentage ends the
     * string.
     */
    private static final Pattern TRAILING_MOVE_DAMAGE_SUFFIX_PATTERN = Pattern.compile("^(.*?)(\\s*\\((\\d+(?:\\.\\d+)?)%\\))$");
    /**
     * Purple for Mega Evolution phrases; the gold below is used for translated ability names.
     */
    private static final int COLOR_MEGA_EVOLUTION = 0xAA55FF;        // Purple (Mega Evolution)
    private static final int COLOR_ABILITY = 0xFFD700;               // Gold (Ability activation)
    
    /**
     * Maps a weather id, lowercased, to a color, and accepts aliases such as "primordialsea" for
     * rain and "desolateland" for sun. Null or unknown ids give white, 0xFFFFFF, which the caller
     * treats as having no weather color.
     */
    private static int getWeatherColor(String weatherId) {
        if (weatherId == null) return 0xFFFFFF;
        
        return switch (weatherId.toLowerCase()) {
            case "sandstorm", "sand" -> COLOR_SANDSTORM;
            case "rain", "raindance", "primordialsea" -> COLOR_RAIN;
            case "sun", "sunnyday", "desolateland", "harsh" -> COLOR_SUN;
            case "hail" -> COLOR_HAIL;
            case "snow", "snowscape" -> COLOR_SNOW;
            default -> 0xFFFFFF; // Default white if weather unknown
        };
    }
    
    /**
     * Colorizes ability messages like "Intimidate activated!" highlighting the ability name
     * and colorizing Pokemon names appropriately (player green, opponent red).
     */
    private static Component colorizeAbilityMessage(String text, String abilityName) {
        // Known ability names in the text are translated and highlighted in gold
        return translateAndColorizeAbilityMessage(text);
    }
    
    /**
     * Translates known ability names in a message to the client's language and colorizes it.
     * e.g., "Opponent's Honedge activated Pressure!" or "Player's Pikachu activated Static!"
     */
    private static Component translateAndColorizeAbilityMessage(String messageText) {
        // Scan words, matching up to three consecutive words against known ability names
        String[] words = messageText.split("\\s+");
        
        // Rebuilds the message word by word, rejoined with single spaces. At each position it
        // tries the next three, two and then one words as a known ability name; a hit becomes a
        // gold translatable "cobblemon.ability.<name without spaces>", and other words go through
        // colorizeWord. Example: "Swanna activated Static!" gives "Swanna" through colorizeWord,
        // "activated" plain, the gold translation of "cobblemon.ability.static", then "!".
        MutableComponent result = Component.empty();
        boolean first = true;
        
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            
            // Add space between words
            if (!first) {
                result.append(" ");
            }
            first = false;
            
            boolean translated = false;
            
            // Try to find known ability names in the text
            for (int wordCount = 3; wordCount >= 1 && !translated; wordCount--) {
                // Each candidate word loses every character that is not an ASCII letter or
                // whitespace before the check, so attached punctuation does not block a match.
                if (i + wordCount <= words.length) {
                    StringBuilder abilityCandidate = new StringBuilder();
                    for (int j = 0; j < wordCount; j++) {
                        if (j > 0) abilityCandidate.append(" ");
                        abilityCandidate.append(words[i + j].replaceAll("[^a-zA-Z\\s]", ""));
                    }
                    
                    String abilityName = abilityCandidate.toString();
                    
                    // Check if this is a known ability
                    if (isKnownAbility(abilityName)) {
                        // Translate and colorize
                        String abilityKey = "cobblemon.ability." + abilityName.toLowerCase().replace(" ", "");
                        
                        // Extract punctuation from the last word if needed
                        String lastWord = words[i + wordCount - 1];
                        // The punctuation is every non-letter character of the last consumed word,
                        // appended after the ability: "Static!" gives "!".
                        String punctuation = lastWord.replaceAll("[a-zA-Z\\s]", "");
                        
                        result.append(Component.translatable(abilityKey)
                            .withStyle(style -> style.withColor(COLOR_ABILITY)));
                        
                        // Add any punctuation that was attached
                        if (!punctuation.isEmpty()) {
                            result.append(punctuation);
                        }
                        
                        // Moves past the consumed words; the loop increment then steps beyond the
                        // last one.
                        i += wordCount - 1; // Skip the words we just processed
                        translated = true;
                        break;
                    }
                }
            }
            
            if (!translated) {
                // Word is not part of ability, add it as-is with possible colorization
                Component colorized = colorizeWord(word);
                result.append(colorized);
            }
        }
        
        return result;
    }
    
    /**
     * Colorizes a single word based on context (Pokemon names, player, opponent, etc.)
     */
    private static Component colorizeWord(String word) {
        // Check if word is player's Pokemon or name
        if (playerName != null && word.toLowerCase().contains(playerName.toLowerCase())) {
            // A word containing the player name, ignoring case, is green, so "_PlayerOne_'s"
            // matches for the player "PlayerOne".
            return Component.literal(word).withStyle(Style.EMPTY.withColor(COLOR_PLAYER));
        }
        
        // Check if word is opponent's Pokemon
        if (opponentPokemonNames.contains(word.toLowerCase().replaceAll("[^a-z]", ""))) {
            // The opponent check keeps only a-z, so "Swanna," becomes "swanna" and matches the
            // stored entry. Accented letters are dropped in this check.
            return Component.literal(word).withStyle(Style.EMPTY.withColor(COLOR_OPPONENT));
        }
        
        // Default word
        return Component.literal(word);
    }
    
    /**
     * Checks if a string is a known Pokemon ability name.
     */
    private static boolean isKnownAbility(String name) {
        // Case-insensitive exact equality against a fixed list, which is built anew on every call.
        // Null or empty input is rejected.
        if (name == null || name.isEmpty()) return false;
        
        // Check against common ability names (case-insensitive)
        String[] knownAbilities = {
            "Intimidate", "Overgrow", "Blaze", "Torrent", "Swarm",
            "Keen Eye", "Tangled Feet", "Big Pecks", "Guts", "Hustle",
            "Inner Focus", "Shed Skin", "Marvel Scale", "Limber", "Imposter",
            "Chlorophyll", "Solar Power", "Drought", "Drizzle", "Sand Stream",
            "Snow Warning", "Pressure", "Volt Absorb", "Water Absorb",
            "Flash Fire", "Levitate", "Effect Spore", "Synchronize",
            "Clear Body", "Liquid Ooze", "Rain Dish", "Sand Veil",
            "Static", "Lightning Rod", "Compound Eyes", "Shield Dust",
            "Run Away", "Wonder Guard", "Sturdy", "Damp", "Arena Trap",
            "Vital Spirit", "White Smoke", "Pure Power", "Shell Armor",
            "Air Lock", "Adaptability", "Skill Link", "Hydration",
            "Poison Heal", "Rivalry", "Steadfast", "Snow Cloak",
            "Gluttony", "Anger Point", "Unburden", "Heatproof", "Simple",
            "Dry Skin", "Download", "Iron Fist", "Poison Touch",
            "Regenerator", "Big Pecks", "Sand Rush", "Wonder Skin",
            "Analytic", "Illusion", "Imposter", "Infiltrator",
            "Mummy", "Moxie", "Justified", "Rattled",
            "Magic Bounce", "Sap Sipper", "Prankster", "Sand Force",
            "Telepathy", "Moody", "Overcoat", "Poison Touch",
            "Regenerator", "Friend Guard", "Weak Armor", "Heavy Metal",
            "Light Metal", "Multiscale", "Toxic Boost", "Flare Boost",
            "Harvest", "Telepathy", "Moody", "Overcoat", "Poison Touch",
            "Desolate Land", "Primordial Sea", "Delta Stream", "Stamina",
            "Wimp Out", "Emergency Exit", "Water Compaction", "Merciless",
            "Shields Down", "Stakeout", "Water Bubble", "Steelworker",
            "Berserk", "Slush Rush", "Long Reach", "Liquid Voice",
            "Triage", "Galvanize", "Surge Surfer", "Schooling",
            "Disguise", "Battle Bond", "Power Construct", "Corrosion",
            "Comatose", "Queenly Majesty", "Innards Out", "Dancer",
            "Battery", "Fluffy", "Dazzling", "Soul Heart", "Tangling Hair",
            "Receiver", "Power of Alchemy", "Beast Boost", "RKS System",
            "Electric Surge", "Psychic Surge", "Misty Surge", "Grassy Surge",
            "Full Metal Body", "Shadow Shield", "Prism Armor", "Neuroforce",
            "Intrepid Sword", "Dauntless Shield", "Libero", "Ball Fetch",
            "Cotton Down", "Propeller Tail", "Mirror Armor", "Gulp Missile",
            "Stalwart", "Steam Engine", "Punk Rock", "Sand Spit",
            "Ice Scales", "Ripen", "Ice Face", "Power Spot",
            "Mimicry", "Screen Cleaner", "Steely Spirit", "Perish Body",
            "Wandering Spirit", "Gorilla Tactics", "Neutralizing Gas",
            "Pastel Veil", "Hunger Switch", "Quick Draw", "Unseen Fist",
            "Curious Medicine", "Transistor", "Dragon's Maw", "Chilling Neigh",
            "Grim Neigh", "As One", "Lingering Aroma", "Seed Sower",
            "Thermal Exchange", "Anger Shell", "Purifying Salt",
            "Well Baked Body", "Wind Rider", "Guard Dog",
            "Rocky Payload", "Wind Power", "Zero to Hero", "Commander",
            "Electromorphosis", "Protosynthesis", "Quark Drive",
            "Good as Gold", "Vessel of Ruin", "Sword of Ruin",
            "Tablets of Ruin", "Beads of Ruin", "Orichalcum Pulse",
            "Hadron Engine", "Opportunist", "Cud Chew", "Sharpness",
            "Supreme Overlord", "Costar", "Toxic Debris", "Armor Tail",
            "Earth Eater", "Mycelium Might", "Minds Eye", "Supersweet Syrup",
            "Hospitality", "Toxic Chain", "Embody Aspect", "Tera Shift",
            "Tera Shell", "Teraform Zero", "Poison Puppeteer"
        };
        
        // Only surrounding spaces are removed; inner spacing must match the listed name.
        String normalized = name.trim();
        for (String ability : knownAbilities) {
            if (ability.equalsIgnoreCase(normalized)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Colorizes Mega Evolution phrases like "mega evolved!" or "mega evoluci\u00f3n!".
     */
    private static Component colorizeMegaEvolutionPhrase(String text, String megaPhrase) {
        // Highlights the last occurrence of the phrase in purple, gives the text before it name
        // coloring, and leaves the text after it plain. Example: "Swanna mega evolved!" with the
        // phrase "mega evolved!" gives "Swanna " name-colored and "mega evolved!" in purple.
        MutableComponent result = Component.empty();
        
        String lower = text.toLowerCase();
        // Search for the LAST occurrence because the pattern is usually:
        // [Trainer/Pokemon]... [Phrase]...
        // If a trainer is named "Evolved", we want to skip that occurrence.
        String lowerPhrase = megaPhrase.toLowerCase();
        int megaIdx = lower.lastIndexOf(lowerPhrase);
        
        // If not found, try other variants
        if (megaIdx == -1) {
            // When the given phrase is absent from the text, four English and Spanish fallbacks
            // are tried; if none matches, only names are colored.
            String[] fallbackPhrases = {"mega evolved!", "mega evolved", "mega evoluci\u00f3n!", "mega evoluci\u00f3n"};
            for (String phrase : fallbackPhrases) {
                megaIdx = lower.lastIndexOf(phrase);
                if (megaIdx != -1) {
                    lowerPhrase = phrase;
                    break;
                }
            }
        }
        
        if (megaIdx == -1) {
            // Phrase not found, just colorize Pokemon names
            return colorizePokemonNames(text);
        }
        
        // Part before the phrase
        if (megaIdx > 0) {
            String before = text.substring(0, megaIdx);
            result.append(colorizePokemonNames(before));
        }
        
        // The phrase itself
        String megaText = text.substring(megaIdx, megaIdx + lowerPhrase.length());
        result.append(Component.literal(megaText)
            .withStyle(style -> style.withColor(COLOR_MEGA_EVOLUTION)));
        
        // Part after the phrase
        if (megaIdx + lowerPhrase.length() < text.length()) {
            String after = text.substring(megaIdx + lowerPhrase.length());
            result.append(Component.literal(after));
        }
        
        return result;
    }

    /**
     * Applies the same canonical type colors used by battle message highlighting
     * to an existing type component without changing its translated label.
     */
    public static Component colorizeTypeComponent(Component typeComponent) {
        // Colors a type label while keeping its component content. The id comes from a
        // "cobblemon.type." translation key, or from rendered text equal to a known type. Example:
        // the key "cobblemon.type.fire" gives "fire" and a copy styled 0xFF8800. "stellar" becomes
        // rainbow literal text that replaces the original component, unknown ids return an
        // unstyled copy, and null returns an empty component.
        if (typeComponent == null) {
            return Component.empty();
        }

        String typeId = extractTypeId(typeComponent);
        if (typeId == null || typeId.isBlank()) {
            return typeComponent.copy();
        }

        String rendered = typeComponent.getString();
        if (rendered == null || rendered.isBlank()) {
            // If the rendered label is blank, the id is capitalized and used as the label.
            rendered = prettifyTypeId(typeId);
        }

        if ("stellar".equals(typeId)) {
            return createRainbowText(rendered);
        }

        Integer typeColor = TYPE_COLORS.get(typeId);
        if (typeColor == null) {
            return typeComponent.copy();
        }

        return typeComponent.copy()
                .withStyle(style -> style.withColor(typeColor));
    }
    
    /**
     * Colorizes Terastallization messages.
     * Example: "Terastallized into [TypeName]-type" or "[Pokemon] now has the [TypeName] type"
     */
    private static Component colorizeTerastallizationMessage(String text) {
        // Finds the first type, in array order, whose name appears followed by "-type", " type" or
        // "-", and colors only the type word. Text before it gets name coloring and text after it
        // stays plain. Example: "Swanna terastallized into the Water-type!" finds "water-type" at
        // index 30 and renders "Water" in 0x3399FF.
        MutableComponent result = Component.empty();
        String lower = text.toLowerCase();
        
        // All Pokemon types
        String[] types = {"normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", 
                          "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", 
                          "steel", "fairy", "stellar"};
        
        // Find which type is mentioned
        String foundType = null;
        int typeStartIdx = -1;
        
        for (String type : types) {
            // Types are tried in array order and the first hit ends the search, so when a line
            // names two types, the one earlier in the array is used regardless of its position in
            // the line.
            int idx = lower.indexOf(type + "-type");
            if (idx == -1) {
                idx = lower.indexOf(type + " type");
            }
            if (idx == -1) {
                idx = lower.indexOf(type + "-");
            }
            
            if (idx != -1) {
                foundType = type;
                typeStartIdx = idx;
                break;
            }
        }
        
        if (foundType != null && typeStartIdx != -1) {
            Integer typeColor = TYPE_COLORS.get(foundType);
            // "stellar" has no TYPE_COLORS entry and gets purple here, but its rendering below
            // uses rainbow text.
            if (typeColor == null) {
                // Stellar not in TYPE_COLORS, so check if it's stellar
                if (foundType.equals("stellar")) {
                    typeColor = 0xAA55FF; // Purple for Stellar
                } else {
                    typeColor = 0xFFFFFF; // Default white
                }
            }
            
            // Extract the original type name (with proper capitalization)
            String originalTypeName = text.substring(typeStartIdx, typeStartIdx + foundType.length());
            // The first letter is capitalized and the rest lowercased, so "WATER" becomes "Water".
            originalTypeName = originalTypeName.substring(0, 1).toUpperCase() + originalTypeName.substring(1).toLowerCase();
            
            // Text before the type
            if (typeStartIdx > 0) {
                String before = text.substring(0, typeStartIdx);
                result.append(colorizePokemonNames(before));
            }
            
            // Type name with color
            if (foundType.equals("stellar")) {
                // Use rainbow text for Stellar
                result.append(createRainbowText(originalTypeName));
            } else {
                result.append(Component.literal(originalTypeName)
                    .withStyle(Style.EMPTY.withColor(typeColor)));
            }
            
            // Text after the type
            int afterTypeIdx = typeStartIdx + foundType.length();
            if (afterTypeIdx < text.length()) {
                String after = text.substring(afterTypeIdx);
                result.append(Component.literal(after));
            }
            
        } else {
            // Fallback if we couldn't find the type
            return colorizePokemonNames(text);
        }
        
        return result;
    }

    /**
     * Build a styled move reference without relying on a preformatted battle message.
     */
    public static Component createStyledMoveReference(Component moveComponent) {
        // Builds a move reference from an existing component. The id comes from a
        // "cobblemon.move." key or from the display text, and the type from
        // resolveMoveTypeForReference. It always returns a component, which is empty for null
        // input.
        if (moveComponent == null) {
            return Component.empty();
        }

        String moveText = moveComponent.getString();
        String moveId = extractMoveIdFromComponent(moveComponent);
        String moveType = resolveMoveTypeForReference(moveText, moveId);

        return createStyledMoveReference(moveComponent, moveType, moveId);
    }

    /**
     * Works like createStyledMoveReference but returns null when nothing is known: no id and no
     * type, or no type and no tooltip data for the id. Callers can then keep their own rendering.
     */
    public static Component tryCreateStyledMoveReference(Component moveComponent) {
        if (moveComponent == null) {
            return null;
        }

        String moveId = extractMoveIdFromComponent(moveComponent);
        String moveType = resolveMoveTypeForReference(moveComponent.getString(), moveId);
        if (moveId == null && moveType == null) {
            return null;
        }

        BattleLogMoveTooltipHelper.MoveTooltipData tooltipData = BattleLogMoveTooltipHelper.getTooltipData(moveId);
        if (moveType == null && tooltipData == null) {
            return null;
        }

        return createStyledMoveReference(moveComponent, moveType, moveId);
    }

    /**
     * Public id lookup for display text. One pair of surrounding brackets is removed first, so
     * "[Surf]" gives "surf".
     */
    public static String resolveMoveIdForBattleLogReference(String moveText) {
        if (moveText == null || moveText.isBlank()) {
            return null;
        }

        String trimmed = moveText.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("[") && trimmed.endsWith("]")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
        }
        return resolveMoveIdForDisplayName(trimmed);
    }

    public static Component createStyledMoveReference(Component moveComponent, String moveType, String moveId) {
        if (moveComponent == null) {
            return Component.empty();
        }

        // Every move reference is built by BattleLogMoveTooltipHelper; when the given id is blank,
        // the id is derived from the component's display text.
        return BattleLogMoveTooltipHelper.createMoveReferenceComponent(
                moveComponent,
                firstNonBlank(moveId, resolveMoveIdForDisplayName(moveComponent.getString())),
                moveType
        );
    }

    private static String extractTypeId(Component typeComponent) {
        if (typeComponent == null) {
            return null;
        }

        // Example: the key "cobblemon.type.water" gives its last dot segment, "water". Other keys
        // and literal text fall back to the rendered string, which is accepted only if it is
        // "stellar" or a TYPE_COLORS key. A localized non-English label without a key therefore
        // yields null.
        if (typeComponent.getContents() instanceof TranslatableContents tc) {
            String key = tc.getKey();
            if (key != null && key.startsWith("cobblemon.type.")) {
                String[] parts = key.split("\\.");
                if (parts.length > 0) {
                    return parts[parts.length - 1].toLowerCase(Locale.ROOT);
                }
            }
        }

        String rendered = typeComponent.getString();
        if (rendered == null || rendered.isBlank()) {
            return null;
        }

        String normalized = rendered.trim().toLowerCase(Locale.ROOT);
        if ("stellar".equals(normalized) || TYPE_COLORS.containsKey(normalized)) {
            return normalized;
        }

        return null;
    }

    private static String extractMoveIdFromComponent(Component moveComponent) {
        if (moveComponent != null
                && moveComponent.getContents() instanceof TranslatableContents tc) {
            String key = tc.getKey();
            // Example: "cobblemon.move.thunderbolt" gives "thunderbolt" after normalizeMoveId.
            if (key != null && key.startsWith("cobblemon.move.")) {
                String[] parts = key.split("\\.");
                if (parts.length > 0) {
                    return normalizeMoveId(parts[parts.length - 1]);
                }
            }
        }

        return resolveMoveIdForDisplayName(moveComponent == null ? null : moveComponent.getString());
    }

    /**
     * The text tables decide first. Only when they miss does the tooltip data's type name,
     * lowercased with ROOT, decide.
     */
    private static String resolveMoveTypeForReference(String moveText, String moveId) {
        String moveType = resolveMoveType(moveText);
        if (moveType != null) {
            return moveType;
        }

        BattleLogMoveTooltipHelper.MoveTooltipData tooltipData = BattleLogMoveTooltipHelper.getTooltipData(moveId);
        if (tooltipData != null && tooltipData.type() != null) {
            return tooltipData.type().getName().toLowerCase(Locale.ROOT);
        }

        return null;
    }

    /**
     * Looks up a registered id for the exact text, then for its compact form, and finally uses the
     * compact form itself as the id. Example: "Will-O-Wisp" with nothing registered gives
     * "willowisp". The result is null only for blank text or text with no ASCII letters, digits or
     * underscores.
     */
    private static String resolveMoveIdForDisplayName(String moveName) {
        String normalizedName = normalizeTextLookupKey(moveName);
        if (normalizedName == null) {
            return null;
        }

        String direct = textToMoveId.get(normalizedName);
        if (direct != null) {
            return direct;
        }

        String compact = normalizeMoveId(normalizedName);
        if (compact == null) {
            return null;
        }

        String compactRegistered = textToMoveId.get(compact);
        if (compactRegistered != null) {
            return compactRegistered;
        }

        return compact.matches("[a-z0-9_]+") ? compact : null;
    }

    /**
     * Examples: "U-turn" becomes "uturn" and "King's Shield" becomes "kingsshield". Text with no
     * a-z, 0-9 or underscore returns null.
     */
    private static String normalizeMoveId(String moveId) {
        if (moveId == null) {
            return null;
        }

        String normalized = moveId.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Returns the first value unless it is null or blank; otherwise returns the second, which may
     * itself be null or blank.
     */
    private static String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        return second;
    }

    /**
     * Capitalizes the first letter and lowercases the rest, so "fire" becomes "Fire"; null or
     * blank gives "".
     */
    private static String prettifyTypeId(String typeId) {
        if (typeId == null || typeId.isBlank()) {
            return "";
        }

        return Character.toUpperCase(typeId.charAt(0)) + typeId.substring(1).toLowerCase(Locale.ROOT);
    }
    
    /**
     * Creates rainbow-colored text by cycling through rainbow colors for each character.
     */
    private static Component createRainbowText(String text) {
        // Colors each character by its index modulo 7. "Stellar" uses all seven colors once, and
        // an eighth character would be red again.
        MutableComponent result = Component.empty();
        
        // Rainbow colors: red -> orange -> yellow -> green -> cyan -> blue -> magenta
        int[] rainbowColors = {
            0xFF5555, // Red
            0xFFAA00, // Orange
            0xFFFF55, // Yellow
            0x55FF55, // Green
            0x55FFFF, // Cyan
            0x5555FF, // Blue
            0xFF55FF  // Magenta/Pink
        };
        
        for (int i = 0; i < text.length(); i++) {
            int colorIndex = i % rainbowColors.length;
            result.append(Component.literal(String.valueOf(text.charAt(i)))
                .withStyle(Style.EMPTY.withColor(rainbowColors[colorIndex])));
        }
        
        return result;
    }

    /**
     * Immutable override value: the move name trimmed with its case kept, the type trimmed and
     * lowercased, and the id normalized or null.
     */
    private static final class MoveLineOverride {
        private final String moveName;
        private final String moveType;
        private final String moveId;

        private MoveLineOverride(String moveName, String moveType, String moveId) {
            this.moveName = moveName;
            this.moveType = moveType;
            this.moveId = moveId;
        }
    }
}
