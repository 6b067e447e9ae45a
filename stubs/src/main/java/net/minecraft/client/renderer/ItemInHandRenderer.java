// Stand-in for Minecraft's ItemInHandRenderer (net.minecraft.client.renderer): first-person hands (a mixin target).
// renderHandsWithItems offers each hand to NeoForge's RenderHandEvent and, unless cancelled, renders its arm with item; the arm
// and item themselves draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ItemInHandRenderer {
    public void renderHandsWithItems(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers, LocalPlayer player, int light) {
        float pitch = player.getViewXRot(partialTick);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack item = player.getItemInHand(hand);
            if (NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, item, partialTick)).isCanceled()) continue;
            // Swing and equip progress are always 0 here, where Minecraft computes them from the
            // attack animation and item switching.
            renderArmWithItem(player, partialTick, pitch, hand, 0.0F, item, 0.0F, pose, buffers, light);
        }
        buffers.endBatch();
    }

    /**
     * Empty: no arm is drawn, unlike Minecraft.
     */
    private void renderPlayerArm(PoseStack pose, MultiBufferSource buffers, int light, float attackValue, float swing, HumanoidArm arm) {}

    private void renderArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swing,
                                   ItemStack item, float attackValue, PoseStack pose, MultiBufferSource buffers, int light) {
        if (item.isEmpty() && hand == InteractionHand.MAIN_HAND && !player.isInvisible()) renderPlayerArm(pose, buffers, light, attackValue, swing, player.getMainArm());
    }
}
