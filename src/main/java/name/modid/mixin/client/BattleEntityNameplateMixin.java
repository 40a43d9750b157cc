package name.modid.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import name.modid.client.BattleEntityOverlayRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the battle nameplate over an entity once the entity and its name tag are rendered.
 * The nameplate's portrait renders the entity again, which must not draw a second nameplate.
 */
@Mixin(EntityRenderDispatcher.class)
public class BattleEntityNameplateMixin {

    @Shadow public Camera camera;

    @Unique private static boolean battleExtras$drawingNameplate = false;

    @Inject(method = "render", at = @At("TAIL"))
    private void battleExtras$renderNameplate(Entity entity, double x, double y, double z, float rotationYaw, float partialTicks,
                                              PoseStack poseStack, MultiBufferSource buffers, int packedLight, CallbackInfo ci) {
        if (battleExtras$drawingNameplate) {
            return;
        }

        battleExtras$drawingNameplate = true;
        BattleEntityOverlayRenderer.renderBattleOverlay(entity, poseStack, buffers, camera, partialTicks, x, y, z);
        battleExtras$drawingNameplate = false;
    }
}
