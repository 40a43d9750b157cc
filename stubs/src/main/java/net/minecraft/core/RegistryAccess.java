// Stand-in for Minecraft's RegistryAccess (the game is not served): passed along to Cobblemon's storage.
package net.minecraft.core;

public class RegistryAccess {
}
