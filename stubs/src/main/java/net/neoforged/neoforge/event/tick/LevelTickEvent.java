// Stand-in for NeoForge's LevelTickEvent (net.neoforged.neoforge.event.tick): fired before (Pre) and after (Post) each level tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

import java.util.function.BooleanSupplier;

public class LevelTickEvent extends Event {
    private final BooleanSupplier hasTime;
    private final Level level;

    public LevelTickEvent(BooleanSupplier hasTime, Level level) { this.hasTime = hasTime; this.level = level; }

    public boolean hasTime() { return hasTime.getAsBoolean(); }
    public Level getLevel() { return level; }

    public static class Pre extends LevelTickEvent {
        public Pre(BooleanSupplier hasTime, Level level) { super(hasTime, level); }
        /**
         * This extra one-argument form makes hasTime always report true.
         */
        public Pre(Level level) { super(() -> true, level); }
    }

    public static class Post extends LevelTickEvent {
        public Post(BooleanSupplier hasTime, Level level) { super(hasTime, level); }
        public Post(Level level) { super(() -> true, level); }
    }
}
