// Stand-in for Minecraft's ComponentContents (the game is not served): the own text of a component.
package net.minecraft.network.chat;

import java.util.List;

public interface ComponentContents {
    String resolve();

    /** The own text in parts: plain strings, and components drawn in their own style. */
    default List<Object> parts() {
        return List.of(resolve());
    }
}
