// Stand-in for Minecraft's PlainTextContents (the game is not served): literal text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
    @Override
    public String resolve() {
        return text;
    }
}
