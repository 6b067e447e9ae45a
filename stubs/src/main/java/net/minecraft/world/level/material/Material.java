// Stand-in for Minecraft's Material (net.minecraft.world.level.material): plain, only what the mod calls.
package net.minecraft.world.level.material;

public class Material {
}
