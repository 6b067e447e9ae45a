// Stand-in for Minecraft's CreativeModeTab (net.minecraft.world.item): an opaque creative tab.
package net.minecraft.world.item;

public class CreativeModeTab {}
