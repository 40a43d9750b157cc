// Stand-in for Minecraft's Entity (the game is not served): a position, a size and a rotation.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public class Entity {
    public float yRotO;
    public float xRotO;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private final float width;
    private final float height;

    public Entity(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The box the entity fills: its size around its feet. */
    public AABB getBoundingBox() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float value) {
        // Accepts NaN and infinity here; Minecraft ignores a non-finite rotation.
        yRot = value;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float value) {
        xRot = value;
    }
}
