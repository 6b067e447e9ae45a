// Stand-in for Minecraft's SpawnGroupData (net.minecraft.world.entity): a marker.
package net.minecraft.world.entity;

public interface SpawnGroupData {}
