// Stand-in for Minecraft's Player (the game is not served): the common type of LocalPlayer and ServerPlayer.
package net.minecraft.world.entity.player;

public abstract class Player {
}
