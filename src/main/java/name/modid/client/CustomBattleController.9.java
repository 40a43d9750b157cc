/*
 * Client-side helpers for a Cobblemon battle screen. They read Pokémon objects through reflection,
 * keep two static caches, and track which switch tile a mouse click lands on. refreshPartyPPData
 * rebuilds a party PP map keyed by lowercase species and move names; getPartyPokemonMovePP reads
 * that map, so it returns data only after a refresh has filled it. getActiveTeraType finds the
 * tera type of the Pokémon named in the battle's first unanswered request by trying up to five
 * sources in a fixed order, and it stores results from the message subscriber in a UUID-keyed map.
 * Mouse-click recording depends on the shared selection tag and on the tile cache tied to one
 * screen instance.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.net.TeraTypeClientData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Holds only static state and static methods, so every caller shares the same caches and selection
 * tag.
 */
public class CustomBattleController {

    // State tracking
    private static String currentSelectionType = "none";

    // Cached tiles and the screen they were found on
    private static Object[] cachedTiles = null;
    /**
     * Paired with cachedTiles. The tile array is reused only while this is the very same Screen
     * instance (identity comparison), so a new screen object forces a fresh tile lookup.
     */
    private static Screen cachedScreen = null;

    // ============================================
    // HELPER METHODS FOR REFLECTION
    // ============================================

    private static String getPokemonSpeciesName(Object battlePokemon) {
        // Tries three accessors in order and returns the first non-null result as a string:
        // getSpecies().getName(), then getDisplayName(), then getName(). A missing method only
        // moves on to the next strategy. Any other failure, such as an exception thrown inside an
        // invoked getter, reaches the outer catch and ends all remaining strategies with null.
        if (battlePokemon == null) return null;

        try {
            // Try getSpecies().getName()
            try {
                Method getSpecies = battlePokemon.getClass().getMethod("getSpecies");
                // If getSpecies exists but the species lacks getName, the inner
                // NoSuchMethodException is caught here too, so the display-name strategy still
                // runs.
                Object species = getSpecies.invoke(battlePokemon);
                if (species != null) {
                    Method getName = species.getClass().getMethod("getName");
                    Object name = getName.invoke(species);
                    if (name != null) return name.toString();
                }
            } catch (NoSuchMethodException ignored) {}

            // Try getDisplayName().toString()
            try {
                Method getDisplayName = battlePokemon.getClass().getMethod("getDisplayName");
                Object displayName = getDisplayName.invoke(battlePokemon);
                if (displayName != null) return displayName.toString();
            } catch (NoSuchMethodException ignored) {}

            // Try getName()
            try {
                Method getName = battlePokemon.getClass().getMethod("getName");
                Object name = getName.invoke(battlePokemon);
                if (name != null) return name.toString();
            } catch (NoSuchMethodException ignored) {}
        } catch (Throwable err) {
            // Ignore
        }

        return null;
    }

    /**
     * Try to obtain a UUID string for a Pokémon object using multiple strategies.
     * Returns null if no UUID can be found.
     */
    private static String getPokemonUuidString(Object pkObj) {
        // Strategies run in this order: accessor methods, then fields across the class hierarchy,
        // then recursion into wrapped inner objects. A candidate value counts only if its string
        // form parses as a UUID.
        if (pkObj == null) return null;

        // try common accessor methods
        String[] methods = new String[] { "getUuid", "getUUID", "uuid", "getId", "getIdAsString" };
        // Each accessor is tried on its own, and all errors are swallowed. For example, if getId
        // returns the integer 42, its string "42" fails validation and the loop moves on to
        // getIdAsString.
        for (String mName : methods) {
            try {
                Method m = pkObj.getClass().getMethod(mName);
                Object r = m.invoke(pkObj);
                if (r != null) {
                    String s = r.toString();
                    // Accept only canonical UUID strings
                    if (isValidUuidString(s)) return s;
                }
            } catch (Throwable ignored) {}
        }

        // try field named uuid (inspect declared fields if methods missing)
        try {
            Class<?> cls = pkObj.getClass();
            // Walks from the runtime class up to, but not including, Object, and reads declared
            // fields of any visibility. A field qualifies if its name contains "uuid" in any
            // letter case or is exactly "id".
            while (cls != null && cls != Object.class) {
                for (Field f : cls.getDeclaredFields()) {
                    String lower = f.getName().toLowerCase();
                    if (lower.contains("uuid") || lower.equals("id")) {
                        // The whole field scan sits in one try, so a failure here, for example
                        // from setAccessible, ends the scan for all remaining classes and falls
                        // through to the wrapper accessors.
                        f.setAccessible(true);
                        Object val = f.get(pkObj);
                        if (val != null) {
                            String s = val.toString();
                            if (isValidUuidString(s)) return s;
                        }
                    }
                }
                cls = cls.getSuperclass();
            }
        } catch (Throwable ignored) {}

        // Some wrappers expose an inner pokemon object
        String[] wrapperAccessors = new String[] { "getPokemon", "pokemon", "getOriginalPokemon", "getEffectedPokemon" };
        for (String wAcc : wrapperAccessors) {
            try {
                Method m = pkObj.getClass().getMethod(wAcc);
                Object inner = m.invoke(pkObj);
                // Skips an accessor that returns the same object, which stops direct
                // self-recursion. Otherwise the inner object goes through the full set of
                // strategies again.
                if (inner != null && inner != pkObj) {
                    String innerUuid = getPokemonUuidString(inner);
                    if (innerUuid != null && !innerUuid.isEmpty()) return innerUuid;
                }
            } catch (Throwable ignore) {}
        }

        return null;
    }

    /**
     * Validate that a string is a standard UUID.
     */
    private static boolean isValidUuidString(String s) {
        // Null and empty strings are rejected without parsing. Any other string is valid exactly
        // when UUID.fromString does not throw IllegalArgumentException.
        if (s == null || s.isEmpty()) return false;
        try {
            java.util.UUID.fromString(s);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Speed value shown in the switch tooltip, as resolved by BattlePokemonSpeedResolver.
     */
    private static Integer getActualSwitchTooltipSpeed(Object battlePokemon) {
        // Returns the resolver's boxed Integer unchanged.
        return BattlePokemonSpeedResolver.resolveDisplayedSpeed(battlePokemon);
    }

    // ============================================
    // MOVE TOOLTIP METHODS
    // ============================================

    // Cached party PP, keyed by lowercase species name, then lowercase move name
    private static final java.util.Map<String, java.util.Map<String, int[]>> cachedPartyPP = new ConcurrentHashMap<>();

    /**
     * The cache is cleared before the try block, so a failure partway through leaves only the
     * Pokémon processed before the error, never data from an earlier refresh.
     */
    private static void refreshPartyPPData() {
        // Clear the cache
        cachedPartyPP.clear();
        try {
            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Method getStorage = cobblemonClass.getMethod("getStorage");
            // Reads the static INSTANCE field (hence get(null)) and calls getStorage on it.
            Object storage = getStorage.invoke(cobblemonClass.getField("INSTANCE").get(null));
            if (storage == null) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return;
            // getMethod matches parameter types exactly, so this finds only a getParty overload
            // declared with a Player parameter. Any other signature throws and ends the refresh
            // through the outer catch.
            Method getParty = storage.getClass().getMethod("getParty", Player.class);
            Object party = getParty.invoke(storage, mc.player);
            if (party == null) return;
            Method iterator = party.getClass().getMethod("iterator");
            Object iter = iterator.invoke(party);
            // The party must hand out a java.util.Iterator; anything else ends the refresh
            // quietly.
            if (!(iter instanceof java.util.Iterator)) return;
            java.util.Iterator<?> it = (java.util.Iterator<?>) iter;
            while (it.hasNext()) {
                Object pkObj = it.next();
                if (pkObj == null) continue;

                // Get Pokemon name - try multiple methods
                String pokemonName = getPokemonSpeciesName(pkObj);
                // Members with no resolvable name are skipped. Two members of the same species
                // share one lowercase key, so the one iterated later replaces the earlier entry at
                // the put below.
                if (pokemonName == null) continue;

                // Cache moves
                java.util.Map<String, int[]> movePPMap = new ConcurrentHashMap<>();

                // Moves are accessed via Pokemon.getMoveSet().getMoves()
                Object moveSetObj = null;
                try {
                    Method getMoveSet = pkObj.getClass().getMethod("getMoveSet");
                    moveSetObj = getMoveSet.invoke(pkObj);
                } catch (NoSuchMethodException e) {}

                // A Pokémon with no move set, or without a getMoveSet method, is skipped and gets
                // no cache entry.
                if (moveSetObj == null) continue;

                // Try to get moves from MoveSet.getMoves()
                Iterable<?> movesIterable = null;
                try {
                    Method getMoves = moveSetObj.getClass().getMethod("getMoves");
                    Object movesObj = getMoves.invoke(moveSetObj);
                    if (movesObj instanceof Iterable<?>) {
                        movesIterable = (Iterable<?>) movesObj;
                    }
                } catch (NoSuchMethodException e) {}

                // MoveSet itself might be iterable
                if (movesIterable == null && moveSetObj instanceof Iterable<?>) {
                    movesIterable = (Iterable<?>) moveSetObj;
                }

                if (movesIterable == null) continue;

                for (Object moveObj : movesIterable) {
                    if (moveObj == null) continue;

                    // Try multiple ways to get move name
                    String moveName = null;
                    // getTemplate().getName() is tried only when getName does not exist. If
                    // getName exists but returns null, the move keeps a null name and is dropped
                    // at the name check further down.
                    try {
                        Method getName = moveObj.getClass().getMethod("getName");
                        Object nameObj = getName.invoke(moveObj);
                        if (nameObj != null) moveName = nameObj.toString();
                    } catch (NoSuchMethodException e) {
                        // Try getTemplate().getName()
                        try {
                            Method getTemplate = moveObj.getClass().getMethod("getTemplate");
                            Object template = getTemplate.invoke(moveObj);
                            if (template != null) {
                                Method getTemplateName = template.getClass().getMethod("getName");
                                Object nameObj = getTemplateName.invoke(template);
                                if (nameObj != null) moveName = nameObj.toString();
                            }
                        } catch (NoSuchMethodException ignored) {}
                    }

                    // PP values stay 0 when no accessor is found or a result is not a Number.
                    // getPp is tried only when getCurrentPp is missing, and max PP has no
                    // fallback.
                    int currentPP = 0;
                    int maxPP = 0;
                    // Exceptions other than a missing method, such as a failure inside an invoked
                    // getter, are not caught per move. They end the whole refresh through the
                    // outer catch.
                    try {
                        Method getCurrentPp = moveObj.getClass().getMethod("getCurrentPp");
                        Object r = getCurrentPp.invoke(moveObj);
                        if (r instanceof Number) currentPP = ((Number) r).intValue();
                    } catch (NoSuchMethodException e) {
                        // Try getPp() as alternative
                        try {
                            Method getPp = moveObj.getClass().getMethod("getPp");
                            Object r = getPp.invoke(moveObj);
                            if (r instanceof Number) currentPP = ((Number) r).intValue();
                        } catch (NoSuchMethodException ignored) {}
                    }

                    try {
                        Method getMaxPp = moveObj.getClass().getMethod("getMaxPp");
                        Object r = getMaxPp.invoke(moveObj);
                        if (r instanceof Number) maxPP = ((Number) r).intValue();
                    } catch (NoSuchMethodException ignored) {}

                    if (moveName != null && !moveName.isEmpty()) {
                        // Keys are lowercased, so "Tackle" and "tackle" collapse into one entry,
                        // and the later one wins.
                        movePPMap.put(moveName.toLowerCase(), new int[]{currentPP, maxPP});
                    }
                }

                // Pokémon with no named moves are not stored, so a lookup for them falls through
                // to the scan in getPartyPokemonMovePP.
                if (!movePPMap.isEmpty()) {
                    cachedPartyPP.put(pokemonName.toLowerCase(), movePPMap);
                    CobblemonBattleInfoClient.debug("[CustomController] Cached PP for {}: {}", pokemonName, movePPMap.size() + " moves");
                }
            }
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[CustomController] Error refreshing party PP: {}", t.getMessage());
        }
    }

    /**
     * Get PP data for a specific pokemon's move from the cached party data.
     * Names are compared case-insensitively.
     */
    private static int[] getPartyPokemonMovePP(String pokemonName, String moveName) {
        // Null arguments return null. Both names are lowercased to match the keys written by
        // refreshPartyPPData.
        if (pokemonName == null || moveName == null) return null;
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        java.util.Map<String, int[]> movePPMap = cachedPartyPP.get(lowerPokemon);
        // If the species is cached, its map alone decides the result. A move missing from it
        // returns null without trying other Pokémon.
        if (movePPMap != null) {
            return movePPMap.get(lowerMove);
        }

        // If exact pokemon not found, try to find by scanning all cached pokemon
        for (java.util.Map<String, int[]> pokemonMoves : cachedPartyPP.values()) {
            if (pokemonMoves.containsKey(lowerMove)) {
                return pokemonMoves.get(lowerMove);
            }
        }

        return null;
    }


    // ============================================
    // TERA TYPE DETECTION
    // ============================================

    // Cache for pokemon tera types (keyed by UUID)
    // Use ConcurrentHashMap for thread-safe access
    private static final java.util.Map<String, String> cachedTeraTypes = new java.util.concurrent.ConcurrentHashMap<>();

    // GLFW key codes and input action
    private static final int GLFW_KEY_UP = 265;
    private static final int GLFW_KEY_DOWN = 264;
    private static final int GLFW_KEY_LEFT = 263;
    private static final int GLFW_KEY_RIGHT = 262;
    private static final int GLFW_KEY_W = 87;
    private static final int GLFW_KEY_A = 65;
    private static final int GLFW_KEY_S = 83;
    private static final int GLFW_KEY_D = 68;
    private static final int GLFW_KEY_ENTER = 257;
    private static final int GLFW_KEY_KP_ENTER = 335;
    private static final int GLFW_KEY_SPACE = 32;
    private static final int GLFW_KEY_BACKSPACE = 259;
    private static final int GLFW_KEY_ESCAPE = 256;
    private static final int GLFW_PRESS = 1;
    // Minimum stick deflection that counts as input
    private static final float STICK_DEADZONE = 0.5F;

    /**
     * Clear tera type cache.
     */
    public static void clearTeraTypeCache() {
        cachedTeraTypes.clear();
        CobblemonBattleInfoClient.debug("[CustomController] Tera type cache cleared");
    }

    /**
     * Records which SwitchTile was clicked with the left mouse button while switch selection
     * is active, and remembers the selection from that tile.
     */
    public static void recordSwitchSelectionFromMouseClick(Screen gui, double mouseX, double mouseY, int button) {
        // Only button 0, the left button, is handled, and a null screen is ignored.
        if (button != 0 || gui == null) return;

        Object[] tiles = cachedTiles;
        // The cached tiles are reused only if the array is non-empty, belongs to this exact screen
        // and switch mode is active. Otherwise tiles are looked up again, and the result is kept
        // in a local variable only, not written back to cachedTiles.
        if (tiles == null || tiles.length == 0 || cachedScreen != gui || !"switch".equals(currentSelectionType)) {
            tiles = findBattleOptionTiles(gui);
        }

        // The lookup above can run even outside switch mode; this check stops processing in that
        // case or when no tiles were found.
        if (!"switch".equals(currentSelectionType) || tiles == null) return;

        for (Object tile : tiles) {
            if (tile == null) continue;
            String cn = tile.getClass().getName();
            // Matches on a substring of the runtime class name, so any tile class whose name
            // contains "SwitchTile" qualifies.
            if (!cn.contains("SwitchTile")) continue;

            int tx = getTileX(tile);
            int ty = getTileY(tile);
            int tw = getTileWidth(tile);
            int th = getTileHeight(tile);

            // The hit box is half-open: left and top edges are inside, right and bottom edges are
            // outside. A tile at x=10 with width 20 catches mouseX from 10 up to but not including
            // 30. The first matching tile in array order is the only one recorded.
            if (mouseX >= tx && mouseX < tx + tw && mouseY >= ty && mouseY < ty + th) {
                rememberSwitchSelectionFromTile(tile);
                return;
            }
        }
    }

    /**
     * Get the tera type identifier of the ACTIVE Pokémon (being told what move to use).
     * ONLY works when a Pokemon is active in battle.
     */
    private static String getActiveTeraType() {
        // Sources are tried in this order: synced data by UUID, BattleMessageSubscriber by species
        // name, a search of party storage by UUID, getTeraType on the battle object, and finally a
        // Pokémon built from getProperties(). The first non-empty result wins. Everything sits
        // inside a Throwable catch, so any escaping error yields null.
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) return null;

            // Check if there's an active Pokemon
            SingleActionRequest request = battle.getFirstUnansweredRequest();
            // Only the first unanswered request is consulted, so when several requests are
            // pending, only that request's Pokémon is examined.
            if (request == null) return null;

            // Get the active/player Pokemon (the one we're telling what to do)
            ActiveClientBattlePokemon activeClient = request.getActivePokemon();
            if (activeClient == null) return null;

            // Get the battle Pokemon wrapper
            Object battlePokemon = activeClient.getBattlePokemon();
            if (battlePokemon == null) return null;

            // Get UUID to match with stored/synced tera types
            UUID pokemonUUID = null;
            // The UUID is used only if getUuid returns a real java.util.UUID. Otherwise
            // pokemonUUID stays null, the synced and party-storage sources are skipped, and
            // nothing is cached.
            try {
                Method getUuidMethod = battlePokemon.getClass().getMethod("getUuid");
                Object uuidObj = getUuidMethod.invoke(battlePokemon);
                if (uuidObj instanceof UUID) {
                    pokemonUUID = (UUID) uuidObj;
                }
            } catch (NoSuchMethodException ignored) {}

            // PRIORITY 1: Try synced tera type data using UUID
            if (pokemonUUID != null) {
                String syncedTeraType = TeraTypeClientData.getTeraType(pokemonUUID.toString());
                if (syncedTeraType != null && !syncedTeraType.isEmpty()) {
                    CobblemonBattleInfoClient.debug("[CustomController] Got tera type from synced data (PRIORITY 1): {}", syncedTeraType);
                    return syncedTeraType;
                }
            }

            // PRIORITY 2: Try BattleMessageSubscriber
            // Both methods: with "player" prefix and without (fallback)
            // Try to get species name (this is the key for message-based lookup)
            String speciesName = null;

            // Unlike getPokemonSpeciesName, this casts getName's result to String. A non-String
            // result throws ClassCastException, which is caught, leaving speciesName null and
            // skipping the subscriber source.
            try {
                Method getSpeciesMethod = battlePokemon.getClass().getMethod("getSpecies");
                Object species = getSpeciesMethod.invoke(battlePokemon);
                if (species != null) {
                    Method getNameMethod = species.getClass().getMethod("getName");
                    speciesName = (String) getNameMethod.invoke(species);
                }
            } catch (Exception e) {
                // Species might not be available
            }

            if (speciesName != null) {
                // Try with "player" prefix first
                String teraFromSubscriber = BattleMessageSubscriber.getTeraType("player", speciesName);
                if (teraFromSubscriber == null || teraFromSubscriber.isEmpty()) {
                    // Fallback: try without prefix
                    teraFromSubscriber = BattleMessageSubscriber.getTeraType(speciesName);
                }
                if (teraFromSubscriber != null && !teraFromSubscriber.isEmpty()) {
                    CobblemonBattleInfoClient.debug("[CustomController] Got tera type from BattleMessageSubscriber: {}", teraFromSubscriber);
                    if (pokemonUUID != null) {
                        // The result is cached only when a UUID was found, because the cache is
                        // keyed by its string form.
                        cachedTeraTypes.put(pokemonUUID.toString(), teraFromSubscriber);
                    }
                    return teraFromSubscriber;
                }
            }

            // PRIORITY 3: Try to get tera type from party storage using UUID
            // This acts as a fallback if data wasn't synced yet
            if (pokemonUUID != null) {
                LocalPlayer player = Minecraft.getInstance().player;
                if (player != null) {
                    try {
                        Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
                        Field instanceField = cobblemonClass.getField("INSTANCE");
                        Object cobblemonInstance = instanceField.get(null);

                        if (cobblemonInstance != null) {
                            Method getStorageMethod = cobblemonInstance.getClass().getMethod("getStorage");
                            Object storage = getStorageMethod.invoke(cobblemonInstance);

                            if (storage != null) {
                                // Find the correct getParty method by iterating through all methods
                                Method getPartyMethod = null;
                                Class<?> secondParamClass = null;

                                // Scans public methods for a getParty overload with two parameters
                                // whose first is UUID, and takes the first match. That overload's
                                // second parameter type decides what argument is built below.
                                for (Method method : storage.getClass().getMethods()) {
                                    if (method.getName().equals("getParty") && method.getParameterCount() == 2) {
                                        Class<?>[] params = method.getParameterTypes();
                                        if (params[0] == java.util.UUID.class) {
                                            getPartyMethod = method;
                                            secondParamClass = params[1];
                                            break;
                                        }
                                    }
                                }

                                if (getPartyMethod != null && secondParamClass != null) {
                                    Object secondParam = null;

                                    // Handle both an enum and a RegistryAccess second parameter
                                    if (secondParamClass.isEnum()) {
                                        // Get first enum constant
                                        Object[] enumConstants = secondParamClass.getEnumConstants();
                                        if (enumConstants != null && enumConstants.length > 0) {
                                            secondParam = enumConstants[0];
                                        }
                                    } else if (secondParamClass.getName().contains("class_5455") || secondParamClass.getName().contains("RegistryAccess")) {
                                        Minecraft client = Minecraft.getInstance();
                                        if (client.level != null) {
                                            secondParam = client.level.registryAccess();
                                        }
                                    }

                                    if (secondParam != null) {
                                        Object party = getPartyMethod.invoke(storage, player.getUUID(), secondParam);
                                        if (party != null) {
                                            // Iterate through party to find our Pokemon by UUID
                                            Method iteratorMethod = party.getClass().getMethod("iterator");
                                            // The cast to Iterator is unchecked at compile time. A
                                            // party whose iterator returns something else throws
                                            // ClassCastException, which is caught at the end of
                                            // this block and only logged.
                                            java.util.Iterator<?> iterator = (java.util.Iterator<?>) iteratorMethod.invoke(party);

                                            while (iterator.hasNext()) {
                                                Object pokemon = iterator.next();
                                                if (pokemon == null) continue;

                                                try {
                                                    Method getUuidMethod = pokemon.getClass().getMethod("getUuid");
                                                    Object uuidObj = getUuidMethod.invoke(pokemon);

                                                    // equals compares against whatever getUuid returned,
                                                    // so a non-UUID return value never matches.
                                                    if (pokemonUUID.equals(uuidObj)) {
                                                        // Found matching Pokemon, get its tera type
                                                        Method getTeraTypeMethod = pokemon.getClass().getMethod("getTeraType");
                                                        Object teraTypeForm = getTeraTypeMethod.invoke(pokemon);

                                                        if (teraTypeForm != null) {
                                                            String teraType = getTeraTypeName(teraTypeForm);
                                                            if (teraType != null) {
                                                                CobblemonBattleInfoClient.debug("[CustomController] Got tera type from party (PRIORITY 1): {}", teraType);
                                                                return teraType;
                                                            }
                                                        }
                                                        // Stops the scan after the first UUID match even
                                                        // when no type name was resolved, and falls through
                                                        // to the getTeraType source on the battle object.
                                                        break;
                                                    }
                                                } catch (Exception e) {
                                                    // Continue to next Pokemon
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the party-storage search is logged, and the chain
                        // continues to the next source instead of returning.
                        CobblemonBattleInfoClient.debug("[CustomController] Failed to get tera type from party: {}", e.getMessage());
                    }
                }
            }

            // PRIORITY 4: Try getTeraType() method on battlePokemon object (if it exists)
            try {
                // A missing getTeraType is skipped silently, while other failures are logged.
                // Either way, the chain continues to the getProperties source.
                Method getTeraTypeMethod = battlePokemon.getClass().getMethod("getTeraType");
                Object teraTypeForm = getTeraTypeMethod.invoke(battlePokemon);

                if (teraTypeForm != null) {
                    String teraType = getTeraTypeName(teraTypeForm);
                    if (teraType != null) {
                        CobblemonBattleInfoClient.debug("[CustomController] Got tera type from battlePokemon: {}", teraType);
                        return teraType;
                    }
                }
            } catch (NoSuchMethodException e) {
                // Method doesn't exist, try next priority
            } catch (Exception e) {
                CobblemonBattleInfoClient.debug("[CustomController] Failed to get tera type from battlePokemon: {}", e.getMessage());
            }

            // PRIORITY 5: Last resort - try getProperties()
            try {
                // This is the last source, so each null step returns null directly. It builds a
                // new Pokémon object with properties.create() and reads that object's tera type.
                Method getPropertiesMethod = battlePokemon.getClass().getMethod("getProperties");
                Object properties = getPropertiesMethod.invoke(battlePokemon);

                if (properties == null) return null;

                // Create Pokemon instance from properties
                Method createMethod = properties.getClass().getMethod("create");
                Object pokemon = createMethod.invoke(properties);

                if (pokemon == null) return null;

                // Get tera type
                Method getTeraTypeMethod = pokemon.getClass().getMethod("getTeraType");
                Object teraTypeForm = getTeraTypeMethod.invoke(pokemon);

                if (teraTypeForm == null) return null;

                // Get the showdown ID or type name
                String teraType = getTeraTypeName(teraTypeForm);
                if (teraType != null) {
                    CobblemonBattleInfoClient.debug("[CustomController] Got tera type from properties.create() (fallback): {}", teraType);
                }
                // May return null when neither naming route in getTeraTypeName yields a string.
                return teraType;
            } catch (Exception e) {
                CobblemonBattleInfoClient.debug("[CustomController] Failed to get tera type from properties.create(): {}", e.getMessage());
                return null;
            }

        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[CustomController] Error getting active tera type: {}", t.getMessage());
            return null;
        }
    }

    private static String getTeraTypeName(Object teraTypeForm) {
        // showdownId() is preferred. getType().getName() is tried only when showdownId does not
        // exist. If showdownId exists but fails or returns a non-String, the catch at the end logs
        // the error and null is returned without trying getType.
        if (teraTypeForm == null) return null;

        try {
            // Try showdownId() method first
            Method showdownIdMethod = teraTypeForm.getClass().getMethod("showdownId");
            // The String cast throws ClassCastException for other return types. That lands in the
            // general catch, not the NoSuchMethodException branch, so the fallback is skipped.
            return (String) showdownIdMethod.invoke(teraTypeForm);
        } catch (NoSuchMethodException e) {
            try {
                // Fallback: try getType() which gets ElementalType
                Method getTypeMethod = teraTypeForm.getClass().getMethod("getType");
                Object elementalType = getTypeMethod.invoke(teraTypeForm);
                if (elementalType != null) {
                    // Get name from ElementalType
                    Method getNameMethod = elementalType.getClass().getMethod("getName");
                    // Returns null when getType returns null. A non-String name is caught and
                    // logged, and the method then returns null.
                    return (String) getNameMethod.invoke(elementalType);
                }
            } catch (Exception ex) {
                CobblemonBattleInfoClient.debug("[CustomController] Failed to get tera type name: {}", ex.getMessage());
            }
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[CustomController] Failed to call showdownId: {}", e.getMessage());
        }
        return null;
    }

}
