/*
 * Registers a PathsDimensionEffects instance under the tensuramoreskills:paths effects id, so a
 * dimension whose effects id matches is rendered with it.
 */
package com.github.prinevo.moreskills.client.fx;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

public class PathsClientEffectsRegister {

    public static final ResourceLocation PATHS_EFFECTS_ID =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "paths");

    public static void registerEffects(RegisterDimensionSpecialEffectsEvent event) {
        event.register(PATHS_EFFECTS_ID, new PathsDimensionEffects());
    }
}
