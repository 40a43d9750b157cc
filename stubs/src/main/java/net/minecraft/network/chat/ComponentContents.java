// Stand-in for Minecraft's ComponentContents (the game is not served): the own text of a component.
package net.minecraft.network.chat;

public interface ComponentContents {
    String resolve();
}
