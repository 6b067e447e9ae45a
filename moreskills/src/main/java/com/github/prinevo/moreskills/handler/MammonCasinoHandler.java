/*
 * Gives a server player a tracked kill whenever a living entity they are credited with killing
 * dies while they hold MammonCasinoUltimateSkill. Every branch returns pass, so the death itself
 * is never affected. init must be called to register it.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.ultimate.MammonCasinoUltimateSkill;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.EntityEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class MammonCasinoHandler {
    private MammonCasinoHandler() {}

    public static void init() {
        EntityEvents.DEATH_EVENT_LAST.register((entity, source) -> {
            if (entity.level().isClientSide()) return EventResult.pass();
            if (!(entity instanceof LivingEntity)) return EventResult.pass();
            Entity attacker = source.getEntity();
            if (!(attacker instanceof ServerPlayer player)) return EventResult.pass();
            // The kill counts only if the source's credited entity is that player, the target is
            // dead or dying, and the target is not the player.
            if (!entity.isDeadOrDying()) return EventResult.pass();
            if (!MammonCasinoUltimateSkill.hasSkill(player)) return EventResult.pass();
            LivingEntity target = (LivingEntity) entity;
            if (target == player) return EventResult.pass();
            MammonCasinoUltimateSkill.addTrackedKill(player, target);
            return EventResult.pass();
        });
    }
}
