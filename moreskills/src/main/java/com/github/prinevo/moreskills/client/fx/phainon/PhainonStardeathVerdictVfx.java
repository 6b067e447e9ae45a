/*
 * On client setup, queues the stardeath render registration with enqueueWork so it runs on the
 * main thread, not in the parallel setup work.
 */
package com.github.prinevo.moreskills.client.fx.phainon;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(
        modid = "tensuramoreskills",
        value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.MOD
)
public final class PhainonStardeathVerdictVfx {
    private PhainonStardeathVerdictVfx() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The meteor marker is passed first and the environment marker second, matching the
        // register parameters.
        event.enqueueWork(() -> PhainonStardeathFeature.register(
                5784310771403980800L,
                5785436671310823424L
        ));
    }
}
