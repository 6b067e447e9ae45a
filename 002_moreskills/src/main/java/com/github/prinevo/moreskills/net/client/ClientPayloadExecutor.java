/*
 * Forwards values from received network payloads into client-side handlers for the reward screen,
 * morph state, Pain Six Paths effects and Bloodfiend data. All methods are static and keep no
 * state. Three of them call through only when the running distribution is the client, so calling
 * them on a dedicated server does nothing.
 */
package com.github.prinevo.moreskills.net.client;

import com.github.prinevo.moreskills.client.ClientPayloadHandler;
import com.github.prinevo.moreskills.client.fx.PainSixPathsVfxClient;
import com.github.prinevo.moreskills.client.renderer.MorphClientState;
import com.github.prinevo.moreskills.net.msg.BloodfiendDataSyncPayload;
import com.github.prinevo.moreskills.net.msg.PainSixPathsVfxPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public final class ClientPayloadExecutor {
    private ClientPayloadExecutor() {}

    public static void openFeldwayRewardScreen(List<ResourceLocation> skills) {
        if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandler.openFeldwayRewardScreen(skills);
    }

    /**
     * Passes the player id and entity id straight to MorphClientState.set, with no distribution
     * check unlike the other methods.
     */
    public static void handleMorphSync(UUID playerId, String entityId) {
        MorphClientState.set(playerId, entityId);
    }

    public static void painSixPathsVfx(PainSixPathsVfxPayload payload) {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            PainSixPathsVfxClient.spawn(payload.x(),
                    payload.y(), payload.z(), payload.radius(), payload.kind(), payload.power(), payload.seed());
        }
    }

    public static void bloodfiendDataSync(BloodfiendDataSyncPayload payload) {
        if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandler.bloodfiendDataSync(payload);
    }
}
