// Stand-in for Minecraft's GuiGraphics (no renderer here): it records the text, fills and textures a frame
// draws, at their pose-transformed GUI positions, so the host example can print them.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Vector3f;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    /**
     * Nothing reaches the screen: each draw call only appends a line of text here, unlike
     * Minecraft's GuiGraphics, which renders it.
     */
    private final List<String> drawn = new ArrayList<>();

    /** What this frame drew: one line per text, fill, gradient or texture. */
    public List<String> drawn() {
        return drawn;
    }

    public PoseStack pose() {
        return pose;
    }

    private String at(float x, float y) {
        Vector3f p = pose.last().pose().transformPosition(new Vector3f(x, y, 0));
        return "(" + Math.round(p.x) + "," + Math.round(p.y) + ")";
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill %s size %dx%d color #%08X", at(x1, y1), x2 - x1, y2 - y1, color));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        drawn.add(String.format("gradient %s size %dx%d colors #%08X #%08X", at(x1, y1), x2 - x1, y2 - y1, colorTop, colorBottom));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(String.format("text \"%s\" at %s color #%08X", text, at(x, y), color));
        return x + font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /** Draws each part in its own style, as the text's visual order gives it. */
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /** Draws each run of characters of one colour (a styled colour keeps the given alpha). */
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder run = new StringBuilder();
        int[] runColor = {color};
        int[] runX = {x};
        text.accept((index, style, codePoint) -> {
            int charColor = style.getColor() == null ? color : color & 0xFF000000 | style.getColor().getValue();
            if (charColor != runColor[0] && run.length() > 0) {
                runX[0] = drawString(font, run.toString(), runX[0], y, runColor[0], shadow);
                run.setLength(0);
            }
            runColor[0] = charColor;
            run.appendCodePoint(codePoint);
            return true;
        });
        return drawString(font, run.toString(), runX[0], y, runColor[0], shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        float[] tint = RenderSystem.getShaderColor();
        drawn.add(String.format("blit %s at %s size %dx%d", texture, at(x, y), width, height)
                + (tint[0] * tint[1] * tint[2] * tint[3] < 1f ? String.format(java.util.Locale.ROOT, " tint %.2f,%.2f,%.2f,%.2f", tint[0], tint[1], tint[2], tint[3]) : ""));
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blit(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    /**
     * No clipping happens here, unlike Minecraft, where later draws are cut to this box until
     * disableScissor.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void setColor(float r, float g, float b, float a) {
        RenderSystem.setShaderColor(r, g, b, a);
    }

    /**
     * Does nothing here, unlike Minecraft's flush, which draws the batched buffers.
     */
    public void flush() {
    }

    /**
     * Records only the text and anchor point; Minecraft draws the tooltip offset from the cursor
     * with a background.
     */
    public void renderTooltip(Font font, Component text, int x, int y) {
        drawn.add(String.format("tooltip \"%s\" at %s", text.getString(), at(x, y)));
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        drawn.add(String.format("tooltip \"%s\" at %s", String.join(" / ", lines.stream().map(Component::getString).toList()), at(x, y)));
    }
}
