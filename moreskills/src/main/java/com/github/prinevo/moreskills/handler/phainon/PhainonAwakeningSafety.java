/*
 * Ends the acquirement sequence and cancels moves when a player changes dimension or logs out, so
 * Phainon tag state from the old world or session is not left running. Players without the skill
 * get an empty Optional and are skipped.
 */
package com.github.prinevo.moreskills.handler.phainon;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class PhainonAwakeningSafety {
    private PhainonAwakeningSafety() {
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        PhainonHandler.getPhainon(event.getEntity()).ifPresent(instance -> {
            PhainonAcquirementAnimation.forceRelease(event.getEntity(), instance);
            PhainonHandler.cancelMoves(instance);
        });
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        PhainonHandler.getPhainon(event.getEntity()).ifPresent(instance -> {
            PhainonAcquirementAnimation.forceRelease(event.getEntity(), instance);
            PhainonHandler.cancelMoves(instance);
        });
    }
}
