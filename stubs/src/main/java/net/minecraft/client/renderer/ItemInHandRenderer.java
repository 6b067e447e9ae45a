// Stand-in for Minecraft's ItemInHandRenderer (net.minecraft.client.renderer): first-person hands; renders nothing (a mixin target).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private void renderPlayerArm(PoseStack pose, MultiBufferSource buffers, int light, float attackValue, float swing, HumanoidArm arm) {}

    private void renderArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swing,
                                   ItemStack item, float attackValue, PoseStack pose, MultiBufferSource buffers, int light) {}
}
