// Stand-in for NeoForge's ExplosionEvent (net.neoforged.neoforge.event.level): an explosion; Detonate carries the blocks
// and entities it will affect (both lists may be changed).
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

import java.util.List;

/**
 * Only Detonate is declared here; NeoForge also posts a cancellable Start before the explosion.
 */
public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion) { this.level = level; this.explosion = explosion; }

    public Level getLevel() { return level; }
    public Explosion getExplosion() { return explosion; }

    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;
        private final List<Entity> entityList;

        public Detonate(Level level, Explosion explosion, List<BlockPos> affectedBlocks, List<Entity> entityList) {
            super(level, explosion);
            this.affectedBlocks = affectedBlocks;
            this.entityList = entityList;
        }

        public List<BlockPos> getAffectedBlocks() { return affectedBlocks; }
        public List<Entity> getAffectedEntities() { return entityList; }
    }
}
