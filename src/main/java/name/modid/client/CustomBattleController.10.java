package name.modid.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import name.modid.CobblemonBattleInfoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * All state here is static, so the whole client shares one selection and one key history. Tile
 * classes are reached only through reflection and class-name matching, and each lookup falls back
 * to a default rather than throwing.
 */
public class CustomBattleController {
    
    // Key states for edge detection
    private static boolean upPressed = false;
    private static boolean downPressed = false;
    private static boolean leftPressed = false;
    private static boolean rightPressed = false;
    private static boolean selectPressed = false;
    private static boolean backPressed = false;
    
    // Fallback tile dimensions
    private static int BUTTON_WIDTH = 139;  // Default width for move buttons
    private static int BUTTON_HEIGHT = 26;  // Default height for move buttons
    
    private static int selectedButton = 0;
    private static String currentSelectionType = "none";
    /**
     * Also used as the column count when no target tile reports a positive X.
     */
    private static int maxButtons = 4; // Track how many buttons are available
    
    // Input timing - prevent repeated input from same key press
    private static long lastInputTime = 0;

    /**
     * Geometry kept per frame so sorting, which reads X and Y many times per comparison, can skip
     * repeated reflection; getTileX/Y/Width/Height prefer it over live lookups.
     */
    private record TileSnapshot(int x, int y, int width, int height, String label, String key, MoveTileVisualData moveData) {
    }

    /**
     * Try to extract ability name from a PokemonEntity/Pokemon object
     * Note: template.getDisplayName() might return a translation key, so we also try translation lookup
     */
    private static String getAbilityFromPokemon(Object pokemon) {
        // Lookup order is ability getDisplayName, ability getName, template getDisplayName,
        // template getName, and the first non-empty string wins. Any exception other than a
        // missing method, including one thrown inside an invoked getter, ends in null.
        try {
            Object ability = null;
            String[] abilityMethods = {"getAbility", "ability"};
            for (String methodName : abilityMethods) {
                try {
                    // A getAbility that exists but returns null still lets "ability" be tried.
                    Method abilityMethod = pokemon.getClass().getMethod(methodName);
                    ability = abilityMethod.invoke(pokemon);
                    if (ability != null) {
                        break;
                    }
                } catch (NoSuchMethodException e) {
                    // Try next method name
                }
            }
            
            if (ability == null) {
                return null;
            }
            
            String abilityName = null;
            
            // Try to get displayName from the ability object first (Ability.getDisplayName())
            try {
                Method getDisplayNameMethod = ability.getClass().getMethod("getDisplayName");
                Object displayName = getDisplayNameMethod.invoke(ability);
                if (displayName != null) {
                    try {
                        Method getStringMethod = displayName.getClass().getMethod("getString");
                        Object str = getStringMethod.invoke(displayName);
                        if (str != null) {
                            abilityName = str.toString();
                        }
                    } catch (NoSuchMethodException e) {
                        abilityName = displayName.toString();
                    }
                }
            } catch (NoSuchMethodException e) {
                // Ability doesn't have getDisplayName method
            }
            
            // If that didn't work, try getting 'name' field (which might be a translation key)
            if (abilityName == null || abilityName.isEmpty()) {
                try {
                    Method getNameMethod = ability.getClass().getMethod("getName");
                    Object name = getNameMethod.invoke(ability);
                    if (name != null) {
                        abilityName = name.toString();
                    }
                } catch (NoSuchMethodException e) {
                    // Ability doesn't have getName method
                }
            }
            
            // If still no name, try getting the template and its display name
            if (abilityName == null || abilityName.isEmpty()) {
                try {
                    Method getTemplateMethod = ability.getClass().getMethod("getTemplate");
                    Object template = getTemplateMethod.invoke(ability);
                    if (template != null) {
                        // Try template.getDisplayName() - this might be a component or string
                        try {
                            Method getDisplayNameMethod = template.getClass().getMethod("getDisplayName");
                            Object displayName = getDisplayNameMethod.invoke(template);
                            if (displayName != null) {
                                // If it has getString, it's a Component - but it might be a translation key
                                // Let's try to extract the string and see if it's a key
                                try {
                                    Method getStringMethod = displayName.getClass().getMethod("getString");
                                    Object str = getStringMethod.invoke(displayName);
                                    if (str != null) {
                                        abilityName = str.toString();
                                    }
                                } catch (NoSuchMethodException e) {
                                    // It's a string already
                                    abilityName = displayName.toString();
                                }
                            }
                        } catch (NoSuchMethodException e) {
                            // Template doesn't have getDisplayName
                        }
                        
                        // If no displayName, try template.getName()
                        if (abilityName == null || abilityName.isEmpty()) {
                            // A missing template getName is caught by the getTemplate handler
                            // below, leaving the name empty so the method returns null.
                            Method getNameMethod = template.getClass().getMethod("getName");
                            Object name = getNameMethod.invoke(template);
                            if (name != null) {
                                abilityName = name.toString();
                            }
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // Template not available
                }
            }
            
            if (abilityName == null || abilityName.isEmpty()) {
                return null;
            }
            
            // Clean up the name: remove namespace prefixes like "generation8:" or "cobblemon.ability:"
            if (abilityName.contains(":")) {
                // Only the first colon is cut, so "a:b:c" becomes "b:c".
                int colonIndex = abilityName.indexOf(":");
                abilityName = abilityName.substring(colonIndex + 1);
            }
            
            // Only remove dots if they're in the middle of the name (like "ability.levitate" -> "levitate")
            // Don't remove if it's just a period at the end
            if (abilityName.contains(".")) {
                // Keeps the text after the last dot unless that dot is the final character:
                // "ability.levitate" becomes "levitate", while "levitate." stays as it is.
                int lastDot = abilityName.lastIndexOf(".");
                if (lastDot >= 0 && lastDot < abilityName.length() - 1) {
                    // Only remove if there's more text after the dot
                    abilityName = abilityName.substring(lastDot + 1);
                }
            }
            
            // Try to translate the ability name using Component.translatable
            // The translation key format is "cobblemon.ability.<ability_name>"
            // We need to lowercase the ability name for the translation key lookup
            String translationKey = "cobblemon.ability." + abilityName.toLowerCase();
            Component translatable = Component.translatable(translationKey);
            String translated = translatable.getString();
            
            // If translation succeeded (key was found), return the translated name
            if (!translated.equals(translationKey)) {
                return translated;
            }
            
            // If translation not found, format it nicely for display
            // e.g., "cotton_down" -> "Cotton Down", "light_metal" -> "Light Metal"
            String formatted = formatMoveName(abilityName); // Reuse the move formatting logic
            return formatted;
        } catch (Throwable t) {
        }
        return null;
    }
    
    /**
     * Try to extract Pokemon from a SwitchPokemonSelection button option
     */
    private static Object getPokemonFromSwitchTile(Object switchTile) {
        // Getters are tried before fields, and a getter returning null falls through to the field
        // scan. Any other exception gives null.
        try {
            // Try to get pokemon from the tile - look for common method names
            String[] methodNames = {"getPokemon", "pokemon", "getBattlePokemon"};
            for (String methodName : methodNames) {
                try {
                    Method method = switchTile.getClass().getMethod(methodName);
                    Object result = method.invoke(switchTile);
                    if (result != null) {
                        return result;
                    }
                } catch (NoSuchMethodException e) {
                    // Try next method name
                }
            }
            
            // Try field access
            Class<?> clazz = switchTile.getClass();
            while (clazz != null && clazz != Object.class) {
                // Any field whose lowercased name contains "pokemon" qualifies, with subclass
                // fields checked before superclass ones. getDeclaredFields has no fixed order, so
                // when several such fields are non-null, which one is returned is not fixed.
                for (Field field : clazz.getDeclaredFields()) {
                    String fieldName = field.getName().toLowerCase();
                    if (fieldName.contains("pokemon")) {
                        field.setAccessible(true);
                        Object result = field.get(switchTile);
                        if (result != null) {
                            return result;
                        }
                    }
                }
                clazz = clazz.getSuperclass();
            }
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Does nothing when the tile is null or yields no Pokemon; the tracker is called only with a
     * non-null value.
     */
    private static void rememberSwitchSelectionFromTile(Object tile) {
        if (tile == null) {
            return;
        }

        Object pokemon = getPokemonFromSwitchTile(tile);
        if (pokemon == null) {
            return;
        }

        LocalBattlePartyTracker.rememberSwitchSelectionForCurrentRequest(pokemon);
    }
    
    /**
     * Try to extract move names from a Pokemon object
     */
    private static List<String> getMovesFromPokemon(Object pokemon) {
        // Never returns null: it gives an empty list when nothing is found. If an exception occurs
        // mid-iteration, the names collected so far are still returned. Duplicate names are kept.
        List<String> moves = new java.util.ArrayList<>();
        try {
            Object moveSet = null;
            
            // Try to get moveSet from pokemon
            String[] methodNames = {"getMoveSet", "getMoves", "moveSet", "moves", "getMoveset"};
            for (String methodName : methodNames) {
                try {
                    Method method = pokemon.getClass().getMethod(methodName);
                    moveSet = method.invoke(pokemon);
                    if (moveSet != null) {
                        break;
                    }
                } catch (NoSuchMethodException e) {
                    // Try next method name
                }
            }
            
            if (moveSet == null) {
                // Try field access
                Class<?> clazz = pokemon.getClass();
                // The moveSet == null condition stops the superclass walk once a value is found;
                // the inner break alone only leaves the field loop.
                while (clazz != null && clazz != Object.class && moveSet == null) {
                    for (Field field : clazz.getDeclaredFields()) {
                        String fieldName = field.getName().toLowerCase();
                        // Any field with "move" in its name matches, not only a move set, and the
                        // first non-null one wins.
                        if (fieldName.contains("move")) {
                            field.setAccessible(true);
                            moveSet = field.get(pokemon);
                            if (moveSet != null) {
                                break;
                            }
                        }
                    }
                    clazz = clazz.getSuperclass();
                }
            }
            
            if (moveSet == null) {
                return moves;
            }
            
            // Try to extract moves from moveSet - could be array, list, or iterable
            Iterable<?> moveIterable = null;
            
            // Try to call getMoves() method
            try {
                // Preference is moveSet.getMoves(), then the object itself if Iterable, then
                // toList(). A getMoves result that is not Iterable falls through to the next
                // option.
                Method getMovesMethod = moveSet.getClass().getMethod("getMoves");
                Object movesObj = getMovesMethod.invoke(moveSet);
                if (movesObj instanceof Iterable) {
                    moveIterable = (Iterable<?>) movesObj;
                }
            } catch (NoSuchMethodException e) {
                // Not available
            }
            
            // Try as iterable directly
            if (moveIterable == null && moveSet instanceof Iterable) {
                moveIterable = (Iterable<?>) moveSet;
            }
            
            // Try toList if available
            if (moveIterable == null) {
                try {
                    Method toListMethod = moveSet.getClass().getMethod("toList");
                    Object listObj = toListMethod.invoke(moveSet);
                    if (listObj instanceof Iterable) {
                        moveIterable = (Iterable<?>) listObj;
                    }
                } catch (NoSuchMethodException e) {
                    // Not available
                }
            }
            
            if (moveIterable != null) {
                for (Object move : moveIterable) {
                    if (move == null) continue;
                    
                    // Try to extract move name
                    String moveName = null;
                    // Order matters here. A non-null getName result wins even if getTemplate could
                    // give a different name, and getTemplate only counts when its template has a
                    // getName returning non-null.
                    String[] nameMethods = {"getName", "getDisplayName", "name", "getTemplate"};
                    for (String methodName : nameMethods) {
                        try {
                            Method method = move.getClass().getMethod(methodName);
                            Object result = method.invoke(move);
                            if (result != null) {
                                if (methodName.equals("getTemplate") && result != null) {
                                    // Try to get name from template
                                    try {
                                        Method nameMethod = result.getClass().getMethod("getName");
                                        Object nameResult = nameMethod.invoke(result);
                                        if (nameResult != null) {
                                            moveName = nameResult.toString();
                                            break;
                                        }
                                    } catch (NoSuchMethodException e) {
                                        // Continue
                                    }
                                } else {
                                    moveName = result.toString();
                                    break;
                                }
                            }
                        } catch (NoSuchMethodException e) {
                            // Try next method
                        }
                    }
                    
                    if (moveName != null && !moveName.isEmpty()) {
                        moves.add(moveName);
                    }
                }
            }
        } catch (Throwable t) {
            // Silent
        }
        return moves;
    }
    
    /**
     * Format move names for targets - converts "absorb" or "absorb LARGE EYES" to "Absorb" or "Absorb Large Eyes"
     * Handles concatenated moves like "thunderfang" -> "Thunder Fang"
     */
    private static String formatMoveName(String moveName) {
        // Null or empty input gives "". Example: "cobblemon:shadowball" becomes "shadowball" (10
        // chars, no space), then "shadow ball", then "Shadow Ball". "thunder_fang" already
        // contains a space after the replace, so it is not split and becomes "Thunder Fang".
        if (moveName == null || moveName.isEmpty()) {
            return "";
        }
        
        // Remove namespace prefixes like "cobblemon:"
        if (moveName.contains(":")) {
            // Only the first colon is removed.
            int colonIndex = moveName.indexOf(":");
            moveName = moveName.substring(colonIndex + 1);
        }
        
        // Replace underscores with spaces, then handle concatenated words
        String result = moveName.replace("_", " ");
        
        // Check if this looks like a concatenated move name (no spaces but contains known word patterns)
        if (!result.contains(" ") && result.length() > 6) {
            // Names of 6 characters or fewer are never split, so "tackle" stays one word.
            result = splitConcatenatedWords(result.toLowerCase());
        }
        
        // Split by spaces to handle multi-word ability names
        String[] words = result.split(" ");
        StringBuilder formatted = new StringBuilder();
        
        for (String word : words) {
            if (word.isEmpty()) continue;
            
            if (formatted.length() > 0) {
                formatted.append(" ");
            }
            
            // Capitalize first letter of each word, rest lowercase
            formatted.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                formatted.append(word.substring(1).toLowerCase());
            }
        }
        
        return formatted.toString();
    }
    
    /**
     * Attempts to split concatenated words for move names
     * e.g., "thunderfang" -> "thunder fang", "shadowball" -> "shadow ball"
     */
    private static String splitConcatenatedWords(String text) {
        // Simple approach: look for common move component words
        String[] wordParts = {
            "thunder", "shadow", "dragon", "psychic", "sacred", "ancient", "bullet", "cosmic",
            "double", "energy", "extreme", "future", "giga", "harsh", "heavy", "hyper",
            "leafy", "mega", "night", "origin", "phantom", "power", "quick", "rapid",
            "razor", "seismic", "signal", "solar", "spacial", "stealth", "strange", "super",
            "water", "weather", "wicked", "destiny", "natural", "refresh", "punishment",
            "confusion", "fire", "ice", "rock", "steel", "fairy", "dark", "ghost", "grass",
            "ground", "flying", "poison", "bug", "electric", "fighting", "normal",
            "beam", "blast", "blitz", "blow", "bomb", "breath", "buzz",
            "cannon", "charge", "claw", "combat", "crash", "cutter",
            "dance", "drain", "edge", "energy",
            "fang", "force", "gem", "gleam", "hammer", "head", "horn", "impact",
            "kick", "leaf", "meteor", "mash", "palm", "peck", "power", "pulse",
            "punch", "rage", "rush", "seed", "slam", "slash", "slide",
            "smash", "sneak", "speed", "spin", "storm", "strike", "sweep", "swing",
            "tackle", "tail", "terrain", "throw", "toss", "veil", "wave",
            "wheel", "whip", "wind", "wing", "gift", "bond", "switch", "gun", "ally",
            "stomping", "tantrum", "plot", "smack", "attack", "ball", "burst", "ray", "shot"
        };
        
        // Greedy and left to right. At each step the first entry in wordParts that prefixes the
        // remaining text wins, so list order decides overlaps; repeated entries such as "power"
        // and "energy" change nothing.
        String remaining = text.toLowerCase();
        StringBuilder result = new StringBuilder();
        
        while (!remaining.isEmpty()) {
            boolean matched = false;
            
            // Take the first listed word part that the remaining text starts with
            for (String part : wordParts) {
                // Example: "thunderfang" matches "thunder", then "fang", giving "thunder fang".
                if (remaining.startsWith(part)) {
                    if (result.length() > 0) {
                        result.append(" ");
                    }
                    result.append(part);
                    remaining = remaining.substring(part.length());
                    matched = true;
                    break;
                }
            }
            
            // Unknown text is cut off up to the earliest later match, so "xyzbeam" becomes "xyz"
            // and then "beam", giving "xyz beam". Every branch consumes at least one character, so
            // the loop always ends.
            if (!matched) {
                // Find the next known word part
                int nextIndex = remaining.length();
                String nextPart = null;

                for (String part : wordParts) {
                    int index = remaining.indexOf(part);
                    // The index must be above 0 because a match at 0 would already have been taken
                    // as a prefix above.
                    if (index > 0 && index < nextIndex) {
                        nextIndex = index;
                        nextPart = part;
                    }
                }
                
                if (nextPart != null && nextIndex > 0) {
                    if (result.length() > 0) {
                        result.append(" ");
                    }
                    result.append(remaining.substring(0, nextIndex));
                    remaining = remaining.substring(nextIndex);
                } else {
                    // No more matches, append rest
                    if (result.length() > 0) {
                        result.append(" ");
                    }
                    result.append(remaining);
                    remaining = "";
                }
            }
        }
        
        return result.toString();
    }
    
    /**
     * Try to extract the type from a gimmick button (Mega, Tera, Dynamax, Z-Move, etc.)
     */
    private static String getGimmickType(Object gimmickButton) {
        // Returns the lowercased toString of the first non-null result from getGimmick, getType or
        // getName, and otherwise of the first field whose text contains a gimmick keyword; it
        // returns "" when none is found. An exception thrown inside an invoked getter is logged
        // and also gives "".
        try {
            // Try getGimmick() method
            try {
                Method getGimmickMethod = gimmickButton.getClass().getMethod("getGimmick");
                Object gimmick = getGimmickMethod.invoke(gimmickButton);
                if (gimmick != null) {
                    String gimmickStr = gimmick.toString().toLowerCase();
                    return gimmickStr;
                }
            } catch (NoSuchMethodException e) {
                // Try next
            }
            
            // Try getType()
            try {
                Method getTypeMethod = gimmickButton.getClass().getMethod("getType");
                Object type = getTypeMethod.invoke(gimmickButton);
                if (type != null) {
                    String typeStr = type.toString().toLowerCase();
                    return typeStr;
                }
            } catch (NoSuchMethodException e) {
                // Try next
            }
            
            // Try getName()
            try {
                Method getNameMethod = gimmickButton.getClass().getMethod("getName");
                Object name = getNameMethod.invoke(gimmickButton);
                if (name != null) {
                    String nameStr = name.toString().toLowerCase();
                    return nameStr;
                }
            } catch (NoSuchMethodException e) {
                // Try next
            }
            
            // Try field access - look for various gimmick-related fields
            Class<?> clazz = gimmickButton.getClass();
            // Every declared field is read, not only gimmick-named ones; the first whose value
            // text contains a keyword wins, in getDeclaredFields order.
            while (clazz != null && clazz != Object.class) {
                for (Field f : clazz.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object value = f.get(gimmickButton);
                        if (value != null) {
                            String valueStr = value.toString().toLowerCase();
                            // Check if this looks like a gimmick type
                            if (valueStr.contains("mega") || valueStr.contains("tera") || 
                                valueStr.contains("dynamax") || valueStr.contains("zmove") || 
                                valueStr.contains("z_move") || valueStr.contains("gigantamax")) {
                                return valueStr;
                            }
                        }
                    } catch (Throwable t) {
                        // Skip field
                    }
                }
                clazz = clazz.getSuperclass();
            }
            
            return "";
        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Error getting gimmick type: {}", t.getMessage());
            return "";
        }
    }
    
    /**
     * Check if a tile is a back button (for MoveSelection)
     */
    private static boolean isBackButton(Object tile) {
        if (tile == null) return false;
        String className = tile.getClass().getName();
        return className.contains("BackButton") || className.contains("BattleBackButton");
    }
    
    /**
     * Sort tiles for MoveSelection (2x2 grid):
     * Position: 0=top-left, 1=top-right, 2=bottom-left, 3=bottom-right
     */
    private static Object[] sortTilesByPosition(java.util.List<Object> tiles) {
        // Pre-calculate and cache positions to avoid repeated reflection
        int[][] coords = new int[tiles.size()][2];
        for (int i = 0; i < tiles.size(); i++) {
            coords[i][0] = getTileX(tiles.get(i));
            coords[i][1] = getTileY(tiles.get(i));
        }
        
        // Find the bounding box to determine grid layout
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        
        for (int[] coord : coords) {
            minX = Math.min(minX, coord[0]);
            maxX = Math.max(maxX, coord[0]);
            minY = Math.min(minY, coord[1]);
            maxY = Math.max(maxY, coord[1]);
        }
        
        // Calculate midpoints for 2x2 grid
        int midX = (minX + maxX) / 2;
        int midY = (minY + maxY) / 2;
        
        // Place tiles into 2x2 grid
        Object[] sorted = new Object[4];
        // Only the first four tiles are placed. Two tiles in one quadrant overwrite each other,
        // and unfilled slots stay null. A single tile has minX == maxX == midX and lands in slot
        // 3. One row of two tiles shares midY and fills slots 2 and 3. An empty list returns four
        // nulls.
        for (int i = 0; i < tiles.size() && i < 4; i++) {
            Object tile = tiles.get(i);
            int centerX = coords[i][0];  // Use cached value
            int centerY = coords[i][1];  // Use cached value
            
            boolean isLeft = centerX < midX;
            boolean isTop = centerY < midY;
            
            int index;
            if (isTop && isLeft) {
                index = 0;  // top-left
            } else if (isTop && !isLeft) {
                index = 1;  // top-right
            } else if (!isTop && isLeft) {
                index = 2;  // bottom-left
            } else {
                index = 3;  // bottom-right
            }
            
            sorted[index] = tile;
        }
        
        return sorted;
    }

    private static Object[] sortTilesTopToBottomLeftToRight(java.util.List<Object> tiles) {
        // Sorts a copy, so the caller's list keeps its order.
        java.util.List<Object> sortedTiles = new java.util.ArrayList<>(tiles);
        sortedTiles.sort((a, b) -> {
            int ay = getTileY(a);
            int by = getTileY(b);
            int yCompare = Integer.compare(ay, by);
            // Tiles whose Y differs by at most 8 count as one row and are ordered by X. For
            // example, Y 40 and 46 compare by X, while Y 40 and 50 compare by Y.
            if (Math.abs(ay - by) > 8) {
                return yCompare;
            }

            int ax = getTileX(a);
            int bx = getTileX(b);
            return Integer.compare(ax, bx);
        });
        return sortedTiles.toArray();
    }

    /**
     * Counts columns by clustering X values. Null input or an empty array gives 1.
     */
    private static int calculateTargetGridColumns(Object[] targetTiles) {
        if (targetTiles == null || targetTiles.length == 0) {
            return 1;
        }

        java.util.List<Integer> centerXs = new java.util.ArrayList<>();
        for (Object tile : targetTiles) {
            if (tile == null) {
                continue;
            }

            int centerX = getTileX(tile);
            // An X of 0 or less is ignored; 0 is also what getTileXUncached returns when no X can
            // be read.
            if (centerX > 0) {
                centerXs.add(centerX);
            }
        }

        if (centerXs.isEmpty()) {
            // With no positive X at all, the count falls back to maxButtons, at least 1.
            return Math.max(1, maxButtons);
        }

        centerXs.sort(Integer::compareTo);
        int threshold = 10;
        int columns = 0;
        int previousCenterX = Integer.MIN_VALUE;
        for (int centerX : centerXs) {
            // A new column starts when X is more than 10 from the first X of the current column,
            // not from the previous tile. X values 20, 28, 35, 120 give 3 columns, since 35 is 15
            // from 20.
            if (columns == 0 || Math.abs(centerX - previousCenterX) > threshold) {
                columns++;
                previousCenterX = centerX;
            }
        }

        return Math.max(1, columns);
    }

    /**
     * Get tile's X position - tries various methods
     * Returns cached snapshot coordinates if the tile belongs to the current frame.
     */
    private static int getTileX(Object tile) {
        TileSnapshot snapshot = getTileSnapshot(tile);
        if (snapshot != null) {
            return snapshot.x();
        }

        return getTileXUncached(tile);
    }

    /**
     * Tries public getX() (inherited included), then a field named "x" declared on the runtime
     * class only. A null or non-numeric getX result falls through to the field, and 0 is returned
     * when both fail. Fractions are truncated toward zero.
     */
    private static int getTileXUncached(Object tile) {
        try {
            // Try the tile's getX() method
            Method getX = tile.getClass().getMethod("getX");
            Object result = getX.invoke(tile);
            return result instanceof Float ? ((Float) result).intValue() : ((Number) result).intValue();
        } catch (Throwable t2) {
            try {
                // Try reading the x field directly
                Field xField = tile.getClass().getDeclaredField("x");
                xField.setAccessible(true);
                Object result = xField.get(tile);
                return result instanceof Float ? ((Float) result).intValue() : ((Number) result).intValue();
            } catch (Throwable t3) {
                return 0;
            }
        }
    }
    
    /**
     * Get tile's Y position - tries various methods
     * Returns cached snapshot coordinates if the tile belongs to the current frame.
     */
    private static int getTileY(Object tile) {
        TileSnapshot snapshot = getTileSnapshot(tile);
        if (snapshot != null) {
            return snapshot.y();
        }

        return getTileYUncached(tile);
    }

    /**
     * Same fallback order and 0 default as getTileXUncached.
     */
    private static int getTileYUncached(Object tile) {
        try {
            // Try the tile's getY() method
            Method getY = tile.getClass().getMethod("getY");
            Object result = getY.invoke(tile);
            return result instanceof Float ? ((Float) result).intValue() : ((Number) result).intValue();
        } catch (Throwable t2) {
            try {
                // Try reading the y field directly
                Field yField = tile.getClass().getDeclaredField("y");
                yField.setAccessible(true);
                Object result = yField.get(tile);
                return result instanceof Float ? ((Float) result).intValue() : ((Number) result).intValue();
            } catch (Throwable t3) {
                return 0;
            }
        }
    }

    /**
     * Get the actual width of a tile from game constants or methods.
     */
    private static int getTileWidth(Object tile) {
        TileSnapshot snapshot = getTileSnapshot(tile);
        if (snapshot != null) {
            return snapshot.width();
        }

        return getTileWidthUncached(tile);
    }

    private static int getTileWidthUncached(Object tile) {
        // Class-name rules come first, in this order: BackButton, isGimmickButton, move tiles,
        // target, switch. Reordering them changes the size given to a tile that matches more than
        // one rule.
        String className = tile.getClass().getName();

        // Hard-code known tile sizes for different battle states
        if (className.contains("BackButton")) {
            return 24; // BackButton width
        } else if (isGimmickButton(tile)) {
            return 20; // Gimmick button (mega, tera, etc) is smaller
        } else if (className.contains("MoveTile") || className.contains("GimmickTile") || className.contains("DynamaxTile")) {
            return 91; // Move buttons are narrow: 91 pixels wide
        } else if (className.contains("BattleTargetSelection")) {
            return 93; // Target buttons (Me, ALLY, etc): 93 pixels wide
        } else if (className.contains("SwitchPokemonSelection")) {
            return 91; // Switch pokemon buttons: same as other battle buttons
        }
        
        // Try to read OPTION_WIDTH from the tile class as a fallback
        Class<?> clazz = tile.getClass();
        try {
            Field optionWidthField = clazz.getDeclaredField("OPTION_WIDTH");
            optionWidthField.setAccessible(true);
            // OPTION_WIDTH is read as a static field declared on the tile's own class.
            Object value = optionWidthField.get(null);
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
        } catch (Throwable t) {
            // Constant not found via reflection
        }
        
        try {
            // Try to call getWidth() on the tile
            Method getWidth = tile.getClass().getMethod("getWidth");
            Object result = getWidth.invoke(tile);
            if (result instanceof Number) {
                int width = ((Number) result).intValue();
                // getWidth() results outside 1..200 are ignored, and BUTTON_WIDTH (139) is used.
                if (width > 0 && width <= 200) {  // Sanity check
                    return width;
                }
            }
        } catch (Throwable t) {
            // getWidth() not available
        }
        
        // Default fallback
        return BUTTON_WIDTH;
    }

    /**
     * Get the actual height of a tile from game constants or methods.
     */
    private static int getTileHeight(Object tile) {
        TileSnapshot snapshot = getTileSnapshot(tile);
        if (snapshot != null) {
            return snapshot.height();
        }

        return getTileHeightUncached(tile);
    }

    private static int getTileHeightUncached(Object tile) {
        String className = tile.getClass().getName();
        // Logs on every lookup that has no snapshot.
        CobblemonBattleInfoClient.debug("[CustomController] getTileHeight for class: {}", className);

        // Hard-code known tile sizes
        if (className.contains("BackButton")) {
            return 15; // Back button is smaller
        } else if (isGimmickButton(tile)) {
            return 15; // Gimmick button is smaller
        } else if (className.contains("MoveTile") || className.contains("GimmickTile") || className.contains("DynamaxTile")) {
            return 24; // Move buttons are 24 pixels tall
        } else if (className.contains("BattleTargetSelection")) {
            return 33; // Target buttons (Me, ALLY, etc): 33 pixels tall
        } else if (className.contains("SwitchPokemonSelection")) {
            return 23; // Switch pokemon buttons: 23 pixels tall
        }
        
        // Try to read OPTION_HEIGHT from the tile class as a fallback
        Class<?> clazz = tile.getClass();
        try {
            // OPTION_HEIGHT is read as a static field declared on the tile's own class.
            Field optionHeightField = clazz.getDeclaredField("OPTION_HEIGHT");
            optionHeightField.setAccessible(true);
            Object value = optionHeightField.get(null);
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
        } catch (Throwable t) {
            // Constant not found via reflection
        }
        
        try {
            // Try to call getHeight() on the tile
            Method getHeight = tile.getClass().getMethod("getHeight");
            Object result = getHeight.invoke(tile);
            if (result instanceof Number) {
                int height = ((Number) result).intValue();
                // Heights outside 1..100 fall back to BUTTON_HEIGHT (26).
                if (height > 0 && height <= 100) {  // Sanity check
                    return height;
                }
            }
        } catch (Throwable t) {
            // getHeight() not available
        }
        
        // Default fallback
        return BUTTON_HEIGHT;
    }

    private static boolean isBattleGUI(Screen gui) {
        if (gui == null) {
            return false;
        }
        // Matched by class-name substring, so any screen whose class name contains "BattleGUI"
        // qualifies.
        return gui.getClass().getName().contains("BattleGUI");
    }

    private static void invokeMouseMoved(Screen gui, double mouseX, double mouseY) {
        try {
            // getMethod finds only public methods. Any failure is ignored, and no hover update
            // happens.
            Method mouseMoved = gui.getClass().getMethod("mouseMoved", double.class, double.class);
            mouseMoved.invoke(gui, mouseX, mouseY);
        } catch (Throwable ignored) {
        }
    }

    private static void handleInput(Minecraft minecraft, Screen gui) {
        // Within 150 ms of the last accepted input the method returns before the stored key states
        // are updated. A key pressed during that window and still held afterwards therefore counts
        // as a new press, while a tap released inside the window is lost.
        long now = System.currentTimeMillis();
        if (now - lastInputTime < 150) {
            return;
        }

        boolean up = isUpPressed();
        boolean down = isDownPressed();
        boolean left = isLeftPressed();
        boolean right = isRightPressed();
        boolean select = isSelectPressed();
        boolean back = isBackPressed();

        // A press counts only on the change from released to held. Several different keys rising
        // in the same call all act.
        if (up && !upPressed) {
            navigateUp();
            lastInputTime = now;
        }
        if (down && !downPressed) {
            navigateDown();
            lastInputTime = now;
        }
        if (left && !leftPressed) {
            navigateLeft();
            lastInputTime = now;
        }
        if (right && !rightPressed) {
            navigateRight();
            lastInputTime = now;
        }
        // Select runs after the navigation steps, so a direction and select rising together
        // activate the newly chosen button.
        if (select && !selectPressed) {
            CobblemonBattleInfoClient.debug("[CustomController] SELECT pressed! Activating button {}", selectedButton);
            activateButton(gui);
            lastInputTime = now;
        }
        // Back runs last, after any activation in the same call.
        if (back && !backPressed) {
            CobblemonBattleInfoClient.debug("[CustomController] BACK pressed! Going back from {}", currentSelectionType);
            goBack(gui);
            lastInputTime = now;
        }

        // Stored only on calls that pass the 150 ms check; these become the previous readings for
        // the next edge test.
        upPressed = up;
        downPressed = down;
        leftPressed = left;
        rightPressed = right;
        selectPressed = select;
        backPressed = back;
    }
}
