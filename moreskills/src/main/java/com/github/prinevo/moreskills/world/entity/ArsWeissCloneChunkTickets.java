/*
 * Keeps chunks force-loaded by reference count, per dimension, so several holders can share one
 * chunk and it is unforced only when its last holder releases it or when nobody has refreshed it
 * in time. All state lives in one static map, keyed first by the dimension's id string and then by
 * the packed chunk position. force prunes stale tickets, then either creates a ticket and forces
 * the chunk or adds a holder to the existing ticket. touch only refreshes the timestamp, and
 * release takes one holder away. A holder must call touch or force again within the time limit,
 * because prune drops an expired ticket whatever its count.
 */
package com.github.prinevo.moreskills.world.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class ArsWeissCloneChunkTickets {
    /**
     * 20 × 45 = 900 game ticks; a ticket whose last touch is more than 900 ticks old is unforced
     * by prune.
     */
    private static final long TICKET_TTL = 20L * 45L;
    /**
     * Limits distinct chunks per dimension; forcing a chunk that already has a ticket still
     * succeeds when the limit is reached.
     */
    private static final int MAX_FORCED_CHUNKS_PER_DIMENSION = 64;
    private static final Map<String, Map<Long, Ticket>> COUNTS = new HashMap<>();

    private ArsWeissCloneChunkTickets() {
    }

    public static boolean force(ServerLevel level, ChunkPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        // Pruning runs before the limit check so that expired tickets free room for a new chunk.
        prune(level, level.getGameTime());
        long key = pos.toLong();
        Map<Long, Ticket> dimensionTickets = COUNTS.computeIfAbsent(key(level), ignored -> new HashMap<>());
        Ticket ticket = dimensionTickets.get(key);
        // With 64 tickets already held, a request for a 65th distinct chunk returns false and the
        // chunk is not forced.
        if (ticket == null && dimensionTickets.size() >= MAX_FORCED_CHUNKS_PER_DIMENSION) {
            return false;
        }
        if (ticket == null) {
            ticket = new Ticket(level.getGameTime());
            dimensionTickets.put(key, ticket);
            // The world-level force flag is set only when the first holder arrives; later holders
            // just raise the count.
            level.setChunkForced(pos.x, pos.z, true);
        }
        ticket.count++;
        ticket.lastTouch = level.getGameTime();
        return true;
    }

    public static void touch(ServerLevel level, ChunkPos pos) {
        if (level == null || pos == null) {
            return;
        }
        Map<Long, Ticket> dimensionTickets = COUNTS.get(key(level));
        if (dimensionTickets == null) {
            return;
        }
        Ticket ticket = dimensionTickets.get(pos.toLong());
        if (ticket != null) {
            ticket.lastTouch = level.getGameTime();
        }
    }

    public static void release(ServerLevel level, ChunkPos pos) {
        if (level == null || pos == null) {
            return;
        }
        String dimension = key(level);
        long key = pos.toLong();
        Map<Long, Ticket> dimensionTickets = COUNTS.get(dimension);
        // A release for a chunk with no ticket still clears the world-level forced flag.
        if (dimensionTickets == null) {
            level.setChunkForced(pos.x, pos.z, false);
            return;
        }
        Ticket ticket = dimensionTickets.get(key);
        if (ticket == null) {
            level.setChunkForced(pos.x, pos.z, false);
            return;
        }
        ticket.count--;
        // The chunk is unforced only when the holder count reaches zero; earlier releases just
        // decrement it.
        if (ticket.count <= 0) {
            dimensionTickets.remove(key);
            level.setChunkForced(pos.x, pos.z, false);
        }
        // Empty dimension maps are dropped so the outer map holds only dimensions that still have
        // tickets.
        if (dimensionTickets.isEmpty()) {
            COUNTS.remove(dimension);
        }
    }

    public static void prune(ServerLevel level, long gameTime) {
        if (level == null) {
            return;
        }
        String dimension = key(level);
        Map<Long, Ticket> dimensionTickets = COUNTS.get(dimension);
        if (dimensionTickets == null) {
            return;
        }
        Iterator<Map.Entry<Long, Ticket>> iterator = dimensionTickets.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Ticket> entry = iterator.next();
            Ticket ticket = entry.getValue();
            // Exactly 900 ticks of age is still kept: with lastTouch 100, the ticket survives at
            // gameTime 1000 and is dropped at 1001.
            if (gameTime - ticket.lastTouch <= TICKET_TTL) {
                continue;
            }
            ChunkPos pos = new ChunkPos(entry.getKey());
            level.setChunkForced(pos.x, pos.z, false);
            iterator.remove();
        }
        if (dimensionTickets.isEmpty()) {
            COUNTS.remove(dimension);
        }
    }

    private static String key(ServerLevel level) {
        return level.dimension().location().toString();
    }

    /**
     * Per-chunk holder count plus the game time of the last force or touch; count starts at 0 and
     * force raises it straight away.
     */
    private static final class Ticket {
        private int count;
        private long lastTouch;

        private Ticket(long lastTouch) {
            this.lastTouch = lastTouch;
        }
    }
}
