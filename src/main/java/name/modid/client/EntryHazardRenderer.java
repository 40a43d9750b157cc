/*
 * Draws the entry hazards on each battle side as rows of small icons on the HUD, with hover
 * tooltips. init registers a HUD callback that calls render on every HUD pass. render reads the
 * current battle and the hazard counts for each side, picks an anchor point from the battle format
 * and config, and passes each side to renderHazards. The player anchor is a left edge and the
 * opponent anchor is a right edge, so opponent rows grow leftward. renderIcon changes global
 * shader colour and blend state, then sets the colour back to opaque after each draw.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders entry hazard icons (Stealth Rock, Spikes x3, Toxic Spikes x2, Sticky Web)
 * on each side of the battle HUD, just below the active Pokemon.
 * Icons are 64x64 PNGs from cobblemon-battle-extras:textures/gui/, rendered at 16x16.
 */
public class EntryHazardRenderer {

    private static final ResourceLocation TEXTURE_STEALTH_ROCK =
            ResourceLocation.parse("cobblemon-battle-extras:textures/gui/stealth_rock.png");
    private static final ResourceLocation TEXTURE_SPIKES =
            ResourceLocation.parse("cobblemon-battle-extras:textures/gui/spikes.png");
    private static final ResourceLocation TEXTURE_TOXIC_SPIKES =
            ResourceLocation.parse("cobblemon-battle-extras:textures/gui/toxic_spikes.png");
    private static final ResourceLocation TEXTURE_STICKY_WEB =
            ResourceLocation.parse("cobblemon-battle-extras:textures/gui/stickyweb.png");

    private static final int ICON_SIZE = 16;
    /**
     * Pixel size of each source texture; blit samples the whole 64x64 image and shrinks it into an
     * ICON_SIZE square, a 4:1 reduction.
     */
    private static final int ICON_TEXTURE_SIZE = 64;
    /**
     * Gap used both between icons in one row and between stacked rows, so each row takes ICON_SIZE
     * + ICON_SPACING = 18 pixels vertically.
     */
    private static final int ICON_SPACING = 2;

    private static final int PLAYER_X_SINGLE = 70;
    private static final int PLAYER_Y_SINGLE = 45;

    private static final int OPPONENT_X_RIGHT_PAD_SINGLE = 70; // gap from screen edge
    private static final int OPPONENT_Y_SINGLE = 45;
    /**
     * Extra downward shift for singles when custom top tiles are on; doubles and triples compute
     * their Y from the tiles instead.
     */
    private static final int CUSTOM_TILE_SINGLE_Y_OFFSET = 8;

    private static final int PLAYER_X_DOUBLE = 6;
    private static final int PLAYER_Y_DOUBLE = 78;

    private static final int OPPONENT_X_RIGHT_PAD_DOUBLE = 6; // gap from screen edge
    private static final int OPPONENT_Y_DOUBLE = 78;

    private static final int PLAYER_X_TRIPLE = 6;
    private static final int PLAYER_Y_TRIPLE = 114;

    private static final int OPPONENT_X_RIGHT_PAD_TRIPLE = 6; // gap from screen edge
    private static final int OPPONENT_Y_TRIPLE = 114;

    /**
     * Added below the lowest compact custom tile when edge stat tabs are on, leaving room for that
     * strip above the hazards.
     */
    private static final int CUSTOM_TILE_COMPACT_STAGE_STRIP_OFFSET = 18;
    private static final int CUSTOM_TILE_DOUBLE_HAZARD_PAD = 10;
    private static final int CUSTOM_TILE_TRIPLE_HAZARD_PAD = 6;

    public static void init() {
        // tickDelta is ignored; drawing depends only on the current battle state and config.
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            try {
                render(gui);
            } catch (Throwable ignored) {
                // Rendering errors are swallowed so the rest of the HUD keeps drawing.
            }
        });
        CobblemonBattleInfoClient.debug("EntryHazardRenderer initialized");
    }

    private static void render(GuiGraphics gui) {
        if (!BattleExtrasConfig.isEntryHazardsEnabled()) return;

        // Outside a battle there is nothing to draw, so each frame exits early here.
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) return;

        int pokemonPerSide = battle.getBattleFormat().getBattleType().getPokemonPerSide();
        // More than one Pokemon per side counts as a compact format.
        boolean isCompact = pokemonPerSide > 1;
        Minecraft mc = Minecraft.getInstance();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        // NaN is passed as the mouse position when tooltips cannot be rendered this frame, and it
        // reaches the hover check unchanged.
        double mouseX = BattleHudTooltipHelper.canRenderTooltips(mc) ? BattleHudTooltipHelper.getMouseGuiX(mc) : Double.NaN;
        double mouseY = BattleHudTooltipHelper.canRenderTooltips(mc) ? BattleHudTooltipHelper.getMouseGuiY(mc) : Double.NaN;
        float opacity = BattleOpacityHelper.getBattleOpacity();

        // Player side — anchored from left
        Map<String, Integer> playerHazards = BattleMessageSubscriber.getHazardsForSide("player");
        int playerX = switch (pokemonPerSide) { case 2 -> PLAYER_X_DOUBLE; case 3 -> PLAYER_X_TRIPLE; default -> PLAYER_X_SINGLE; };
        int playerY = switch (pokemonPerSide) { case 2 -> PLAYER_Y_DOUBLE; case 3 -> PLAYER_Y_TRIPLE; default -> PLAYER_Y_SINGLE; };
        // Singles keep the base Y plus a fixed offset (45 + 8 = 53). Compact formats discard the
        // base Y and take a value measured from the tile layout.
        if (pokemonPerSide == 1 && BattleExtrasConfig.useCustomTopBattleTiles()) {
            playerY += CUSTOM_TILE_SINGLE_Y_OFFSET;
        } else if (pokemonPerSide > 1 && BattleExtrasConfig.useCustomTopBattleTiles()) {
            playerY = resolveCompactCustomTileHazardY(mc, battle, true, pokemonPerSide);
        }
        renderHazards(gui, mc, playerHazards, playerX, playerY, false, opacity, isCompact, mouseX, mouseY);

        // Opponent side — anchored from right
        Map<String, Integer> opponentHazards = BattleMessageSubscriber.getHazardsForSide("opponent");
        int opponentXPad = switch (pokemonPerSide) { case 2 -> OPPONENT_X_RIGHT_PAD_DOUBLE; case 3 -> OPPONENT_X_RIGHT_PAD_TRIPLE; default -> OPPONENT_X_RIGHT_PAD_SINGLE; };
        int opponentY = switch (pokemonPerSide) { case 2 -> OPPONENT_Y_DOUBLE; case 3 -> OPPONENT_Y_TRIPLE; default -> OPPONENT_Y_SINGLE; };
        if (pokemonPerSide == 1 && BattleExtrasConfig.useCustomTopBattleTiles()) {
            opponentY += CUSTOM_TILE_SINGLE_Y_OFFSET;
        } else if (pokemonPerSide > 1 && BattleExtrasConfig.useCustomTopBattleTiles()) {
            opponentY = resolveCompactCustomTileHazardY(mc, battle, false, pokemonPerSide);
        }
        // The opponent anchor is the right edge of the hazard block, for example 480 - 6 = 474 in
        // doubles on a 480-wide screen.
        int opponentX = screenWidth - opponentXPad;
        renderHazards(gui, mc, opponentHazards, opponentX, opponentY, true, opacity, isCompact, mouseX, mouseY);
    }

    /**
     * Finds the lowest bottom edge of this side's custom tiles and places hazards under it.
     * Example in doubles: tile bottoms of 60 and 96 against a base of 78 give 96, plus 18 with
     * edge stat tabs gives 114, plus the doubles pad of 10 gives 124.
     */
    private static int resolveCompactCustomTileHazardY(Minecraft mc, ClientBattle battle, boolean playerSide, int pokemonPerSide) {
        var side = playerSide ? BattleSideHelper.getPlayerSide(battle) : BattleSideHelper.getOpponentSide(battle);
        // Without a resolved side, the base format Y is returned with no tile offset or pad.
        if (side == null) {
            return switch (pokemonPerSide) {
                case 2 -> playerSide ? PLAYER_Y_DOUBLE : OPPONENT_Y_DOUBLE;
                case 3 -> playerSide ? PLAYER_Y_TRIPLE : OPPONENT_Y_TRIPLE;
                default -> playerSide ? PLAYER_Y_SINGLE : OPPONENT_Y_SINGLE;
            };
        }

        // rank counts only active slots that hold a battle Pokemon, so empty slots do not shift
        // the rank given to later tiles.
        int rank = 0;
        int bottomY = switch (pokemonPerSide) {
            case 2 -> playerSide ? PLAYER_Y_DOUBLE : OPPONENT_Y_DOUBLE;
            case 3 -> playerSide ? PLAYER_Y_TRIPLE : OPPONENT_Y_TRIPLE;
            default -> playerSide ? PLAYER_Y_SINGLE : OPPONENT_Y_SINGLE;
        };
        for (var actor : side.getActors()) {
            for (var active : actor.getActivePokemon()) {
                if (active.getBattlePokemon() == null) continue;
                var placement = CustomBattleTileRenderer.calculateTilePlacement(mc, battle, active, playerSide, rank, true);
                // bottomY starts at the base Y, so the result is never above the default position
                // even when the tiles sit higher.
                bottomY = Math.max(bottomY, placement.y() + placement.height());
                rank++;
            }
        }
        if (BattleExtrasConfig.useEdgeStatTabs()) {
            bottomY += CUSTOM_TILE_COMPACT_STAGE_STRIP_OFFSET;
        }
        // Any format other than doubles uses the triple pad; only compact formats reach this
        // method.
        return bottomY + (pokemonPerSide == 2 ? CUSTOM_TILE_DOUBLE_HAZARD_PAD : CUSTOM_TILE_TRIPLE_HAZARD_PAD);
    }

    /**
     * Stacks one row per present hazard in a fixed order, and absent hazards take no row. With
     * alignRight, x is the right edge and each row's start is moved left by that row's width.
     */
    private static void renderHazards(GuiGraphics gui, Minecraft mc, Map<String, Integer> hazards, int x, int y, boolean alignRight, float opacity, boolean isCompact, double mouseX, double mouseY) {
        // A null or empty map draws nothing.
        if (hazards == null || hazards.isEmpty()) return;

        int offsetY = 0;

        // Stealth Rock (single icon)
        Integer stealthRock = hazards.get("Stealth Rock");
        if (stealthRock != null && stealthRock > 0) {
            int drawX = alignRight ? x - ICON_SIZE : x;
            renderIconWithTooltip(gui, TEXTURE_STEALTH_ROCK, drawX, y + offsetY, opacity, mouseX, mouseY, Component.literal("Stealth Rock"));
            offsetY += ICON_SIZE + ICON_SPACING;
        }

        // Spikes (up to 3 separate icons side by side)
        Integer spikes = hazards.get("Spikes");
        if (spikes != null && spikes > 0) {
            // The icon count is capped at three, but the tooltip still shows the raw layer count.
            // Example with three layers: the row is 3*16 + 2*2 = 52 wide, so right-aligned icons
            // start at x-52, x-34 and x-16.
            int count = Math.min(spikes, 3);
            int totalWidth = count * ICON_SIZE + (count - 1) * ICON_SPACING;
            int startX = alignRight ? x - totalWidth : x;
            for (int i = 0; i < count; i++) {
                int iconX = startX + i * (ICON_SIZE + ICON_SPACING);
                renderIconWithTooltip(gui, TEXTURE_SPIKES, iconX, y + offsetY, opacity, mouseX, mouseY,
                        Component.literal(formatLayerTooltip("Spikes", spikes)));
            }
            offsetY += ICON_SIZE + ICON_SPACING;
        }

        // Toxic Spikes (up to 2 separate icons side by side)
        Integer toxicSpikes = hazards.get("Toxic Spikes");
        if (toxicSpikes != null && toxicSpikes > 0) {
            // Capped at two icons: 2*16 + 2 = 34 pixels wide when both layers are present.
            int count = Math.min(toxicSpikes, 2);
            int totalWidth = count * ICON_SIZE + (count - 1) * ICON_SPACING;
            int startX = alignRight ? x - totalWidth : x;
            for (int i = 0; i < count; i++) {
                int iconX = startX + i * (ICON_SIZE + ICON_SPACING);
                renderIconWithTooltip(gui, TEXTURE_TOXIC_SPIKES, iconX, y + offsetY, opacity, mouseX, mouseY,
                        Component.literal(formatLayerTooltip("Toxic Spikes", toxicSpikes)));
            }
            offsetY += ICON_SIZE + ICON_SPACING;
        }

        // Sticky Web (single icon)
        Integer stickyWeb = hazards.get("Sticky Web");
        if (stickyWeb != null && stickyWeb > 0) {
            int drawX = alignRight ? x - ICON_SIZE : x;
            renderIconWithTooltip(gui, TEXTURE_STICKY_WEB, drawX, y + offsetY, opacity, mouseX, mouseY, Component.literal("Sticky Web"));
            offsetY += ICON_SIZE + ICON_SPACING;
        }
    }

    /**
     * Produces text such as "Spikes x3"; counts below 1 are shown as x1.
     */
    private static String formatLayerTooltip(String label, int layers) {
        return label + " x" + Math.max(1, layers);
    }

    private static void renderIconWithTooltip(GuiGraphics gui, ResourceLocation texture, int x, int y, float opacity,
                                              double mouseX, double mouseY, Component tooltip) {
        renderIcon(gui, texture, x, y, opacity);
        // Hover is tested against the same 16x16 square the icon was drawn into.
        if (BattleHudTooltipHelper.isHovered(mouseX, mouseY, x, y, ICON_SIZE, ICON_SIZE)) {
            BattleHudTooltipHelper.renderCompactThemedTooltip(gui, tooltip, mouseX, mouseY);
        }
    }

    private static void renderIcon(GuiGraphics gui, ResourceLocation texture, int x, int y, float opacity) {
        // Falls back to the missing-texture placeholder if the texture is not registered.
        var abstractTexture = Minecraft.getInstance().getTextureManager().getTexture(texture, MissingTextureAtlasSprite.getTexture());
        // Enables linear filtering without mipmaps, which smooths the 64 to 16 downscale.
        abstractTexture.setFilter(true, false);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Opacity is applied through the global shader colour alpha, which scales the texture's
        // own alpha.
        RenderSystem.setShaderColor(1f, 1f, 1f, opacity);
        // blit signature: (ResourceLocation, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight)
        gui.blit(texture, x, y, ICON_SIZE, ICON_SIZE, 0, 0, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE);
        // The shader colour is global state, so it is reset to opaque to keep later HUD draws from
        // inheriting this icon's transparency.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
}
