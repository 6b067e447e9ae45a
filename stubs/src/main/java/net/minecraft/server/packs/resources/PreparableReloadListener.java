// Stand-in for Minecraft's PreparableReloadListener (net.minecraft.server.packs.resources): something told when
// resources reload.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    default String getName() { return getClass().getSimpleName(); }
}
