/*
 * Draws a centred stack of labelled rows near the top of the HUD during a Cobblemon battle,
 * showing weather, terrain and timed field effects. init registers render as a HUD callback. Each
 * frame, render pulls the current values from BattleMessageSubscriber, decides which rows are
 * active and draws them top to bottom from y = 20, moving down 14 pixels per row. Four private
 * helpers map the weather and terrain strings to display text or translation keys and to colors.
 * Every text and background color passes through BattleOpacityHelper.applyOpacity with the battle
 * opacity.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.mojang.blaze3d.systems.RenderSystem;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders persistent weather, terrain, and field effects during battles
 */
public class WeatherTerrainRenderer {

    // Weather and terrain condition colors
    private static final int WEATHER_COLOR_SANDSTORM = 0xFFD4A574;
    private static final int WEATHER_COLOR_RAIN = 0xFF6B8FD4;
    private static final int WEATHER_COLOR_SUN = 0xFFFFD700;
    private static final int WEATHER_COLOR_SNOW = 0xFFADD8E6;
    private static final int TERRAIN_COLOR_ELECTRIC = 0xFFFFFF00;
    private static final int TERRAIN_COLOR_GRASSY = 0xFF00FF00;
    private static final int TERRAIN_COLOR_PSYCHIC = 0xFFFF69B4;
    private static final int TERRAIN_COLOR_MISTY = 0xFFE6E6FA;
    
    // Field effect colors
    private static final int PERISH_SONG_COLOR = 0xFFE6A6FF; // Light purple
    private static final int TRICK_ROOM_COLOR = 0xFFFF69B4;  // Pink
    private static final int WATER_SPORT_COLOR = 0xFF6B8FD4; // Light blue (like water)
    private static final int MUD_SPORT_COLOR = 0xFF8B6914;   // Brown (like mud)
    
    /**
     * Magic Room uses the same value as the sun weather color, and Trick Room the same as Psychic
     * Terrain, so those rows differ only by label.
     */
    private static final int GRAVITY_COLOR = 0xFF9966CC; // Purple
    private static final int WONDER_ROOM_COLOR = 0xFFFF00FF; // Fuchsia/Magenta
    private static final int MAGIC_ROOM_COLOR = 0xFFFFD700; // Golden

    /**
     * Initialize the weather/terrain renderer
     */
    public static void init() {
        Services.EVENTS.registerHudRender(
            (gui, tickDelta) -> {
                // Catching Throwable means any failure inside render only skips the remaining rows
                // for that frame.
                try {
                    render(gui);
                } catch (Throwable ignored) {
                    // Ignore to keep the HUD from crashing
                }
            }
        );
        CobblemonBattleInfoClient.debug("WeatherTerrainRenderer initialized");
    }

    /**
     * Exits unless the feature is enabled, a client battle exists and a player is present. It then
     * exits again if nothing is active, before any render state is touched.
     */
    private static void render(GuiGraphics gui) {
        // Check if feature is enabled in config
        if (!BattleExtrasConfig.isWeatherTerrainEnabled()) {
            return;
        }
        
        // Only render during battles
        if (CobblemonClient.INSTANCE.getBattle() == null) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return;
        }

        String weather = BattleMessageSubscriber.getCurrentWeather();
        String terrain = BattleMessageSubscriber.getCurrentTerrain();
        int weatherTurns = BattleMessageSubscriber.getWeatherTurns();
        int terrainTurns = BattleMessageSubscriber.getTerrainTurns();
        int perishSongTurns = BattleMessageSubscriber.getPerishSongTurns();
        int trickRoomTurns = BattleMessageSubscriber.getTrickRoomTurns();
        int waterSportTurns = BattleMessageSubscriber.getWaterSportTurns();
        int mudSportTurns = BattleMessageSubscriber.getMudSportTurns();
        int gravityTurns = BattleMessageSubscriber.getGravityTurns();
        int wonderRoomTurns = BattleMessageSubscriber.getWonderRoomTurns();
        int magicRoomTurns = BattleMessageSubscriber.getMagicRoomTurns();

        // Weather and terrain count as active when their string is non-null and non-empty,
        // whatever their turn count. Each field effect needs a positive turn count, so zero or
        // negative hides it.
        boolean hasWeather = weather != null && !weather.isEmpty();
        boolean hasTerrain = terrain != null && !terrain.isEmpty();
        boolean hasPerishSong = perishSongTurns > 0;
        boolean hasTrickRoom = trickRoomTurns > 0;
        boolean hasWaterSport = waterSportTurns > 0;
        boolean hasMudSport = mudSportTurns > 0;
        boolean hasGravity = gravityTurns > 0;
        boolean hasWonderRoom = wonderRoomTurns > 0;
        boolean hasMagicRoom = magicRoomTurns > 0;

        if (!hasWeather && !hasTerrain && !hasPerishSong && !hasTrickRoom && !hasWaterSport && !hasMudSport && !hasGravity && !hasWonderRoom && !hasMagicRoom) {
            return; // Nothing to show
        }

        // Enable blending for translucent backgrounds
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Unlike the turn counter, there is no low-opacity cut-off here; rows are drawn at any
        // opacity value.
        float opacity = name.modid.client.BattleOpacityHelper.getBattleOpacity();

        Font font = mc.font;
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        // Rows start 20 pixels down and each active row adds 14, so a row's position depends on
        // which rows above it are active; with weather absent, for example, terrain takes y = 20.
        int y = 20;

        // Render weather (includes turn count for clarity)
        if (hasWeather) {
            // getWeatherKey returns its input unchanged for every value, so the row shows the raw
            // weather string without translation.
            String weatherKey = getWeatherKey(weather);
            String weatherDisplayName = weatherKey; // Use weather key directly
            String weatherText;
            
            if (weatherTurns < 0) {
                // Indefinite weather
                weatherText = weatherDisplayName + " (∞)";
            } else if (weatherTurns > 0) {
                // Weather with turn count
                weatherText = weatherDisplayName + " (" + weatherTurns + ")";
            } else {
                // Unknown turn count - just show the name
                weatherText = weatherDisplayName;
            }
            
            int color = name.modid.client.BattleOpacityHelper.applyOpacity(getWeatherColor(weather), opacity);
            int textWidth = font.width(weatherText);
            // Every row uses the same half-transparent black backing, 4 pixels wider than the text
            // on each side and spanning y - 2 to y + 10. For example, text 60 wide on a 427-pixel
            // screen gives x = 183 and a box from 179 to 247.
            int bgColor = name.modid.client.BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int padding = 4;
            
            int x = (screenWidth - textWidth) / 2;
            gui.fill(x - padding, y - 2, x + textWidth + padding, y + 10, bgColor);
            gui.drawString(font, weatherText, x, y, color, true);
            y += 14;
        }

        // Render terrain
        if (hasTerrain) {
            String terrainKey = getTerrainKey(terrain);
            // The mapped key is translated. An unmapped terrain name is itself used as the key,
            // and Minecraft shows the key text as-is when no translation exists.
            String terrainDisplayName = Component.translatable(terrainKey).getString();
            String terrainText;
            // Unlike weather, a terrain count of zero or below shows just the name, with no
            // infinity mark.
            if (terrainTurns > 0) {
                terrainText = terrainDisplayName + " (" + terrainTurns + ")";
            } else {
                terrainText = terrainDisplayName;
            }
            
            int color = name.modid.client.BattleOpacityHelper.applyOpacity(getTerrainColor(terrain), opacity);
            int textWidth = font.width(terrainText);
            int bgColor = name.modid.client.BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int padding = 4;
            
            int x = (screenWidth - textWidth) / 2;
            gui.fill(x - padding, y - 2, x + textWidth + padding, y + 10, bgColor);
            gui.drawString(font, terrainText, x, y, color, true);
            y += 14; // Move to next row
        }

        // Render Perish Song
        if (hasPerishSong) {
            // Each field-effect row follows the same pattern: a translation key, a fixed color and
            // the positive turn count in brackets. They are drawn in this order: Perish Song,
            // Trick Room, Gravity, Wonder Room, Magic Room, Water Sport, Mud Sport.
            String perishSongDisplayName = Component.translatable("cobblemon.move.perishsong").getString();
            String perishSongText = perishSongDisplayName + " (" + perishSongTurns + ")";
            
            int color = name.modid.client.BattleOpacityHelper.applyOpacity(PERISH_SONG_COLOR, opacity);
            int textWidth = font.width(perishSongText);
            int bgColor = name.modid.client.BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int padding = 4;
            
            int x = (screenWidth - textWidth) / 2;
            gui.fill(x - padding, y - 2, x + textWidth + padding, y + 10, bgColor);
            gui.drawString(font, perishSongText, x, y, color, true);
            y += 14; // Move to next row
        }

        // Render Trick Room
        if (hasTrickRoom) {
            String trickRoomDisplayName = Component.translatable("field.trick_room").getString();
            String trickRoomText = trickRoomDisplayName + " (" + trickRoomTurns + ")";
            
            int color = name.modid.client.BattleOpacityHelper.applyOpacity(TRICK_ROOM_COLOR, opacity);
            int textWidth = font.width(trickRoomText);
            int bgColor = name.modid.client.BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int padding = 4;
            
            int x = (screenWidth - textWidth) / 2;
            gui.fill(x - padding, y - 2, x + textWidth + padding, y + 10, bgColor);
            gui.drawString(font, trickRoomText, x, y, color, true);
            y += 14; // Move to next row
        }

        // Render Gravity
        if (hasGravity) {
            String gravityDisplayName = Component.translatable("field.gravity").getString();
            String gravityText = gravityDisplayName + " (" + gravityTurns + ")";
            
            int color = name.modid.client.BattleOpacityHelper.applyOpacity(GRAVITY_COLOR, opacity);
            int textWidth = font.width(gravityText);
            int bgColor = name.modid.client.BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int padding = 4;
            
            int x = (screenWidth - textWidth) / 2;
            gui.fill(x - padding, y - 2, x + textWidth + padding, y + 10, bgColor);
            gui.drawString(font, gravityText, x, y, color, true);
            y += 14; // Move to next row
        }

        // Render Wonder Room (swaps Defense/Special Defense)
        if (hasWonderRoom) {
            String wonderRoomDisplayName = Component.translatable("field.wonder_room").getString();
            String wonderRoomText = wonderRoomDisplayName + " (" + wonderRoomTurns + ")";
            
            int color = name.modid.client.BattleOpacityHelper.applyOpacity(WONDER_ROOM_COLOR, opacity);
            int textWidth = font.width(wonderRoomText);
            int bgColor = name.modid.client.BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int padding = 4;
            
            int x = (screenWidth - textWidth) / 2;
            gui.fill(x - padding, y - 2, x + textWidth + padding, y + 10, bgColor);
            gui.drawString(font, wonderRoomText, x, y, color, true);
            y += 14; // Move to next row
        }

        // Render Magic Room (disables held items and abilities)
        if (hasMagicRoom) {
            String magicRoomDisplayName = Component.translatable("field.magic_room").getString();
            String magicRoomText = magicRoomDisplayName + " (" + magicRoomTurns + ")";
            
            int color = name.modid.client.BattleOpacityHelper.applyOpacity(MAGIC_ROOM_COLOR, opacity);
            int textWidth = font.width(magicRoomText);
            int bgColor = name.modid.client.BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int padding = 4;
            
            int x = (screenWidth - textWidth) / 2;
            gui.fill(x - padding, y - 2, x + textWidth + padding, y + 10, bgColor);
            gui.drawString(font, magicRoomText, x, y, color, true);
            y += 14; // Move to next row
        }

        // Render Water Sport
        if (hasWaterSport) {
            String waterSportDisplayName = Component.translatable("field.water_sport").getString();
            String waterSportText = waterSportDisplayName + " (" + waterSportTurns + ")";
            
            int color = name.modid.client.BattleOpacityHelper.applyOpacity(WATER_SPORT_COLOR, opacity);
            int textWidth = font.width(waterSportText);
            int bgColor = name.modid.client.BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int padding = 4;
            
            // Get Fire type icon from types.png
            int iconWidth = 10;
            int arrowWidth = font.width(" v");
            // The backing box is widened to fit the text, a 4-pixel gap, the 10-pixel icon and the
            // width of " v" for the arrow, and the whole group is centred as one.
            int totalWidth = textWidth + padding + iconWidth + arrowWidth;
            
            int x = (screenWidth - totalWidth) / 2;
            gui.fill(x - padding, y - 2, x + totalWidth + padding, y + 10, bgColor);
            gui.drawString(font, waterSportText, x, y, color, true);
            
            // Draw Fire type icon (index 1 in types.png)
            int iconX = x + textWidth + padding;
            // The icon sits after the text and the 4-pixel gap, level with the text's top.
            int iconY = y;
            ResourceLocation typesSheet = ResourceLocation.parse("cobblemon:textures/gui/types.png");
            int fireIconIndex = 1;
            int iconSize = 36; // Each icon is 36x36 in the sheet
            // The sheet is 648 by 36 pixels, a single row of 36-pixel cells, so a cell's u offset
            // is index * 36; index 1 gives u = 36.
            int sheetWidth = 648;
            int sheetHeight = 36;
            
            // Draw the Fire type icon
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1f, 1f, 1f, opacity);
            // This blit overload scales the 36 by 36 source cell down to a 10 by 10 square on
            // screen. The shader color alpha applies the battle opacity to the texture and is
            // reset to opaque right after, so later draws stay untinted.
            gui.blit(typesSheet, iconX, iconY, iconWidth, iconWidth, fireIconIndex * iconSize, 0, iconSize, iconSize, sheetWidth, sheetHeight);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            
            // Draw red down arrow after icon - use vibrant red
            int downArrowX = iconX + iconWidth + 2;
            // The arrow starts 2 pixels past the icon's right edge and has its own red color,
            // faded by opacity.
            int redColor = name.modid.client.BattleOpacityHelper.applyOpacity(0xFFFF6B6B, opacity); // Vibrant red
            gui.drawString(font, "↓", downArrowX, y, redColor, true);
            
            y += 14; // Move to next row
        }

        // Render Mud Sport
        if (hasMudSport) {
            String mudSportDisplayName = Component.translatable("field.mud_sport").getString();
            String mudSportText = mudSportDisplayName + " (" + mudSportTurns + ")";
            
            int color = name.modid.client.BattleOpacityHelper.applyOpacity(MUD_SPORT_COLOR, opacity);
            int textWidth = font.width(mudSportText);
            int bgColor = name.modid.client.BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int padding = 4;
            
            // Get Electric type icon from types.png
            int iconWidth = 10;
            int arrowWidth = font.width(" v");
            // Laid out exactly like the Water Sport row: text, gap, scaled type icon, then arrow,
            // all centred as one group.
            int totalWidth = textWidth + padding + iconWidth + arrowWidth;
            
            int x = (screenWidth - totalWidth) / 2;
            gui.fill(x - padding, y - 2, x + totalWidth + padding, y + 10, bgColor);
            gui.drawString(font, mudSportText, x, y, color, true);
            
            // Draw Electric type icon (index 4 in types.png)
            int iconX = x + textWidth + padding;
            int iconY = y;
            ResourceLocation typesSheet = ResourceLocation.parse("cobblemon:textures/gui/types.png");
            int electricIconIndex = 4;
            int iconSize = 36; // Each icon is 36x36 in the sheet
            int sheetWidth = 648;
            int sheetHeight = 36;
            
            // Draw the Electric type icon
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1f, 1f, 1f, opacity);
            // Index 4 gives a source u of 4 * 36 = 144.
            gui.blit(typesSheet, iconX, iconY, iconWidth, iconWidth, electricIconIndex * iconSize, 0, iconSize, iconSize, sheetWidth, sheetHeight);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            
            // Draw red down arrow after icon - use vibrant red
            int downArrowX = iconX + iconWidth + 2;
            int redColor = name.modid.client.BattleOpacityHelper.applyOpacity(0xFFFF6B6B, opacity); // Vibrant red
            // This is the last row, so y is not advanced after it and nothing below reads y.
            gui.drawString(font, "↓", downArrowX, y, redColor, true);
        }
    }

    /**
     * Every case maps a name to the identical string and default returns the input, so the result
     * always equals the argument. Switching on a null String throws, which is why render calls
     * this only when the weather is non-null and non-empty.
     */
    private static String getWeatherKey(String weather) {
        return switch (weather) {
            case "Sandstorm" -> "Sandstorm";
            case "Rain" -> "Rain";
            case "Sun" -> "Sun";
            case "Snow" -> "Snow";
            case "Harsh Sunlight" -> "Harsh Sunlight";
            case "Heavy Rain" -> "Heavy Rain";
            case "Strong Winds" -> "Strong Winds";
            case "Hail" -> "Hail";
            default -> weather;
        };
    }

    /**
     * Known weather names map to fixed colors; Hail shares the snow color and any unknown name
     * falls back to opaque white. Like getWeatherKey, this needs a non-null argument.
     */
    private static int getWeatherColor(String weather) {
        return switch (weather) {
            case "Sandstorm" -> WEATHER_COLOR_SANDSTORM;
            case "Rain" -> WEATHER_COLOR_RAIN;
            case "Sun" -> WEATHER_COLOR_SUN;
            case "Snow" -> WEATHER_COLOR_SNOW;
            case "Hail" -> WEATHER_COLOR_SNOW; // Hail is icy like snow
            case "Heavy Rain" -> 0xFF4169E1; // Royal blue for intense rain
            case "Harsh Sunlight" -> 0xFFFF8C00; // Dark orange for extreme heat
            case "Strong Winds" -> 0xFF00CED1; // Turquoise for winds
            default -> 0xFFFFFFFF;
        };
    }

    /**
     * Converts the four known terrain display names to translation keys; any other string is
     * returned unchanged and then used as a key.
     */
    private static String getTerrainKey(String terrain) {
        return switch (terrain) {
            case "Electric Terrain" -> "terrain.electric_terrain";
            case "Grassy Terrain" -> "terrain.grassy_terrain";
            case "Psychic Terrain" -> "terrain.psychic_terrain";
            case "Misty Terrain" -> "terrain.misty_terrain";
            default -> terrain;
        };
    }

    /**
     * Matches the same four names as getTerrainKey; any other name gets opaque white.
     */
    private static int getTerrainColor(String terrain) {
        return switch (terrain) {
            case "Electric Terrain" -> TERRAIN_COLOR_ELECTRIC;
            case "Grassy Terrain" -> TERRAIN_COLOR_GRASSY;
            case "Psychic Terrain" -> TERRAIN_COLOR_PSYCHIC;
            case "Misty Terrain" -> TERRAIN_COLOR_MISTY;
            default -> 0xFFFFFFFF;
        };
    }
}
