// Stand-in for Minecraft's Options (the game is not served).
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public String languageCode = "en_us";
}
