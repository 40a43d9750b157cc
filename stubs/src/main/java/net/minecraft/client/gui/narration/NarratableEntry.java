// Stand-in for Minecraft's NarratableEntry (the game is not served; nothing narrates here): the type of
// the widgets a screen or list entry lists for narration.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
