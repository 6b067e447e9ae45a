// Stand-in for Minecraft's FlyingAnimal (net.minecraft.world.entity.animal).
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
    default boolean isFlying() { return false; }
}
