/*
 * Adds severance to anything damaged by an attacker whose royal law index 7 is active. Once init
 * has run, a post-damage listener checks the law for the damage source's entity and raises the
 * target's severance by 30% of the damage dealt, then flags the target's effect storage as
 * changed. The law's visual effect is a payload centred on the owner's position.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.net.msg.AvalonLawSeveredExistenceVfxPayload;

import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

final class AvalonLawOfSeveredExistenceHandler implements AvalonLawHandler {
    /**
     * Guards the static listener registration so that repeated init calls do not register
     * duplicate handlers.
     */
    private static boolean initialized;

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        TensuraEntityEvents.LIVING_POST_DAMAGE.register((target, source, amount) -> {
            Entity sourceEntity = source.getEntity();
            // Damage whose source has no living entity, such as environmental damage, never adds
            // severance.
            if (sourceEntity instanceof LivingEntity attacker) {
                // 7 is this law's index in the royal law list
                if (!AvalonRoyalLawsHandler.isLawActive(attacker, 7)) {
                    return;
                }
                // For example, a 20-damage hit adds 20 × 0.3 = 6 severance on top of the target's
                // current amount.
                TensuraStorages.getEffectFrom(target).increaseSeveranceAmount(amount * 0.3F);
                TensuraStorages.getEffectFrom(target).markDirty();
            }
        });
    }

    @Override
    public String name() {
        return "Law of Severed Existence";
    }

    @Override
    public void sendVfx(ServerLevel level, LivingEntity owner, float radius, int durationTicks, int variant) {
        AvalonLawSeveredExistenceVfxPayload.send(level, owner, null, owner.position(), owner.position(), radius, durationTicks, variant);
    }
}
