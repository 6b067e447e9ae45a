// Stand-in for Minecraft's HumanoidMobRenderer (net.minecraft.client.renderer.entity): a mob renderer with a humanoid model.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, M extends HumanoidModel<T>> extends MobRenderer<T, M> {
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) { super(context, model, shadowRadius); }

    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius, float scaleX, float scaleY, float scaleZ) {
        // Ignores the scales; Minecraft uses them for the head, elytra and held-item layers it
        // adds.
        super(context, model, shadowRadius);
    }
}
