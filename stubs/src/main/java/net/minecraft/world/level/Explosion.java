// Stand-in for Minecraft's Explosion (net.minecraft.world.level): records where, how strong and who caused it;
// it breaks no blocks and hurts nobody.
package net.minecraft.world.level;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }

    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                     double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level; this.source = source; this.damageSource = damageSource;
        this.damageCalculator = calculator == null ? new ExplosionDamageCalculator() : calculator;
        this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire; this.blockInteraction = interaction;
    }
    /**
     * Empty here, while the game's explode() finds the blocks the blast reaches and damages
     * entities, and finalizeExplosion breaks those blocks.
     */
    public void explode() {}
    public void finalizeExplosion(boolean particles) {}
    public Level level() { return level; }
    public Entity getDirectSourceEntity() { return source; }
    public DamageSource getDamageSource() { return damageSource; }
    public ExplosionDamageCalculator getDamageCalculator() { return damageCalculator; }
    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public boolean isFire() { return fire; }
    public BlockInteraction getBlockInteraction() { return blockInteraction; }
    public boolean canTriggerBlocks() { return blockInteraction == BlockInteraction.TRIGGER_BLOCK; }
}
