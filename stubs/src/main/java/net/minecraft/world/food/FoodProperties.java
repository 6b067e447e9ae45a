// Stand-in for Minecraft's FoodProperties (net.minecraft.world.food): what an item restores when eaten.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation) {}
