/*
 * Handles player dimension changes, stopping early unless the player's level is a server level in
 * the paths dimension. Past those checks the handler currently does nothing.
 */
package com.github.prinevo.moreskills.world;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills")
public class PathsWorldEvents {
    /**
     * Must name the same "tensuramoreskills:paths" id as the spawner's key, or the equality check
     * never matches.
     */
    private static final ResourceKey<Level> PATHS = ResourceKey.m_135785_(Registry.f_122819_,
            new ResourceLocation("tensuramoreskills", "paths"));

    @SubscribeEvent
    public static void onChangeDim(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Client-side levels fail this pattern and return at once, and the match also gives the
        // typed level used below.
        if (!(event.getEntity().m_20193_() instanceof ServerLevel level)) return;

        // only paths dimension
        if (!level.m_46472_().equals(PATHS)) return;
    }
}
