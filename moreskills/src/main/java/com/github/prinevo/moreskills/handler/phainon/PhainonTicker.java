/*
 * Runs Phainon logic every server tick, both for players and for non-player living entities that
 * carry the bearer flag in persistent data. Both tick events lead into tick. Each tick, tick runs
 * the acquirement animation before the main handler. Once an entity no longer has the skill, tick
 * clears the flag, so flagged mobs stop being ticked.
 */
package com.github.prinevo.moreskills.handler.phainon;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class PhainonTicker {

    public static final String BEARER = "PhainonBearer";

    private PhainonTicker() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        tick(event.getEntity());
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Players are skipped here because the player tick already covers them, which would
        // otherwise tick them twice.
        if (event.getEntity() instanceof LivingEntity living
                && !(living instanceof Player)
                && living.getPersistentData().getBoolean(BEARER)) {
            tick(living);
        }
    }

    static void tick(LivingEntity entity) {
        if (entity.level().isClientSide() || entity.isRemoved()) {
            return;
        }
        PhainonHandler.getPhainon(entity).ifPresentOrElse(
                skill -> {
                    PhainonAcquirementAnimation.tick(entity, skill);
                    PhainonHandler.tick(entity, skill);
                },
                () -> entity.getPersistentData().remove(BEARER));
    }
}
