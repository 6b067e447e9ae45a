// Stand-in for Minecraft's InteractionHand (net.minecraft.world).
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
