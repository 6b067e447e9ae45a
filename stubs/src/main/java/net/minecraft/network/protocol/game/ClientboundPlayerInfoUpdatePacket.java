// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket (net.minecraft.network.protocol.game): player list changes.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    private final EnumSet<Action> actions;
    private final List<ServerPlayer> players;
    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = actions;
        // Keeps the players; the real packet snapshots each into an entry when built.
        this.players = List.copyOf(players);
    }
    public EnumSet<Action> actions() { return actions; }
    public List<ServerPlayer> players() { return players; }

    public enum Action { ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME }
}
