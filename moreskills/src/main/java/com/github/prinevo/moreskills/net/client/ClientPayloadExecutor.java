/*
 * Forwards data decoded from server packets to client-only classes: a skill list for a reward
 * screen, two effect payloads, a morph entity id for a player, and a Bloodfiend data sync payload.
 * Four of the five methods make their forwarding call only when FMLEnvironment.dist is the client,
 * so on a dedicated server they do nothing; handleMorphSync has no such check.
 */
package com.github.prinevo.moreskills.net.client;

import com.github.prinevo.moreskills.client.ClientPayloadHandler;
import com.github.prinevo.moreskills.client.fx.PainSixPathsVfxClient;
import com.github.prinevo.moreskills.client.renderer.MorphClientState;
import com.github.prinevo.moreskills.client.vfx.PhainonAcquirementVfxClient;
import com.github.prinevo.moreskills.net.msg.BloodfiendDataSyncPayload;
import com.github.prinevo.moreskills.net.msg.PainSixPathsVfxPayload;
import com.github.prinevo.moreskills.net.msg.PhainonAcquirementVfxPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public final class ClientPayloadExecutor {

    private ClientPayloadExecutor() {
    }

    public static void openFeldwayRewardScreen(List<ResourceLocation> skills) {
        // dedicated server에서는 client class를 로드하지 않는다.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientPayloadHandler.openFeldwayRewardScreen(skills);
        }
    }

    /**
     * Passes the whole payload through unchanged, so any unpacking happens in the client class.
     */
    public static void phainonAcquirementVfx(PhainonAcquirementVfxPayload payload) {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            PhainonAcquirementVfxClient.handle(payload);
        }
    }

    /**
     * Stores entityId under playerId in MorphClientState on every call, with no distribution
     * check.
     */
    public static void handleMorphSync(UUID playerId, String entityId) {
        MorphClientState.set(playerId, entityId);
    }

    public static void painSixPathsVfx(PainSixPathsVfxPayload payload) {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Spreads the payload's seven components into separate arguments in the order spawn
            // takes them: position, radius, kind, power, seed.
            PainSixPathsVfxClient.spawn(
                    payload.x(),
                    payload.y(),
                    payload.z(),
                    payload.radius(),
                    payload.kind(),
                    payload.power(),
                    payload.seed());
        }
    }

    public static void bloodfiendDataSync(BloodfiendDataSyncPayload payload) {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientPayloadHandler.bloodfiendDataSync(payload);
        }
    }
}
