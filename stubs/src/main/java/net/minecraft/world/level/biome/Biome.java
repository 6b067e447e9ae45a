// Stand-in for Minecraft's Biome (net.minecraft.world.level.biome): a biome with no climate or features; only its identity.
package net.minecraft.world.level.biome;

public class Biome {
}
