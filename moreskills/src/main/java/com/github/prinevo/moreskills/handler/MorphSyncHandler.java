/*
 * Sends MorphSyncPayload packets carrying a player's UUID and morph id to clients. There are three
 * paths: a direct call pushes an id to the morphed player and to nearby players in the same level;
 * a viewer who starts tracking a morphed player receives that player's current id; and on login a
 * stored id is pushed out again. Blank stored ids are skipped on the tracking and login paths.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.extra.MorphSkill;
import com.github.prinevo.moreskills.net.msg.MorphSyncPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class MorphSyncHandler {
    private MorphSyncHandler() {}

    /** Send the morph id to the player itself and to players in the same level within 64 blocks. */
    public static void syncToTrackingAndSelf(LivingEntity entity, String entityId) {
        // Non-player entities are ignored, so no packet is ever built for them.
        if (!(entity instanceof ServerPlayer morphed)) return;
        PlayerList players = morphed.server.getPlayerList();
        // A null id is sent as an empty string, so the payload never holds null.
        MorphSyncPayload pk = new MorphSyncPayload(morphed.getUUID(), entityId == null ? "" : entityId);
        for (ServerPlayer viewer : players.getPlayers()) {
            if (viewer == morphed) {
                NetworkManager.sendToPlayer(viewer, pk);
                continue;
            }
            // Distance is compared squared against 64 * 64 = 4096. A viewer 50 blocks away (2500)
            // receives the packet and one 70 blocks away (4900) does not; farther players get the
            // id through onStartTracking once they start tracking.
            if (viewer.level() == morphed.level() && viewer.distanceToSqr(morphed) <= 64D * 64D) {
                NetworkManager.sendToPlayer(viewer, pk);
            }
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        Entity target = event.getTarget();
        if (!(target instanceof ServerPlayer morphed)) return;
        // A tracked player without the Morph skill sends nothing.
        SkillAPI.getSkillsFrom(morphed).getSkill(AllSkills.MORPH.get()).ifPresent(instance -> {
            String id = MorphSkill.getMorphIdString(instance);
            if (!id.isBlank()) {
                NetworkManager.sendToPlayer(viewer, new MorphSyncPayload(morphed.getUUID(), id));
            }
        });
    }

    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only the logging-in player's own morph is re-sent here, reaching themselves and players
        // within range.
        if (event.getEntity() instanceof ServerPlayer player) {
            SkillAPI.getSkillsFrom(player).getSkill(AllSkills.MORPH.get()).ifPresent(instance -> {
                String id = MorphSkill.getMorphIdString(instance);
                if (!id.isBlank()) syncToTrackingAndSelf(player, id);
            });
        }
    }
}
