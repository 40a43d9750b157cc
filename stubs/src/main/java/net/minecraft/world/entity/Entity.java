// Stand-in for Minecraft's Entity (the game is not served).
package net.minecraft.world.entity;

public class Entity {
}
