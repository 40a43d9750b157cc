// Stand-in for Minecraft's Options (the game is not served): with the registered key mappings.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public String languageCode = "en_us";
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    /**
     * Unbound here; Minecraft binds it to the right mouse button.
     */
    public final KeyMapping keyUse = new KeyMapping("key.use", -1, "key.categories.gameplay");
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
