// Stand-in for Minecraft's ResourceManager (net.minecraft.server.packs.resources): finds resources by id.
package net.minecraft.server.packs.resources;

public interface ResourceManager extends ResourceProvider {
}
