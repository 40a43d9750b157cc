// Stand-in for Minecraft's Style (the game is not served): an immutable text style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, String insertion, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    public TextColor getColor() {
        return color;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public String getInsertion() {
        return insertion;
    }

    public Style withColor(TextColor value) {
        return new Style(value, bold, italic, underlined, insertion, hoverEvent);
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withColor(ChatFormatting format) {
        // A format without a colour keeps the colour here; Minecraft's gives a style with no
        // colour.
        return format.getColor() == null ? this : withColor(format.getColor());
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined, insertion, hoverEvent);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, value, underlined, insertion, hoverEvent);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, value, insertion, hoverEvent);
    }

    public Style withInsertion(String value) {
        return new Style(color, bold, italic, underlined, value, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent value) {
        return new Style(color, bold, italic, underlined, insertion, value);
    }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }
}
