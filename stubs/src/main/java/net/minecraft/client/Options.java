// Stand-in for Minecraft's Options (the game is not served): with the registered key mappings.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public String languageCode = "en_us";
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
