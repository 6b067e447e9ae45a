// Stand-in for Minecraft's EntityDamageSource (net.minecraft.world.damagesource): plain, only what the mod calls.
package net.minecraft.world.damagesource;

public class EntityDamageSource {
}
