// Stand-in for Minecraft's Component (the game is not served): text made of contents, style and siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

public interface Component {
    ComponentContents getContents();

    List<Component> getSiblings();

    Style getStyle();

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key, null, null));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    static MutableComponent empty() {
        return literal("");
    }

    default String getString() {
        StringBuilder out = new StringBuilder(getContents().resolve());
        for (Component sibling : getSiblings()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents());
        copy.setStyle(getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

    /** The text with each part in its style (a part without a colour takes its parent's). */
    default FormattedCharSequence getVisualOrderText() {
        return sink -> visit(this, Style.EMPTY, sink);
    }

    private static boolean visit(Component component, Style parent, FormattedCharSink sink) {
        // Only the colour is inherited here, unlike Minecraft, where a child's unset bold, italic
        // and other style parts also come from its parent.
        Style style = component.getStyle().getColor() != null ? component.getStyle() : component.getStyle().withColor(parent.getColor());
        for (Object part : component.getContents().parts()) {
            if (!(part instanceof Component c ? visit(c, style, sink) : FormattedCharSequence.forward((String) part, style).accept(sink))) {
                return false;
            }
        }
        for (Component sibling : component.getSiblings()) {
            if (!visit(sibling, style, sink)) {
                return false;
            }
        }
        return true;
    }
}
