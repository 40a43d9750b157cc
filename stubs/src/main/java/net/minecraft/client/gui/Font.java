// Stand-in for Minecraft's Font (no renderer here): every character is 6 px wide, lines are 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    /** The longest start of the text that fits in maxWidth pixels. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / CHAR_WIDTH)));
    }

    /** Wraps by words into lines of at most maxWidth pixels (the space it breaks at is dropped), keeping each character's style. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<Integer> points = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.getVisualOrderText().accept((index, style, codePoint) -> {
            points.add(codePoint);
            styles.add(style);
            return true;
        });
        List<FormattedCharSequence> lines = new ArrayList<>();
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i) == ' ') {
                lastSpace = i;
            } else if ((i + 1 - lineStart) * CHAR_WIDTH > maxWidth && lastSpace > lineStart) {
                lines.add(styled(points, styles, lineStart, lastSpace));
                lineStart = lastSpace + 1;
            }
        }
        lines.add(styled(points, styles, lineStart, points.size()));
        return lines;
    }

    private static FormattedCharSequence styled(List<Integer> points, List<Style> styles, int from, int to) {
        return sink -> {
            for (int i = from; i < to; i++) {
                if (!sink.accept(i - from, styles.get(i), points.get(i))) {
                    return false;
                }
            }
            return true;
        };
    }

    public static String toPlain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    /** How world text shows through blocks. */
    public enum DisplayMode { SEE_THROUGH }

    /** World text: recorded in the client's buffer source; returns the x after the text. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        // Shadow, display mode, background and light are ignored here; Minecraft draws with them.
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            source.drawn().add(String.format("world text \"%s\" color #%08X", text, color));
        }
        return (int) x + width(text);
    }
}
