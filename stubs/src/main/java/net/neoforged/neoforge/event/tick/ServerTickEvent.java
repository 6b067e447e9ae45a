// Stand-in for NeoForge's ServerTickEvent (net.neoforged.neoforge.event.tick): fired before (Pre) and after (Post) each server tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

import java.util.function.BooleanSupplier;

public class ServerTickEvent extends Event {
    private final BooleanSupplier hasTime;
    private final MinecraftServer server;

    public ServerTickEvent(BooleanSupplier hasTime, MinecraftServer server) { this.hasTime = hasTime; this.server = server; }

    public boolean hasTime() { return hasTime.getAsBoolean(); }
    public MinecraftServer getServer() { return server; }

    public static class Pre extends ServerTickEvent {
        public Pre(BooleanSupplier hasTime, MinecraftServer server) { super(hasTime, server); }
        /**
         * This extra one-argument form makes hasTime always report true.
         */
        public Pre(MinecraftServer server) { super(() -> true, server); }
    }

    public static class Post extends ServerTickEvent {
        public Post(BooleanSupplier hasTime, MinecraftServer server) { super(hasTime, server); }
        public Post(MinecraftServer server) { super(() -> true, server); }
    }
}
