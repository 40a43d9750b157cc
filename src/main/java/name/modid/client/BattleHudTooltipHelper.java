package name.modid.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Mouse position in GUI coordinates and the small themed tooltip drawn over battle HUD icons.
 */
public final class BattleHudTooltipHelper {
    private static final int PADDING_X = 6;
    private static final int PADDING_Y = 4;

    private BattleHudTooltipHelper() {
    }

    /** Tooltips follow the cursor, so there are none while the mouse is grabbed by the game. */
    public static boolean canRenderTooltips(Minecraft mc) {
        return !mc.mouseHandler.isMouseGrabbed();
    }

    public static double getMouseGuiX(Minecraft mc) {
        return mc.mouseHandler.xpos() * (double) mc.getWindow().getGuiScaledWidth() / (double) mc.getWindow().getScreenWidth();
    }

    public static double getMouseGuiY(Minecraft mc) {
        return mc.mouseHandler.ypos() * (double) mc.getWindow().getGuiScaledHeight() / (double) mc.getWindow().getScreenHeight();
    }

    /** False for a NaN position (no tooltips). */
    public static boolean isHovered(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /** One line of text in a box of the active battle theme, beside the cursor and kept on screen. */
    public static void renderCompactThemedTooltip(GuiGraphics gui, Component text, double mouseX, double mouseY) {
        Minecraft mc = Minecraft.getInstance();
        BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
        int width = mc.font.width(text) + PADDING_X * 2;
        int height = mc.font.lineHeight + PADDING_Y * 2;
        int x = Math.max(4, Math.min((int) mouseX + 8, mc.getWindow().getGuiScaledWidth() - width - 4));
        int y = Math.max(4, Math.min((int) mouseY + 12, mc.getWindow().getGuiScaledHeight() - height - 4));

        gui.pose().pushPose();
        gui.pose().translate(0.0f, 0.0f, 5000.0f);
        gui.fill(x, y, x + width, y + height, theme.borderColor());
        gui.fill(x + 1, y + 1, x + width - 1, y + height - 1, theme.borderHighlight());
        gui.fillGradient(x + 2, y + 2, x + width - 2, y + height - 2, theme.panelBgGradient(), theme.panelBgBottom());
        gui.drawString(mc.font, text, x + PADDING_X, y + PADDING_Y, theme.headerText(), false);
        gui.pose().popPose();
    }
}
