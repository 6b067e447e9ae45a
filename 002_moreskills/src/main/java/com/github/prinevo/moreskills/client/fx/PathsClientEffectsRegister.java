/*
 * Puts a PathsDimensionEffects instance into the map held in the static EFFECTS field of
 * DimensionSpecialEffects, under the id tensuramoreskills:paths, during client setup. The field is
 * reached by reflection with setAccessible. Any failure, including a value that is not a Map, is
 * only logged, and the client keeps running without these effects.
 */
package com.github.prinevo.moreskills.client.fx;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class PathsClientEffectsRegister {

    private static final Logger LOGGER = LogManager.getLogger("tensuramoreskills");

    private static final ResourceLocation PATHS_EFFECTS_ID =
            new ResourceLocation("tensuramoreskills", "paths");

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the map change later on the main thread, since client setup handlers
        // may run in parallel with other mods.
        event.enqueueWork(() -> {
            try {
                Field f = DimensionSpecialEffects.class.getDeclaredField("EFFECTS");
                f.setAccessible(true);

                Object obj = f.get(null);
                if (obj instanceof Map<?, ?> raw) {
                    @SuppressWarnings("unchecked")
                    Map<ResourceLocation, DimensionSpecialEffects> effects =
                            (Map<ResourceLocation, DimensionSpecialEffects>) raw;

                    // put replaces any entry already stored under the same id.
                    effects.put(PATHS_EFFECTS_ID, new PathsDimensionEffects());
                    LOGGER.info("Registered DimensionSpecialEffects for {}", PATHS_EFFECTS_ID);
                } else {
                    LOGGER.warn("DimensionSpecialEffects.EFFECTS was not a Map? got={}", obj);
                }
            } catch (Throwable t) {
                LOGGER.warn("Failed to register Paths dimension effects", t);
            }
        });
    }
}
