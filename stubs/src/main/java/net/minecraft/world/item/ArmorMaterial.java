// Stand-in for Minecraft's ArmorMaterial (net.minecraft.world.item): an opaque armour material.
package net.minecraft.world.item;

public interface ArmorMaterial {}
