// Stand-in for Minecraft's ServerChunkCache (net.minecraft.server.level): every chunk counts as loaded; region
// tickets are only kept in a list.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value) {}

    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.add(new Ticket(type, pos, distance, value)); }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.remove(new Ticket(type, pos, distance, value)); }
    public List<Ticket> getTickets() { return tickets; }
    /**
     * Builds a new LevelChunk on every call and never returns null, whereas Minecraft gives null
     * for a chunk that is not loaded.
     */
    public LevelChunk getChunkNow(int x, int z) { return new LevelChunk(level, new ChunkPos(x, z)); }
    public LevelChunk getChunk(int x, int z, boolean load) { return getChunkNow(x, z); }
    public boolean hasChunk(int x, int z) { return true; }
    public ServerLevel getLevel() { return level; }
}
