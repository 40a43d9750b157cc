// Stand-in for Minecraft's Player (the game is not served): the common type of LocalPlayer and ServerPlayer.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
    protected Player() {
        super(0.6f, 1.8f);
    }
}
