/*
 * Starts a new cycle: it clears cores, increments the cycle count, zeroes blaze, restores
 * Dawnmaker and ends the Deliverer state. It then kills nearby allies, recomputes core attributes
 * and reports the new cycle number.
 */
package com.github.prinevo.moreskills.handler.phainon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class PhainonEraNova {
    private PhainonEraNova() {}

    public static void execute(LivingEntity entity, ManasSkillInstance instance) {
        PhainonProgress progress = PhainonProgress.get(instance);
        progress.clearCores();
        progress.addCycle();
        progress.setBlaze(0);
        PhainonDawnmaker.restore(entity, instance);
        PhainonDelivererActions.stop(entity, instance);

        AABB box = entity.getBoundingBox().inflate(128.0D);
        // Every living non-player entity within 128 blocks that is allied to the user, other than
        // the user, takes Float.MAX_VALUE magic damage.
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box, candidate -> candidate != entity && candidate.isAlive() && candidate.isAlliedTo(entity) && !(candidate instanceof Player))) {
            DamageSource source = TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.MAGIC_GENERIC, entity);
            target.hurt(source, Float.MAX_VALUE);
        }
        // This runs after clearCores and stop, so the attributes reflect the emptied cores.
        PhainonHandler.updateCoreAttributes(entity, instance);
        entity.sendSystemMessage(Component.literal("Era Nova begins. Cycle " + progress.getCycles() + ".").withStyle(ChatFormatting.DARK_RED));
    }
}
