// Stand-in for Minecraft's ArmedModel (net.minecraft.client.model): a model with arms to hold items.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.HumanoidArm;

public interface ArmedModel {
    void translateToHand(HumanoidArm side, PoseStack poseStack);
}
