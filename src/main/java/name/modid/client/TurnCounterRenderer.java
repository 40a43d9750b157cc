/*
 * Draws a turn-number badge at the top centre of the HUD while a Cobblemon battle is active. init
 * registers render as a HUD callback, other code pushes the number in through setTurn and clears
 * it with reset, and the static currentTurn is the only state shared between those calls and each
 * frame's draw. render either blits the turnbar texture under the label or calls
 * renderCustomTurnCounter, which builds a themed bevelled box from colors blended with mix and
 * withAlpha.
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
 * Renders the current turn number during battles
 */
public class TurnCounterRenderer {

    /**
     * Last value given to setTurn; zero or negative hides the badge, and reset sets it back to
     * zero. It is static, so one value serves the whole client.
     */
    private static int currentTurn = 0;
    private static final ResourceLocation TURNBAR_TEXTURE = ResourceLocation.parse("cobblemon-battle-extras:textures/gui/turnbar.png");
    /**
     * These sizes are both the drawn bar size and the full texture size passed to blit, so the
     * image is drawn one to one.
     */
    private static final int TURNBAR_WIDTH = 80;
    private static final int TURNBAR_HEIGHT = 10;

    /**
     * Initialize the turn counter renderer
     */
    public static void init() {
        Services.EVENTS.registerHudRender(
            (gui, tickDelta) -> {
                try {
                    render(gui);
                } catch (Throwable ignored) {
                    // Ignore to keep the HUD from crashing
                }
            }
        );
        CobblemonBattleInfoClient.debug("Turn counter renderer initialized");
    }

    /**
     * Update the current turn number
     */
    public static void setTurn(int turn) {
        // Any int is stored unchecked; render only shows values above zero.
        currentTurn = turn;
        CobblemonBattleInfoClient.debug("Turn counter set to: {}", turn);
    }

    /**
     * Get the current turn number
     */
    public static int getCurrentTurn() {
        return currentTurn;
    }

    /**
     * Reset the turn counter
     */
    public static void reset() {
        currentTurn = 0;
    }

    /**
     * Each guard that fails draws nothing for this frame: feature off, no client battle, turn not
     * positive, no player, or battle opacity at or below 0.01.
     */
    private static void render(GuiGraphics gui) {
        // Check if feature is enabled in config
        if (!BattleExtrasConfig.isTurnCounterEnabled()) {
            return;
        }
        
        // Only render during battles
        if (CobblemonClient.INSTANCE.getBattle() == null) {
            return;
        }

        // Don't show turn 0 (just a safety check)
        if (currentTurn <= 0) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return;
        }

        Font font = mc.font;
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        float opacity = name.modid.client.BattleOpacityHelper.getBattleOpacity();
        if (opacity <= 0.01f) {
            return;
        }

        // Turn counter text
        Component turnText = Component.translatable("battle.turn_counter", currentTurn);
        String text = turnText.getString();
        int textWidth = font.width(text);

        // Position at top center
        int y = 5;
        
        // Check if we should use the themed custom UI
        if (BattleExtrasConfig.useCustomTurnCounterUi()) {
            // Use custom themed UI
            renderCustomTurnCounter(gui, font, text, textWidth, screenWidth, y, opacity);
        } else {
            // Use custom turnbar texture (original style)
            // Center the background bar
            int barX = (screenWidth - TURNBAR_WIDTH) / 2;
            // Centring example: a 427-pixel scaled screen gives barX = (427 - 80) / 2 = 173, so
            // the bar spans x 173 to 253, 5 pixels from the top.
            int barY = y;
            
            // Draw the background bar texture (custom turnbar texture)
            RenderSystem.setShaderTexture(0, TURNBAR_TEXTURE);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The shader color's alpha fades the texture by the battle opacity. It is restored to
            // opaque white right after the blit so later HUD drawing is not tinted.
            RenderSystem.setShaderColor(1f, 1f, 1f, opacity);
            
            // Blit the entire turnbar texture (80x10)
            gui.blit(TURNBAR_TEXTURE, barX, barY, 0, 0, TURNBAR_WIDTH, TURNBAR_HEIGHT, TURNBAR_WIDTH, TURNBAR_HEIGHT);
            
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            
            // Draw text on top of the bar
            int textColor = name.modid.client.BattleOpacityHelper.applyOpacity(0xFFFFFFFF, opacity);
            // Centred within the 80-pixel bar; a label wider than 80 gives a negative offset and
            // overhangs both edges.
            int textX = barX + (TURNBAR_WIDTH - textWidth) / 2;
            int textYPos = barY + 1; // Add 1 pixel below the top border
            
            // Draw with shadow for better visibility
            gui.drawString(font, text, textX, textYPos, textColor, true);
        }
    }

    /**
     * Width is the larger of 82 and the text width plus 28, so text 40 wide gives 82 and text 70
     * wide gives 98. Colors blend entries of the active battle-log theme, some get a fixed alpha,
     * and all pass through applyOpacity.
     */
    private static void renderCustomTurnCounter(GuiGraphics gui, Font font, String text, int textWidth, int screenWidth, int y, float opacity) {
        BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
        int width = Math.max(82, textWidth + 28);
        int height = 12;
        int x = (screenWidth - width) / 2;

        int borderTop = name.modid.client.BattleOpacityHelper.applyOpacity(mix(theme.borderHighlight(), 0xFFFFFFFF, 0.20f), opacity);
        int borderBottom = name.modid.client.BattleOpacityHelper.applyOpacity(mix(theme.borderColor(), theme.panelBgBottom(), 0.28f), opacity);
        int fillTop = name.modid.client.BattleOpacityHelper.applyOpacity(mix(theme.headerBgLight(), theme.headerAccent(), 0.16f), opacity);
        int fillBottom = name.modid.client.BattleOpacityHelper.applyOpacity(mix(theme.headerBg(), theme.panelBgBottom(), 0.22f), opacity);
        int sheen = name.modid.client.BattleOpacityHelper.applyOpacity(withAlpha(mix(theme.headerText(), 0xFFFFFFFF, 0.38f), 92), opacity);
        int lowerShadow = name.modid.client.BattleOpacityHelper.applyOpacity(withAlpha(mix(theme.panelBgBottom(), 0xFF030407, 0.46f), 132), opacity);
        int accent = name.modid.client.BattleOpacityHelper.applyOpacity(withAlpha(mix(theme.headerAccent(), 0xFFFFFFFF, 0.12f), 188), opacity);
        int textColor = name.modid.client.BattleOpacityHelper.applyOpacity(mix(theme.headerText(), 0xFFFFFFFF, 0.14f), opacity);
        int textShadow = name.modid.client.BattleOpacityHelper.applyOpacity(withAlpha(theme.headerTextShadow(), 220), opacity);
        // Order matters: the border shape goes first, then the fill inset by one pixel so the
        // border shows as its rim, then the sheen row, the lower shadow strip and two 2-pixel
        // accent ticks.
        fillBeveledBox(gui, x, y, width, height, borderTop);
        fillBeveledGradient(gui, x + 1, y + 1, width - 2, height - 2, fillTop, fillBottom);
        gui.fill(x + 6, y + 1, x + width - 6, y + 2, sheen);
        gui.fill(x + 4, y + height - 2, x + width - 4, y + height - 1, lowerShadow);
        gui.fill(x + 8, y + height - 4, x + 10, y + height - 1, accent);
        gui.fill(x + width - 10, y + height - 4, x + width - 8, y + height - 1, accent);

        int textX = x + (width - textWidth) / 2;
        // The shadow is drawn by hand: the shadow color goes one pixel right and down first, then
        // the text goes on top, so drawString's own shadow stays off.
        gui.drawString(font, text, textX + 1, y + 3, textShadow, false);
        gui.drawString(font, text, textX, y + 2, textColor, false);
        // Drawn last so the two bottom rows take the border color over whatever the earlier layers
        // left there.
        fillBeveledOutline(gui, x, y, width, height, borderBottom);
    }

    /**
     * Five horizontal bands inset by 4, 2, 1, 2 and 4 pixels form a solid box with stepped
     * corners; the middle band spans rows y+2 to y+height-2.
     */
    private static void fillBeveledBox(GuiGraphics gui, int x, int y, int width, int height, int color) {
        gui.fill(x + 4, y, x + width - 4, y + 1, color);
        gui.fill(x + 2, y + 1, x + width - 2, y + 2, color);
        gui.fill(x + 1, y + 2, x + width - 1, y + height - 2, color);
        gui.fill(x + 2, y + height - 2, x + width - 2, y + height - 1, color);
        gui.fill(x + 4, y + height - 1, x + width - 4, y + height, color);
    }

    private static void fillBeveledGradient(
            GuiGraphics gui,
            int x,
            int y,
            int width,
            int height,
            int topColor,
            int bottomColor
    ) {
        // Same stepped shape with insets 3, 1, 0, 1 and 3. Only the middle band is a top-to-bottom
        // gradient, and the one-pixel cap rows are solid top or bottom color.
        gui.fillGradient(x + 3, y, x + width - 3, y + 1, topColor, topColor);
        gui.fillGradient(x + 1, y + 1, x + width - 1, y + 2, topColor, topColor);
        gui.fillGradient(x, y + 2, x + width, y + height - 2, topColor, bottomColor);
        gui.fillGradient(x + 1, y + height - 2, x + width - 1, y + height - 1, bottomColor, bottomColor);
        gui.fillGradient(x + 3, y + height - 1, x + width - 3, y + height, bottomColor, bottomColor);
    }

    private static void fillBeveledOutline(GuiGraphics gui, int x, int y, int width, int height, int color) {
        gui.fill(x + 4, y + height - 1, x + width - 4, y + height, color);
        gui.fill(x + 2, y + height - 2, x + width - 2, y + height - 1, color);
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte, masked to 0..255: withAlpha(0xFF112233, 92)
     * gives 0x5C112233.
     */
    private static int withAlpha(int argb, int alpha) {
        return ((alpha & 0xFF) << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Blends two ARGB colors channel by channel, with t clamped to 0..1 and each channel rounded.
     * For example, mix(0xFF000000, 0xFFFFFFFF, 0.20f) gives red = 0 + 255 * 0.2 = 51, so the
     * result is 0xFF333333. The unsigned shifts keep the alpha byte from sign-extending.
     */
    private static int mix(int first, int second, float t) {
        float clamped = Math.max(0.0f, Math.min(1.0f, t));
        int a1 = (first >>> 24) & 0xFF;
        int r1 = (first >>> 16) & 0xFF;
        int g1 = (first >>> 8) & 0xFF;
        int b1 = first & 0xFF;

        int a2 = (second >>> 24) & 0xFF;
        int r2 = (second >>> 16) & 0xFF;
        int g2 = (second >>> 8) & 0xFF;
        int b2 = second & 0xFF;

        int a = Math.round(a1 + (a2 - a1) * clamped);
        int r = Math.round(r1 + (r2 - r1) * clamped);
        int g = Math.round(g1 + (g2 - g1) * clamped);
        int b = Math.round(b1 + (b2 - b1) * clamped);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
