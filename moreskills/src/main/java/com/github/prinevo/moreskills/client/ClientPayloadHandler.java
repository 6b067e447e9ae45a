/*
 * Client-side targets for server payloads: one opens the Feldway reward screen for a list of skill
 * ids, and the other copies synced Bloodfiend stats into BloodfiendClientData and, when a local
 * player exists, onto that player.
 */
package com.github.prinevo.moreskills.client;

import com.github.prinevo.moreskills.client.screen.FeldwayRewardScreen;
import com.github.prinevo.moreskills.handler.BloodfiendData;
import com.github.prinevo.moreskills.net.msg.BloodfiendDataSyncPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class ClientPayloadHandler {
    private ClientPayloadHandler() {}

    /**
     * Replaces whatever screen is open; the call is skipped when no Minecraft instance exists.
     */
    public static void openFeldwayRewardScreen(List<ResourceLocation> skills) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.setScreen(new FeldwayRewardScreen(skills));
        }
    }

    /**
     * The BloodfiendClientData update always happens, but the per-player setters run only while
     * minecraft.player is non-null.
     */
    public static void bloodfiendDataSync(BloodfiendDataSyncPayload payload) {
        BloodfiendClientData.update(payload.bloodfiend(), payload.blood(), payload.maxBlood(),
                payload.generation(), payload.totalBloodDrained(), payload.totalThrallsTurned());
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player != null) {
            BloodfiendData.setClientSyncedProgress(player, payload.totalBloodDrained(), payload.totalThrallsTurned());
            BloodfiendData.setClientSyncedGeneration(player, payload.generation());
            BloodfiendData.setClientSyncedBlood(player, payload.blood());
        }
    }
}
