/*
 * Hooks the asmoday mechanics into NeoForge events on the server. After each server level ticks,
 * it advances five subsystems in a fixed order. Deaths of prisoned players are cancelled. Any
 * other death releases prisons owned by the dying entity. Item tosses and player logins are
 * forwarded to the prison manager.
 */
package com.github.prinevo.moreskills.handler.asmoday;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class AsmodayTimeHandler {
    private static boolean initialized;

    private AsmodayTimeHandler() {
    }

    /**
     * The flag makes repeat calls do nothing, so handlers are never registered twice and spatial
     * absorption is not initialised twice.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.register(AsmodayTimeHandler.class);
        AsmodaySpatialAbsorption.init();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels are ignored, so every subsystem ticks only on the server.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        AsmodaySpatialCubeShot.tick(level);
        AsmodayFallingCubeJudgement.tick(level);
        AsmodaySpatialAbsorption.tickLevel(level);
        AsmodayPrisonRealmManager.tick(level);
        AsmodayAvatarBeam.tick(level);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // The cancelled death returns early, so a prisoner's own prisons are not released.
        if (event.getEntity() instanceof ServerPlayer player && AsmodayPrisonRealmManager.isPrisoned(player.getUUID())) {
            AsmodayPrisonRealmManager.protectPrisoner(player);
            event.setCanceled(true);
            return;
        }
        // Runs for every other living entity's death, not only players.
        AsmodayPrisonRealmManager.releaseOwnedBy(event.getEntity(), true, "The prison lost its master.");
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        AsmodayPrisonRealmManager.trackDroppedCube(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) AsmodayPrisonRealmManager.onPlayerLogin(player);
    }
}
