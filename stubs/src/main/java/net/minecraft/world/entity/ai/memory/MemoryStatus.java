// Stand-in for Minecraft's MemoryStatus (net.minecraft.world.entity.ai.memory).
package net.minecraft.world.entity.ai.memory;

public enum MemoryStatus { VALUE_PRESENT, VALUE_ABSENT, REGISTERED }
