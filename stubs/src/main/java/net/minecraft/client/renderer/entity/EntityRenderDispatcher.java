// Stand-in for Minecraft's EntityRenderDispatcher (no renderer here): the camera entities are drawn for,
// and the call that draws one entity (no pixels; the mod's mixin hooks its end).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public Camera camera = new Camera();
    /**
     * Only stored here; in Minecraft it decides whether render draws shadows.
     */
    private boolean renderShadow = true;

    public void setRenderShadow(boolean value) {
        renderShadow = value;
    }

    /** Draws an entity at x, y, z from the camera (with its shadow when shadows are on): no pixels here. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTicks,
                                          PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
    }
}
