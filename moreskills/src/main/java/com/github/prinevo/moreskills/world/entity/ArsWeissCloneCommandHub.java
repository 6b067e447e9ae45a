/*
 * Holds only the newest command for each owner in memory; publishing again replaces the previous
 * one. Ids come from one counter shared by all owners, so a later command always has a larger id
 * than any earlier one.
 */
package com.github.prinevo.moreskills.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Small in-memory store of the newest clone command per owner.
 */
public final class ArsWeissCloneCommandHub {
    private static final AtomicLong NEXT_ID = new AtomicLong(1L);
    private static final Map<UUID, Command> COMMANDS = new HashMap<>();

    private ArsWeissCloneCommandHub() {}

    public static void publish(UUID owner, String command, String query, int amount) {
        publishAndGet(owner, command, query, amount);
    }

    public static Command publishAndGet(UUID owner, String command, String query, int amount) {
        // Nothing is stored, and null is returned, for a null owner or a null or blank command.
        if (owner == null || command == null || command.isBlank()) {
            return null;
        }
        // The command is trimmed and lowercased, a null query becomes empty, and an amount of 0 or
        // less becomes 1.
        Command value = new Command(
                NEXT_ID.getAndIncrement(),
                command.toLowerCase().trim(),
                query == null ? "" : query.trim(),
                Math.max(1, amount));
        COMMANDS.put(owner, value);
        return value;
    }

    public static Command latest(UUID owner) {
        return owner == null ? null : COMMANDS.get(owner);
    }

    public record Command(long id, String command, String query, int amount) {}
}
