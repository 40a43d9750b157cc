/*
 * Replaces the vanilla button drawing with a bordered two-layer box coloured from the active
 * battle-log theme, looked up on every frame so a theme change shows at once.
 */
package name.modid.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Button drawn in the mod's panel style: a bordered box in the active battle-log theme.
 */
public class CobblemonStyledButton extends Button {

    public CobblemonStyledButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
        // Highlighting needs the button to be active as well as hovered, so a disabled button
        // keeps its plain colours and dim label.
        boolean highlighted = active && isHovered();
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + getWidth(), y + getHeight(), highlighted ? theme.borderHighlight() : theme.borderColor());
        graphics.fill(x + 1, y + 1, x + getWidth() - 1, y + getHeight() - 1, highlighted ? theme.headerBgLight() : theme.headerBg());
        // Subtracting 8, the glyph row height, centres the text; a 20-pixel button puts it 6
        // pixels down.
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), x + getWidth() / 2, y + (getHeight() - 8) / 2,
            active ? theme.headerText() : theme.dimText());
    }
}
