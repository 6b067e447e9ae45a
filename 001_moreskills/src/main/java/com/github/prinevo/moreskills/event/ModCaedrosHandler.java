package com.github.prinevo.moreskills.event;

import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ModCaedrosHandler {
    private ModCaedrosHandler() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(ModCaedrosHandler::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(ModCaedrosHandler::onItemToss);
        NeoForge.EVENT_BUS.addListener(ModCaedrosHandler::onServerTick);
    }

    private static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CaedrosGodOfConquestSkill.onPlayerDeath(player);
        }

        // Runs for every living death, including players, after the player-only hook above.
        if (event.getEntity() instanceof LivingEntity living && living.level() instanceof ServerLevel level) {
            // Kill attribution comes before construct handling; the order of these calls is kept
            // as is.
            CaedrosGodOfConquestSkill.onLivingKilledByCaedros(living, event.getSource());
            CaedrosGodOfConquestSkill.onLivingDeathConstruct(level, living);
        }
    }

    private static void onItemToss(ItemTossEvent event) {
        // Only server-side tosses are forwarded, so the skill never sees client-side item
        // entities.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        ItemEntity itemEntity = event.getEntity();
        CaedrosGodOfConquestSkill.onItemToss(player, itemEntity);
    }

    /**
     * Post phase: the global skill update runs once per server tick, after the tick's work.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        CaedrosGodOfConquestSkill.tickGlobal(server);
    }
}
