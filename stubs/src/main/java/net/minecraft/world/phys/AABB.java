// Stand-in for Minecraft's AABB (the game is not served): an axis-aligned box.
package net.minecraft.world.phys;

/**
 * Keeps corners as given; Minecraft's orders them, so sizes here can be negative.
 */
public record AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }
}
