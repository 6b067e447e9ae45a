// Stand-in for Minecraft's ThrownPotion (net.minecraft.world.entity.projectile).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Minecraft's extends ThrowableItemProjectile, not Projectile directly.
 */
public class ThrownPotion extends Projectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) { super(type, level); }
}
