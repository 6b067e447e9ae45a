/*
 * Collects a player's typed chat reply for a pending Space Embodiment teleport and carries it out.
 * A request stored per player UUID makes that player's next chat line a command rather than a
 * broadcast. The reply is either "cancel", "list", a player name or a dimension id. Each reply is
 * handled on the server thread, where it is checked against the request's expiry and the magicule
 * cost. Success grants mastery and a cooldown and closes the request. A refused teleport refunds
 * the cost and leaves the request open.
 */
package com.github.prinevo.moreskills.handler.asmoday;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Collects the Space Embodiment's chat target/dimension input.
 */
public final class AsmodayChatTeleportHandler {
    /**
     * One open request per player UUID; a second request replaces the first. A concurrent map is
     * used because chat events and the server-thread handler both touch it.
     */
    private static final Map<UUID, PendingTeleport> PENDING = new ConcurrentHashMap<>();
    private static boolean initialized = false;

    private AsmodayChatTeleportHandler() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.register(AsmodayChatTeleportHandler.class);
    }

    public static void requestPlayer(ServerPlayer player, ManasSkillInstance instance, int mode) {
        // The request expires 600 ticks (20 × 30, about 30 seconds at 20 ticks per second) after
        // the player's current tickCount.
        PENDING.put(player.getUUID(), new PendingTeleport(instance, mode, TeleportType.PLAYER, player.tickCount + 20 * 30));
    }

    public static void requestDimension(ServerPlayer player, ManasSkillInstance instance, int mode) {
        PENDING.put(player.getUUID(), new PendingTeleport(instance, mode, TeleportType.DIMENSION, player.tickCount + 20 * 30));
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        PendingTeleport pending = PENDING.get(player.getUUID());
        if (pending == null) return;

        // Cancelling the event keeps the reply out of public chat. This happens for every message
        // while a request exists, including invalid ones.
        event.setCanceled(true);
        String message = event.getMessage().getString().trim();
        // The work is deferred to the server thread, passing the request seen at chat time so a
        // later replacement can be detected.
        player.server.execute(() -> handleChat(player, pending, message));
    }

    private static void handleChat(ServerPlayer player, PendingTeleport pending, String message) {
        // A dead or disconnected player's request is dropped without any message.
        if (!player.isAlive() || player.hasDisconnected()) {
            PENDING.remove(player.getUUID());
            return;
        }
        PendingTeleport current = PENDING.get(player.getUUID());
        // Compared by identity: if a newer request replaced this one, or it was already removed
        // before this task ran, the stale reply is ignored.
        if (current != pending) return;

        // "cancel" is accepted in any letter case and is checked before expiry, so cancelling a
        // stale request still reports a normal close.
        if (message.equalsIgnoreCase("cancel")) {
            PENDING.remove(player.getUUID());
            player.sendSystemMessage(Component.literal("Space Embodiment closed.").withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        // Expiry is only checked when a reply arrives, so an expired request still captures the
        // next chat line, which then gets the collapse message.
        if (player.tickCount > pending.expiresAt()) {
            PENDING.remove(player.getUUID());
            player.sendSystemMessage(Component.literal("Space Embodiment collapsed before you chose a target.").withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }

        if (pending.type() == TeleportType.PLAYER) {
            handlePlayerTeleport(player, pending, message);
        } else {
            handleDimensionTeleport(player, pending, message);
        }
    }

    private static void handlePlayerTeleport(ServerPlayer player, PendingTeleport pending, String message) {
        MinecraftServer server = player.server;
        if (message.equalsIgnoreCase("list")) {
            // Builds a comma-separated list of every online player except the caster, without
            // spending magicules.
            String names = server.getPlayerList().getPlayers().stream()
                    .filter(candidate -> candidate != player)
                    .map(net.minecraft.world.entity.player.Player::getGameProfile)
                    .map(profile -> profile.getName())
                    .collect(Collectors.joining(", "));
            player.sendSystemMessage(Component.literal(names.isEmpty() ? "No valid online player targets." : "Targets: " + names).withStyle(net.minecraft.ChatFormatting.AQUA));
            return;
        }

        // An unknown name only sends a hint and keeps the request open for another try.
        ServerPlayer target = server.getPlayerList().getPlayerByName(message);
        if (target == null) {
            player.sendSystemMessage(Component.literal("No online player named '" + message + "'. Type list or cancel.").withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        if (target == player) {
            player.sendSystemMessage(Component.literal("You are already occupying your own space.").withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }

        // A positive return is the amount of magicules lacking. In that case the request is closed
        // outright rather than left open.
        double lacked = EnergyHelper.isOutOfMagiculeConsuming(player, 2500.0);
        if (lacked > 0) {
            player.sendSystemMessage(Component.literal("Not enough magicules to collapse distance.").withStyle(net.minecraft.ChatFormatting.RED));
            PENDING.remove(player.getUUID());
            return;
        }

        // A refused teleport refunds the magicules, keeps the request open for another target and
        // grants no mastery or cooldown.
        if (AsmodayTeleportService.teleportToPlayer(player, target)) {
            pending.instance().addMasteryPoint(player);
            // The cooldown is set on the mode the skill was used in. It is 4 here against 10 for a
            // dimension jump.
            pending.instance().setCoolDown(4, pending.mode());
            pending.instance().markDirty();
            PENDING.remove(player.getUUID());
        } else {
            player.sendSystemMessage(Component.literal("Space refused the target location.").withStyle(net.minecraft.ChatFormatting.RED));
            refund(player, 2500.0);
        }
    }

    private static void handleDimensionTeleport(ServerPlayer player, PendingTeleport pending, String message) {
        MinecraftServer server = player.server;
        ResourceLocation location;
        try {
            // Parsing rejects malformed ids by throwing, for example ones with spaces or uppercase
            // letters. The player is told and may try again.
            location = ResourceLocation.parse(message);
        } catch (Exception exception) {
            player.sendSystemMessage(Component.literal("Invalid dimension id. Use namespace:path, like minecraft:the_end.").withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }

        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, location);
        // Only dimensions currently loaded on the server count. The reply lists every loaded level
        // key so the player can copy one.
        if (server.getLevel(key) == null) {
            String dimensions = server.levelKeys().stream()
                    .map(ResourceKey::location)
                    .map(ResourceLocation::toString)
                    .collect(Collectors.joining(", "));
            player.sendSystemMessage(Component.literal("That dimension does not exist. Dimensions: " + dimensions).withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }

        // Same shortfall rule as the player jump, with a cost of 8000 instead of 2500.
        double lacked = EnergyHelper.isOutOfMagiculeConsuming(player, 8000.0);
        if (lacked > 0) {
            player.sendSystemMessage(Component.literal("Not enough magicules to tear into that dimension.").withStyle(net.minecraft.ChatFormatting.RED));
            PENDING.remove(player.getUUID());
            return;
        }

        if (AsmodayTeleportService.teleportToDimension(player, key)) {
            pending.instance().addMasteryPoint(player);
            pending.instance().setCoolDown(10, pending.mode());
            pending.instance().markDirty();
            PENDING.remove(player.getUUID());
        } else {
            player.sendSystemMessage(Component.literal("Space refused that dimension.").withStyle(net.minecraft.ChatFormatting.RED));
            refund(player, 8000.0);
        }
    }

    /** Gives back the magicules a refused teleport took; a creative player paid none. */
    private static void refund(ServerPlayer player, double cost) {
        if (player.getAbilities().instabuild) return;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Adds the cost straight back onto the current magicule value and marks the storage dirty
        // so the change is saved and synced.
        existence.setMagicule(existence.getMagicule() + cost);
        existence.markDirty();
    }

    private enum TeleportType {
        PLAYER,
        DIMENSION
    }

    /**
     * expiresAt is in the requesting player's own tickCount, the same clock handleChat compares
     * against.
     */
    private record PendingTeleport(ManasSkillInstance instance, int mode, TeleportType type, int expiresAt) {
    }
}
