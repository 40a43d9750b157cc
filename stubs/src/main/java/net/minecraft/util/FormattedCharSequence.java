// Stand-in for Minecraft's FormattedCharSequence (the game is not served): styled code points.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0, index = 0; i < text.length(); index++) {
                int codePoint = text.codePointAt(i);
                // The index counts code points here; Minecraft passes the char offset, which
                // differs after a surrogate pair.
                if (!sink.accept(index, style, codePoint)) {
                    return false;
                }
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }
}
