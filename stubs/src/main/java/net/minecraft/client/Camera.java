// Stand-in for Minecraft's Camera (the game is not served): the entity it looks from and its rotation.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;

public class Camera {
    private Entity entity;
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera at an entity's eyes, facing where the entity faces. */
    public void setup(Entity viewer) {
        entity = viewer;
        rotation.rotationYXZ((float) Math.toRadians(-viewer.getYRot()), (float) Math.toRadians(viewer.getXRot()), 0f);
    }

    public Entity getEntity() {
        return entity;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
