/*
 * Summons a ring of knights around the caster, one per knight virtue. Activation runs only on the
 * server and after the energy check passes. It first removes every loaded knight the caster
 * already owns, then spawns the new ring, sends the visual effect, plays a sound, awards mastery
 * and starts the configured cooldown. Cleanup reuses the same removal, so a mode teardown leaves
 * none of the caster's knights behind.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AvalonRoundTableVfxPayload;
import com.github.prinevo.moreskills.world.entity.AvalonKnightEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AvalonRoundTableHandler implements AvalonModeHandler {
    @Override
    public String modeId() {
        return "avalon_god_of_eternal_kingdom.round_table";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return MoreSkillsConfigs.GRAND.avalon.roundTableCost.get();
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        // Clearing old knights first means recasting replaces the ring instead of stacking a
        // second one.
        removeOwned(entity);
        AvalonKnightEntity.Virtue[] virtues = AvalonKnightEntity.Virtue.values();
        for (int i = 0; i < virtues.length; i++) {
            // Spaces the virtues evenly around a full circle. For example, with four values the
            // angles are 0, π/2, π and 3π/2.
            double angle = Math.PI * 2.0 * i / virtues.length;
            // Each knight stands 8 blocks from the caster horizontally and 0.15 blocks above the
            // caster's feet.
            Vec3 position = entity.position().add(Math.cos(angle) * 8.0, 0.15, Math.sin(angle) * 8.0);
            AvalonKnightEntity knight = new AvalonKnightEntity(level, entity, virtues[i],
                    MoreSkillsConfigs.GRAND.avalon.roundTableLifetimeTicks.get());
            knight.setPos(position);
            // Yaw is derived from the ring angle: angle 0 gives a yaw of 90 degrees, and angle π/2
            // gives 0 degrees.
            knight.setYRot((float) Math.toDegrees(-angle) + 90.0F);
            level.addFreshEntity(knight);
        }
        // The virtue count is passed as the payload's last argument, beside a 16-block radius and
        // a 120-tick duration.
        AvalonRoundTableVfxPayload.send(level, entity, null, entity.position(), entity.position(), 16.0F, 120, virtues.length);
        level.playSound(null, entity.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 7.0F, 1.75F);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(MoreSkillsConfigs.GRAND.avalon.roundTableCooldown.get(), mode);
    }

    /**
     * Works across every level of the server, because the owner's knights need not be in the
     * owner's current level.
     */
    public static void removeOwned(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel source)) {
            return;
        }
        MinecraftServer server = source.getServer();
        for (ServerLevel level : server.getAllLevels()) {
            // The box spans ±30,000,000 blocks horizontally and the level's full build height, so
            // every loaded knight in that level is tested.
            for (AvalonKnightEntity knight : level.getEntitiesOfClass(AvalonKnightEntity.class, new AABB(-30_000_000, level.getMinBuildHeight(), -30_000_000, 30_000_000, level.getMaxBuildHeight(), 30_000_000))) {
                // Comparing from the owner's side means a knight whose owner UUID is null simply
                // does not match.
                if (owner.getUUID().equals(knight.getOwnerUUID())) {
                    knight.discard();
                }
            }
        }
    }

    @Override
    public void cleanup(LivingEntity entity) {
        removeOwned(entity);
    }
}
