/*
 * Opens a spatial storage that the skill itself provides, after the energy check passes. This
 * works only when the skill object implements ISpatialStorage; otherwise a player is told it is
 * not bound. A successful open also swings the arm, plays a sound, grants mastery and starts the
 * configured cooldown.
 */
package com.github.prinevo.moreskills.handler.michael;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MichaelLataibSpatialStorage implements MichaelAttack {
    @Override
    public String modeId() {
        return "michael_angel_of_locks.lataib_storage";
    }

    @Override
    public double magiculeCost(final LivingEntity entity, final ManasSkillInstance instance) {
        return MoreSkillsConfigs.GRAND.michaelAngelOfLocks.spatialStorageCost.get().doubleValue();
    }

    @Override
    public void activate(final ManasSkillInstance instance, final LivingEntity entity, final int keyNumber, final int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Energy is checked before the binding, so it is consulted even when the skill turns out
        // to have no storage.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        // The storage comes from the skill instance's own skill, not from the entity.
        if (!(instance.getSkill() instanceof ISpatialStorage storage)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.literal("Michael's Spatial Storage is not bound to the skill.").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        storage.openSpatialStorage(entity, instance);
        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_SPACE.get(), SoundSource.PLAYERS, 1.0F, 0.9F);
        instance.addMasteryPoint(entity);
        // The cooldown is set only after a successful open; every failed path returns before it.
        instance.setCoolDown(MoreSkillsConfigs.GRAND.michaelAngelOfLocks.spatialStorageCooldownTicks.get(), mode);
    }
}
