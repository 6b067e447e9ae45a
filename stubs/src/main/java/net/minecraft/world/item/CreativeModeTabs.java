// Stand-in for Minecraft's CreativeModeTabs (net.minecraft.world.item): keys of the vanilla creative tabs.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only four of Minecraft's vanilla creative tab keys.
 */
public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = key("building_blocks"), COMBAT = key("combat"),
            TOOLS_AND_UTILITIES = key("tools_and_utilities"), INGREDIENTS = key("ingredients");

    private static ResourceKey<CreativeModeTab> key(String name) { return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name)); }
}
