// Stand-in for Minecraft's LivingEntity (the game is not served): an entity with head and body rotations.
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    public float yHeadRot;
    public float yHeadRotO;
    public float yBodyRot;
    public float yBodyRotO;

    public LivingEntity(float width, float height) {
        super(width, height);
    }
}
